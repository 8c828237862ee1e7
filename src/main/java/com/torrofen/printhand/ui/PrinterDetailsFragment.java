/*
 * Shows one category of printers as a list: a tap goes to a per-screen hook, and a long press
 * opens a two-row menu for manual driver search or editing the printer's description. newInstance
 * picks the concrete class from a type string and stores that type and a wizard flag as arguments,
 * which getType and isWizard read back. The chosen printer and its first transport are kept in
 * static fields of ActivityPrinter, and driver setup calls and saveDescription read them from
 * there. Two handlers react to driver-setup messages: uiHandler shows driver-found or
 * driver-missing dialogs, and printHandler drives progress, errors and the close of a successful
 * setup. Both handlers ignore messages once the host activity is gone or the fragment is detached.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.BannerAdDialog;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.Features;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.log.MemoryManager;
import com.dynamixsofthui.printhandhui.R;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class PrinterDetailsFragment extends BaseFragment {

	/**
	 * Printers shown in the list. selectPrinter reads titles from it by row position, and
	 * saveDescription copies it when saving recent printers.
	 */
	protected List<Printer2> printers;
	/**
	 * May be null, so every refresh in this class checks it before calling notifyDataSetChanged.
	 */
	protected BaseAdapter printerAdapter;
	/**
	 * Callback passed to every setupDriver call made from the dialogs below.
	 */
	protected PrintEventHandler printCallback;

	protected ListView listView;
	/**
	 * When true, the handlers cast activity to ActivityWizard and move between wizard steps
	 * instead of showing confirm dialogs.
	 */
	protected boolean wizardMode;
	/**
	 * Host used by both handlers; while it is null or finishing, they drop each message.
	 */
	protected HostActivity activity;
	protected View rootView;

	/**
	 * Maps the type string to a class; for example "usb" or "scanwifi" give a PrinterListFragment,
	 * and an unlisted value gives this base class. Both arguments go into the arguments Bundle, so
	 * they survive re-creation and getType and isWizard can read them.
	 */
	public static PrinterDetailsFragment newInstance(String type, boolean wizard) {
		PrinterDetailsFragment fragment = null;
		if ("recent".equals(type)) {
			fragment = new RecentPrinterFragment();
		} else if ("cloud".equals(type)) {
			fragment = new CloudPrinterFragment2();
		} else if ("smb".equals(type)) {
			fragment = new PrinterHolder();
		} else if ("wifi".equals(type) || "bluetooth".equals(type)
				|| "wifidirect".equals(type) || "usb".equals(type)
				|| "scanwifi".equals(type)) {
			fragment = new PrinterListFragment();
		} else if ("business".equals(type)) {
			fragment = new CloudPrinterFragment();
		} else {
			fragment = new PrinterDetailsFragment();
		}
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putBoolean("is_wizard", wizard);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view when there is no container to attach to; otherwise it wires both list
		// listeners before returning.
		if (container != null) {
			rootView = inflater.inflate(R.layout.fragment_printer_details,
					null);
			listView = (ListView) rootView.findViewById(android.R.id.list);
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);
			TextView sloganView = (TextView) rootView
					.findViewById(R.id.text_slogan);
			// The slogan string is formatted with the app name first, so any [b] tokens it holds
			// can then be turned into bold spans.
			sloganView.setText(getString(R.string.label_slogan,
					getString(R.string.app_name)));
			applySloganStyle(sloganView);
			// Either flag alone is enough to hide the slogan.
			if (Features.isSloganHidden() || Features.isBrandingHidden()) {
				rootView.findViewById(R.id.text_slogan).setVisibility(
						View.GONE);
			}
			return rootView;
		}
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the rows each time the screen comes back, because printer state in the list may
		// have changed meanwhile.
		if (printerAdapter != null) {
			printerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Long-press path. It does nothing while driver selection is locked or when the row is not a
	 * Printer2. The menu is shown with description editing disabled. Because the dialog only
	 * reacts later to a tap, printerSettings is already assigned by the time the user picks a menu
	 * row.
	 */
	protected void selectPrinter(final int position) {

		if (!Features.isDriverSelectionLocked()) {
			Object item = printerAdapter.getItem(position);
			if (item instanceof Printer2) {
				ActivityPrinter.selectedPrinter = (Printer2) item;
				int printerType = ActivityPrinter.selectedPrinter.getType();
				// manual driver selection is unavailable for printer types 2 and 5
				showContextMenu(printers.get(position).getTitle(),
						printerType != 2
						&& printerType != 5,
						false);
				// With no transports, printerSettings keeps whatever value it held before.
				if (ActivityPrinter.selectedPrinter.getTransports() != null
						&& ActivityPrinter.selectedPrinter.getTransports().size() > 0) {
					ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);
				}
			}
		}
	}

	/**
	 * Builds a dialog over two fixed rows: index 0 opens the driver search, and index 1 edits the
	 * description. Each flag greys out and disables its own row.
	 */
	protected void showContextMenu(String title,
			final boolean selectManuallyEnabled,
			final boolean editDescriptionEnabled) {
		final String items[] = { getResources().getString(
				R.string.button_select_manually), getResources().getString(
				R.string.button_edit_description) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View content = inflater.inflate(R.layout.dialog_context_menu, null);
		builder.setView(content);
		builder.setTitle(title);
		ListView itemsList = (ListView) content
				.findViewById(R.id.list_context_menu);
		itemsList.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.context_menu_item, null);
				}

				TextView text = (TextView) convertView
						.findViewById(R.id.item_text);
				TextView description = (TextView) convertView
						.findViewById(R.id.item_description);

				text.setText(items[position]);
				// The hint text under the row stays hidden unless row 1 is disabled.
				description.setText(R.string.label_edit_descr_after_install);

				if (!editDescriptionEnabled && position == 1) {
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}

				// Background and text colours follow PrintHand.isBlackTheme, so the menu matches
				// the dark or light theme.
				convertView
						.setBackgroundDrawable(getResources().getDrawable(
								PrintHand.isBlackTheme ? R.drawable.dialog_list_bg
										: R.drawable.list_bg));

				ColorStateList color = getResources().getColorStateList(
						PrintHand.isBlackTheme ? R.color.button_color_dark
								: R.color.button_color);

				// Disabled rows get the secondary colour; this check mirrors isEnabled, so what
				// looks disabled is exactly what cannot be clicked.
				if ((!selectManuallyEnabled && position == 0)
						|| (!editDescriptionEnabled && position == 1)) {
					text.setTextColor(getResources().getColor(
							R.color.button_color_secondary));

				} else {
					text.setTextColor(color);
				}

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the ListView ask isEnabled for each row, so disabled rows
				// get no clicks.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				// Example: when selectManuallyEnabled is false, row 0 gives (false || false) &&
				// ... and so returns false, while row 1 still depends only on
				// editDescriptionEnabled.
				return (selectManuallyEnabled || position != 0)
						&& (editDescriptionEnabled || position != 1);
			}

			@Override
			public int getCount() {
				return items.length;
			}
		});
		// The dialog is created before the click listener is attached, so the listener can capture
		// it and dismiss it.
		final AlertDialog dialog = builder.create();

		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0: {
					openDriverSearch();
					break;
				}
				case 1: {
					showEditDescriptionDialog();
					break;
				}
				}
				// Closes the menu after either row's action has started.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public String getType() {
		// Relies on the arguments set in newInstance; a fragment built another way has none to
		// read.
		return getArguments().getString("type");
	}

	public boolean isWizard() {
		return getArguments().getBoolean("is_wizard");
	}

	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			onPrinterItemClick((ListView) parent, v, position, id);
		}
	};

	protected AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			selectPrinter(position);
			return true;
		}
	};

	// Classifies the printer by its first connection: "cloud" or "local"
	public String getConnectionType(Printer2 printer) {
		if (printer
				.getTransports()
				.get(0)
				.getName()
				.endsWith(".local.")
				|| printer
						.getTransports()
						.get(0)
						.getName()
						.startsWith("smb://")) {
			return "local";
		} else if (printer
				.getTransports()
				.get(0)
				.getName()
				.endsWith(
						"cloudprint.google.")) {
			return "cloud";
		}

		return "local";
	}

	/**
	 * Empties an existing list in place rather than replacing it, so every holder of that
	 * reference sees it cleared; otherwise it creates the list on first use.
	 */
	protected void clearPrinters() {
		if (printers != null) {
			printers.clear();
		} else {
			printers = ListFactory.newList();
		}
	}

	/**
	 * Does nothing in this class; the tap listener below routes every row tap here.
	 */
	public void onPrinterItemClick(ListView l, View v, int position, long id) {
	};

	/**
	 * Code 0 means a generic driver was found, and code 1 means no driver was found. Other codes
	 * are ignored.
	 */
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity == null || activity.isFinishing()
					|| !PrinterDetailsFragment.this.isAdded()) {
				return;
			}

			switch (msg.what) {
			case 0: {
				// In wizard mode, the found generic driver leads straight to the driver-choice
				// step with no prompt.
				if (wizardMode) {
					((ActivityWizard) activity)
							.showStep("choose_driver");
					activity.dismissDialogs();

				} else {

					AlertDialog.Builder alert = new ConfirmDialog(activity, getResources()
							.getString(R.string.dialog_generic_driver_found_text),
							R.string.button_use_generic,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// Accepting sets up the generic driver with the fourth
									// argument false, unlike the install path in printHandler,
									// which passes true.
									PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter,
											ActivityPrinter.printOptions,
											ActivityPrinter.printerSettings, false,
											printCallback);
								}
							}, R.string.button_cancel).setCancelable(false);

					// The manual-selection button is added only when driver selection is not
					// locked.
					if (!Features.isDriverSelectionLocked()) {
						alert.setNeutralButton(getResources().getString(
								R.string.button_select_manually),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										openDriverSearch();
										dialog.cancel();
									}
								});
					}
					alert.show();
					activity.dismissDialogs();
				}
				break;
			}
			case 1: {
				// With no driver found, the only way forward offered is a manual driver search.
				new ConfirmDialog(activity, getResources().getString(
						R.string.dialog_driver_not_found_text),
						R.string.button_select_manually,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openDriverSearch();
								dialog.cancel();
							}
						}, R.string.button_cancel).setCancelable(false).show();
				activity.dismissDialogs();
				break;
			}
			default:
				break;
			}
		}
	};

	public void openDriverSearch() {
		// Tablets get the browser as a dialog fragment over this screen, and phones get a separate
		// activity.
		if (DeviceUtils.isTablet(activity)) {
			DriversBrowserFragment browser = DriversBrowserFragment.newInstance(false, false, false);
			browser.show(getFragmentManager(), "dialog");
		} else {
			startActivity(new Intent().setClass(
					activity,
					ActivityDriversBrowser.class));
		}
	}

	private void applySloganStyle(TextView view) {
		// Applies a bold span to the text around the [b] tokens and keeps the text spannable so
		// the span stays.
		CharSequence text = ActivityUtil.setSpanBetweenTokens(view.getText(), "[b]",
				new StyleSpan(Typeface.BOLD));
		view.setText(text, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Handles driver-setup progress and results: 15 error, 11 install prompt, 13 indeterminate
	 * progress, 12 percent, 14 success, 10 done.
	 */
	protected class PrintMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (activity == null || activity.isFinishing()
					|| !PrinterDetailsFragment.this.isAdded()) {
				return;
			}

			switch (msg.what) {
			case 15: {
				// For this code, obj must hold a PrintResult, which is passed on to
				// showServiceError after the dialogs close.
				PrintResult printResult = (PrintResult) msg.obj;
				if (printerAdapter != null) {
					printerAdapter.notifyDataSetChanged();
				}
				PrinterDetailsFragment.this.activity.dismissDialogs();
				PrinterDetailsFragment.this.activity.showServiceError(printResult);
				break;
			}
			case 11: {
				// In wizard mode, the driver step is replaced instead of asking to install.
				if (PrinterDetailsFragment.this.wizardMode) {
					((ActivityWizard) activity)
							.replaceStep("driver",
									"NO_DRIVER_SELECTION");
				} else {
					String message = getResources()
							.getString(
									R.string.dialog_install_drivers_text);

					AlertDialog.Builder dialog = new ConfirmDialog(
							PrinterDetailsFragment.this.activity, message,
							R.string.button_install,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Shows progress before setupDriver starts; later 12, 13 and
									// 14 messages update or end that progress.
									activity.showProgress(
											activity.getResources()
													.getString(
															R.string.label_processing));

									PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter,
											ActivityPrinter.printOptions,
											ActivityPrinter.printerSettings, true,
											printCallback);
								}
							}, R.string.button_cancel).setCancelable(false);
					dialog.show();
				}
				activity.dismissDialogs();
				break;
			}
			case 13: {
				PrinterDetailsFragment.this.activity
						.showProgress(getResources().getString(R.string.label_processing));
				break;
			}
			case 12: {
				// The percent comes from the message's data Bundle, not from arg1.
				int percent = msg.getData().getInt("percent");
				PrinterDetailsFragment.this.activity.showProgressPercent(percent);
				break;
			}
			case 14: {
				// Reporting runs only when a printer is connected; the wizard and finish steps
				// below run either way.
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				if (printer != null) {
					Hashtable<String, String> params = new Hashtable<String, String>();
					String reportConnectionType = PrinterDetailsFragment.this.getConnectionType(printer);
					String reportConnectionTypeName = "";
					if (reportConnectionType
							.contains("local")) {
						int position = ((Connection) printer
								.getTransports().get(0))
								.getUri()
								.indexOf("://");
						if (position > 0) {
							params.put(
									"protocol",
									printer
											.getTransports().get(0)
												.getUri()
												.substring(
														0,
														position));
						}
						// Printer types map to a connection name, and any type not listed falls
						// back to "WiFi".
						switch (printer.getType()) {
						case 0:
						case 9:
						case 10:
							reportConnectionTypeName = "WiFi";
							break;
						case 1:
							reportConnectionTypeName = "Bluetooth";
							break;
						case 12:
							reportConnectionTypeName = "WiFiDirect";
							break;
						case 4:
							reportConnectionTypeName = "USB";
							break;
						default:
							reportConnectionTypeName = "WiFi";
						}
						params.put("connection", reportConnectionTypeName);
					}
					// The first call uses an event name built from the connection type, such as
					// "Printers local", and passes the protocol and connection entries.
					com.c.a.a_2.a(
							"Printers " + reportConnectionType,
							params);
					// The same table is cleared and reused, so the second call receives only the
					// type entry.
					params.clear();
					params.put("type", reportConnectionType);
					com.c.a.a_2.a(
							"Printers",
							params);
				}
				if (PrinterDetailsFragment.this.wizardMode) {
					PrinterDetailsFragment.this.activity.dismissDialogs();
					((ActivityWizard) activity).replaceStep("test_print",
							"NO_DRIVER_SELECTION");
				} else {
					// Non-premium users must confirm a banner dialog before the activity finishes
					// with result 1; premium users finish at once with the same result.
					if (!PrintHand.isPremium()) {
						BannerAdDialog dialogBuilder = new BannerAdDialog(
								PrinterDetailsFragment.this.activity);
						dialogBuilder.applyVisibility(false, true, false);
						dialogBuilder.setCancelable(false);
						dialogBuilder.setButton(-1,
							PrinterDetailsFragment.this.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (printerAdapter != null) {
										printerAdapter.notifyDataSetChanged();
									}
									PrinterDetailsFragment.this.activity.dismissDialogs();
									PrinterDetailsFragment.this.activity.setResult(1);
									PrinterDetailsFragment.this.activity.finish();
								}
							});
						dialogBuilder.show();
					} else {
						if (printerAdapter != null) {
							printerAdapter.notifyDataSetChanged();
						}

						PrinterDetailsFragment.this.activity.dismissDialogs();
						PrinterDetailsFragment.this.activity.setResult(1);
						PrinterDetailsFragment.this.activity.finish();
					}
				}
				break;
			}
			case 10: {
				// Closes any dialogs and refreshes the rows, with no further prompt.
				PrinterDetailsFragment.this.activity.dismissDialogs();
				if (printerAdapter != null) {
					printerAdapter.notifyDataSetChanged();
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	protected PrintMessageHandler printHandler = new PrintMessageHandler();

	private void showEditDescriptionDialog() {
		// The OK button stays disabled while the field is empty, so an empty description can never
		// be saved.
		final EditText input = new EditText(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_edit_description_title);
		builder.setView(input);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				saveDescription(input.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The watcher is added after show() because AlertDialog creates its buttons only then;
		// before that, getButton would find no button.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || s.length() == 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		// The field starts empty, so OK starts disabled until the first character is typed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	private void saveDescription(String description) {
		// Uses the static selection set by selectPrinter, so it must run after a printer has been
		// chosen.
		Printer2 printer = ActivityPrinter.selectedPrinter;
		printer.setDescription(description);
		// Compares references: only the exact connected instance is saved as the connected
		// printer. Any other printer is saved by writing a copy of the whole list as the recent
		// printers.
		if (PrintHand.printServiceManager.getConnectedPrinter() == printer) {
			MemoryManager.savePrinter(printer);
		} else {
			LinkedList<Printer2> list = new LinkedList<Printer2>(
					printers);
			MemoryManager.saveRecentPrinters(list);
		}
	}
}
