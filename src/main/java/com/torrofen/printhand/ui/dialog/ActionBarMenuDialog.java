/*
 * Builds the overflow menu from up to four labelled entries. Vendor and partner checks prune it,
 * and Exit and survey entries may be added, before a string adapter shows it in the list that the
 * base dialog positions. A tap is routed by its position alone. There is one switch for each of
 * two specific campaign ids and a general switch for all others, and every branch dismisses the
 * dialog after acting.
 */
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Later removals match by displayed text. On co-branded builds the _hm label replaces
		// label_tell_others, so removals use the label actually shown, stringList[3].
		String[] stringList = { getString(R.string.about), getString(R.string.help), getString(R.string.send_feedback), getString(PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign ? R.string.label_tell_others_hm : R.string.label_tell_others)};
		// List.remove(Object) drops the first equal entry and does nothing if the entry is absent.
		// When two vendor checks both match, removing the same label twice is therefore harmless.
		ArrayList<String> list = ListFactory.asArrayList(stringList);
		if (VendorCheck.isRestrictedVendor() || VendorCheck.isRestrictedPartner()) {
			list.remove(stringList[3]);
			list.remove(getString(R.string.send_feedback));
		}
		
		if (VendorCheck.isExitMenuVendor()) {
			list.remove(getString(R.string.help));
			list.remove(stringList[3]);
			list.remove(getString(R.string.send_feedback));
			// Exit goes after whichever entries survived the removals above.
			list.add(list.size(), getString(R.string.exit));
		}

        if (VendorCheck.isMinimalMenuVendor() || VendorCheck.isMinimalMenuPartner()) {
            list.remove(getString(R.string.help));
            list.remove(stringList[3]);
            list.remove(getString(R.string.send_feedback));
        }
		
		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
			// The survey entry comes last, after any Exit entry.
			list.add(getString(R.string.label_survey));
		}
		
		adapter = new StringListAdapter(getActivity(), list, true);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions are fixed in each branch, so the action that runs depends on the
				// index, not on which label the pruning left there. For example, with no pruning
				// and a partner campaign, the general branch shows five rows, and the survey row
				// at position 4 runs showPrintSuccess.
				if (PrintHand.getCampaignId().equals("sonosite")) {
					switch (position) {
					case 0:
						((HostActivity) getActivity()).getMenuHelper().openAbout();
						dismiss();
						break;
					case 1:
						((HostActivity) getActivity()).getMenuHelper().openHelp();
						dismiss();
						break;
					case 2:
						((HostActivity) getActivity()).getMenuHelper().showPrintSuccess();
						dismiss();
						break;
					// In this branch, rows past position 2 only close the dialog.
					default:
						dismiss();
						break;
					}
					
				} else if (PrintHand.getCampaignId().equals("denovix")) {
					switch (position) {
					case 0:
						((HostActivity) getActivity()).getMenuHelper().openAbout();
						dismiss();
						break;
					case 1:
						((HostActivity) getActivity()).getMenuHelper().goHome();
						dismiss();
						break;
					case 2:
						((HostActivity) getActivity()).getMenuHelper().showPrintSuccess();
						dismiss();
						break;
					default:
						dismiss();
						break;
					}
					
				} else {
					switch (position) {
					case 0:
						((HostActivity) getActivity()).getMenuHelper().openAbout();
						dismiss();
						break;
					case 1:
						((HostActivity) getActivity()).getMenuHelper().openHelp();
						dismiss();
						break;
					case 2:
						((HostActivity) getActivity()).getMenuHelper().sendFeedback();
						dismiss();
						break;
					case 3:
						((HostActivity) getActivity()).getMenuHelper().tellOthers();
						dismiss();
						break;
					case 4:
						((HostActivity) getActivity()).getMenuHelper().showPrintSuccess();
						dismiss();
						break;
					default:
						dismiss();
						break;
					}
				}
			}
		});
		return contentView;
	}

}
