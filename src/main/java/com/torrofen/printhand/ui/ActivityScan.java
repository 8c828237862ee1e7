/*
 * Lets the user scan through the connected printer's scanner and preview or print images gathered
 * from the launching intent or a cloud download. onCreate fills the source lists, and loadSource
 * picks one of them, sets pageCount and builds the preview through layoutPreview. The scan and
 * print buttons start a ScanThread, whose listener posts a result code to a Handler on the calling
 * thread. That handler records scanOutputPath and then asks refreshHandler to rebuild the preview.
 * The source lists and scan results are static, so all instances and their page renderers share
 * them, and getBitmap assumes it receives one page's bands in top-to-bottom order.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.events.Analytics;
import com.box.onecloud.android.OneCloudData;
import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PageRenderScheduler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.PageAdapter;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.scan.SaneListener;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.log.MemoryManager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityScan extends PrintPreviewActivity {
	
	/**
	 * When true, pages come from the image_id extra; loadSource sets it only when no URL list, URI
	 * or path is available.
	 */
	private static boolean useImageIds;
	/**
	 * The source lists are static, so the page renderers read whatever the latest onCreate or
	 * loadSource stored; onCreate resets them at each start.
	 */
	private static ArrayList<Long> imageIds;
	private static ArrayList<String> imageUrls;
	private static ArrayList<String> imagePaths;
	private ArrayList<Uri> uriList;
	private String documentDescription;
	/**
	 * Set by onActivityResult for request code 89 and consumed by onResume, which reloads the
	 * source once and clears it.
	 */
	private boolean reloadPending;
	/**
	 * Set when the printobject intent or the cloud download fails; the download thread reads it to
	 * choose between loadSource and an error dialog.
	 */
	private boolean downloadFailed = false;
	protected CharSequence[] sizeLabels;
	private String[] dashboardLabels;
	/**
	 * Inch pairs, width at 2i and height at 2i+1, for sizeLabels[i]; the first two pairs are zero,
	 * so the original-size and fit entries pass any page-size filter.
	 */
	protected double[] sizeValues;
	/**
	 * Written by the scan listener on the worker thread and read when layoutPreview builds a
	 * PageAdapter, hence volatile; reset to an empty string when a scan is cancelled or fails.
	 */
	private static volatile String scanResultLabel = "";
	private static volatile boolean scanBusy = false;
	/**
	 * Path of the last finished scan image, set by the result Handler and read by renderPage; null
	 * makes renderPage draw a blank white page, and onBackPressed clears it.
	 */
	static volatile String scanOutputPath = null; 
	final int refreshMessage = 1;
	/**
	 * Each message whose what equals refreshMessage rebuilds the preview; the scan result handler
	 * sends one after every outcome.
	 */
	final Handler refreshHandler;
	static Picture previewPicture = null;
	/**
	 * Keeps initScanOptions to one readiness check; it is set on entry and cleared only when no
	 * printer is connected or by onCreate.
	 */
	boolean optionsLoading = false;
	
    /**
     * The handler is bound to the main looper explicitly, so layoutPreview runs on the UI thread
     * whichever thread posts the message.
     */
    public ActivityScan() {
        refreshHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == refreshMessage) {
                    layoutPreview();
                }
            }
        };
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so scanMode is already true while the base class runs its own
		// onCreate.
		scanMode = true;
		super.onCreate(savedInstanceState);
		
		// Selects page 1, the only page a scan produces.
		selectedPages.add(1);
					
		getMenuHelper().setupActionBar(getResources().getString(R.string.btn_scan));
		printerBarEnabled = true;
		optionsLoading = false;
		
		int[] dispSize = DeviceUtils.getDisplaySize(this);
		previewWidth = dispSize[1];
		// With dispSize[0] at 1920, a 168-pixel action bar and density 3, a phone gets 1920 − 168
		// − 120 = 1632; tablets reserve 20 dp instead of 40.
		previewHeight = dispSize[0] - getMenuHelper().getActionBarHeight() - (int) ((DeviceUtils.isTablet(this) ? 20 : 40) * AppState.density);
		pageCount = 1;
		
		Analytics.logEvent("Preview " + ActivityUtil.sourceNames.get("scan"));
		
		// Partner campaign builds report FILES as the context type; setPrinterDocumentType later
		// passes it to setResolutionFor.
		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {		
			contextType = ContextType.FILES;
		} else {
			contextType = ContextType.IMAGES;
		}
		
		// The static lists are reset here because they would otherwise keep the previous
		// instance's sources.
		uriList = new ArrayList<Uri>();
		imagePaths = new ArrayList<String>();
		imageIds = null;
		imageUrls = null;
		reloadPending = false;
		documentDescription = null;

		
		Intent intent = getIntent();
		String action = intent.getAction();
					
		// The path extra is taken first, so imagePaths may already hold an entry before the
		// action-specific branches add more.
		if (intent.getStringExtra("path") != null) {
			imagePaths.add(intent.getStringExtra("path"));
		}
								
		printType = intent.getStringExtra("type");
		// For the "box" type the intent actions are ignored; the file arrives later through
		// CloudDownloadThread.
		if (!"box".equals(printType)) {
			if (Intent.ACTION_SEND.equals(action)) {
				printType = "gallery";
				Bundle extras = intent.getExtras();
				if (extras != null) {
	                Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
	                if (uri == null) {
	                	setResult(Activity.RESULT_CANCELED);
	            		finish();
	                }
	                uriList.add(uri);
				}
			}
			if (Intent.ACTION_VIEW.equals(action)) {
				printType = "gallery";
				Uri uri = intent.getData();
				if (uri == null) {
                	setResult(Activity.RESULT_CANCELED);
            		finish();
                }
				uriList.add(uri);
			}
			if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				printType = "gallery";
				ArrayList<Parcelable> arrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (arrayList == null || arrayList.size() == 0) {
                	setResult(Activity.RESULT_CANCELED);
            		finish();
				}
				if (arrayList != null) {
					for (Parcelable parcelable : arrayList) {
						uriList.add((Uri) parcelable);
					}
				}
			}
			
			// Actions with this prefix carry a stream extra. File URIs become local paths, other
			// URIs go to uriList, and a missing stream hands the subject and text to
			// ActivityDetails instead.
			if (action != null && action.startsWith("com.sec.android.app.mobileprint")) {
				printType = "gallery";
				
				Uri intentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				
				if (intentUri != null) {
					String stringUri = intentUri.toString();
					try {
						// Decoding turns percent escapes such as %20 into characters so the string
						// can be used as a file path; a decoding failure is logged and the raw
						// string kept.
						stringUri = URLDecoder.decode(stringUri, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					}
					if (stringUri.startsWith("file:")) {
						stringUri = stringUri.substring(5);
					}
					int slashes = 0;
					for (; stringUri.charAt(slashes) == '/'; slashes++);
					if (slashes > 0) {
						File file = new File(stringUri.substring(--slashes));
						if (file.isDirectory()) {
							File[] files = file.listFiles();
							if (files != null) {
								// A directory contributes each regular file in it, taken from the
								// end of listFiles' order; subdirectories are skipped and an
								// unreadable directory adds nothing.
								for (int i = files.length - 1; i >= 0; i--) {
									if (files[i].isFile()) {
										imagePaths.add(files[i].getAbsolutePath());
									}
								}
							}
						} else {
							imagePaths.add(file.getAbsolutePath());
						}
					} else {
						uriList.add(intentUri);
					}
				} else {
					// With no stream the activity cancels itself and opens ActivityDetails with an
					// HTML page: the subject in bold and the text in a preformatted block.
					String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					setResult(Activity.RESULT_CANCELED);
					finish();
					
					intent = new Intent(Intent.ACTION_SEND);
					intent.setClass(this, ActivityDetails.class);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_TEXT, "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><font style=\"font-size:14pt\"><b>" 
							+ title + "</b></font><br><pre style=\"font-size:12pt; padding-top:5px; margin:0; white-space:pre-wrap\">" 
							+ text + "</pre></body></html>");
					startActivity(intent);
				}
			}
			
			// The first five characters ("file:") are stripped when the data URI contains
			// "file:/". If no path has been collected by then, imagePaths.get(0) throws and the
			// catch marks downloadFailed.
			if ("com.torrofen.printhand.action.printobject".equals(action)) {
				Uri imageUri = null; 
				String stringUri;
				imageUri = intent.getData();
				try {
					stringUri = imageUri.toString();
					if (stringUri.indexOf("file:/") >= 0) {
						imagePaths.add(stringUri.substring(5));
					}
					// The resolved path is written back into the intent's path extra.
					intent.putExtra("path", imagePaths.get(0));
					documentDescription = intent.getStringExtra("description");
					printType = "gallery";
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
					downloadFailed = true;
				}
			}	
		}
		
		// Index i here matches the pair at 2i and 2i+1 in sizeValues; reloadPreview and both
		// renderers rely on this alignment.
		sizeLabels = new CharSequence[]{
				getResources().getString(R.string.label_picture_size_original),
				getResources().getString(R.string.label_picture_size_fit),
				"3½\"×5\" (9×13 cm)",
				"4\"×6\" (10×15 cm)",
				"5\"×7\" (13×18 cm)", 
				"8\"×10\" (20×25 cm)",
				"8\"×12\" (20×30 cm)",			
				"11\"×14\" (28×36 cm)"};
		sizeValues = new double[]{0, 0, 
				0, 0, 
				3.5, 5, 
				4, 6, 
				5, 7, 
				8, 10,
				8, 12,
				11, 14};
		
		
		// Saved options are loaded before storePremiumFlag(false), so that call may override some
		// of them for photo resolutions.
		loadSavedOptions();

		// While splashStarted is true nothing is loaded here. onResume loads the source once
		// reloadPending is set and splashStarted cleared, which onActivityResult does for request
		// code 89.
		if (!splashStarted) {
			setPrinterDocumentType();
			storePremiumFlag(false);
			// A "box" intent without a path downloads the cloud file on a worker thread, which
			// calls loadSource itself when done; if the cloud extra is missing, nothing is loaded.
			if ("box".equals(printType) && imagePaths.isEmpty()) {
				OneCloudData cloudFile = getIntent().getParcelableExtra("one_cloud_data");
				if (cloudFile != null) {
					new CloudDownloadThread(cloudFile).start();
				}
			} else {
				loadSource();
			}

		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 89 arms a reload: onResume then sees reloadPending with splashStarted false
		// and calls loadSource or restarts the cloud download.
		if (requestCode == 89) {
			reloadPending = true;			
			splashStarted = false;
		}
	}

	/**
	 * Checks scanner readiness in a background task and, if the scanner is ready, enables the
	 * scan, print and options buttons and fills the options view. The check starts only when the
	 * connected printer has no scan option list yet; if the list exists, nothing runs and
	 * optionsLoading stays set.
	 */
	private void initScanOptions(final ViewGroup layout) {
		
		if (optionsLoading) return;
		optionsLoading = true;
		
		Printer printer = (Printer)PrintHand.printServiceManager.getConnectedPrinter();		
		if (printer == null) {
			optionsLoading = false;
			return;
		}
		List<SaneListener> scanners = printer.getScanOptionList();

		// onPreExecute disables the three buttons and shows progress on the UI thread,
		// doInBackground queries the scanner off it, and onPostExecute re-enables the buttons or
		// reports the failure.
		if (scanners == null) new AsyncTask<Void, Void, Boolean>() {
				Button scanButton = null;
				Button printButton = null;
				Button optButton = null;

				@Override
				protected Boolean doInBackground(Void... params) {
					return checkScannerReady(params);
				}

				@Override
				protected void onPostExecute(Boolean ready) {
					handleResult(ready);
				}

				@Override
				protected void onPreExecute() {
					
					scanButton = (Button)layout.findViewById(R.id.button_scanimage);
					printButton = (Button)layout.findViewById(R.id.button_print);
					optButton = (Button)layout.findViewById(R.id.button_options);

					scanButton.setEnabled(false);
					printButton.setEnabled(false);
					optButton.setEnabled(false);

					showProcessing();
					super.onPreExecute();
				}

				protected void handleResult(Boolean value) {
					dismissDialogs();
					if (value) {
						scanButton.setEnabled(true);
						printButton.setEnabled(true);
						optButton.setEnabled(true);

						refreshOptionsView();
					} else {
						// On failure the buttons stay disabled, and the dialog's only action
						// closes the activity.
						showErrorWithAction(R.string.label_cannot_read_scan_opts, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
					super.onPostExecute(value);
				}

				protected Boolean checkScannerReady(Void... params) {

					// With attempts at 1 the loop calls isScannerReady once; a larger value would
					// retry until the scanner reports ready or the attempts run out.
					int attempts = 1;
					boolean scannerReady = false;

					Printer printer = (Printer)PrintHand.printServiceManager.getConnectedPrinter();

					while (attempts > 0 && !scannerReady) {
						scannerReady = printer.isScannerReady();
						attempts--;
					}

					return scannerReady;
				}
		}.execute();

	}

	@Override
	public void onResume() {		
		// Pending document-type defaults are applied before super.onResume and pending option
		// resets after it, and the preview is rebuilt before any deferred source reload.
		checkSlsLicense();
		super.onResume();
		applyPendingScan();
		layoutPreview();
		try {
			// The reload happens once per arming because reloadPending is cleared afterwards; any
			// exception is logged and does not end onResume.
			if (!splashStarted && reloadPending == true) {
				if ("box".equals(printType) && imagePaths.isEmpty()) {
					OneCloudData cloudFile = getIntent().getParcelableExtra("one_cloud_data");
					if (cloudFile != null) {
						new CloudDownloadThread(cloudFile).start();
					}
				} else {
					loadSource();
				}
				reloadPending = false;
			}
			
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
	
	/**
	 * Applies the document type to the printer when defaultsPending is set, then clears the flag
	 * so this happens once.
	 */
	public void checkSlsLicense() {
		if (defaultsPending == true) {
			setPrinterDocumentType();
			defaultsPending = false;
			
		}
	}
	
	/**
	 * When flagD is set, reruns storePremiumFlag with saved-option reloading enabled and clears
	 * the flag.
	 */
	public void applyPendingScan() {
		if (flagD == true) {
			storePremiumFlag(true);
			flagD = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Rebuilds the size and margin options so that only choices fitting the connected printer's
	 * page are offered, then redraws the preview if any image source exists. Without a printer the
	 * base pageWidth and pageHeight are used and the scale option is removed.
	 */
	@Override
	protected void reloadPreview() {
		int docW = pageWidth;
		int docH = pageHeight;
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				docW = printer.getParameterGroup().getWidth();
				docH = printer.getParameterGroup().getHeight();
				// The scale option is offered only when the printable area does not cover the
				// whole page rectangle.
				if (!printer.getParameterGroup().getPrintArea().contains(0, 0, docW, docH)) {
					if (!options.contains(scaleOption)) {
						options.add(scaleOption);
					}
				} else {
					if (options.contains(scaleOption)) {
						options.remove(scaleOption);
					}
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		} else {
			if (options.contains(scaleOption)) {
				options.remove(scaleOption);
			}
		};
		
		restoreOptions();
		// Index 3 is the default when no "size" option exists; otherwise the last "size" entry's
		// value wins.
		int sizeOption = 3;
		for (XOption option : options) {
			sizeOption = (option.getId().equals("size"))
					? option.getValue()
					: sizeOption;
		}
		
		SparseArray<String> labels = new SparseArray<String>(sizeLabels.length);
		for (int i = 0; i < sizeLabels.length; i++) {
			 // Sizes are in inches and the page is in points, hence the factor 72. Example: a
			 // 612×792 page keeps 8×10 (576×720) but drops 8×12 (576×864) and 11×14; the zero
			 // pairs always pass.
			 if (docW >= (sizeValues[i * 2] * 72) && docH >= (sizeValues[i * 2 + 1] * 72)) {
				 labels.put(i, sizeLabels[i].toString());
			 }
		}
		XOption sizeOpt = new XOption("size",
				getResources().getString(R.string.label_picture_size),
				labels);
		// Both inch columns never decrease along the list, so the kept entries form a prefix and
		// labels.size() − 1 is the largest kept index. A saved choice of 7 on a 612×792 page is
		// clamped to 5.
		int sizeOptIndex = sizeOption >= labels.size() ? labels.size() - 1 : sizeOption;
		sizeOpt.setValue(sizeOptIndex);
		// The new option replaces the first "size" entry in place, keeping its position in the
		// options list.
		for (int i = 0; i < this.options.size(); i++) {
			if (this.options.get(i).getId().equals("size")) {
				this.options.set(i, sizeOpt);
				break;
			}
		}
		
		int marginOption = 0;
		for (XOption option : options) {
			marginOption = (option.getId().equals("margins"))
					? option.getValue()
					: marginOption;
		}
		labels.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			 // A margin is kept only if it is under a quarter of the page width and no more than a
			 // quarter of its height; for a 612-point width the limit is 153 points.
			 if ((docW / 4) > (marginValues[i] * 72) && (docH / 4) >= (marginValues[i] * 72)) {
				 labels.put(i, marginLabels[i].toString());
			 }
		}
		XOption marginOpt = new XOption("margins",
				getResources().getString(R.string.label_page_margins), 
				labels);
		int marginOptIndex =  marginOption >= labels.size() ? labels.size() - 1 : marginOption;
		marginOpt.setValue(marginOptIndex);
		for (int i = 0; i < this.options.size(); i++) {
			if (this.options.get(i).getId().equals("margins")) {
				this.options.set(i, marginOpt);
				break;
			}
		}

		// Redraws only when some source list has content; otherwise the updated options wait for
		// the next layout.
		if (imageIds == null && uriList.isEmpty() && imagePaths.isEmpty() && imageUrls == null) {
		} else {
			layoutPreview();
		}
	}
	
	/**
	 * Picks one source in fixed precedence: the image_url extra, then uriList, then imagePaths,
	 * then the image_id extra. pageCount becomes that list's size and keeps its previous value
	 * when no image_id list exists. onCreate, onResume, the download thread and the certificate
	 * dialog all call this.
	 */
	protected void loadSource() {
		imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("image_url");
		if (imageUrls != null) {
			useImageIds = false;
			pageCount = imageUrls.size();
		} else if (!uriList.isEmpty()) {
			useImageIds = false;
			pageCount = uriList.size();
		} else if (!imagePaths.isEmpty()) {
			useImageIds = false;
			pageCount = imagePaths.size();
		} else {
			useImageIds = true;
			imageIds = (ArrayList<Long>) getIntent().getSerializableExtra("image_id");
			if (imageIds != null) {
				pageCount = imageIds.size();
			}
		}
		layoutPreview();
		setupDashboard();
	}
	
	/**
	 * Dashboard labels are computed once and cached, so later calls only rebind both dashboard
	 * views. Each pair is a source title and a count line; for example, several paths give
	 * "External" and the formatted image count.
	 */
	public void setupDashboard() {
		if (dashboardLabels == null) {
			if (!"facebook".equals(printType) && !"google_docs".equals(printType) && !"box".equals(printType)
					&& !"dropbox".equals(printType) && !"sugarsync".equals(printType)
					&& !"skydrive".equals(printType) && !"evernote".equals(printType)) {
				int iconId = XFile.iconResIds[2];
			}
			
			
			String imageCountLabel = String.format(getResources().getString(R.string.label_n_images), 
					Integer.valueOf(pageCount));		
			// Cloud print types take both labels from the doc_type and doc_title extras, and a
			// single local path takes them from getDocumentInfo.
			if ("google_docs".equals(printType)||"box".equals(printType)||"dropbox".equals(printType)||"sugarsync".equals(printType)||"skydrive".equals(printType)||"evernote".equals(printType)) {
				dashboardLabels = new String[]{getIntent().getStringExtra("doc_type"), getIntent().getStringExtra("doc_title")};
			} else if (documentDescription != null) {
				dashboardLabels = new String[]{documentDescription, imageCountLabel};
			} else if (useImageIds) {
				dashboardLabels = new String[]{getString(ActivityUtil.sourceLabelIds.get("gallery")), imageCountLabel};
			} else if (!imagePaths.isEmpty()) {
				if (imagePaths.size() > 1) {
					dashboardLabels = new String[]{"External", imageCountLabel};
				} else {
					dashboardLabels = ActivityUtil.getDocumentInfo(imagePaths.get(0));
				}				
			} else {
				dashboardLabels = new String[]{("facebook".equals(printType)
						? getString(R.string.btn_facebook)
						: "External"), imageCountLabel};
			}
		}
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_h), null, null, null);
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_v), null, null, null);
	}
	
	/**
	 * The print button's handler: it runs a preview scan into the cache directory rather than the
	 * scan folder, and refreshHandler rebuilds the preview afterwards.
	 */
	@Override
	public void printTestPage(boolean isResolutionTest) {
		startScan(true, 
				new String[]{PrintHand.getCacheDirectory(false).getAbsolutePath()}, 
				refreshHandler
		);
	}
	
	
	/**
	 * The scan button's path: a full scan saved under getScanPath, which the result handler counts
	 * against the page counter for non-premium users.
	 */
	@Override
	public void showPrintRangeDialog() {
		startScan(false, 
					new String[]{PrintHand.getScanPath()},
					refreshHandler
			);
	}
	
	
	/**
	 * Wires the print button to a preview scan and the scan button to checkAndPrint followed by a
	 * full scan. Both buttons are hidden when the connected printer reports a missing scanner, and
	 * scanner readiness is checked at the end.
	 */
	@Override
	protected void setupPrintButton(ViewGroup viewGroup) {
		
		final Button buttonTestprint = (Button) viewGroup.findViewById(R.id.button_print);
		buttonTestprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printTestPage(false);
			}
		});
		
		final Button buttonScanimage = (Button) viewGroup.findViewById(R.id.button_scanimage);
		buttonScanimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkAndPrint()) {
					showPrintRangeDialog();
				}
			}
		});

		Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();

		if (printer != null && printer.isScannerMissing()) {
			buttonTestprint.setVisibility(View.GONE);
			buttonScanimage.setVisibility(View.GONE);
		} else {
			buttonTestprint.setVisibility(View.VISIBLE);
			buttonScanimage.setVisibility(View.VISIBLE);
		}
		initScanOptions(viewGroup);
	}

	/**
	 * Returns scanimage_N.jpg, where N is one more than the highest numeric suffix among existing
	 * scanimage_ files. Example: scanimage_0.jpg and scanimage_4.jpg give scanimage_5.jpg, while
	 * an empty or missing folder, or only suffixes like scanimage_x.png, give scanimage_0.jpg.
	 */
	private String nextScanFileName(String scanPath) {
		String list[] = new File(scanPath).list();
		int max = 0;
		if (list != null) {
			for (String name : list) {
				if (new File(scanPath + "/" + name).isDirectory()) {
					continue;
				}
				if (name.startsWith("scanimage_")) {
					// Names without an extension are ignored, and the number is taken between the
					// last underscore and the last dot.
					int indexExt = name.lastIndexOf(".");
					if (indexExt == -1) {
						continue;
					}
					String nameWithoutExt = name.substring(0, indexExt);
					int indexNum = nameWithoutExt.lastIndexOf("_");
					if (indexNum >= 0) {
						String number = nameWithoutExt.substring(indexNum + 1);
						if (number != null) {
							int iteration = -1;
							try {
								iteration = Integer.parseInt(number);
								iteration++;	
							} catch (Exception e) {}
							max = iteration > max ? iteration : max;
						}
					}
				}
			}
		}
		StringBuilder builder = new StringBuilder("scanimage_");
		builder.append(String.valueOf(max));
		builder.append(".jpg");
		return builder.toString();
	}
	
	// Scans into the given folders and notifies the callback handler when done
	void startScan(final boolean previewMode, String[] parent, final Handler callback) {
		// Created on the calling thread's looper, so when startScan runs from a click these
		// results are handled on the UI thread even though ScanThread sends them. Codes: 0 success
		// with the path in obj, 1 no folder usable, 2 cancelled, 3 scanner error with the status
		// in arg1.
		Handler scanResult = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					scanOutputPath = (String) msg.obj;
					// A successful full scan consumes one page of the counter, except for preview
					// scans, premium users or when isTestPrint is set.
					if (!previewMode && !PrintHand.isPremium() && !isTestPrint) {
						PrintHand.savePageCounter(PrintHand.getPageCounter() - 1);
					}
					printCallback.onFinish(PrintResult.OK, 1, 1);
					break;
				}
				case 1: {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.label_cannot_write_to_path), Toast.LENGTH_SHORT).show();
					break;
				}
				case 2: {
					scanOutputPath = null;
					scanResultLabel = "";
					printCallback.onFinish(PrintResult.CANCEL, 1, 0);
					break;
				}
				case 3: {
					scanOutputPath = null;
					scanResultLabel = "";
					printCallback.onFinish(PrintResult.SCAN_ERROR, 1, 0);
					break;
				}
				}
				// Whatever the outcome, the preview is reset to one page and callback is asked to
				// redraw; with refreshHandler that means layoutPreview on the main thread.
				Message m = new Message();
				pageCount = 1;
				m.what = 1;
				callback.sendMessage(m);	
			}
		};
		ScanThread scanner = new ScanThread(parent, previewMode, scanResult);
		scanner.start();	
	}	
	
	/**
	 * Worker that prepares one output file per folder, drives the connected printer's scanner
	 * through a ScanListener and finally posts one result code to resultHandler.
	 */
	class ScanThread extends Thread {
		
		Handler resultHandler;
		boolean previewMode;
		String[] scanPaths;
		
		public ScanThread(String[] scanPaths, boolean previewMode, Handler resultHandler) {
			super();
			// The array is cloned, so later changes by the caller do not reach the thread.
			this.scanPaths = scanPaths.clone();
			this.previewMode = previewMode;
			this.resultHandler = resultHandler;
		}
	
		public void run() {
			// Gives this worker a Looper, which any Handler created on it requires.
			Looper.prepare();
			ArrayList<String> outFiles = new ArrayList<String>();
			for (int i = 0; i < scanPaths.length; i++) {
				File file = new File(scanPaths[i]);
				// Folders are created on demand. Each folder that exists or can be made gets the
				// next free scanimage name, and any other is skipped; if none succeeds, code 1 is
				// posted instead of scanning.
				boolean success = file.exists() || file.mkdirs();
				if (success) {
					String outName = nextScanFileName(scanPaths[i]);
					outFiles.add(scanPaths[i] + "/" + outName);
					
				}
			}
			if (outFiles.size() > 0) {
				final Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
				// Sets the thumbnail size before scanning with the same formula as layoutPreview:
				// previewHeight less 40 dp, and the width scaled by paperAspect.
				AppState.getPictureRenderer().thumbnailHeight = previewHeight - (int) (40 * AppState.density);
				AppState.getPictureRenderer().thumbnailWidth = (int) ((AppState.getPictureRenderer().thumbnailHeight) * paperAspect);

				printCallback.onStart();
				printCallback.onSending();
				printCallback.onPageProgress(0, 0);

				ScanListener listener = new ScanListener() {
					boolean cancelled = false;

					@Override
					public void onProgress(int progress) {
						MemoryManager.log("ActivityScan", "scan progress " + progress);
						printCallback.onPageProgress(0, progress);
						// Cancellation is polled at each progress report: the scanner is closed
						// and the flag kept, so onScanFinished can discard the partial file.
						if (printCallback.isCancelled()) {
							printer.closeScanner();
							cancelled = true;
						}
					}

					@Override
					public void onPreviewBitmap(Bitmap bitmap) {

					}

					@Override
					public void onScanFinished(String path, int status) {

						MemoryManager.log("ActivityScan", "finishScan" + " status=" + status);

						// Preview scans label the page with the preview string and full scans with
						// the saved path; layoutPreview passes this label to the PageAdapter.
						scanResultLabel = previewMode
								? getResources().getString(R.string.label_preview)
								: path;

						printCallback.onSendingFinished();

						Message message = new Message();

						// Status 0 with a cancellation deletes the output and reports code 2,
						// status 0 otherwise reports code 0 with the path, and any other status
						// reports code 3 with the status in arg1.
						if (status == 0) {
							if (cancelled) {
								File file = new File(path);
								if (file.exists()) {
									file.delete();
								}
								message.what = 2;
							} else {
								message.what = 0;
								message.obj = path;
							}
						} else {
							message.what = 3;
							message.arg1 = status;
						}


						Map<String, String> errorMap = new HashMap<String, String>();
						String reason;
						String errorType;

						// A user cancellation overrides the status, status 2 counts as a cancel,
						// and unlisted statuses become the generic "error".
						if (cancelled) {
							reason = "cancelled";
							errorType = "error";
						} else {
							switch (status) {
								case 0:
									reason = "GOOD";
									errorType = "ok";
									break;
								case 9:
									reason = "IO_ERROR";
									errorType = "error";
									break;
								case 11:
									reason = "ACCESS_DENIED";
									errorType = "error";
									break;

								case 8:
									reason = "COVER_OPEN";
									errorType = "error";
									break;

								case 3:
									reason = "DEVICE_BUSY";
									errorType = "error";
									break;
								case 7:
									reason = "NO_DOCS";
									errorType = "error";
									break;
								case 5:
									reason = "EOF";
									errorType = "error";
									break;
								case 10:
									reason = "NO_MEM";
									errorType = "error";
									break;
								case 1:
									reason = "UNSUPPORTED";
									errorType = "error";
									break;
								case 4:
									reason = "INVAL";
									errorType = "error";
									break;
								case 6:
									reason = "JAMMED";
									errorType = "error";
									break;
								case 2:
									reason = "CANCELLED";
									errorType = "cancel";
									break;
								default:
									reason = "error";
									errorType = "error";
									break;
							}
						}

						String errorDetails;
						// The native layer's last error detail is attached to every report,
						// successful ones included.
						switch (SaneNative.getJNIErrorDetail()) {
							case ERRDETAIL_NO_ERROR:
								errorDetails = "ERRDETAIL_NO_ERROR";
								break;
							case ERRDETAIL_BAD_PARAMS:
								errorDetails = "ERRDETAIL_BAD_PARAMS";
								break;
							case ERRDETAIL_CANNOT_WRITE:
								errorDetails = "ERRDETAIL_CANNOT_WRITE";
								break;
							case ERRDETAIL_MEMORY_ERROR:
								errorDetails = "ERRDETAIL_MEMORY_ERROR";
								break;
							case ERRDETAIL_NO_HANDLE:
								errorDetails = "ERRDETAIL_NO_HANDLE";
								break;
							case ERRDETAIL_SANEJNI_ERROR:
								errorDetails = "ERRDETAIL_SANEJNI_ERROR";
								break;
							case ERRDETAIL_SANE_ERROR:
								errorDetails = "ERRDETAIL_SANE_ERROR";
								break;
							default:
								errorDetails = "unknown_error";
								break;
						}

						Printer connectedPrinter = ((Printer) PrintHand.printServiceManager.getConnectedPrinter());

						errorMap.put("device_vendor", connectedPrinter.getScannerName());
						errorMap.put("device_model_sane", connectedPrinter.getScannerVendor());
						errorMap.put("device_model_ph", connectedPrinter.model);
						errorMap.put("driver_name", connectedPrinter.getScannerAddress());

						// Option values are reported only when the scanner has an option list, and
						// a missing option is recorded as "NO".
						if ( connectedPrinter.getScanOptionList() != null) {
							OptionValue optMode = connectedPrinter.findScanOption("mode");
							errorMap.put("option_mode", optMode == null ? "NO" : optMode.getValue());

							OptionValue optBitDepth = connectedPrinter.findScanOption("depth");
							errorMap.put("option_bitdepth", optBitDepth == null ? "NO" : optBitDepth.getValue());

							OptionValue optResolution = connectedPrinter.findScanOption("resolution");
							errorMap.put("option_resolution", optResolution == null ? "NO" : optResolution.getValue());

							OptionValue optPreview = connectedPrinter.findScanOption("preview");
							errorMap.put("option_preview", optPreview == null ? "NO" : optPreview.getValue());

							errorMap.put("scan_result", reason);
							errorMap.put("error_details", errorDetails);
						} else {
							errorMap.put("option_mode", "NO OPTIONS");
							errorMap.put("option_bitdepth", "NO OPTIONS");
							errorMap.put("option_resolution", "NO OPTIONS");
							errorMap.put("option_preview", "NO OPTIONS");
						}
						errorMap.put("scan_result", reason);
						errorMap.put("error_details", errorDetails);

						// Feedback and the analytics event go out before the result message, so
						// the preview refresh follows the reporting.
						PrinterManager.sendFeedback(errorMap);

						Map<String, String> result = new HashMap<String, String>();
						result.put("result", errorType);

						Analytics.logEvent("scan_result", result);

						resultHandler.sendMessage(message);
					}

					
				};
				
				String outFileArray[] = new String[outFiles.size()];
				// Both kinds of scan receive the adapter's item size; previewMode only chooses
				// which printer call starts the scan.
				if (previewMode) {
					printer.startPreviewScan(listener, outFiles.toArray(outFileArray), pageAdapter.getItemWidth(), pageAdapter.getItemHeight(), false);
				} else {
					printer.startScan(listener, outFiles.toArray(outFileArray), pageAdapter.getItemWidth(), pageAdapter.getItemHeight(), false);
				}
			
			} else {
				Message message = new Message();
				message.what = 1;
				resultHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Recreates the page adapter for the current paper aspect and orientation. Pending renders are
	 * cancelled and the cache cleared so no stale thumbnails are reused, while the list's scroll
	 * state is kept.
	 */
	@Override
	protected void layoutPreview() {
		int docW = pageWidth;
		int docH = pageHeight;
		paperAspect = (float) docW / docH;
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				docW = printer.getParameterGroup().getWidth();
				docH = printer.getParameterGroup().getHeight();
				// With a printer, paperAspect is the short side over the long side; a 612×792 page
				// gives 0.7727. Without one, the base pageWidth/pageHeight ratio is used as is.
				if (docW < docH) {
					paperAspect = (float) docW / docH;
				} else {
					paperAspect = (float) docH / docW;
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}			
		}	
		// Example: previewHeight 1632 at density 3 gives a thumbnail height of 1512 and, at aspect
		// 0.7727, a width of 1168.
		AppState.getPictureRenderer().thumbnailHeight = previewHeight - (int) (40 * AppState.density);
		AppState.getPictureRenderer().thumbnailWidth = (int) ((AppState.getPictureRenderer().thumbnailHeight) * paperAspect);
		
		int orientationOption = 0;
		for (XOption option: options) {
			orientationOption = option.getId().equals("orientation") ? option.getValue() : orientationOption;
		}
		// The dimensions start long side across and are swapped to portrait unless the orientation
		// option is 2 on a portrait page or 1 on a landscape page; option 0 yields a portrait
		// preview.
		int previewWidth2 = AppState.getPictureRenderer().thumbnailHeight;
		int previewHeight2 = AppState.getPictureRenderer().thumbnailWidth;
		if (!((docW < docH && orientationOption == 2)
				|| (docW > docH && orientationOption == 1))) {
			int buf = previewWidth2;
			previewWidth2 = previewHeight2;
			previewHeight2 = buf;
		}
		
		PageRenderScheduler.cancelAll();
		PageRenderScheduler.clearCache();
		
		// Setting a new adapter resets the list, so its state is saved before and restored after
		// to keep the scroll position.
		Parcelable listState = pageList.onSaveInstanceState();
		
		pageAdapter = new PageAdapter(this, new PageAdapter.PageSource() {				
			@Override
			public PrintPage getPage(int pageNo) {
				return ActivityScan.this.getPage(pageNo, false);
			}
		}, pageCount, previewWidth2, previewHeight2, scanResultLabel, true);
		
		
		pageList.setAdapter(pageAdapter);
		
		pageList.onRestoreInstanceState(listState);
	}

	
	/**
	 * Only content, file and data match, because String.matches needs the whole scheme to match;
	 * other schemes, such as http, are loaded through the settings store instead.
	 */
	private boolean isSupportedUri(Uri uri) {
		if (uri.getScheme().matches("content|file|data")) {
			return true;
		}
		return false;
	}
	
	private boolean isSupportedUriString(String stringUri) {
		return isSupportedUri(Uri.parse(stringUri));
	}
	
	/**
	 * Builds a page for printing at w×h points: getPicture draws the whole page at once, and
	 * getBitmap draws one horizontal band per call. Both apply orientation, margins, scale, size,
	 * alignment, crop and color options to image pageNo from the source loadSource chose.
	 */
	@Override
	protected PrintPage renderPageSized(final int pageNo, final int w, final int h, final int dpiW, final int dpiH) {
		
		return new PrintPage() {

	        private final Object locker = new Object();			
			// bitmap is what getPicture loads; printBitmap is loaded once by getBitmap and
			// recycled after the last band.
			private Bitmap bitmap;
			private Bitmap printBitmap;
			// Carry the source-image offset from band to band; getBitmap resets them on the band
			// whose top is 0.
			private float xPos;
			private float yPos;
			
			// Filled by the loader in getBitmap and read for the original-size option; getPicture
			// uses its own local array.
			private int[] size = new int[2];
			
			@Override
			public Picture getPicture() {
				
				// Points become pixels at dpiW on both axes; a 612×792 page at 300 dpi gives
				// 2550×3300.
				int bitmapW = w * dpiW / 72;
				int bitmapH = h * dpiW / 72;
				int[] size = new int[2];
				// Loading is serialized per page object, so concurrent getPicture calls do not
				// interleave on bitmap.
				synchronized (locker) {
					if (useImageIds) {
						long imageId = (Long) imageIds.toArray()[pageNo];
						bitmap = AppState.getBitmapLoader().loadBitmap(imageId, current, size, bitmapW, bitmapH);
					} else if (!imagePaths.isEmpty()) {
						bitmap = AppState.getBitmapLoader().loadBitmap(imagePaths.get(pageNo), size, bitmapW, bitmapH);
					} else if (imageUrls == null) {
						Uri uri = uriList.get(pageNo);
						if (isSupportedUri(uri)) {
							bitmap = AppState.getBitmapLoader().loadBitmap(uri, current, size, bitmapW, bitmapH);
						} else {
							bitmap = PrintHand.getSettingsStore().loadBitmap(uri.toString(), size, bitmapW, bitmapH);
						}
					} else {
						String stringUri = imageUrls.get(pageNo);
						if (isSupportedUriString(stringUri)) {
							bitmap = AppState.getBitmapLoader().loadBitmap(Uri.parse(stringUri), current, size, bitmapW, bitmapH);
						} else {
							bitmap = PrintHand.getSettingsStore().loadBitmap(stringUri, size, bitmapW, bitmapH);
						}
					}
				}
					
				// If loading failed while the settings store flags an untrusted certificate, the
				// user is asked on the UI thread whether to trust all certificates; accepting
				// reloads the sources.
				if (bitmap == null && PrintHand.getSettingsStore().untrustedCertificate) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ConfirmDialog(current, getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PrintHand.trustAllCertificates();
									loadSource();
								}
								
							}, R.string.button_cancel).show();
						}
					});
				}
				
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
					} catch (Exception ex) {
						CrashReporter.logException(ex);
						ex.printStackTrace();
					}
				}
				
				Rect marginBounds = new Rect();													
				
				int bmpW = 0;
				int bmpH = 0;
				if (bitmap != null) {
					bmpW = bitmap.getWidth();
					bmpH = bitmap.getHeight();
				}
				
				// For each boolean option the last matching entry decides, and entries with other
				// ids leave the value unchanged.
				boolean crop = false;
				for (XOption option: options) {
					crop = (option.getId().equals("crop") && option.getValue() == 1)
							? true
							: crop;
				}				
				
				boolean isLandscape = false;
				for (XOption option: options) {
					if (option.getId().equals("orientation")) {
						int value = option.getValue();
						// The page is landscape when orientation is 2 on a portrait page, 1 on a
						// landscape page, or 0 with a landscape image; the canvas width and height
						// are then swapped.
						if ((w < h && value == 2)
								|| (w > h && value == 1)
								|| (bmpW > bmpH && value == 0)) {
							isLandscape = true;
							int buffer = bitmapW;
							bitmapW = bitmapH;
							bitmapH = buffer;
						}
					}
				}
				
				int margin = 0;
				for (XOption option: options) {
					if (option.getId().equals("margins")) {
						// Margin choices 1, 2 and 3 are a quarter, a third and half an inch at
						// dpiW, so 75, 100 and 150 pixels at 300 dpi. Other values keep 0, and
						// without a "margins" option marginBounds stays empty.
						margin = option.getValue() == 1
								? dpiW / 4
								: option.getValue() == 2
									? dpiW / 3
									: option.getValue() == 3
										? dpiW / 2
										: margin;
					
						marginBounds.set(margin, 
								margin, 
								bitmapW - margin, 
								bitmapH - margin);
					}
				}
				
				for (XOption option: options) {
					if (option.getId().equals("scale") && option.getValue() == 1 && !printableArea.isEmpty()) {
						Rect printableBounds = new Rect();
						// The printable area is converted to pixels; in portrait its vertical
						// edges are mirrored from bitmapH, and in landscape x and y swap.
						// marginBounds then shrinks to its overlap with it.
						if (!isLandscape) {
							printableBounds.set(printableArea.left * dpiW / 72,
									bitmapH - printableArea.bottom * dpiW / 72,
									printableArea.right * dpiW / 72,
									bitmapH - printableArea.top * dpiW / 72);
						} else {
							printableBounds.set(printableArea.top * dpiW / 72,
									printableArea.left * dpiW / 72,
									printableArea.bottom * dpiW / 72,
									printableArea.right * dpiW / 72);
						}
						marginBounds.setIntersect(printableBounds, marginBounds);
					}
				}
				
				int sizeW = 0;
				int sizeH = 0;
				for (XOption option: options) {
					if (option.getId().equals("size")) {
						int value = option.getValue(); 
						// Size 0 keeps the image's own size from the loader scaled to dpiW, 1
						// fills marginBounds, and higher values use the sizeValues inch pair.
						// Example at 300 dpi: value 2 reads 3.5 and 5 to give 1050 by 1500,
						// swapped for a portrait or square image.
						if (value == 0) {
							sizeW = size[0] * dpiW / 72;
							sizeH = size[1] * dpiW / 72;
						} else if (value == 1) {
							sizeW = marginBounds.width();
							sizeH = marginBounds.height();
						} else {
							sizeH = (int) (sizeValues[value * 2] * dpiW);
							sizeW = (int) (sizeValues[value * 2 + 1] * dpiW);
									
							if (bmpW > bmpH) {
								// Do nothing
							} else {
								int buf = sizeW;
								sizeW = sizeH;
								sizeH = buf;
							}
						}
					}
				}
				
				boolean isCentered = false;
				for (XOption option: options) {
					isCentered = (option.getId().equals("align") && option.getValue() == 1)
							? true
							: isCentered;
				}


				boolean isColor = true;
				for (XOption option: options) {

					isColor = (option.getId().equals("color") && option.getValue() == 1)
							? false
							: isColor;
				}


				Picture result = new Picture();
				Paint paint = createPaint();
				if (!isColor) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
					paint.setColorFilter(matrixColorFilter);
				}

				Canvas canvas = result.beginRecording(bitmapW, bitmapH);
				canvas.drawColor(Color.WHITE);
				Matrix matrix = new Matrix();
				
				Matrix.ScaleToFit scaleToFit;
				int boundsX, boundsY;
				// Centering adds half the spare space: a 2250-pixel-wide area with a 1050-pixel
				// size starts at left + 600.
				if (isCentered) {
					scaleToFit = Matrix.ScaleToFit.CENTER;			
					boundsX = marginBounds.left + (marginBounds.width() - sizeW) / 2;
					boundsY = marginBounds.top + (marginBounds.height() - sizeH) / 2;
				} else {
					scaleToFit = Matrix.ScaleToFit.START;
					boundsX = marginBounds.left;
					boundsY = marginBounds.top;
				}
			
				if (bmpW == 0 || bmpH == 0) {
					// No image to draw
				} else if (crop) {
					matrix.setRectToRect(
							new RectF(0, 0, bmpW, bmpH),
							new RectF(
									boundsX, 
									boundsY, 
									boundsX + sizeW, 
									boundsY + sizeH),
							scaleToFit);
					canvas.drawBitmap(bitmap, matrix, paint);
				} else {
					int diffX;
					int diffY;
					// Either side ordering reduces to comparing aspects: the source is trimmed to
					// the target's aspect and stretched to fill it. Example: 4000×3000 into
					// 1500×1050 takes the else branch, diffY = (1125 − 1050)·4000/1500 = 200, so
					// 100 rows go from top and bottom.
					if (sizeW > sizeH && (double) sizeW / sizeH <= (double) bmpW / bmpH
							|| sizeW <= sizeH && (double) sizeW / sizeH <= (double) bmpW / bmpH) {
						diffX = (bmpW * sizeH / bmpH - sizeW) * bmpH / sizeH;
						diffY = 0;
					} else {
						diffY = (bmpH * sizeW / bmpW - sizeH) * bmpW / sizeW;
						diffX = 0;
					}															
					Rect bitmapRect = new Rect(
							diffX / 2, 
							diffY / 2, 
							bmpW - diffX / 2,
							bmpH - diffY / 2
					);
					canvas.drawBitmap(bitmap, bitmapRect, new RectF(boundsX, boundsY, boundsX + sizeW, boundsY + sizeH), paint);						
				}
				// Four white rectangles cover everything outside marginBounds, so image parts
				// drawn beyond it are hidden.
				paint = createPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(0, 0, bitmapW, marginBounds.top), paint);
				canvas.drawRect(new Rect(0, marginBounds.bottom, bitmapW, bitmapH), paint);
				canvas.drawRect(new Rect(0, 0, marginBounds.left, bitmapH), paint);
				canvas.drawRect(new Rect(marginBounds.right, 0, bitmapW, bitmapH), paint);

				result.endRecording();					
				return result;
			}

			// Renders one band of the printed page into a new bitmap of the band's size. A band
			// with top 0 starts the page and the band ending at the printable height ends it and
			// recycles printBitmap, so one page's bands must arrive in order.
			@Override
			public Bitmap getBitmap(Rect bounds) {
				
				int dpiXVal = dpiW;
				int dpiYVal = dpiH;
				
				boolean isColor = true;
				for (XOption option: options) {
					isColor = (option.getId().equals("color") && option.getValue() == 1)
							? false
							: isColor;
				}

				Rect newBounds = new Rect(bounds);

				Paint paint = createPaint();
				if (!isColor) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
					paint.setColorFilter(matrixColorFilter);
				}
				
				Bitmap result = Bitmap.createBitmap(newBounds.width(), newBounds.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				canvas.drawColor(Color.WHITE);
				Matrix matrix = new Matrix();
				
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
						// The effective dpi comes from band width over printable width: 2400
						// pixels over 576 points gives 300. If it differs from dpiW by more than
						// 1, it is used vertically as well.
						dpiXVal = bounds.width() * 72 / printableArea.width();
						if (Math.abs(dpiW - dpiXVal) > 1) {
							dpiYVal = dpiXVal;
						}

						// From here on printableArea is in pixels, which the last-band test
						// compares with bounds.bottom.
						printableArea.set(printableArea.left * dpiXVal / 72,
								printableArea.top * dpiYVal / 72,
								printableArea.right * dpiXVal / 72,
								printableArea.bottom * dpiYVal / 72);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
						ex.printStackTrace();
					}
				}

				
				int bitmapW = w * dpiXVal / 72;
				int bitmapH = h * dpiYVal / 72;
				// The image is loaded once per page and kept across bands.
				if (printBitmap == null) {
					if (useImageIds) {
						long imageId = (Long) imageIds.toArray()[pageNo];
						printBitmap = AppState.getBitmapLoader().loadBitmap(imageId, current, size, bitmapW, bitmapH);
					} else if (!imagePaths.isEmpty()) {
						printBitmap = AppState.getBitmapLoader().loadBitmap(imagePaths.get(pageNo), size, bitmapW, bitmapH);
					} else if (imageUrls == null) {
						Uri uri = uriList.get(pageNo);
						if (isSupportedUri(uri)) {
							printBitmap = AppState.getBitmapLoader().loadBitmap(uri, current, size, bitmapW, bitmapH);
						} else {
							printBitmap = PrintHand.getSettingsStore().loadBitmap(uri.toString(), size, bitmapW, bitmapH);
						}
					} else {
						String stringUri = imageUrls.get(pageNo);
						if (isSupportedUriString(stringUri)) {
							printBitmap = AppState.getBitmapLoader().loadBitmap(Uri.parse(stringUri), current, size, bitmapW, bitmapH);
						} else {
							printBitmap = PrintHand.getSettingsStore().loadBitmap(stringUri, size, bitmapW, bitmapH);
						}
					}
				}
				
				int bmpW = 0;
				int bmpH = 0;
				if (printBitmap != null){
					bmpW = printBitmap.getWidth();
					bmpH = printBitmap.getHeight();
				}
				
				Rect marginBounds = new Rect();
				
				boolean crop = false;
				for (XOption option: options) {
					crop = (option.getId().equals("crop") && option.getValue() == 1)
							? true
							: crop;
				}				
				
				isLandscape = false;
				for (XOption option: options) {
					if (option.getId().equals("orientation")) {
						int value = option.getValue();
						if ((w < h && value == 2)
								|| (w > h && value == 1)
								|| (bmpW > bmpH && value == 0)) {
							isLandscape = true;
							int buffer = bitmapW;
							bitmapW = bitmapH;
							bitmapH = buffer;
						}
					}
				}
				
				int margin = 0;
				for (XOption option: options) {
					if (option.getId().equals("margins")) {
						margin = option.getValue() == 1
								? dpiXVal / 4
								: option.getValue() == 2
									? dpiXVal / 3
									: option.getValue() == 3
										? dpiXVal / 2
										: margin;
					
						marginBounds.set(margin, 
								margin, 
								bitmapW - margin, 
								bitmapH - margin);
					}
				}
				
				// Here printableArea is already in pixels, so no dpi conversion is applied.
				for (XOption option: options) {
					if (option.getId().equals("scale") && option.getValue() == 1 && !printableArea.isEmpty()) {
						Rect printableBounds = new Rect();
						if (!isLandscape) {
							printableBounds.set(printableArea.left,
									bitmapH - printableArea.bottom,
									printableArea.right,
									bitmapH - printableArea.top);
						} else {
							printableBounds.set(printableArea.top,
									printableArea.left,
									printableArea.bottom,
									printableArea.right);
						}
						marginBounds.setIntersect(printableBounds, marginBounds);
					}
				}
				
				int sizeW = 0;
				int sizeH = 0;
				for (XOption option: options) {
					if (option.getId().equals("size")) {
						int value = option.getValue(); 
						if (value == 0) {
							sizeW = size[0] * dpiXVal / 72;
							sizeH = size[1] * dpiYVal / 72;
						} else if (value == 1) {
							sizeW = marginBounds.width();
							sizeH = marginBounds.height();
						} else {
							sizeH = (int) (sizeValues[value * 2] * dpiXVal);
							sizeW = (int) (sizeValues[value * 2 + 1] * dpiYVal);
									
							if (bmpW > bmpH) {
								// Do nothing
							} else {
								int buf = sizeW;
								sizeW = sizeH;
								sizeH = buf;
							}
						}
					}
				}
				
				boolean isCentered = false;
				for (XOption option: options) {
					isCentered = (option.getId().equals("align") && option.getValue() == 1)
							? true
							: isCentered;
				}
				
				Matrix.ScaleToFit scaleToFit;
				int boundsX, boundsY;
				if (isCentered) {
					scaleToFit = Matrix.ScaleToFit.CENTER;			
					boundsX = marginBounds.left + (marginBounds.width() - sizeW) / 2;
					boundsY = marginBounds.top + (marginBounds.height() - sizeH) / 2;
				} else {
					scaleToFit = Matrix.ScaleToFit.START;
					boundsX = marginBounds.left;
					boundsY = marginBounds.top;
				}

				// The first band resets the running source offsets.
				if (bounds.top == 0) {
					xPos = 0;
					yPos = 0;
				}
				
				// The image size scaled by dpi/72, with each axis's dpi swapped in landscape; 1000
				// pixels at 300 dpi become 4166.
				int bmpZoomW = (isLandscape ? dpiH : dpiW) * bmpW / 72;
				int bmpZoomH = (isLandscape ? dpiW : dpiH) * bmpH / 72;
				
				if (bmpW == 0 || bmpH == 0) {
					// No image to draw
				} else if (crop) {
					// The fitted destination is read back from the matrix as bmpRect, and
					// zoomRatio is source pixels per destination pixel along the band direction.
					RectF drawZone = new RectF(
									boundsX, 
									boundsY, 
									boundsX + sizeW, 
									boundsY + sizeH);
					matrix.setRectToRect(
							new RectF(0, 0, bmpZoomW, bmpZoomH),
							drawZone,
							scaleToFit);
					RectF bmpRect = new RectF();
					float[] values = new float[9];
					matrix.getValues(values);
					float imgX1 = values[Matrix.MTRANS_X];
					float imgY1 = values[Matrix.MTRANS_Y];
					float imgX2 = imgX1 + values[Matrix.MSCALE_X] * bmpZoomW;
					float imgY2 = imgY1 + values[Matrix.MSCALE_Y] * bmpZoomH;
					bmpRect.set(imgX1, imgY1, imgX2, imgY2);
					
					float zoomRatio;
					
					// The band rectangle moves into page coordinates: in portrait by the printable
					// left and top, in landscape after swapping its axes and offsetting by bitmapW
					// minus the printable bottom.
					if (isLandscape) {
						newBounds.set(
								newBounds.top,
								newBounds.left,
								newBounds.bottom,
								newBounds.right);
						newBounds.offset(bitmapW - printableArea.bottom, printableArea.left);
						zoomRatio = bmpW / bmpRect.width();
					} else {
						newBounds.offset(printableArea.left, printableArea.top);
						zoomRatio = bmpH / bmpRect.height();
					}
					// A band that misses the image stays white; if it is the last band, the image
					// is still released.
					if (bmpRect.intersect(new RectF(newBounds)) == false) {
						if (bounds.bottom == printableArea.height() && printBitmap != null) {
							printBitmap.recycle();
							printBitmap = null;
						}
						return result;
					}
					
					RectF drawRect;
					if (isLandscape) {
						// The starting offset along the band direction is set on the first band
						// that hits the image and then advanced by each band's extent times
						// zoomRatio, so consecutive bands take consecutive image slices.
						xPos = xPos == 0 
								? (imgX1 < (bitmapW - printableArea.bottom)) 
										? ((bitmapW - printableArea.bottom) - imgX1) * zoomRatio
										: 0
								: xPos;
						yPos = (imgY1 < printableArea.left)
								? (printableArea.left - imgY1) * zoomRatio
								: 0;
								
						drawRect = new RectF(xPos, yPos, xPos + bmpRect.width() * zoomRatio, 
								(bitmapH - imgY2 < bitmapH - printableArea.right)
										? bmpH - (imgY2 - printableArea.right) * zoomRatio
										: bmpH);
						xPos += bmpRect.width() * zoomRatio;
					} else {
						xPos = (imgX1 < printableArea.left)
								? (printableArea.left - imgX1) * zoomRatio
								: 0;
						yPos = yPos == 0 
								? (imgY1 < (bitmapH - printableArea.bottom))
										? ((bitmapH - printableArea.bottom) - imgY1) * zoomRatio
										: 0
								: yPos;
						drawRect = new RectF(xPos, yPos, 
								(bitmapW - imgX2 < bitmapW - printableArea.right)
										? bmpW - (imgX2 - printableArea.right) * zoomRatio
										: bmpW, 
								yPos + bmpRect.height() * zoomRatio);
						yPos += bmpRect.height() * zoomRatio;
					}
					// The destination becomes relative to the band; in landscape the canvas is
					// rotated 90 degrees and shifted so the rotated slice lands inside the band
					// bitmap.
					bmpRect.offsetTo(bmpRect.left - newBounds.left, bmpRect.top - newBounds.top);
					
					if (isLandscape) {
						canvas.rotate(90);
						canvas.translate(0, -newBounds.height());
					}
					// FILL maps the source slice exactly onto the band's part of the destination.
					matrix.setRectToRect(drawRect, bmpRect, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(printBitmap, matrix, paint);
				} else {
					// Repeats getPicture's trim on the dpi-scaled size, converted back to image
					// pixels by 72 over dpi; diffX or diffY is split evenly between both sides.
					int diffX;
					int diffY;
					if (sizeW > sizeH && (double) sizeW / sizeH <= (double) bmpZoomW / bmpZoomH
							|| sizeW <= sizeH && (double) sizeW / sizeH <= (double) bmpZoomW / bmpZoomH) {
						diffX = (bmpZoomW * sizeH / bmpZoomH - sizeW) * bmpZoomH / sizeH * 72 / (isLandscape ? dpiH : dpiW);
						diffY = 0;
					} else {
						diffY = (bmpZoomH * sizeW / bmpZoomW - sizeH) * bmpZoomW / sizeW * 72 / (isLandscape ? dpiW : dpiH);
						diffX = 0;
					}
					RectF bmpRect = new RectF(boundsX, boundsY, boundsX + sizeW, boundsY + sizeH);
					float zoomRatio;
					if (isLandscape) {
						newBounds.set(newBounds.top,
								newBounds.left,
								newBounds.bottom,
								newBounds.right);
						newBounds.offset(bitmapW - printableArea.bottom, printableArea.left);
						zoomRatio = (float) (bmpW - diffX) / sizeW;
					} else {
						newBounds.offset(printableArea.left, printableArea.top);
						zoomRatio = (float) (bmpH - diffY) / sizeH;
					}
					if (bmpRect.intersect(new RectF(newBounds)) == false) {
						if (bounds.bottom == printableArea.height() && printBitmap != null) {
							printBitmap.recycle();
							printBitmap = null;
						}
						return result;
					}
					RectF drawRect;
					if (isLandscape) {
						xPos = xPos == 0 
								? boundsX < (bitmapW - printableArea.bottom)
										? diffX / 2 + ((bitmapW - printableArea.bottom) - boundsX) * zoomRatio
										: diffX / 2
								: xPos;
						yPos = (boundsY < printableArea.left)
								? diffY / 2 + (printableArea.left - boundsY) * zoomRatio
								: diffY / 2;
						drawRect = new RectF(xPos, yPos, xPos + bmpRect.width() * zoomRatio, 
								(bitmapH - boundsY - sizeH < bitmapH - printableArea.right)
										? bmpH - diffY / 2 - (boundsY + sizeH - printableArea.right) * zoomRatio
										: bmpH - diffY / 2);
						xPos += bmpRect.width() * zoomRatio;
					} else {
						xPos = (boundsX < printableArea.left)
								? diffX / 2 + (printableArea.left - boundsX) * zoomRatio
								: diffX / 2;
						yPos = yPos == 0 
								? boundsY < printableArea.top
										? diffY / 2 + (printableArea.top - boundsY) * zoomRatio
										: diffY / 2
								: yPos;
						drawRect = new RectF(xPos, yPos, 
								(bitmapW - boundsX - sizeW < bitmapW - printableArea.right)
										? bmpW - diffX / 2 - (boundsX + sizeW - printableArea.right) * zoomRatio
										: bmpW - diffX / 2,
								yPos + bmpRect.height() * zoomRatio);
						yPos += bmpRect.height() * zoomRatio;
					}
					bmpRect.offsetTo(bmpRect.left - newBounds.left, bmpRect.top - newBounds.top);
					
					if (isLandscape) {
						canvas.rotate(90);
						canvas.translate(0, -newBounds.height());
					}
					matrix.setRectToRect(drawRect, bmpRect, Matrix.ScaleToFit.FILL);
					// Clipping keeps the stretched slice inside its destination within the band.
					canvas.clipRect(bmpRect);
					canvas.drawBitmap(printBitmap, matrix, paint);							
				}				
				// The band ending at the printable height is the last; the image is recycled so
				// the next page loads its own.
				if (bounds.bottom == printableArea.height() && printBitmap != null) {
					printBitmap.recycle();
					printBitmap = null;
				}
				return result;
			}
		};
	}
	
	/**
	 * The scan page: getPicture draws the image at scanOutputPath at its loaded size, or a white
	 * w×h page when there is no scan or it cannot be loaded; getBitmap returns null.
	 */
	@Override
	protected PrintPage renderPage(final int pageNo, final int w, final int h, final int dpi) {
		
		return new PrintPage() {

	        private final Object locker = new Object();			
			private Bitmap bitmap = null;
			
			@Override
			public Picture getPicture() {
				
				int maxW = w;
				int maxH = h;

				int[] size = new int[2];
				synchronized (locker) {
					// The static path is read once into a local because the scan result handler
					// may change it.
					String outputPath = ActivityScan.scanOutputPath;
					if(outputPath != null) {
						bitmap = AppState.getBitmapLoader().loadBitmap(outputPath, size, w, h);					
					}					
				}	
				
				if (bitmap == null && PrintHand.getSettingsStore().untrustedCertificate == true) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ConfirmDialog(current, getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PrintHand.trustAllCertificates();
									loadSource();
								}
								
							}, R.string.button_cancel).show();
						}
					});
				}
				
				Picture result = new Picture();
				
				if(bitmap == null){
					Paint paint = createPaint();
					Canvas canvas = result.beginRecording(maxW, maxH);
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(new RectF(0, 0, maxW, maxH), paint);
					result.endRecording();
				}else{
				
					createPaint();
					int bW = bitmap.getWidth();
					int bH = bitmap.getHeight();
					Canvas canvas = result.beginRecording(bW, bH);
					
					RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
					canvas.drawBitmap(bitmap, null, rect, null);
					
					result.endRecording();
				}
				return result;
			}

			@Override
			public Bitmap getBitmap(Rect bounds) {
				return null;
			}
		};
	}

	/**
	 * Tells the connected printer the document type held in contextType; with no printer nothing
	 * happens, and failures are logged.
	 */
	public void setPrinterDocumentType() {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				printer.setResolutionFor(0, 0, contextType);
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		};
	}
	
    /**
     * When the printer's first option value contains "Photo", options at positions 2, 3 and 4 are
     * reset to value 0, and position 5 too when the print area does not cover the page. Other
     * values reload saved options if loadPref is true; a list shorter than six throws and is only
     * logged.
     */
    public void storePremiumFlag(boolean loadPref) {
    	Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				List<PrinterOption2> optionsList = printer.getOptionItems();
				if (optionsList.size() > 0) {
					String resolution = printer.getOptionValue(optionsList.get(0)).getValue();
					if (resolution.contains("Photo")) {
						List<XOption> options2 = getOptions();
						if (options2.size() > 0) {
							options2.get(2).setValue(0);
							options2.get(3).setValue(0);
							options2.get(4).setValue(0);
							if (!printer.getParameterGroup().getPrintArea().contains(0, 0,
									printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
								options2.get(5).setValue(0);
							}
						}
					} else {
						if (loadPref) {
							loadSavedOptions();
						}
					}
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
	}

    /**
     * Only logs analytics events naming the gallery source.
     */
    @Override
	protected void prepareDocument() {
    	String source = ActivityUtil.sourceNames.get("gallery");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		Analytics.logEvent("Print data " + source);
		Analytics.logEvent("Print data", params);
    }
	
	/**
	 * Shows scan settings in the dashboard for the current orientation: if it has an options list,
	 * rows for depth, mode and resolution in the scanner's order; otherwise a new
	 * ScanOptionsFragment takes the matching holder.
	 */
	private void refreshOptionsView() {
		View optView = findViewById(isLandscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h);
		ViewGroup contentView = (ViewGroup) optView;
		LinearLayout optionsView = (LinearLayout) contentView.findViewById(R.id.options);
		
		if (optionsView != null) {
			optionsView.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Printer printer = ((Printer) PrintHand.printServiceManager.getConnectedPrinter());
			if (printer != null) {
				List<SaneListener> list = printer.getScanOptionList();

				String[] ids = new String[] {"depth", "mode", "resolution"};

				Set<String> shownIds = new HashSet<>(Arrays.asList(ids));

				if (list != null) {
					for (SaneListener opt: list) {
						if (shownIds.contains(opt.getId())) {
							// Each row shows the option's name and the title of its current value.
							ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.preview_option, null);
							((TextView) viewGroup.findViewById(R.id.item_name)).setText(opt.getName() + ":");
							((TextView) viewGroup.findViewById(R.id.item_value)).setText(printer.getOptionValue(opt).getTitle());
							optionsView.addView(viewGroup);
						}
					}
				}
			}
			
			
		} else {
			FragmentManager fm = getSupportFragmentManager();
			
			ScanOptionsFragment fragmentV = (ScanOptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_v);
			ScanOptionsFragment fragmentH = (ScanOptionsFragment) fm.findFragmentById(R.id.fragment_options_holder_h);
			
			FragmentTransaction ft = fm.beginTransaction();
			
			// The fragment in the holder not being filled is removed, and replace then puts the
			// new instance in the holder for the current orientation.
			if (fragmentH != null && isLandscape){
				ft.remove(fragmentH);
			}
			
			if (fragmentV != null && !isLandscape){
				ft.remove(fragmentV);
			}
			fragmentH = ScanOptionsFragment.newScanInstance(
					getPrintType(), 
					getOptions());
			ft.replace(isLandscape ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, fragmentH);
			
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();	
		}
	}

	/**
	 * Switches between the landscape side dashboard and the portrait bottom dashboard, with
	 * orientation 2 as landscape, then refreshes the options and resizes the page list; ignored
	 * while finishing.
	 */
	@Override
	public void updateLayout(int orientation) {
		System.out.println("ActivityScan initUI");
		if (this.isFinishing()) {
			return;
		}
		
		isLandscape = (orientation == 2) ? true :  false;

		View layout = findViewById(R.id.preview_dashboard_v);
		layout.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
	
		layout = findViewById(R.id.preview_dashboard_bottom_h);
		layout.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

		refreshOptionsView();
		
		ViewGroup.LayoutParams params = pageList.getLayoutParams();
		int width = DeviceUtils.getScreenWidth(this);
		
		params.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : previewHeight;
		// In landscape the list fills the height and takes the screen width less 240 dp, capped at
		// previewWidth; in portrait it spans the screen at previewHeight.
		params.width = isLandscape ? Math.min(width - (int) (240 * AppState.density), previewWidth) : width;
		
		pageList.setLayoutParams(params); 
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the static path makes the next scan page render blank instead of this scan.
		scanOutputPath = null;
	}

	/**
	 * Copies the cloud file into the cache directory off the UI thread while showing progress,
	 * then adds its path as an image source. On the UI thread it calls loadSource, or shows an
	 * error when downloadFailed is set.
	 */
	private class CloudDownloadThread extends Thread {
		
		OneCloudData cloudFile;
		
		public CloudDownloadThread(OneCloudData cloudFile) {
			super();
			this.cloudFile = cloudFile;
		}

		/**
		 * Close errors are only printed, so closing cannot change the download result.
		 */
		private void closeQuietly(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			
			try {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						current.showProgress(getResources().getString(R.string.label_processing));
					}
				});
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
			
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				final long max = cloudFile.b();
				is = cloudFile.d();
				final File cacheDir = PrintHand.getCacheDirectory(true);
				final File file = new File(cacheDir, cloudFile.a());
				// A name whose canonical path lands outside the cache directory, for example one
				// containing "../", throws IOException, which the catch turns into downloadFailed.
				if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name: " + cloudFile.a());
				}
				fos = new FileOutputStream(file);
				long totalBytes = 0;
				byte[] buf = new byte[4096];
				int len;
				int lastPercent = 0;
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					totalBytes += len;
					// Progress is posted only for a positive max and only when the whole percent
					// rises, so at most 100 updates go out. Example: max 1,000,000 with 4096-byte
					// reads first reports 1% after the third read, at 12,288 bytes.
					if (max > 0) {
						final int percent = (int) (100L * totalBytes / max);
						if (percent > lastPercent) {
							lastPercent = percent;
							current.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									current.showProgressPercent(percent);
								}
							});
						}
					}
				}
				// Closed here before its path is used; closeQuietly closes it again in finally.
				fos.close();
				
				// The path is also written to the intent's path extra, as the printobject branch
				// does.
				imagePaths.add(file.getAbsolutePath());
				getIntent().putExtra("path", imagePaths.get(0));
										
			} catch (Exception e) {
				downloadFailed = true;
				CrashReporter.logException(e);
				e.printStackTrace();
			} finally {
				closeQuietly(fos);
				closeQuietly(is);
			}
		
			// The outcome is applied on the UI thread, after the progress dialog is dismissed.
			try {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						current.dismissDialogs();
						if (!downloadFailed) {
							loadSource();
						} else {
							current.showErrorById(R.string.error_file_open);
						}
					}
				});			
				
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
		
	}
	
};
