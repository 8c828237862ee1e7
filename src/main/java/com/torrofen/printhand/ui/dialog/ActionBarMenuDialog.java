package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.widget.StringListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorCheck;
import com.dynamixsofthui.printhandhui.R;

import java.util.ArrayList;

public class ActionBarMenuDialog extends ActionBarDialog {

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = super.a(inflater, container, savedInstanceState);
		
		// Later removals match by displayed text. On co-branded builds the _hm label replaces
		// label_tell_others, so removing label_tell_others leaves it in the list unless the two
		// strings are equal.
		String[] stringList = { a(R.string.about), a(R.string.help), a(R.string.send_feedback), a(PrintHand.isCoBrandedBuild || PrintHand.isCoBrandedPartnerBuild ? R.string.label_tell_others_hm : R.string.label_tell_others)};
		ArrayList<String> list = ListFactory.asArrayList(stringList);
		if (VendorCheck.isRestrictedVendor() || VendorCheck.isRestrictedPartner()) {
			list.remove(a(R.string.label_tell_others));
			list.remove(a(R.string.send_feedback));
		}
		
		if (VendorCheck.isExitMenuVendor()) {
			list.remove(a(R.string.help));
			list.remove(a(R.string.label_tell_others));
			list.remove(a(R.string.send_feedback));
			// Inserting at index size() appends exit as the last item.
			list.add(list.size(), a(R.string.exit));
		}

        if (VendorCheck.isMinimalMenuVendor() || VendorCheck.isMinimalMenuPartner()) {
            list.remove(a(R.string.help));
            list.remove(a(R.string.label_tell_others));
            list.remove(a(R.string.send_feedback));
        }
		
		if (PrintHand.isCoBrandedBuild || PrintHand.isCoBrandedPartnerBuild) {
			list.add(a(R.string.label_survey));
		}
		
		adapter = new StringListAdapter(n(), list, true);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// getCampaignId() must not return null here, or equals throws.
				if (PrintHand.getCampaignId().equals("sonosite")) {
					switch (position) {
					case 0:
						((HostActivity) n()).getMenuHelper().showAbout();
						a();
						break;
					case 1:
						((HostActivity) n()).getMenuHelper().showHelp();
						a();
						break;
					case 2:
						((HostActivity) n()).getMenuHelper().openSurvey();
						a();
						break;
					default:
						a();
						break;
					}
					
				} else if (PrintHand.getCampaignId().equals("denovix")) {
					// In this branch, position 1 means exitApp rather than help.
					switch (position) {
					case 0:
						((HostActivity) n()).getMenuHelper().showAbout();
						a();
						break;
					case 1:
						((HostActivity) n()).getMenuHelper().exitApp();
						a();
						break;
					case 2:
						((HostActivity) n()).getMenuHelper().openSurvey();
						a();
						break;
					default:
						a();
						break;
					}
					
				} else {
					switch (position) {
					case 0:
						((HostActivity) n()).getMenuHelper().showAbout();
						a();
						break;
					case 1:
						((HostActivity) n()).getMenuHelper().showHelp();
						a();
						break;
					case 2:
						((HostActivity) n()).getMenuHelper().sendFeedback();
						a();
						break;
					case 3:
						((HostActivity) n()).getMenuHelper().tellOthers();
						a();
						break;
					case 4:
						((HostActivity) n()).getMenuHelper().openSurvey();
						a();
						break;
					default:
						a();
						break;
					}
				}
			}
		});
		return contentView;
	}

}
