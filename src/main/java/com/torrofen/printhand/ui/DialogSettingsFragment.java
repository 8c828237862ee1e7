/*
 * Shows a checkable list of dialog and screen preferences and keeps them in the default shared
 * preferences. onActivityCreated builds the PrefItem list, leaving some items out for partner
 * campaigns or for vendors that skip the welcome screen. It then checks each row from its stored
 * value or its default. onStop writes each row's checked state back under its item's key.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.PrefItem;
import com.torrofen.printhand.ui.widget.SettingsListAdapter;
import com.torrofen.printhand.util.VendorCheck;
import com.dynamixsofthui.printhandhui.R;
import com.google.android.collect.Lists;

import java.util.ArrayList;

public class DialogSettingsFragment extends SettingsDetailsFragment {

    private View rootView;
    private ListView listView;
    private ArrayList<PrefItem> prefItems;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings_details_dialogs, null);
        listView = (ListView) rootView;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefItems = Lists.newArrayList();
        prefItems.add(new PrefItem(getString(R.string.settings_keep_screen_on), "keep_sreen_on", true));

        // The print-result and welcome-screen items appear only outside both partner campaigns;
        // the welcome item also needs a vendor that does not skip the welcome screen.
        if (!PrintHand.isSecondPartnerCampaign && !PrintHand.isPartnerCampaign) {
	        prefItems.add(new PrefItem(getString(R.string.settings_print_result_dialog), "dontshowprintsuccess",
	                false));

            if (!VendorCheck.skipsWelcomeScreen()) {
                prefItems.add(new PrefItem(getString(R.string.settings_welcome_screen_dialog), "DontAskSetupPrinter",
                        false));
            }
        }

	    prefItems.add(new PrefItem(getString(R.string.settings_turn_wifi_dialog), "dont_show_ethernet_check_dialog",
			    false));

        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), prefItems);
        listView.setAdapter(adapter);

        // List position i matches prefItems index i, and onStop relies on this to map checked rows
        // back to keys.
        for (int i = 0; i < this.prefItems.size(); i++) {
            listView.setItemChecked(i, prefs.getBoolean(prefItems.get(i).getKey(), prefItems.get(i).getDefaultValue()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, so choices are saved whenever the screen is left.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < prefItems.size(); i++) {
            editor.putBoolean(prefItems.get(i).getKey(), listView.getCheckedItemPositions().valueAt(i));
        }
        editor.commit();
    }

}
