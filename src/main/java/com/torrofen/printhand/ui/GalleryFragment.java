/*
 * Shows a gallery panel whose dashboard slot is filled on first creation with a bucket list or a
 * Facebook album list, chosen by the "type" argument. closeDetails empties the details and
 * dashboard slots, but only while the activity's details view is visible.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dynamixsofthui.printhandhui.R;

public class GalleryFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			// We have a zero-sized frame to host us. Don't do anything.
			return null;
		}		
		
		View view = inflater.inflate(R.layout.fragment_details_gallery, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Only a fresh creation adds a child, since the fragment manager restores it afterwards.
		// The arguments must contain "type", and any other value commits an empty transaction.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			if (getArguments().get("type").equals("gallery"))
				ft.replace(R.id.gallery_dashboard2, new BucketListFragment());
			else if (getArguments().get("type").equals("fb_albums")) {
				ft.replace(R.id.gallery_dashboard2, new FacebookAlbumsFragment());
			}
			ft.commit();
		}
	
		return view;
	}
	
	@Override
	public void closeDetails() {
		View detailsView = getActivity().findViewById(R.id.details);
		// Each slot is removed in its own transaction, and only if it holds a fragment.
		if ((detailsView != null && detailsView.getVisibility() == View.VISIBLE)) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.gallery_details2);
			if (fragment != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
			fragment = getFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (fragment != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
		}
	}
}
