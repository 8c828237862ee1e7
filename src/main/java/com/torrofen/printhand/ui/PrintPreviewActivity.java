/*
 * Base preview screen for printing: it builds local print options (orientation, scale, color,
 * columns, printable-area margins) and shows a horizontal strip of page thumbnails sized from the
 * connected printer's paper aspect. On print it checks the license and connectivity, then submits
 * a page vector to the printer. Subclasses supply page rendering through renderPage and
 * renderPageSized, plus prepareDocument and reloadPreview. The static reloadPending, layoutPending
 * and defaultsPending flags are consumed in onResume, which reloads, resets resolution defaults
 * and re-lays out in that order. Progress from the print service arrives on printCallback, is
 * relayed to the UI through messageHandler and mirrored to PrintingService.jobEventForwarder,
 * using selectedPages to turn job page indices into page numbers.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PageRenderScheduler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.services.PictureRenderer.RenderCallback;
import com.torrofen.printhand.services.PictureRenderer.RenderResult;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PrintPagesDialog;
import com.torrofen.printhand.ui.dialog.PrintTestUpgradeDialog;
import com.torrofen.printhand.ui.dialog.UpgradePaymentDialog;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageAdapter;
import com.torrofen.printhand.ui.widget.PageGridItemView;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

public abstract class PrintPreviewActivity extends HostActivity {

	/**
	 * When true, onResume calls reloadPreview and then clears it; the no-printer dialog in
	 * checkAndPrint sets it after opening the printer chooser.
	 */
	public static boolean reloadPending = false;
	/**
	 * When true, onResume re-runs updateLayout; it is set by onCreate and after the printer
	 * chooser, and onResume clears it.
	 */
	public static boolean layoutPending = true;
	public static boolean optionsChanged = false;
	public static boolean flagD = false;
	/**
	 * Checked only while layoutPending is also true; onResume then resets the printer resolution
	 * for the DEFAULT context once and clears this flag.
	 */
	public static boolean defaultsPending = true;
	/**
	 * Fallback paper size in points (72 per inch), used by buildPageList, the test page and
	 * layoutPreview whenever no printer is connected or its parameters cannot be read.
	 */
	public static int pageHeight = 792; // 11"
	public static int pageWidth = 612; // 8.5"
	/**
	 * getPage returns null for any position at or beyond this count, and layoutPreview passes it
	 * to the PageAdapter as the item count.
	 */
	protected static int pageCount;
	/**
	 * Short side divided by long side, recomputed in layoutPreview; the starting 0.77 is close to
	 * 612/792.
	 */
	protected static float paperAspect = 0.77F;

	/**
	 * Set in onCreate from the display size; layoutPreview derives the thumbnail height from it,
	 * and updateLayout uses it as the strip height in portrait.
	 */
	public static int previewHeight;
	static int previewWidth;

	protected String printType;
	protected ArrayList<XOption> options;

	protected CharSequence[] orientationLabels;
	protected CharSequence[] marginLabels;
	protected CharSequence[] scaleLabels;
	protected CharSequence[] colorLabels;
	protected CharSequence[] yesNoLabels;

	protected XOption orientationOption;
	protected XOption colorOption;
	protected XOption columnsOption;
	/**
	 * Static, so every onCreate replaces the instances that any other code reading these fields
	 * sees.
	 */
	public static XOption scaleOption;
	public static XOption marginsOption;

	protected float[] marginValues;
	/**
	 * One-based page numbers in the same order as the pages submitted to the printer, so
	 * printCallback can turn a job page index into the number shown in progress messages.
	 */
	protected ArrayList<Integer> selectedPages;
	/**
	 * Stays -1 until checkSlsLicense reads a pages_available value; it is passed to the print
	 * range dialog as page_allowed.
	 */
	private static int pagesAllowed = -1;
	/**
	 * True only while the test page job runs; it suppresses the success dialog and the
	 * page-counter decrement in onFinish.
	 */
	protected boolean isTestPrint;

	protected HorizontalListView pageList;
	protected PageAdapter pageAdapter;

	/**
	 * The most recently created preview instance; several confirm dialogs use it as their context.
	 */
	static HostActivity current;
	static boolean isLandscape;
	/**
	 * A thumbnail click only starts a render when this is null; the render callback stores the
	 * picture here before ActivityPagePreview is opened.
	 */
	static Picture previewPicture;
	protected boolean scanMode = false;
	protected boolean filePreviewMode = false;
	protected boolean isPhoneLayout;

	/**
	 * When true, the finished job's result is returned to the caller through setResult, and the
	 * activity finishes instead of showing dialogs.
	 */
	protected boolean returnResult;
	private PrintPagesDialog printRangeDialog;

	/**
	 * Applies only when a paper option currently holds a roll value. The cast fails for printers
	 * that are not Printer, and that failure is logged and skipped. Saved options are
	 * reapplied after each resize.
	 */
	protected void applyRollPaperSize(Printer2 printer, int height, int width, int extra) {
		// Every option whose id contains "paper" and whose current value is a roll value triggers
		// the resize, so several matching options resize the driver several times. Width is passed
		// before height to setDriverOption.
		for (PrinterOption2 option : printer.getOptionItems()) {
			if (option.getId().contains("paper")
					&& (printer.getOptionValue(option).getId().contains("custom_roll") || printer.getOptionValue(option).getId().equals("paper_roll"))) {
				try {
					((Printer) printer).setDriverOption(width, height, extra);
					restoreOptions();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
	}

	protected ArrayList<XOption> getOptions() {
		return options;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For one campaign id, a stored vendor value other than "online" starts the offline
		// license check in the background; the result is not awaited here.
		if(PrintHand.getCampaignId().equals("denovix")){
			String vendor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString("denovix", null);
			if (vendor != null && !"online".equals(vendor)) {
				new AppState.LicenseChecker(PrintHand.getOfflineTransactionId(), null, null).start();
			}
		}

		// In file-preview mode no page list is looked up, and layoutPreview,
		// onConfigurationChanged and onDestroy skip every pageList access.
		filePreviewMode = "com.torrofen.printhand.action.preview.files".equals(getIntent().getAction());

		// Resetting both flags makes the first onResume apply resolution defaults and run
		// updateLayout.
		layoutPending = true;
		defaultsPending = true;
		selectedPages = new ArrayList<Integer>();
		mainScreen = false;
		helpPage = "preview";

		final Resources r = getResources();
		options = new ArrayList<XOption>();

		// Array positions become XOption values: 0 auto, 1 portrait, 2 landscape. layoutPreview
		// relies on 1 and 2 when it swaps thumbnail dimensions.
		orientationLabels = new CharSequence[] {
				r.getString(R.string.label_page_orientation_auto),
				r.getString(R.string.label_page_orientation_portrait),
				r.getString(R.string.label_page_orientation_landscape)
		};

		marginLabels = new CharSequence[] {
			r.getString(R.string.label_page_margins_no),
			"1/4\"",
			"1/3\"",
			"1/2\""
		};

		scaleLabels = new CharSequence[] {
			r.getString(R.string.label_fit_to_paper_size),
			r.getString(R.string.label_fit_to_printable_area)
		};

		colorLabels = new CharSequence[] {
			r.getString(R.string.label_color_option),
			r.getString(R.string.label_grayscale)
		};

		yesNoLabels = new CharSequence[] {
			r.getString(R.string.button_no),
			r.getString(R.string.button_yes)
		};

		// One SparseArray is reused for every option's labels and cleared between options.
		SparseArray<String> labels = new SparseArray<String>(orientationLabels.length);

		for (int i = 0; i < orientationLabels.length; i++) {
			labels.put(i, orientationLabels[i].toString());
		}

		orientationOption = new XOption("orientation", getResources().getString(R.string.label_page_orientation), labels);
		orientationOption.setValue(0);

		// Margins in inches, at the same positions as marginLabels, so an option value indexes
		// both arrays.
		marginValues = new float[] { 0f, 1 / 4f, 1 / 3f, 1 / 2f };

		labels.clear();

		for (int i = 0; i < scaleLabels.length; i++) {
			labels.put(i, scaleLabels[i].toString());
		}

		scaleOption = new XOption("scale", getString(R.string.label_printable_area), labels);
		scaleOption.setValue(0);

		labels.clear();

		for (int i = 0; i < colorLabels.length; i++) {
			labels.put(i, colorLabels[i].toString());
		}

		colorOption = new XOption("color", getString(R.string.label_color), labels);
		colorOption.setValue(0);

		labels.clear();

		// Stored values run 0 to 4 while labels read "1" to "5", so a value of v means v + 1
		// columns.
		for (int i = 0; i < 5; i++) {
			labels.put(i, String.valueOf(i + 1));
		}

		columnsOption = new XOption("columns", getString(R.string.label_columns), labels);
		columnsOption.setValue(0);

		labels.clear();

		for (int i = 0; i < yesNoLabels.length; i++) {
			labels.put(i, yesNoLabels[i].toString());
		}
		marginsOption = new XOption("show_pr_margins", getString(R.string.label_show_printable_area_margins), labels);
		marginsOption.setValue(0);

		// scanMode is read here during onCreate, so a subclass must set it before this point, for
		// example in a field initializer, to get the scan layout.
		if (scanMode) {
			setContentView(R.layout.activity_preview_scan);
		} else if (filePreviewMode) {
			setContentView(R.layout.activity_page_preview);
		} else {
			setContentView(R.layout.activity_preview);
		}

		// Assigned after the content view exists, so dialogs that use current get a window with
		// views.
		current = this;

		if (!filePreviewMode) {
			pageList = (HorizontalListView) findViewById(R.id.h_list_view);
			pageList.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);

			// Restricted vendors get no click handler, so tapping a thumbnail opens no full
			// preview for them.
			if (!VendorCheck.isRestrictedVendor()) {
				pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// The progress dialog is shown first; the render only starts when no
						// preview picture is held, and the callback dismisses dialogs before
						// starting the preview activity.
						showProgress(getResources().getString(R.string.label_processing));

						if (previewPicture == null) {
							// getPage with isPreview true renders the page at twice the thumbnail
							// size for the full-screen view.
							AppState.getPictureRenderer().render(false,
									PrintPreviewActivity.this,
									getPage(position, true),
									new RenderCallback() {
										@Override
										public void onRendered(RenderResult r) {
											try {
												previewPicture = r.picture;

												Intent intent = new Intent();
												intent.setClass(PrintPreviewActivity.this, ActivityPagePreview.class);
												intent.putExtra("page_num", position);

												dismissDialogs();
												startActivity(intent);
											} catch (Exception e) {
												CrashReporter.logException(e);
												e.printStackTrace();
											}
										}
									}, position);
						}
					}
				});
			}

			// A recycled thumbnail view is refreshed so it does not keep showing its previous
			// page.
			pageList.setRecyclerListener(new HorizontalListView.RecyclerListener() {
				@Override
				public void onViewRecycled(View view) {
					((PageGridItemView) view).refresh();
				}
			});

			// The phone layout flag is set only when the device is not a tablet and the screen is
			// not in scan mode.
			if (!DeviceUtils.isTablet(this) && !scanMode) {
				isPhoneLayout = true;
			}
		}

		if (!scanMode) {
			getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));
		}

		// A subclass may already have set printType; otherwise it comes from the "type" extra. It
		// is also the preferences key for saved options.
		if (printType == null) {
			printType = getIntent().getStringExtra("type");
		}

		// Returning a result defaults to true for the print-object and print-document actions, and
		// the "return" extra can override it either way.
		boolean action = "com.torrofen.printhand.action.printobject".equals(getIntent().getAction())
				|| "com.torrofen.printhand.action.printdocument".equals(getIntent().getAction());

		returnResult = getIntent().getBooleanExtra("return", action);

		// Index 1 of the display size is taken as width and index 0 as height. The height loses
		// the action bar plus a margin of 20 dp on tablets or 40 dp on phones; at density 2 a
		// phone loses 80 px.
		int[] sizes = DeviceUtils.getDisplaySize(this);

		previewWidth = sizes[1];
		previewHeight = sizes[0] - getMenuHelper().getActionBarHeight() - (int) ((DeviceUtils.isTablet(this) ? 20 : 40) * AppState.density);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Context type survives recreation so later option and resolution calls use the same
		// context.
		outState.putSerializable("context_type", contextType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		contextType = (ContextType) savedInstanceState.getSerializable("context_type");
	}

	/**
	 * The saved string alternates id and value separated by ";". For example
	 * "orientation;2;color;1" sets orientation to 2 and color to 1. Unknown ids are skipped. An
	 * odd field count or a non-numeric value throws, since nothing here catches it.
	 */
	protected void restoreOptions(){
		String optionsText = PreferenceManager.getDefaultSharedPreferences(this).getString(getPrintType(), "");
		if(!optionsText.equals("")){
			String[] optionsPairs = optionsText.split(";");
			for(int i = 0; i < optionsPairs.length; i += 2){
				for(int j = 0; j < options.size(); j++){
					if(options.get(j).getId().equals(optionsPairs[i]) && options.get(j).getValue() != Integer.parseInt(optionsPairs[i + 1])){
						options.get(j).setValue(Integer.parseInt(optionsPairs[i + 1]));
					}
				}
			}
		}
	}

	/**
	 * Parses the same id;value list as restoreOptions and applies it the same way. When an id
	 * appears twice, the later pair wins because pairs are applied in order.
	 */
	protected void loadSavedOptions() {
		String optionsText = PreferenceManager.getDefaultSharedPreferences(this).getString(getPrintType(), "");

		if (!optionsText.equals("")) {
			String[] optionsPairs = optionsText.split(";");

			for (int i = 0; i < optionsPairs.length; i += 2) {
				for (int j = 0; j < options.size(); j++) {
					if (options.get(j).getId().equals(optionsPairs[i]) && options.get(j).getValue() != Integer.parseInt(optionsPairs[i + 1])) {
						options.get(j).setValue(Integer.parseInt(optionsPairs[i + 1]));
					}
				}
			}
		}
	}

	protected String getPrintType() {
		return printType;
	};

	/**
	 * Uses the renderer's current thumbnail size, doubled for the full preview; for example
	 * 300×400 becomes 600×800. Quality is fixed at 100, and positions at or beyond pageCount give
	 * null.
	 */
	public PrintPage getPage(int position, boolean isPreview) {
		PrintPage page = null;

		if (position < pageCount) {
			int w = AppState.getPictureRenderer().thumbnailWidth;
			int h = AppState.getPictureRenderer().thumbnailHeight;
			int quality = 100;

			if (isPreview) {
				w *= 2;
				h *= 2;
			}

			page = renderPage(position, w, h, quality);
		}
		return page;
	}

	/**
	 * Renders a page for on-screen display at the given pixel size.
	 */
	protected abstract PrintPage renderPage(int i, int width, int height, int quality);

	/**
	 * Renders a page for printing; the paper size is in points and the two DPI values come from
	 * the printer.
	 */
	protected abstract PrintPage renderPageSized(int i, int paperWidth, int paperHeight, int xDPI, int yDPI);

	/**
	 * type 0 takes every page, type 1 only checked thumbnails, and any other type parses range.
	 * odd 0 walks every index, odd 1 starts at index 0 with step 2 (pages 1, 3, 5…), and odd 2
	 * starts at index 1 (pages 2, 4…). The odd filter is applied on top of the range or checked
	 * set.
	 */
	protected Vector<PrintPage> buildPageList(int type, String range, int odd, boolean isForward) {
		selectedPages.clear();

		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		Vector<PrintPage> pages = new Vector<PrintPage>();
		// 96 DPI and the fallback letter size in points are used when no printer is connected or
		// reading its parameters throws.
		int xDPI = 96, yDPI = 96, paperWidth = pageWidth, paperHeight = pageHeight;

		if (printer != null) {
			try {
				xDPI = printer.getParameterGroup().getHorizontalDpi();
				yDPI = printer.getParameterGroup().getVerticalDpi();
				paperWidth = printer.getParameterGroup().getWidth();
				paperHeight = printer.getParameterGroup().getHeight();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}

		int i = 0, step = 1;

		if (odd == 2) {
			i = 1;
		}

		if (odd != 0) {
			step = 2;
		}

		if (type == 0) {
			for (i = i; i < pageList.getCount(); i += step) {
				pages.add(renderPageSized(i, paperWidth, paperHeight, xDPI, yDPI));
				this.selectedPages.add(i + 1);
			}
		} else if (type == 1) {
			SparseBooleanArray checked = pageList.getCheckedItemPositions();
			for (i = i; i < pageList.getCount(); i += step) {
				if (checked.get(i)) {
					pages.add(renderPageSized(i, paperWidth, paperHeight, xDPI, yDPI));
					this.selectedPages.add(i + 1);
				}
			}
		} else {
			// Comma-separated tokens, each a page or a from-to span. For "1-3, 5, 7-": 1 to 3 are
			// marked, 5 alone, and "7-" has an empty end, so end takes start and only 7 is marked.
			// "-4" marks 4. A reversed span such as "5-2", a zero, or unparseable text marks
			// nothing. Pages beyond the count are dropped by the length check.
			StringTokenizer tokens = new StringTokenizer(range, ",");
			boolean inRange[] = new boolean[pageList.getCount()];
			while (tokens.hasMoreTokens()) {
				String startText = tokens.nextToken();
				String endText = "";
				int dash = startText.indexOf("-");
				if (dash >= 0) {
					endText = startText.substring(dash + 1);
					startText = startText.substring(0, dash);
				}
				startText = startText.trim();
				endText = endText.trim();
				int start = 0, end = 0;
				if (startText.length() > 0) {
					try {
						start = Integer.parseInt(startText);
					} catch (Exception e) {
					}
				}
				if (endText.length() > 0) {
					try {
						end = Integer.parseInt(endText);
					} catch (Exception e) {
					}
				}
				if (start == 0) {
					start = end;
				}
				if (end == 0) {
					end = start;
				}
				if (start > 0 && end >= start) {
					for (int k = start; k <= end; k++) {
						if (k - 1 < inRange.length) {
							inRange[k - 1] = true;
						}
					}
				}
			}

			// With odd 2 and range "1-4", indices 1 and 3 pass, giving pages 2 and 4.
			for (i = i; i < pageList.getCount(); i += step) {
				if (inRange[i]) {
					pages.add(renderPageSized(i, paperWidth, paperHeight, xDPI, yDPI));
					this.selectedPages.add(i + 1);
				}
			}
		}

		// A toast reports an empty selection, but the empty vector is still returned to the
		// caller.
		if (pages.size() == 0) {
			Toast.makeText(this, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
		}
		// The returned vector and this.selectedPages are reversed together so job indices still match.
		if (isForward) {
			Collections.reverse(pages);
			Collections.reverse(this.selectedPages);
		}
		return pages;
	}

	/**
	 * Each text view is hidden when its argument is null. In scan mode the texts are left
	 * unchanged, the print button is relabeled and the scan-image button is shown. The options
	 * button is hidden when the layout has no options container; otherwise it opens the options
	 * screen with the current options and context.
	 */
	public void bindPreview(ViewGroup pageView, String prefix, String name, String description) {
		TextView prefixView = (TextView) pageView.findViewById(R.id.preview_prefix);
		TextView nameView = (TextView) pageView.findViewById(R.id.preview_name);
		TextView descriptionView = (TextView) pageView.findViewById(R.id.preview_description);

		if (scanMode) {
			Button printButton = (Button) pageView.findViewById(R.id.button_print);
			printButton.setText(R.string.btn_scan_preview);
			pageView.findViewById(R.id.button_scanimage).setVisibility(View.VISIBLE);
		} else {
			prefixView.setVisibility(prefix == null ? View.GONE : View.VISIBLE);

			if (prefix != null) {
				prefixView.setText(prefix);
			}

			nameView.setVisibility(name == null ? View.GONE : View.VISIBLE);

			if (name != null) {
				nameView.setText(name);
			}

			descriptionView.setVisibility(description == null ? View.GONE : View.VISIBLE);

			if (description != null) {
				descriptionView.setText(description);
			}
		}

		LinearLayout optionsLayout = (LinearLayout) pageView.findViewById(R.id.options);

		if (optionsLayout == null) {
			pageView.findViewById(R.id.button_options).setVisibility(View.GONE);
		} else {
			pageView.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("type", getPrintType());
					intent.putExtra("context_type", contextType);
					intent.putExtra("is_preview", true);
					intent.putParcelableArrayListExtra("options", getOptions());

					if (scanMode) {
						startActivity(intent.setClass(PrintPreviewActivity.this, ActivityOptionsScan.class));
					} else {
						startActivity(intent.setClass(PrintPreviewActivity.this, ActivityOptions.class));
					}
				}
			});
		}

		// The print button handler is attached last, after the view's other controls are set up.
		setupPrintButton(pageView);
	}


	/**
	 * Returns false only when a license or upgrade dialog was shown. With no printer it still
	 * returns true after showing the setup dialog, and in scan mode a valid license leads to no
	 * further action here.
	 */
	protected boolean checkAndPrint() {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

		boolean mPrint = true;

		if (printer == null) {
			// Choosing OK opens the printer chooser and raises all three flags, so the next
			// onResume reloads, applies defaults and re-lays out.
			new ConfirmDialog(current, getResources().getString(R.string.label_setup_printer_first),
					R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getMenuHelper().showPrinterChooser(null, false);
					layoutPending = true;
					reloadPending = true;
					defaultsPending = true;
				}
			}, R.string.button_cancel).show();
		} else {
			// The premium preference key is "premium" followed by the package name; when it is
			// false, the stored SLS responses are checked instead.
			boolean isValid = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
					.getBoolean("premium" + PrintHand.getContext().getPackageName(), false);

			storePremiumFlag(isValid);

			if (!isValid) {
				isValid = checkSlsLicense();
			}
			String campaignId = PrintHand.getCampaignId();

			// A stored vendor value of "online" forces the license to invalid. Any other non-null
			// value starts the offline license check in the background without changing isValid
			// here.
			if (VendorCheck.primaryActivationKey.equals(campaignId)) {
				String vendor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
						.getString(VendorCheck.primaryActivationKey, null);
				if (vendor != null) {
					if ("online".equals(vendor)) {
						isValid = false;
					} else {
						new AppState.LicenseChecker(PrintHand.getOfflineTransactionId(), null, null).start();
					}
				}
			} else if (VendorCheck.usesSecondaryActivation()) {
				String vendor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getString(VendorCheck.secondaryActivationKey, null);
				if (vendor != null) {
					if ("online".equals(vendor)) {
						isValid = false;
					} else {
						new AppState.LicenseChecker(PrintHand.getOfflineTransactionId(), null, null).start();
					}
				}
			}

			// Printer types 2 and 8 print without a valid license. Otherwise the dialog shown
			// depends on the vendor, and printing does not proceed.
			if (!isValid && printer.getType() != 2 && printer.getType() != 8) {
				if (VendorCheck.isDenovix()) {
					ConfirmDialog cd = new ConfirmDialog(this, getResources().getString(R.string.label_denovix_license_error),
							R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					cd.show();
					mPrint = false;
				} else if (VendorCheck.isRestrictedVendor()) {
					new UpgradePaymentDialog(this, getSupportFragmentManager()).showOfflineActivationDialog();
					mPrint = false;
				} else {
					Bundle args = new Bundle();
					args.putBoolean("isScan", scanMode);
					PrintTestUpgradeDialog upgradeDialog = new PrintTestUpgradeDialog();
					upgradeDialog.setArguments(args);
					upgradeDialog.show(getSupportFragmentManager(), PrintTestUpgradeDialog.TAG);
					mPrint = false;
				}
			} else {
				// With a valid license, the print range dialog takes over; printing starts from
				// its result, not from this method.
				if (!scanMode) {
					showPrintRangeDialog();
				}
			}
		}
		return mPrint;
	}

	protected void setupPrintButton(ViewGroup pageView) {
		pageView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndPrint();
			}
		});
	}

	/**
	 * The response count is stored under "xml" and the responses under "xml0", "xml1" and so on.
	 * Every element is scanned, so the last relevant element decides the result: an error element
	 * sets false, but a later pages_available inside the 8-hour window sets true again. For
	 * example, a renew time 3 hours ago gives 10800 s, under 28800, so pagesAllowed is taken from
	 * the text.
	 */
	private boolean checkSlsLicense() {
		boolean result = false;

		SharedPreferences preferences = PrintHand.getContext().getSharedPreferences("SLS", 0);
		int responsesCount = preferences.getInt("xml", 0);
		if(responsesCount != 0){
			try {
				for (int i = 0; i < responsesCount; i++) {
					String resp = preferences.getString("xml" + i, "");
					NodeList list = XmlUtils.parse(new ByteArrayInputStream(resp.getBytes("UTF-8"))).getChildNodes();
					for(int res = 0; res < list.getLength(); res++){
						if(list.item(res).getNodeName().equals("response")){
							NodeList children = list.item(res).getChildNodes();
							for(int item = 0; item < children.getLength(); item++){
								if(children.item(item).getNodeName().equals("error")){
									result = false;
								}
								if(children.item(item).getNodeName().equals("info")){
									NodeList infoElements = children.item(item).getChildNodes();
									for(int exp = 0; exp < infoElements.getLength(); exp++){
										if(infoElements.item(exp).getNodeName().equals("pages_available")){
											// With no stored renew time the default is now, so the
											// difference is 0 and the response counts as fresh.
											long time = preferences.getLong("SLSRenewTime", System.currentTimeMillis());
											long dif = (System.currentTimeMillis() - time) / 1000;
											if(dif < 8 * 3600){ //valid 8h
												pagesAllowed = Integer.valueOf(infoElements.item(exp).getTextContent());
												result = true;
											}
										}
										if(infoElements.item(exp).getNodeName().equals("welcome_text")){
											SharedPreferences.Editor e = preferences.edit();
											e.putString("welcome_text", infoElements.item(exp).getTextContent());
											e.commit();
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Malformed XML or a non-numeric pages_available ends the scan with false, though
				// pagesAllowed may already have been updated by an earlier response.
				CrashReporter.logException(e);
				e.printStackTrace();
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * force skips the connectivity check. The retry Runnable given to checkConnection calls back
	 * with force true, so a dialog's "print anyway" path does not ask again.
	 */
	public void printTestPage(boolean force) {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

		if (printer != null) {
			if (force || checkConnection(printer.getType(), new Runnable() {
				@Override
				public void run() {
					printTestPage(true);
				}
			})) {
				Vector<PrintPage> pages = new Vector<PrintPage>(1);
				pages.add(createTestPage());
				isTestPrint = true;
				printer.submitPrintJob("PH test page", pages, 1, printCallback);
			}
		}
	}

	/**
	 * selectedPages is reset to just page 1 so progress messages for the single-page job report
	 * page 1.
	 */
	protected PrintPage createTestPage() {
		selectedPages.clear();
		selectedPages.add(1);

		return new PrintPage() {
			// Carries the source row reached in the test bitmap from one band call to the next.
			private float offsetY;

			// Fills one band of the page in printer pixels. Paper points are converted with
			// dpi/72, so 612 pt at 300 dpi gives 2550 px, and the inset is a quarter inch, 75 px
			// at 300 dpi. Without a printer, pW and pH stay in points while the inset is 75.
			@Override
			public Bitmap getBitmap(android.graphics.Rect rect) {
				Rect r = new Rect(rect);
				Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);

				Canvas canvas;

				Bitmap bitmap;
				RectF src;
				RectF dst;
				float scale;

				int inset;
				int pW = pageWidth;
				int pH = pageHeight;
				int wBitmap = 0;
				int hBitmap = 0;

				bitmap = AppState.getBitmapLoader().getTestPageBitmap();

				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				if (printer != null) {
					try {
						int dpiX = printer.getParameterGroup().getHorizontalDpi();
						int dpiY = printer.getParameterGroup().getVerticalDpi();
						pW = printer.getParameterGroup().getWidth() * dpiX / 72;
						pH = printer.getParameterGroup().getHeight() * dpiY / 72;
						inset = dpiX / 4;
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
						inset = 75;
					}
				} else {
					inset = 75;
				}

				if (bitmap != null) {
					wBitmap = bitmap.getWidth();
					hBitmap = bitmap.getHeight();
				}

				// An image wider than the printable width is shifted left by half the excess. For
				// example, pW 2550 with inset 75 leaves 2400; a 2600-wide bitmap gives excess 200,
				// a shift of -100, and a left edge at -25. A smaller image gets no shift and sits
				// at the inset corner.
				int rightShift = wBitmap - (pW - inset * 2);
				if (rightShift < 0) {
					rightShift = 0;
				} else {
					rightShift = -rightShift / 2;
				}

				int bottomShift = hBitmap - (pH - inset * 2);
				if (bottomShift < 0) {
					bottomShift = 0;
				} else {
					bottomShift = -bottomShift / 2;
				}

				Paint p = createPaint();

				canvas = new Canvas(b);
				canvas.drawColor(-1);

				// dst is the image's full rectangle on the page; since it is hBitmap tall, scale
				// works out to 1 for a bitmap with nonzero height.
				dst = new RectF(inset + rightShift, inset + bottomShift, inset + rightShift + wBitmap, inset + bottomShift + hBitmap);
				scale = hBitmap / dst.height();
				float imageLeft = dst.left, imageTop = dst.top;

				// Clipping dst to the band leaves only the visible slice; src is the same slice in
				// bitmap coordinates. Resetting offsetY on the band at top 0 lets the same page
				// object be rendered again from the start.
				if (dst.intersect(new RectF(r))) {
					// bands come top to bottom, each one continues where the previous one ended in the bitmap
					if (r.top == 0) {
						offsetY = (dst.top - imageTop) * scale;
					}
					float bottom = scale * dst.height() + offsetY;
					src = new RectF((dst.left - imageLeft) * scale, offsetY, (dst.right - imageLeft) * scale, bottom);
					offsetY = bottom;

					// The band bitmap's origin is the band's top-left corner, so dst is moved from
					// page coordinates into band coordinates before drawing.
					dst.offsetTo(dst.left - r.left, dst.top - r.top);

					Matrix matrix = new Matrix();
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(bitmap, matrix, p);
				}

				return b;
			}

			// Records the whole page at a fixed 300 DPI, so a 612-point width gives 2550 px and
			// the fixed 75 inset is a quarter inch. Without a printer, the page size stays in
			// points.
			@Override
			public Picture getPicture() {
				Paint p;
				Canvas c;

				int inset = 75;
				int pW = pageWidth;
				int pH = pageHeight;
				int wBitmap = 0;
				int hBitmap = 0;

				Bitmap bitmap = AppState.getBitmapLoader().getTestPageBitmap();

				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				if (printer != null) {
					try {
						pW = printer.getParameterGroup().getWidth() * 300 / 72;
						pH = 300 * printer.getParameterGroup().getHeight() / 72;
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}

				if (bitmap != null) {
					wBitmap = bitmap.getWidth();
					hBitmap = bitmap.getHeight();
				}

				int widthBitmap = 0;
				int heightBitmap = 0;

				if (bitmap == null) {
					// No bitmap to scale, both sizes stay 0.
				} else if (wBitmap > hBitmap && (double) wBitmap / (double) hBitmap <= (double) wBitmap / (double) hBitmap || wBitmap <= hBitmap && (double) wBitmap / (double) hBitmap <= (double) wBitmap / (double) hBitmap) {
					widthBitmap = wBitmap;
					heightBitmap = wBitmap * hBitmap / hBitmap;
					heightBitmap = heightBitmap - widthBitmap;
					heightBitmap = heightBitmap * hBitmap / hBitmap;
					heightBitmap /= 2;
					widthBitmap -= heightBitmap * 2;
					heightBitmap = hBitmap;
				} else {
					heightBitmap = hBitmap;
					widthBitmap = hBitmap * wBitmap / wBitmap;
					widthBitmap = widthBitmap - heightBitmap;
					widthBitmap = widthBitmap * wBitmap / wBitmap;
					widthBitmap /= 2;
					heightBitmap -= widthBitmap * 2;
					widthBitmap = wBitmap;
				}

				Picture picture;

				int rightShift = wBitmap - (pW - inset * 2);
				if (rightShift < 0) {
					rightShift = 0;
				} else {
					rightShift = -rightShift / 2;
				}
				int bottomShift = hBitmap - (pH - inset * 2);
				if (bottomShift < 0) {
					bottomShift = 0;
				} else {
					bottomShift = -bottomShift / 2;
				}
				Rect srcRect = new Rect(0, 0, widthBitmap, heightBitmap);
				// The destination is the same size as the source, so the image is drawn unscaled
				// at the inset corner plus the centering shift.
				Rect dstRect = new Rect(inset + rightShift, inset + bottomShift, inset + rightShift + wBitmap, inset + bottomShift + hBitmap);

				picture = new Picture();
				p = createPaint();
				c = picture.beginRecording(pW, pH);

				c.drawColor(-1);
				c.save();
				if (bitmap != null)
					c.drawBitmap(bitmap, srcRect, dstRect, p);
				c.restore();

				// White bars the width of the inset are drawn over all four edges, covering any
				// part of a shifted image that falls outside the printable area.
				Paint whiteSquares = createPaint();
				whiteSquares.setColor(0xffffffff);
				whiteSquares.setStyle(Paint.Style.FILL);

				Rect top = new Rect(0, 0, pW, inset);
				Rect bottom = new Rect(0, pH - inset, pW, pH);
				Rect left = new Rect(0, 0, inset, pH);
				Rect right = new Rect(pW - inset, 0, pW, pH);

				c.drawRect(top, whiteSquares);
				c.drawRect(bottom, whiteSquares);
				c.drawRect(left, whiteSquares);
				c.drawRect(right, whiteSquares);

				picture.endRecording();
				return picture;
			}
		};
	}

	/**
	 * When valid, the preference is written with characters 4 to 18 of the package name; a package
	 * name shorter than 19 characters makes substring throw. Nothing is written when invalid.
	 */
	private void storePremiumFlag(boolean isValid) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
		if (isValid) {
			SharedPreferences.Editor e = PreferenceManager
					.getDefaultSharedPreferences(PrintHand.getContext()).edit();
			e.putString("dynamixsofware",
					PrintHand.getContext().getPackageName().substring(4, 19));
			e.commit();
		}
	}

	/**
	 * Bitmap filtering is on for smoother scaling, while antialiasing and dithering are off; the
	 * test page draws with this paint.
	 */
	public static final Paint createPaint() {
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setLinearText(true);
		p.setSubpixelText(true);
		p.setFilterBitmap(true);
		p.setDither(false);
		return p;
	}

	/**
	 * The dialog is created once per activity. Later calls update its argument bundle with the
	 * current selection state, range availability (more than one page) and page allowance, and it
	 * is shown only if not already added, so a double tap does not add it twice.
	 */
	public void showPrintRangeDialog() {
		SparseBooleanArray a = pageList.getCheckedItemPositions();
		boolean isAnySelected = false;

		for (int i = 0; i < pageList.getCount(); i++) {
			if (a.get(i)) {
				isAnySelected = true;
			}
		}

		if (printRangeDialog == null) {
			printRangeDialog = PrintPagesDialog.newInstance(isAnySelected, pageList.getCount() > 1, pagesAllowed);
		} else {
			Bundle options = printRangeDialog.getArguments();
			options.putBoolean("some_pages_selected", isAnySelected);
			options.putBoolean("print_range_enabled", pageList.getCount() > 1);
			options.putInt("page_allowed", pagesAllowed);
		}

		if (!printRangeDialog.isAdded()) {
			printRangeDialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Aspect is short side over long side: 612/792 ≈ 0.773 by default. The thumbnail height is
	 * previewHeight minus 40 dp and the width is height times aspect; previewHeight 1000 at
	 * density 2 gives 920 and about 710.
	 */
	protected void layoutPreview() {
		int width = pageWidth;
		int height = pageHeight;

		paperAspect = width / (float) height;

		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

		if (printer != null) {
			try {
				width = printer.getParameterGroup().getWidth();
				height = printer.getParameterGroup().getHeight();

				if (width < height) {
					paperAspect = width / (float) height;
				} else {
					paperAspect = height / (float) width;
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}

		AppState.getPictureRenderer().thumbnailHeight = previewHeight - (int) (40 * AppState.density);
		AppState.getPictureRenderer().thumbnailWidth = (int) (AppState.getPictureRenderer().thumbnailHeight * paperAspect);

		// The last option with id "orientation" supplies the value; if none exists it stays 0
		// (auto).
		int orientationValue = 0;
		for (XOption option : options) {
			orientationValue = option.getId().equals("orientation") ? option.getValue() : orientationValue;
		}

		int x = AppState.getPictureRenderer().thumbnailWidth;
		int y = AppState.getPictureRenderer().thumbnailHeight;

		// Portrait paper with orientation 2, or landscape paper with orientation 1, swaps the
		// thumbnail's width and height. Auto and square paper never swap.
		if (width < height && orientationValue == 2 || width > height && orientationValue == 1) {
			x = y;
			y = AppState.getPictureRenderer().thumbnailWidth;
		}

		// Pending renders and cached thumbnails were made at the old size, so both are dropped
		// before the new adapter is installed.
		PageRenderScheduler.cancelAll();
		PageRenderScheduler.clearCache();

		if (!filePreviewMode) {
			// The list state (scroll and checked items) is saved before the adapter is replaced
			// and restored afterwards, so selections survive a relayout.
			Parcelable state = pageList.onSaveInstanceState();
			pageAdapter = new PageAdapter(this, new PageAdapter.PageSource() {
				@Override
				public PrintPage getPage(int position) {
					return PrintPreviewActivity.this.getPage(position, false);
				}
			}, pageCount, x, y);
			pageAdapter.hideCheckbox = scanMode;
			pageList.setAdapter(pageAdapter);
			pageList.onRestoreInstanceState(state);
		}
	}

	/**
	 * Called from onResume when reloadPending is set, before any layout work.
	 */
	protected abstract void reloadPreview();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change only re-arranges panels and list size; thumbnails are re-sized
		// only through layoutPreview.
		super.onConfigurationChanged(newConfig);

		if (!filePreviewMode) {
			updateLayout(newConfig.orientation);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog reference is dropped so a later instance builds a fresh one. Renders are
		// cancelled and the cache cleared so no work targets this destroyed screen.
		printRangeDialog = null;
		PageRenderScheduler.cancelAll();
		PageRenderScheduler.clearCache();

		if (!filePreviewMode) {
			pageList.setAdapter(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared only after reloadPreview returns, so an exception leaves it set for
		// the next resume.
		if (reloadPending) {
			reloadPreview();
			reloadPending = false;
		}

		if (layoutPending) {
			if (defaultsPending) {
				// Resolution defaults are reset only for the DEFAULT context type; failures are
				// logged and the flag is still cleared.
				if (contextType == ContextType.DEFAULT) {
					Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
					if (printer != null) {
						try {
							printer.setResolutionFor(0, 0, contextType);
						} catch (Exception e) {
							CrashReporter.logException(e);
							e.printStackTrace();
						}
					}
				}
				defaultsPending = false;
			}

			if (!filePreviewMode) {
				updateLayout(getResources().getConfiguration().orientation);
			}

			layoutPending = false;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the preference is unset the default is true, so the screen is kept on.
		boolean keepScreen = preferences.getBoolean("keep_sreen_on", true);

		if (keepScreen) {
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void updateLayout(int orientation) {
		// Landscape shows the vertical dashboard; portrait shows the top and bottom horizontal
		// bars. pageList is used below, so callers must skip this in file-preview mode.
		if (!isFinishing()) {
			isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

			findViewById(R.id.preview_dashboard_v).setVisibility(isLandscape ? View.VISIBLE : View.GONE);
			findViewById(R.id.preview_dashboard_top_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);
			findViewById(R.id.preview_dashboard_bottom_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);

			ViewGroup holder = (ViewGroup) findViewById(isLandscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h);
			LinearLayout optionLayout = (LinearLayout) holder.findViewById(R.id.options);

			// When the visible holder contains an options LinearLayout, it is rebuilt as read-only
			// rows: printer options first, then local options. A row that throws is logged and
			// skipped. Otherwise the options fragment path is used.
			if (optionLayout != null) {
				optionLayout.removeAllViews();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

				if (printer != null) {
					for (PrinterOption2 option : printer.getOptionItems()) {
						try {
							ViewGroup optionView = (ViewGroup) inflater.inflate(R.layout.preview_option, null);

							TextView name = (TextView) optionView.findViewById(R.id.item_name);
							name.setText(option.getName() + ":");

							TextView value = (TextView) optionView.findViewById(R.id.item_value);
							value.setText(printer.getOptionValue(option).getTitle());

							optionLayout.addView(optionView);
						} catch (Exception e) {
							CrashReporter.logException(e);
						}
					}
				}

				for (XOption option : getOptions()) {
					try {
						ViewGroup optionView = (ViewGroup) inflater.inflate(R.layout.preview_option, null);

						TextView nameView = (TextView) optionView.findViewById(R.id.item_name);
						nameView.setText(option.getName() + ":");

						TextView valueView = (TextView) optionView.findViewById(R.id.item_value);
						valueView.setText(option.getSelectedValue());

						optionLayout.addView(optionView);
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
				}
			} else {
				FragmentManager fm = getSupportFragmentManager();
				OptionsFragment verticalFragment = (OptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_v);
				OptionsFragment horizontalFragment = (OptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_h);
				FragmentTransaction ft = fm.beginTransaction();

				// The first sits in the vertical holder and the second in the horizontal one. This removes the
				// fragment from the holder being hidden, and a fresh one replaces whatever is in
				// the visible holder.
				OptionsFragment f = isLandscape ? horizontalFragment : verticalFragment;
				if (f != null) {
					ft.remove(f);
				}

				f = OptionsFragment.newInstance(getPrintType(), getOptions(), contextType);

				ft.replace(isLandscape ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, f);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}

			// In landscape the strip fills the height and is min(screen width − 240 dp,
			// previewWidth) wide; a 1920 px screen at density 2 gives at most 1440. In portrait it
			// spans the screen width and is previewHeight tall.
			ViewGroup.LayoutParams params = pageList.getLayoutParams();
			int screenWidth = DeviceUtils.getScreenWidth(this);

			params.height = isLandscape ? params.MATCH_PARENT : previewHeight;
			params.width = isLandscape ? Math.min(screenWidth - (int) (240f * AppState.density), previewWidth) : screenWidth;

			pageList.setLayoutParams(params);
		}
	}

	/**
	 * Runs on the thread whose looper it was created with, so UI work from print-service callbacks
	 * happens there. Codes: 0 dismiss, 1 start progress, 2 job finished, 3 page progress, 4 and 5
	 * sending state, 6 page preparing.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dismissDialogs();
				break;
			case 1:
				showCancellableProgress(getResources().getString(R.string.label_processing), 0);
				break;
			case 2:
				dismissDialogs();
				PrintResult result = (PrintResult) msg.obj;
				// When returning a result, arg1 (the paperOutStartPage value from onFinish) goes
				// out as pagesCount and arg2 as pagesPrinted, and the activity finishes without
				// showing dialogs.
				if (returnResult) {
					Intent intent = new Intent();
					intent.putExtra("result", result.toString());
					intent.putExtra("resultString", getErrorMessage(result, false));
					intent.putExtra("resultType", result.getType().toString());
					intent.putExtra("resultTypeString", getErrorDetailMessage(result.getType(), false));
					intent.putExtra("resultDetailedMessage", result.getType().getMessage());
					intent.putExtra("pagesCount", msg.arg1);
					intent.putExtra("pagesPrinted", msg.arg2);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
				// A cancel, or a successful non-test job, shows the summary; showServiceError then
				// runs for every result.
				if (result == PrintResult.CANCEL || !isTestPrint && result == PrintResult.OK) {
					showPrintSuccess(result == PrintResult.CANCEL, msg.arg1, msg.arg2);
				}
				showServiceError(result);
				break;
			case 3:
				showProcessingProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
				break;
			case 4:
				showJobStatus(true);
				break;
			case 5:
				showJobStatus(false);
				break;
			case 6:
				showPagePrepare(msg.getData().getInt("pageNum"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each callback posts a UI message first and then forwards the event to jobEventForwarder. A
	 * failure while posting is logged and does not stop the forward.
	 */
	protected PrintProgressListener printCallback = new PrintProgressListener() {

		@Override
		public void onStart() {
			try {
				messageHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			PrintingService.jobEventForwarder.onStart();
		}

		@Override
		public void onSending() {
			try {
				messageHandler.sendEmptyMessage(4);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			PrintingService.jobEventForwarder.onSending();
		}

		@Override
		public void onPageStart(int pageIndex) {
			try {
				Message m = messageHandler.obtainMessage();
				Bundle b = new Bundle();
				// The job index is looked up in selectedPages. With odd pages [1, 3, 5], index 1
				// reports page 3; after reversal the list is [5, 3, 1]. An index past the list
				// throws, is caught, and no message is posted.
				b.putInt("pageNum", selectedPages.get(pageIndex));
				m.setData(b);
				m.what = 6;
				messageHandler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			PrintingService.jobEventForwarder.onPageStart(pageIndex);
		}

		@Override
		public void onPageProgress(int pageIndex, int percent) {
			try {
				Message m = messageHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("pageNum", selectedPages.get(pageIndex));
				b.putInt("percent", percent);
				m.setData(b);
				m.what = 3;
				messageHandler.sendMessage(m);
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}

			PrintingService.jobEventForwarder.onPageProgress(pageIndex, percent);
		}

		@Override
		public boolean isCancelled() {
			// The job stops if either the forwarder or this activity's cancelRequested asks for
			// it.
			return PrintingService.jobEventForwarder.isCancelled() ? true : PrintPreviewActivity.this.cancelRequested;
		}

		@Override
		public void onSendingFinished() {
			try {
				messageHandler.sendEmptyMessage(5);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			PrintingService.jobEventForwarder.onSendingFinished();
		}

		@Override
		public void onFinish(PrintResult result, int paperOutStartPage, int numberOfPagesPrinted) {
			Message m = new Message();
			m.what = 2;
			m.obj = result;
			m.arg1 = paperOutStartPage;
			m.arg2 = numberOfPagesPrinted;

			try {
				messageHandler.sendMessage(m);

				// Non-premium users on printers other than type 2 lose the printed pages from the
				// counter after real jobs, so a counter of 10 with 3 printed becomes 7. A null
				// printer here throws after the message was already sent.
				if (PrintHand.printServiceManager.getConnectedPrinter().getType() != 2 && !PrintHand.isPremium() && !isTestPrint) {
					PrintHand.savePageCounter(PrintHand.getPageCounter() - numberOfPagesPrinted);
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}

			PrintingService.jobEventForwarder.onFinish(result, paperOutStartPage, numberOfPagesPrinted);
		}
	};

	/**
	 * Called before buildPageList on every real print, so subclasses can ready the document before
	 * pages are rendered.
	 */
	protected abstract void prepareDocument();

	/**
	 * Every call goes through the connectivity check first.
	 */
	public void printWithOptions(final int type, final String range, final int odd, final int copies, final boolean isForward) {
		startPrint(type, range, odd, copies, true, isForward);
	}

	private void startPrint(final int type, final String range, final int odd, final int copies, boolean checkConnection, final boolean isForward) {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

		if (printer != null) {
			// The retry Runnable re-enters with the check turned off, so a dialog's continue path
			// does not show the same dialog again.
			if (!checkConnection || checkConnection(printer.getType(), new Runnable() {
				@Override
				public void run() {
					startPrint(type, range, odd, copies, false, isForward);
				}
			})) {
				// Clearing the test flag makes onFinish treat this as a real job for dialogs and
				// the page counter.
				isTestPrint = false;
				prepareDocument();
				Vector<PrintPage> pages = buildPageList(type, range, odd, isForward);
				printer.submitPrintJob("PH type " + getPrintType(), pages, copies, printCallback);
			}
		}
	}

	/**
	 * Returns true when the printer type needs no check or the required link is up. It returns
	 * false whenever a dialog is shown or the task was run here, so the caller does not submit
	 * twice; the task is the retry path. Type 1 needs Bluetooth, 12 Wi-Fi Direct, and 0, 3, 9, 10
	 * Wi-Fi or a local network.
	 */
	private boolean checkConnection(int type, final Runnable task) {
		switch (type) {
		case 1:
			if (!ActivityUtil.isBluetoothEnabled(this)) {
				// For one campaign id the Bluetooth dialog only closes. Otherwise OK opens
				// Bluetooth settings, and the task is not run from either dialog.
				if (PrintHand.getCampaignId().equals("enginasion")) {
					new ConfirmDialog(
							current,
							getResources().getString(R.string.label_bluetooth_required),
							R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}, 0).show();
				} else {
					new ConfirmDialog(
							current,
							getResources().getString(R.string.label_bluetooth_required),
							R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PrintPreviewActivity.this.startActivity(Intent.createChooser(new Intent(
											"android.settings.BLUETOOTH_SETTINGS"),
											PrintPreviewActivity.this.getResources().getString(R.string.error_open_bluetooth_settings)));
								}
							}, R.string.button_cancel).show();
				}

				return false;
			}
			break;
		case 12:
			if (!ActivityUtil.isWifiDirectEnabled(this)) {
				new ConfirmDialog(current, getResources().getString(R.string.label_wifidirect_required),
						R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PrintPreviewActivity.this.startActivity(Intent.createChooser(new Intent("android.settings.WIFI_SETTINGS"),
										PrintPreviewActivity.this.getResources().getString(R.string.error_open_wifi_settings)));
							}
						}, R.string.button_cancel).show();

				return false;
			}
			break;
		case 0:
		case 3:
		case 9:
		case 10:
			if (!ActivityUtil.isWifiConnected(this) && !ActivityUtil.isLocalNetworkAvailable(this)) {

				// With Ethernet up, vendors that skip the warning run the task right away.
				// Otherwise a dialog offers settings, "print anyway" via the neutral button, and a
				// don't-show choice stored under dont_show_ethernet_check_dialog, which also runs
				// the task.
				if(ActivityUtil.isEthernetConnected(current)){
					if(VendorCheck.skipsEthernetWarning()){
						if(task != null){
							task.run();
						}
					} else {
						new ConfirmDialog(this, getResources().getString(type == 0 || type == 9 || type == 10
								? R.string.label_ethernet_enabled_wifi_required : R.string.label_ethernet_enabled_smb_wifi_required),
								R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntentHelper.openNetworkSettings(PrintPreviewActivity.this, 0);
							}
						}, R.string.button_cancel).withDontShow(getResources().getString(R.string.label_check_dontshow) + ", "
										+ getResources().getString(R.string.button_print_anyway).toLowerCase(),
										"dont_show_ethernet_check_dialog",
										new ConfirmDialog.DontShowCallback() {
							@Override
							public void onDontShow() {
								if(task != null)
									task.run();
							}
						}).setCancelable(false).setNeutralButton(R.string.button_print_anyway, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(task != null)
									task.run();
								dialog.cancel();
							}
						}).show();
					}
					return false;
				}

				// Types 0, 9 and 10 get the general Wi-Fi message and type 3 the other one; OK
				// opens network settings.
				new ConfirmDialog(this, getResources().getString(type == 0 || type == 9 || type == 10
						? R.string.label_wifi_required : R.string.label_smb_wifi_required), R.string.button_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IntentHelper.openNetworkSettings(PrintPreviewActivity.this, 0);
					}
				}, R.string.button_cancel).show();

				return false;
			}
			break;
		}

		return true;
	}

	@Override
	protected void onPostCreate(android.os.Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The action bar is refreshed after the activity's views are fully created.
		getMenuHelper().refreshActionBar();
	};

}
