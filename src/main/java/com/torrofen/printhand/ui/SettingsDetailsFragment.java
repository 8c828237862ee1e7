package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.printservice.ContextType;

/**
 * A settings page shown in the details pane or in ActivitySettingsDetails. newInstance picks the
 * page by the dashboard's type (the keys of FragmentSettingsDashboard.settingTitles); the printer
 * defaults and the advanced dashboard are fragments of their own.
 */
public class SettingsDetailsFragment extends Fragment {

	public static Fragment newInstance(String type, boolean isTablet) {
		if ("printer".equals(type)) {
			return OptionsFragment.newInstance(null, null, ContextType.DEFAULT);
		} else if ("advanced".equals(type)) {
			return new AdvancedDashboardFragment();
		}
		SettingsDetailsFragment fragment;
		if ("menu".equals(type)) {
			fragment = new SettingsMenuFragment();
		} else if ("cloud".equals(type)) {
			fragment = new CloudSettingsFragment();
		} else if ("libraries".equals(type)) {
			fragment = new SettingsLibrariesFragment();
		} else if ("dialog".equals(type)) {
			fragment = new DialogSettingsFragment();
		} else if ("theme".equals(type)) {
			fragment = new SettingsThemeFragment();
		} else if ("language".equals(type)) {
			fragment = new LanguageSettingsFragment();
		} else {
			fragment = new SettingsDetailsFragment();
		}
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		return fragment;
	}

	public String getType() {
		return getArguments() != null ? getArguments().getString("type") : null;
	}
}
