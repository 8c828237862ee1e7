package com.torrofen.printhand.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's shared helpers: the names and labels of the print sources, network and Bluetooth
 * state, dates, sizes, version and the [b]-style markup of labels.
 */
public class ActivityUtil {

	/** Source type to the name the analytics events use. */
	public static final Map<String, String> sourceNames = MapFactory.newHashMap();
	/** Source type to its dashboard label and icon. */
	public static final Map<String, Integer> sourceLabelIds = MapFactory.newHashMap();
	public static final Map<String, Integer> menuIconIds = MapFactory.newHashMap();
	/** Cloud account name to its icon and its label on the settings rows. */
	public static final Map<String, Integer> iconResIds = MapFactory.newHashMap();
	public static final Map<String, Integer> nameResIds = MapFactory.newHashMap();
	/** Printer dashboard type to the title of its setup screen. */
	public static final Map<String, Integer> printerTypeTitles = MapFactory.newHashMap();

	private static void source(String type, String name, int label, int icon) {
		sourceNames.put(type, name);
		sourceLabelIds.put(type, label);
		menuIconIds.put(type, icon);
	}

	private static void cloud(String type, int icon, int label) {
		iconResIds.put(type, icon);
		nameResIds.put(type, label);
	}

	static {
		source("scan", "Scan", R.string.btn_scan, R.drawable.icon_scan);
		source("files", "Files", R.string.btn_files, R.drawable.icon_files);
		source("gallery", "Photos", R.string.btn_gallery, R.drawable.icon_gallery);
		source("web_pages", "Web Pages", R.string.btn_web_pages, R.drawable.icon_web_pages);
		source("google_docs", "Google Drive", R.string.btn_google_drive, R.drawable.icon_google_drive);
		source("messages", "Messages", R.string.btn_messages, R.drawable.icon_messages);
		source("gmail", "Gmail", R.string.btn_gmail, R.drawable.icon_emails);
		source("emails", "Emails", R.string.btn_emails, R.drawable.icon_all_emails);
		source("contacts", "Contacts", R.string.btn_contacts, R.drawable.icon_contacts);
		source("calendar", "Calendar", R.string.btn_calendar, R.drawable.icon_calendar);
		source("call_log", "Call Log", R.string.btn_call_log, R.drawable.icon_call_log);
		source("last_printed", "Last Printed", R.string.btn_last_printed, R.drawable.icon_last_printed);
		source("facebook", "Facebook", R.string.btn_facebook, R.drawable.icon_facebook);
		source("fb_albums", "Facebook Albums", R.string.btn_fb_albums, R.drawable.icon_facebook_gallery);
		source("box", "Box", R.string.btn_box, R.drawable.icon_box);
		source("dropbox", "Dropbox", R.string.btn_dropbox, R.drawable.icon_dropbox);
		source("skydrive", "OneDrive", R.string.btn_skydrive, R.drawable.icon_skydrive);
		source("evernote", "Evernote", R.string.btn_evernote, R.drawable.icon_evernote);
		source("adobe", "Adobe", R.string.btn_adobe, R.drawable.icon_creative);
		source("sugarsync", "SugarSync", R.string.btn_sugarsync, R.drawable.icon_sugarsync);

		cloud("google_docs", R.drawable.icon_google_drive, R.string.btn_google_drive);
		cloud("facebook", R.drawable.icon_facebook, R.string.btn_facebook);
		cloud("box", R.drawable.icon_box, R.string.btn_box);
		cloud("dropbox", R.drawable.icon_dropbox, R.string.btn_dropbox);
		cloud("sugarsync", R.drawable.icon_sugarsync, R.string.btn_sugarsync);
		cloud("skydrive", R.drawable.icon_skydrive, R.string.btn_skydrive);
		cloud("evernote", R.drawable.icon_evernote, R.string.btn_evernote);
		cloud("adobe", R.drawable.icon_creative, R.string.btn_adobe);

		printerTypeTitles.put("recent", R.string.prnt_recent);
		printerTypeTitles.put("wifi", R.string.prnt_wifi);
		printerTypeTitles.put("scanwifi", R.string.scan_wifi);
		printerTypeTitles.put("bluetooth", R.string.prnt_bluetooth);
		printerTypeTitles.put("wifidirect", R.string.prnt_wifidirect);
		printerTypeTitles.put("usb", R.string.prnt_usb);
		printerTypeTitles.put("smb", R.string.prnt_smb);
		printerTypeTitles.put("cloud", R.string.prnt_cloud);
		printerTypeTitles.put("business", R.string.prnt_business);
	}

	public static int dpToPx(double dp) {
		return (int) (dp * PrintHand.getContext().getResources().getDisplayMetrics().density + 0.5);
	}

	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String formatDate(Context context, long time) {
		Date date = new Date(time);
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}

	public static String formatDate(long time, Context context) {
		return formatDate(context, time);
	}

	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		}
		return String.format("%.1f MB", size / (1024.0 * 1024.0));
	}

	/**
	 * The folder and the name of a file, the two lines of a preview's dashboard.
	 */
	public static String[] getDocumentInfo(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		return new String[] { parent != null ? parent.getName() : "", file.getName() };
	}

	public static String getAppVersion(Context context) {
		return getVersionName(context);
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	public static String getBuildNumber(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? String.valueOf(info.versionCode) : "";
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean hasNetwork(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isEthernetConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_ETHERNET);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getNetworkInfo(type) : null;
		return info != null && info.isConnected();
	}

	/**
	 * A local network is there when an interface that is up, not loopback, holds an address.
	 */
	public static boolean isLocalNetworkAvailable(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isBluetoothEnabled(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Wi-Fi Direct runs over the Wi-Fi radio, so it is on when the device has it and Wi-Fi is on.
	 */
	public static boolean isWifiDirectEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) && isWifiEnabled(context);
	}

	/**
	 * The internal storage first, then each other volume the system lists.
	 */
	public static ArrayList<StorageDevice> getStorageDevices(Context context) {
		ArrayList<StorageDevice> devices = ListFactory.newList();
		File root = Environment.getExternalStorageDirectory();
		devices.add(new StorageDevice(context.getString(R.string.label_internal_storage), root.getPath()));
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] == null) {
				continue;
			}
			// the volume root is the part of the app's folder before Android/data
			String path = dirs[i].getPath();
			int cut = path.indexOf("/Android/data");
			path = cut > 0 ? path.substring(0, cut) : path;
			devices.add(new StorageDevice(new File(path).getName(), path));
		}
		return devices;
	}

	public static boolean isServerTrusted(String serverName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		if (!DeviceUtils.isHoneycombOrLater()) {
			return (" " + pref.getString("trustedServers", "") + " ").contains(" " + serverName + " ");
		}
		Set<String> servers = pref.getStringSet("trustedServers", new HashSet<String>());
		return servers.contains(serverName);
	}

	/**
	 * The "dummy" campaign licenses no device list here, so every device counts as unlicensed and
	 * the splash turns premium off.
	 */
	public static boolean isUnlicensedDevice(Context context) {
		return true;
	}

	/**
	 * Puts the spans on the text between the first two tokens and drops the tokens. Text without
	 * both tokens comes back as it was.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, Object... spans) {
		int start = text.toString().indexOf(token);
		int end = start < 0 ? -1 : text.toString().indexOf(token, start + token.length());
		if (end < 0) {
			return text;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		ssb.delete(end, end + token.length());
		ssb.delete(start, start + token.length());
		for (Object span : spans) {
			ssb.setSpan(span, start, end - token.length(), 0);
		}
		return ssb;
	}
}
