/*
 * Static helpers for Android version gates, screen and device checks, list sizing and a Google
 * Play Services check. The SDK_INT comparisons also choose code paths inside the class.
 * getDisplaySize reads real display metrics on API 17 and later. checkGooglePlayServices consults
 * managed app restrictions through isAllowedByRestrictions only on API 18 and later. No method
 * keeps state between calls.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.google.android.gms.common.ConnectionResult;

import java.lang.reflect.Method;

public class DeviceUtils {

	/**
	 * Each of these gates is true when the running API level is at or above the named release, so
	 * on a Nougat device every one of them returns true.
	 */
	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	
	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isFroyoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isIceCreamSandwichMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * Compares two version strings. Use it instead of String.compareTo() for normal ordering of Strings.
	 *
	 * @param version1 a string of ordinal numbers separated by decimal points.
	 * @param version2 a string of ordinal numbers separated by decimal points.
	 * @return The result is a negative integer if version1 is _numerically_ less than version2.
	 *         The result is a positive integer if version1 is _numerically_ greater than version2.
	 *         The result is zero if the strings are _numerically_ equal.
	 */
	public static int compareVersions(String version1, String version2) {
		// Both inputs must be non-null. Splitting on a literal dot yields the parts, so "1.2.10"
		// becomes "1", "2" and "10".
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		int index = 0;
		// Leading parts that match as text are skipped, and the first part that differs decides
		// the result.
		while (index < parts1.length && index < parts2.length && parts1[index].equals(parts2[index])) {
			index++;
		}
		// The differing parts are compared as integers, so "1.2.10" against "1.2.9" stops at index
		// 2 and returns 1 because 10 > 9. A non-numeric part at that index throws
		// NumberFormatException.
		if (index < parts1.length && index < parts2.length) {
			return Integer.signum(Integer.valueOf(parts1[index]).compareTo(Integer.valueOf(parts2[index])));
		} else {
			// When one part list is a prefix of the other, the longer one wins, so "1.2" against
			// "1.2.0" returns -1, not 0.
			return Integer.signum(parts1.length - parts2.length);
		}
	}

	public static boolean isTablet(Context context) {
		// Masks out the screen size bucket and accepts both large and extra-large screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isKindleFire() {
		// Requires a case-insensitive "amazon" manufacturer and a model code that starts with
		// "KF".
		return "amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("KF");
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int[] getDisplaySize(Activity activity) {
		DisplayMetrics metricsVisible = new DisplayMetrics();
		android.view.Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(metricsVisible);
		// Starts from the height the default metrics report. On non-tablets it stays so, which
		// makes the decor difference below zero.
		int physicalHeight = metricsVisible.heightPixels;

		if (isTablet(activity)) {
			// API 17 added getRealMetrics, which includes system decor. Older tablets try
			// getRawHeight by reflection, and any failure there leaves the visible height in
			// place.
			if (isJellyBeanMr1OrLater()) {
				display.getRealMetrics(metricsVisible);
				physicalHeight = metricsVisible.heightPixels;
			} else {
				try {
					Method m = Display.class.getMethod("getRawHeight");
					physicalHeight = (Integer) m.invoke(display);

				} catch (Exception e) {
					e.printStackTrace();
				} catch (NoSuchMethodError er) {
					er.printStackTrace();
				}
			}
		}

		// The visible metrics are read again because getRealMetrics overwrote this same object.
		display.getMetrics(metricsVisible);

		// Both branches return the shorter screen side, first without and then with system decor.
		// Landscape 1280x720 visible with 800 real gives {720, 800}. Portrait 800x1200 visible
		// with 1280 real gives {800 - 80, 800} = {720, 800}.
		if (metricsVisible.heightPixels < metricsVisible.widthPixels) {
			return new int[]{metricsVisible.heightPixels, physicalHeight};
		} else {
			return new int[]{(metricsVisible.widthPixels - (physicalHeight - metricsVisible.heightPixels)),
					metricsVisible.widthPixels
			};
		}
	}

	/**
	 * Sets the height of given list view to it's content
	 * size without any scroll
	 *
	 * @param listView
	 */
	public static void setListViewHeightToContent(ListView listView) {

		ListAdapter adapter = listView.getAdapter();

		if (adapter == null) {
			// Not initialized
			return;
		}

		int totalHeight = 0;
		// Each row is measured no wider than the list's width at call time, with unlimited height.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the recycled view asks the adapter for a fresh row view for every
			// item.
			View itemView = adapter.getView(i, null, listView);

			itemView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += itemView.getMeasuredHeight();

		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// One divider is added between each pair of rows, so 3 rows of 40 px with 2 px dividers
		// give 124. The list must already have layout params.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));

		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Checks, that Google Play Services are available
	 *
	 * @param context         current context
	 * @param restrictionId   restriction name for Android managed configuration
	 * @param allowShowDialog whether a dialog offering to fix Google Play Services may be shown
	 * @return true if Google Play Services are available
	 */
	public static boolean checkGooglePlayServices(Context context, String restrictionId, final boolean allowShowDialog) {
		try {
			// The restriction check runs only on API 18 and later, where
			// getApplicationRestrictions exists. If it throws, the error is logged and the method
			// carries on as if the check had allowed it.
			if (isJellyBeanMr2OrLater() && !isAllowedByRestrictions(context, restrictionId)) {
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			CrashReporter.logException(t);
		}

		boolean available = false;

		//Google Play Services are only checked on API 9 and later
		if (isGingerbreadOrLater()) {
			// Only the SUCCESS code makes the result true, and below API 9 the method always
			// returns false.
			int gmsCheck = com.google.android.gms.common.a_2.a(context);

			if (gmsCheck == ConnectionResult.SUCCESS) {
				available = true;

			} else if (allowShowDialog &&
					(gmsCheck == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || 
							gmsCheck == ConnectionResult.SERVICE_DISABLED)) {
				final PendingIntent resolution = com.google.android.gms.common.a_2.a(gmsCheck, context, 0);

				// No dialog is shown when there is no resolution intent or when the platform name
				// is "bb_arm".
				if (resolution != null && !"bb_arm".equals(PrintHand.getPlatformName(PrintHand.getContext(), false, false))) {
					new ConfirmDialog(context,
							context.getString(R.string.dialog_gms_check),
							R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// Confirming sends the resolution intent; a canceled
										// intent is only printed.
										resolution.send();
									} catch (PendingIntent.CanceledException e) {
										e.printStackTrace();
									}
								}
							},
							R.string.button_cancel)
							.withDontShow(context.getString(R.string.label_check_dontshow),
									"google_services_check", null)
							.show();
				}
			}
		}

		return available;
	}

	public static boolean isAllowedByRestrictions(Context context,
												  String restrictionId) {
		Bundle appRestrictions = null;

		try {
			UserManager userManager = (UserManager) context
					.getSystemService(Context.USER_SERVICE);
			// A failure or Error here is logged and leaves the bundle null, which counts as
			// allowed below.
			appRestrictions = userManager
					.getApplicationRestrictions(context.getPackageName());
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		} catch (Error e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}

		if (appRestrictions == null || appRestrictions.isEmpty()) {
			// no managed configuration: everything is allowed
			return true;
		}

		// Once any managed configuration exists, an id missing from it is denied, because the
		// default here is false.
		return appRestrictions.getBoolean(restrictionId, false);
	}

}
