/*
 * Shows theme names from R.array.themes with the current PrintHand.theme index checked. Tapping a
 * different row stores that index under "theme" in the default SharedPreferences, updates
 * PrintHand.theme and isBlackTheme, and finishes the activity. It then either shows a toast
 * (vendor variant) or starts ActivityMain with the action "recreate".
 */
package com.torrofen.printhand.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ParameterValueView2;
import com.torrofen.printhand.util.VendorCheck;

public class SettingsThemeFragment extends SettingsDetailsFragment {
	
	private SharedPreferences preferences;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.fragment_settings_details_theme, null);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Application application = getActivity().getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
		
		ThemeAdapter adapter = new ThemeAdapter(application, getResources().getStringArray(R.array.themes), PrintHand.theme);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the theme that is already active does nothing.
				if (position != PrintHand.theme) {
					applyTheme(position);
				}
			}
		});
	}
	
	private void applyTheme(int theme) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("theme", theme);
		// commit writes synchronously, so the stored theme is already saved when the activity
		// finishes and restarts.
		editor.commit();
		
		PrintHand.theme = theme;
		// Index 1 in the themes array is treated as the black theme.
		PrintHand.isBlackTheme = (theme == 1);
		
		getActivity().finish();
		
		if (VendorCheck.isVendorVariant()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_theme_changed, Toast.LENGTH_LONG).show();
		} else {
			Intent mainIntent = new Intent(getActivity(), ActivityMain.class);
			mainIntent.setAction("recreate");
			startActivity(mainIntent);
		}
	}
	
	/**
	 * Marks the selected row by comparing names, so a duplicate name in the array would be checked
	 * as well.
	 */
	public class ThemeAdapter extends BaseAdapter {
		
		private Context context;
		private String[] names;
		private String selectedName;
		
		public ThemeAdapter(Context context, String[] names, int selected) {
			this.context = context;
			this.names = names;
			// selected must be a valid index into names, or the constructor throws.
			this.selectedName = names[selected];
		}

		@Override
		public int getCount() {
			return this.names.length;
		}

		@Override
		public Object getItem(int position) {
			return this.names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String name = this.names[position];
			ParameterValueView2 view;
			// A recycled view gets its name and checked state reset, because it may come from a
			// different row.
			if (convertView == null) {
				view = new ParameterValueView2(context, name, name.equals(selectedName));
			} else {
				view = (ParameterValueView2) convertView;
				view.setName(name);
				view.setChecked(name.equals(selectedName));
			}
			return view;
		}
	}

}
