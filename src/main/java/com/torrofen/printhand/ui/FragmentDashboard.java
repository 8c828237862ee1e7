package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.SourceAvailability;
import com.torrofen.printhand.ui.dialog.DialogFragmentPaymentUpgrade;
import com.torrofen.printhand.ui.dialog.TryAgainDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.MenuDatabaseHelper;
import com.torrofen.printhand.util.VendorCheck;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dashboard of print sources. Each button's position and enabled flag persist in the
 * "printhand_menu" table. Choosing a source shows it in the details pane when that pane is
 * visible, or else opens it in a separate activity.
 */
public class FragmentDashboard extends Fragment {

	/**
	 * Static so updatePurchaseVisibility can reach the most recently inflated dashboard view
	 * without an instance.
	 */
	static ViewGroup rootView;

	Button purchaseButton;
	private SQLiteDatabase database;
	private MenuDatabaseHelper dbHelper;

	HostActivity hostActivity;

	String currentType;
	boolean detailsVisible;
	boolean isTablet;

	ArrayList<DashboardButton> menuItems;
	int menuPositionCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, null);
		
		hostActivity = (HostActivity) getActivity();

		isTablet = DeviceUtils.isTablet(hostActivity);
		dbHelper = new MenuDatabaseHelper(hostActivity);

		buildMenu();


		purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PrintHand.getCampaignId().equals("blackberry")) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse("appworld://content/33511890"));
					startActivity(i);
				}else if(PrintHand.getCampaignId().equals("samsungapps")) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse("samsungapps://ProductDetail/com.torrofen.printhand.premium"));
					startActivity(i);
				} else if (VendorCheck.isRestrictedVendor()) {
					TryAgainDialog tryAgainDialog = new TryAgainDialog();
					tryAgainDialog.show(getFragmentManager(), TryAgainDialog.TAG);
				} else {
					DialogFragmentPaymentUpgrade dialog = new DialogFragmentPaymentUpgrade(hostActivity);
					dialog.show(getFragmentManager(), "DialogFragmentPayment");
				}
			}
		});

		return rootView;
	}
	
	public static void updatePurchaseVisibility() {
		try {
			if (!PrintHand.isSecondPartnerCampaign || PrintHand.isPartnerCampaign) {
				rootView.findViewById(R.id.purchase_holder).setVisibility(
						PrintHand.isPremium() ? View.GONE : View.VISIBLE);
			}
		} catch (Exception e) {
			// rootView is null until the first onCreateView, so an early call only logs the
			// exception.
			CrashReporter.logException(e);
		}
	}

	private boolean setupBannerIfNeeded() {
		int visibility = View.GONE;
		boolean needBanner = false;

		if (PrintHand.isSecondPartnerCampaign) {
			int bannerId = getResources().getIdentifier("banner_holder", "id",
					hostActivity.getPackageName());
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(bannerId);
			banner.setVisibility(View.VISIBLE);
			needBanner = true;

			TextView label = (TextView) banner
					.findViewById(getResources()
							.getIdentifier("item_banner_text", "id",
									hostActivity.getPackageName()));
			String labelText = label.getText().toString();

			// Html.fromHtml treats raw newlines as spaces, so they become <br>. The registered
			// mark is superscripted.
			labelText = labelText.replace("®", "<sup><small>®</small></sup>")
					.replace("\n", "<br>");
			Spanned sbbfText = Html.fromHtml(labelText);
			label.setText(sbbfText);
			rootView.invalidate();

			visibility = PrintHand.isSecondPartnerCampaign ? View.GONE : View.VISIBLE;
			rootView.findViewById(R.id.purchase_holder).setVisibility(
					visibility);

			banner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent bbfActivity = new Intent(hostActivity,
							ActivityDoMore.class);
					hostActivity.startActivity(bbfActivity);
				}

			});

		} else if (PrintHand.isPartnerCampaign) {
			visibility = PrintHand.isSecondPartnerCampaign ? View.GONE : View.VISIBLE;
			rootView.findViewById(R.id.purchase_holder).setVisibility(
					visibility);
		}

		return needBanner;
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String type = (String) v.getTag();
			selectSource(type);
		}

	};

	/**
	 * Rebuilds all buttons. Candidate sources get default positions 0, 1, 2… in the order of the
	 * calls below. The database stays open only while addMenuItem runs.
	 */
	private void buildMenu() {

		menuItems = ListFactory.newList();

		// Starts at -1 so the first addMenuItem gets position 0.
		menuPositionCounter = -1;

		database = dbHelper.getWritableDatabase();

		if (SourceAvailability.isScanAvailable()) {
			addMenuItem("scan", R.drawable.icon_scan, R.string.btn_scan);
		}
		if (SourceAvailability.isFilesAvailable()) {
			addMenuItem("files", R.drawable.icon_files, R.string.btn_files);
		}
		if (SourceAvailability.isImagesAvailable()) {
			addMenuItem("gallery", R.drawable.icon_gallery,
					ActivityUtil.sourceLabelIds.get("gallery"));
		}
		if (SourceAvailability.isWebAvailable()) {
			addMenuItem("web_pages", R.drawable.icon_web_pages,
					R.string.btn_web_pages);
		}
		if (SourceAvailability.isDriveAvailable()) {
			addMenuItem("google_docs", R.drawable.icon_google_drive,
					R.string.btn_google_drive);
		}

		if (SourceAvailability.isMessagesAvailable()) {
			addMenuItem("messages", R.drawable.icon_messages, R.string.btn_messages);
		}
		if (SourceAvailability.isGmailAvailable()) {
			addMenuItem("gmail", R.drawable.icon_emails, R.string.btn_gmail);
		}
		if (SourceAvailability.isMailAvailable()) {
			addMenuItem("emails", R.drawable.icon_all_emails, R.string.btn_emails);
		}
		if (SourceAvailability.isContactsAvailable()) {
			addMenuItem("contacts", R.drawable.icon_contacts, R.string.btn_contacts);
		}
		if (SourceAvailability.isCalendarAvailable(hostActivity)) {
			addMenuItem("calendar", R.drawable.icon_calendar, R.string.btn_calendar);
		}
		if (SourceAvailability.isCallLogAvailable()) {
			addMenuItem("call_log", R.drawable.icon_call_log, R.string.btn_call_log);
		}
		if (SourceAvailability.isLegacyAvailable()) {
			addMenuItem("last_printed", R.drawable.icon_last_printed,
					R.string.btn_last_printed);
		}
		if (SourceAvailability.isFacebookAvailable()) {
			addMenuItem("facebook", R.drawable.icon_facebook,
					R.string.btn_facebook);
		}
		if (SourceAvailability.isBoxAvailable()) {
			addMenuItem("box", R.drawable.icon_box, R.string.btn_box);
		}
		if (SourceAvailability.isDropboxAvailable()) {
			addMenuItem("dropbox", R.drawable.icon_dropbox,
					R.string.btn_dropbox);
		}
		if (SourceAvailability.isOneDriveAvailable()) {
			addMenuItem("skydrive", R.drawable.icon_skydrive,
					R.string.btn_skydrive);
		}
		if (SourceAvailability.isEvernoteAvailable()) {
			addMenuItem("evernote", R.drawable.icon_evernote,
					R.string.btn_evernote);
		}
		if (SourceAvailability.isAdobeAvailable()) {
			addMenuItem("adobe", R.drawable.icon_creative, R.string.btn_adobe);
		}
		if (SourceAvailability.isSugarSyncAvailable()) {
			addMenuItem("sugarsync", R.drawable.icon_sugarsync,
					R.string.btn_sugarsync);
		}

		if (database != null) {
			database.close();
		}

		Collections.sort(menuItems);
		ViewGroup holder = (ViewGroup) rootView
				.findViewById(R.id.btn_holder);
		// Clears old buttons so rebuilding on rotation or in onResume() does not duplicate them.
		holder.removeAllViews();

		for (DashboardButton button : menuItems) {
			button.setOnClickListener(menuClickListener);
			holder.addView(button);
		}

	}

	private void addMenuItem(String id, int drawable, int text) {

		// Advances for every candidate, stored or not, so a new entry's default slot reflects call
		// order.
		menuPositionCounter++;
		int position = menuPositionCounter;
		Cursor cursor = database.query("printhand_menu", null, "id=?",
				new String[] { id }, null, null, null, null);
		boolean enabled = false;
		// A source not yet in the table is inserted enabled at its default slot. Existing rows at
		// or after that slot shift down one. Example: rows at 0, 1, 2 with a new entry at 1 become
		// 0, 2, 3 plus the new 1.
		if (!cursor.moveToFirst()) {
			database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= "
					+ position + ";");
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("position", position);
			values.put("enabled", true);
			database.insert("printhand_menu", null, values);
			enabled = true;
		} else {
			// Reads columns by index (1 = position, 2 = enabled), so the table's column order must
			// stay id, position, enabled. Disabled sources get no button, so their position is
			// unused.
			enabled = (cursor.getInt(2) == 1) ? true : false;
			position = enabled ? cursor.getInt(1) : position;
		}

		if (enabled) {
			DashboardButton dashboard = new DashboardButton(getActivity(), drawable,
					getResources().getString(text), null,
					position);

			dashboard.setTag(id);
			if (!isTablet) {
				// On phones, buttons share the space equally (weight 1).
				dashboard.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			menuItems.add(dashboard);

		}
		cursor.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		buildMenu();
		
		if (isTablet) {

			// After a rebuild on tablets, re-check the current source's button. If it no longer
			// exists, fall back to "splash".
			if (currentType != null && !"splash".equals(currentType)) {
				DashboardButton selectedButton = (DashboardButton) rootView
						.findViewWithTag(currentType);

				if (selectedButton != null) {
					selectedButton.setChecked(true);
					for (DashboardButton button : menuItems) {
						if (selectedButton != button) {
							button.setChecked(false);
						}
					}
				} else {
					currentType = "splash";
				}
			}
			if ("splash".equals(currentType)) {
				BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(
						R.id.details);
				BaseFragment fragment = BaseFragment.newInstance(
						"splash", isTablet);

				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();

				fragmentTransaction.replace(R.id.details, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				fragmentTransaction.commit();

			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean isPremium = PrintHand.isPremium();
		
		if (VendorCheck.isUnbrandedVendor() || VendorCheck.isRestrictedVendor()) {
			rootView.findViewById(R.id.purchase_holder).setVisibility(
					View.GONE);
		} else if (!setupBannerIfNeeded()) {
			// These store campaigns get the "upgrade" label instead of the default purchase text.
			if(PrintHand.getCampaignId().equals("blackberry") || PrintHand.getCampaignId().equals("samsungapps")) {
				purchaseButton.setText(R.string.button_upgrade);
			}
			rootView.findViewById(R.id.purchase_holder).setVisibility(
				isPremium ? View.GONE : View.VISIBLE);
		}

		if (isPremium) {
			hostActivity.getMenuHelper().refreshActionBar();
		}

		View view = getActivity().findViewById(R.id.details);
		// Two-pane layout only when the details container exists and is visible.
		detailsVisible = view != null && view.getVisibility() == View.VISIBLE;

		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}

		// Scan and Facebook open their own activities. They are not restored, so a recreate does
		// not reopen them. Facebook is also never saved.
		if ("scan".equals(currentType) || "facebook".equals(currentType)) {
			currentType = null;
		}

		// In two-pane mode something must fill the details pane, so it defaults to "splash".
		if (detailsVisible) {
			if (currentType == null) {
				currentType = "splash";
			}
			selectSource(currentType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!"facebook".equals(currentType)) {
			outState.putString("curType", currentType);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the menu when a rebuild is pending or a printer is current, then clears the flag.
		if (PrintHand.menuRebuildPending
				|| (PrintHand.printServiceManager != null && PrintHand.printServiceManager
						.getConnectedPrinter() != null)) {
			buildMenu();
			PrintHand.menuRebuildPending = false;

		}
	}

	void selectSource(String type) {
		currentType = type;
		
		// type must not be null, or this line throws.
		if(!type.equals("splash")) {
			com.c.a.a_2.a("Source open " + ActivityUtil.sourceNames.get(type));
		}
		
		// The details fragment is cleaned up and removed before a separate activity takes over
		// this source.
		if (currentType != null && currentType.equals("facebook")) {
			BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(
					R.id.details);
			if (details != null) {

				details.cleanup();
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.remove(details);
				fragmentTransaction.commitAllowingStateLoss();
			}

			Intent intent = new Intent();

			intent.setClass(getActivity(), ActivityFacebook.class);
			intent.putExtra("type", currentType);
			intent.putExtra("isTablet", isTablet);
			startActivity(intent);
		} else if (currentType != null && currentType.equals("scan")) {
			BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(
					R.id.details);

			if (details != null) {
				details.cleanup();
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.remove(details);
				fragmentTransaction.commitAllowingStateLoss();
			}

			Intent intent = new Intent();

			intent.setClass(getActivity(), ActivityScan.class);
			intent.putExtra("type", currentType);
			intent.putExtra("isTablet", isTablet);
			startActivity(intent);
		} else {
			if (detailsVisible) {
				hostActivity.currentTab = currentType;

				if (currentType != null && !"splash".equals(currentType)) {
					DashboardButton selectedButton = (DashboardButton) rootView
							.findViewWithTag(currentType);

					if (selectedButton != null) {
						selectedButton.setChecked(true);
						for (DashboardButton button : menuItems) {
							if (selectedButton != button) {
								button.setChecked(false);
							}
						}
					} else {
						currentType = "splash";
					}
				}

				BaseFragment details = (BaseFragment) getFragmentManager().findFragmentById(
						R.id.details);

				// Replaces the details only when the type changes, so reselecting the same source
				// keeps its fragment.
				if (details == null || !currentType.equals(details.getType())) {

					if (details != null) {
						details.cleanup();
					}

					details = BaseFragment.newInstance(currentType,
							isTablet);

					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();

					fragmentTransaction.replace(R.id.details, details);

					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

					// If the commit throws, it is logged and the previous details stay in place.
					try {
						fragmentTransaction.commitAllowingStateLoss();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
			} else {
				// Single-pane: the source opens in its own ActivityDetails.
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityDetails.class);
				intent.putExtra("type", currentType);
				startActivity(intent);
			}
		}
	}

}
