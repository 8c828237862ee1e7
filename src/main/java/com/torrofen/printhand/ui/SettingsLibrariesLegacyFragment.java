/*
 * Builds the settings list of libraries as LibraryDescriptor entries shown through
 * AltLibraryAdapter. In onActivityCreated, ServiceFeatureFlags decides which sources contribute:
 * the render library, extra fonts, each printer driver file listed by printServiceManager, and the
 * installed SANE scan drivers. The list lives only in a local variable handed to the adapter.
 * Sizes are read from integer resources by getSizeInKb and shown in megabytes once they exceed
 * 1024 KB.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.ServiceFeatureFlags;
import com.torrofen.printhand.ui.widget.AltLibraryAdapter;
import com.torrofen.printhand.ui.widget.LibraryDescriptor;
import com.torrofen.printservice.core.internal.SaneDriver;
import com.google.android.collect.Lists;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SettingsLibrariesLegacyFragment extends SettingsDetailsFragment {

	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
		listView = (ListView) view;
		return view;
	}
	
	/**
	 * Resource name is "size_" plus name, followed by "_" and imageSet only when imageSet is
	 * non-empty. The integer found is divided by 1024, so 5120 gives 5.0, and a missing resource
	 * or any other exception returns 0.
	 */
	private double getSizeInKb(String name, String imageSet) {
		double sizeInKb = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("size_");
		sb.append(name);
		if (imageSet != null && !imageSet.equals("")) {
			sb.append("_");
			sb.append(imageSet);
		}
		try {
			int id = getResources().getIdentifier(sb.toString(), "integer", getActivity().getPackageName());
			sizeInKb = (double)getResources().getInteger(id) / 1024;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sizeInKb;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<LibraryDescriptor> items = Lists.newArrayList();
		{
			if (ServiceFeatureFlags.isFileSystemAvailable()) {
				boolean isMb = false;
				double sizeInKb = getSizeInKb("k2render", PrintHand.getPlatformName(PrintHand.getContext(), true, false));
				// A value above 1024 KB is converted, so 1536 becomes 1.5 with isMb true.
				if (sizeInKb > 1024) {
					isMb = true;
					sizeInKb /= 1024;
				}
				String key = "lib_k2render|1.21|libk2renderJNI.so";
				String title = getString(R.string.settings_button_library_render);
				items.add(new LibraryDescriptor(key, title, sizeInKb, isMb, true, getActivity()));
			}
			if (ServiceFeatureFlags.isFileSystemReady()) {
				boolean isMb = false;
				double sizeInKb = getSizeInKb("extra_fonts", null);
			
				if (sizeInKb > 1024) {
					isMb = true;
					sizeInKb /= 1024;
				}
	
				String key = "lib_extra_fonts|1.0.1";
				String title = getString(R.string.settings_button_library_fonts);
				items.add(new LibraryDescriptor(key, title, sizeInKb, isMb, false, getActivity()));
			}
			if (ServiceFeatureFlags.isAnyPrinterEnabled()) {
				for (String entry : PrintHand.printServiceManager.listDriverFiles()) {
					// The key is the entry without its last "|" field, and imageSet is the second
					// "_" part of the first field. An entry lacking "|" or that "_" throws here
					// and aborts the loop.
					String key = entry.substring(0, entry.lastIndexOf("|"));
					String fields[] = entry.split("\\|");
					String nameParts[] = fields[0].split("_");
					String imageSet = nameParts[1];
					boolean isMb = false;
					double sizeInKb = getSizeInKb(imageSet, PrintHand.getPlatformName(PrintHand.getContext(), false, true));
					if (sizeInKb > 1024) {
						isMb = true;
						sizeInKb /= 1024;
					}
					// If R.string has no settings_button_library_<imageSet> field, or the lookup
					// throws, the title falls back to imageSet.
					String title = imageSet;
					try {
						// the title string id is looked up by the library's short name
						Field field = R.string.class.getField("settings_button_library_" + imageSet);
						int id = field.getInt(null);
						title = getResources().getString(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
					items.add(new LibraryDescriptor(key, title, sizeInKb, isMb, true, getActivity()));
				}
			}
		}
		if (ServiceFeatureFlags.isScanPrintingAllowed()) {
			try {
				List<SaneDriver> deviceSaneDriverList = SaneDriver.loadAllLibraries(getActivity());
				for (int i = 0; i < deviceSaneDriverList.size(); i++) {
					SaneDriver driver = deviceSaneDriverList.get(i);
					// SANE entries get keys of the form "SANE|label|identityKey|fileName".
					String key = "SANE|" + driver.getLabel() + "|" + driver.identityKey() + "|" + driver.getFileName();
					String title = String.format(getResources().getString(driver.isBasic() ? R.string.label_scan_library : R.string.label_scan_driver), 
							driver.getLabel());
					// Unlike the other entries, the driver size is used unconverted, with isMb
					// false.
					items.add(new LibraryDescriptor(key, title, driver.getSize(), false, true, getActivity()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The hosting activity must be a HostActivity for this cast to succeed.
		AltLibraryAdapter adapter = new AltLibraryAdapter((HostActivity)getActivity(), items);
		listView.setAdapter(adapter);
	}

}
