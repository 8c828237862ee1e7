/*
 * Shows a print preview for pictures and renders them for printing. onCreate gathers image sources
 * from the launching intent (local paths, content URIs, a URL list, gallery ids or a cloud
 * download), builds the size, orientation, margins, crop, align and color options against the
 * connected printer's paper, and then loadImages sets pageCount and lays out the preview. Pages
 * are drawn lazily by the PrintPage objects from renderPage, sized by the caller's width and
 * height, and renderPageSized, sized in points at printer dpi and sliced into bitmaps by
 * getBitmap. Both read the static source lists and the shared options list. The cloud path
 * downloads on a background thread into the cache directory and calls loadImages back on the UI
 * thread.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.box.onecloud.android.OneCloudData;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.dynamixsofthui.printhandhui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ActivityPreviewImages extends PrintPreviewActivity {
	
	/**
	 * The source lists are static, so every instance shares them and the anonymous PrintPage
	 * renderers read them directly; onCreate replaces imagePaths and nulls the other two each time
	 * the activity is created.
	 */
	private static ArrayList<Long> imageIds;
	private static ArrayList<String> imagePaths;
	private static ArrayList<String> imageUrls;

	/**
	 * True only when loadImages fell through to gallery ids; the renderers test it before the
	 * path, URL and URI lists, so it must be set before any page is drawn.
	 */
	private static boolean usesImageIds; 
	
	private String description;
	
	/**
	 * Index 0 is the crop option's "outside" choice and index 1 its "inside" choice; the align
	 * labels likewise map 0 to top-left and 1 to centered.
	 */
	private String[] scaleLabels;
	private String[] alignLabels;
 	
	/**
	 * Preset print sizes: label i uses sizeDimensions[2i] and sizeDimensions[2i+1] as width and
	 * height in inches, and the zero pairs mark the original-size and fit-page choices.
	 */
	protected CharSequence[] sizeLabels;
	protected double[] sizeDimensions;
	
	/**
	 * Set by onActivityResult for request 89 and consumed once by onResume, which reloads the
	 * images and clears it.
	 */
	private boolean imagesReloadPending;
	/**
	 * URIs taken from share, view and print intents; loadImages uses them when no URL list extra
	 * is present.
	 */
	private ArrayList<Uri> uris;
	
	/**
	 * Two dashboard strings, a title and a subtitle, computed on the first updateDashboard call
	 * and reused afterwards.
	 */
	private String[] dashboardInfo;
	
	/**
	 * Set when a print-object intent or a cloud download fails; the downloader then shows an error
	 * instead of calling loadImages.
	 */
	private boolean loadFailed = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		com.c.a.a_2.a("Preview " + ActivityUtil.sourceNames.get("gallery"));
		
		// The files context is chosen for debug builds, the partner campaign and the fit-page and
		// centered editions; the same condition later makes "inside" the default crop.
		if (PrintHand.debugBuild || PrintHand.isSecondPartnerCampaign || VendorCheck.isFitPageEdition() ||
				VendorCheck.isCenteredEdition()) {
			contextType = ContextType.FILES;
		} else {
			contextType = ContextType.IMAGES;
		}		
		
		// No printer may be connected, so every printer read in this class is guarded by a null
		// check and falls back to pageWidth and pageHeight.
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			printer.setContextType(contextType);
		}
		
		// The source lists are reset before the intent is read so that pictures from an earlier
		// instance do not reach the static lists used by the renderers.
		uris = new ArrayList<Uri>();
		imagePaths = new ArrayList<String>();
		imageIds = null;
		imageUrls = null;
		imagesReloadPending = false;
		description = null;
		
		Intent intent = getIntent();        

        String action = intent.getAction();
        
        // A "path" extra is added first, so it comes before any path that a later action adds.
        if (intent.getStringExtra("path") != null) {
        	imagePaths.add(intent.getStringExtra("path"));
        }
        
        printType = intent.getStringExtra("type");
        
        // For the cloud type the intent actions are skipped; images come from the path extra or
        // from the downloader started at the end of onCreate.
        if (!"box".equals(printType)) { 
        
	        // A single shared stream: without extras nothing is added, and a missing stream ends
	        // the activity with RESULT_CANCELED.
	        if (Intent.ACTION_SEND.equals(action)) {
	        	printType = "gallery";
	        	Bundle extras = intent.getExtras();
	        	if (extras != null) {
	            	Uri myUri = (Uri) extras.get(Intent.EXTRA_STREAM);
	            	if (myUri == null) {
	            		setResult(RESULT_CANCELED);
	            		finish();
	            	}
	            	uris.add(myUri);
	        	}
	        }
	        
	        if (Intent.ACTION_VIEW.equals(action)) {
	        	printType = "gallery";
	            Uri myUri = intent.getData();
	            if (myUri == null) {
	            	setResult(RESULT_CANCELED);
	            	finish();
	            }
            	uris.add(myUri);
	        }
	        
	        // Multiple shares add every stream URI in order; an empty or missing list ends the
	        // activity.
	        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	        	printType = "gallery";
	        	ArrayList<Parcelable> myUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	            if (myUris == null || myUris.size() == 0) {
	            	setResult(RESULT_CANCELED);
	            	finish();
	            }
	            if (myUris != null) {
	            	for (Parcelable p : myUris) {
	            		uris.add((Uri) p);
	            	}
	            }
	        }
	        
	        // For the mobile-print action the stream is URL-decoded and read as a local file or
	        // directory. Without a stream, the subject and text are forwarded as an HTML page to
	        // the details screen and this activity closes.
	        if (action != null && action.startsWith("com.sec.android.app.mobileprint")) {
	        	printType = "gallery";
	        	Uri myUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        	if (myUri != null) {
	        		String value = myUri.toString();
	        		try {
	        			value = URLDecoder.decode(value, "UTF-8");
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        			CrashReporter.logException(e);
	        		}
	        		if (value.startsWith("file:")) {
	        			value = value.substring(5);
	        		}
	        		int slashes = 0;
	        		while (value.charAt(slashes) == '/') {
	        			slashes++;
	        		}
	        		if (slashes > 0) {
	        			slashes--;
	        			File src = new File(value.substring(slashes));
	        			// A directory adds each regular file it contains, walking the listing from
	        			// last to first, so the pages come out in reverse listing order.
	        			if (src.isDirectory()) {
	        				File files[] = src.listFiles();
	        				if (files != null) {
	        					for (int t = files.length - 1; t >= 0; t--) {
	        						if (files[t].isFile()) {
	        							imagePaths.add(files[t].getAbsolutePath());
	        						}
	        					}
	        				}
	        			} else {
	        				imagePaths.add(src.getAbsolutePath());
	        			}
	        		} else {
	        			// A value that does not start with a slash is kept as the undecoded URI
	        			// and loaded through the URI path.
	        			uris.add(myUri);
	        		}
	            } else {
	            	String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	            	String html = intent.getStringExtra(Intent.EXTRA_TEXT);
	            	
	            	// The result is set and finish is requested before the details activity
	            	// starts, so this preview does not stay behind it.
	            	setResult(RESULT_CANCELED);
	            	finish();
	            	
	            	Intent detailsIntent = new Intent(Intent.ACTION_SEND);
	            	detailsIntent.setClass(this, ActivityDetails.class);
	            	detailsIntent.setType("text/html");
	            	String htmlStart = "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><font style=\"font-size:14pt\"><b>";
	            	String htmlMid = "</b></font><br><pre style=\"font-size:12pt; padding-top:5px; margin:0; white-space:pre-wrap\">";
	            	String htmlEnd = "</pre></body></html>";
	            	detailsIntent.putExtra(Intent.EXTRA_TEXT, htmlStart + subject + htmlMid + html + htmlEnd);
	            	startActivity(detailsIntent);
	            }
	        }        
	        
	        // A print-object intent with data "file:/sdcard/a.png" adds "/sdcard/a.png". When
	        // nothing was added, or the data is null, the get(0) below throws, and the catch marks
	        // loadFailed.
	        if ("com.torrofen.printhand.action.printobject".equals(action)) {
	        	Uri uri = intent.getData();
	        	try {
	        		String value = uri.toString();
	        		if (value.indexOf("file:/") >= 0)
	        			imagePaths.add(value.substring(5));
	        		// The first path is written back as the "path" extra; description later
	        		// replaces the dashboard title.
	        		intent.putExtra("path", imagePaths.get(0));
	        		description = intent.getStringExtra("description");
	        		printType = "gallery";
	        	} catch (Exception e) {
	        		CrashReporter.logException(e);
	        		e.printStackTrace();
	        		loadFailed = true;
	        	}
	        }
	        
        }
                
        // The label order must match the pairs in sizeDimensions, because both the filter and the
        // renderers index the two arrays together.
        sizeLabels = new CharSequence[8];
        sizeLabels[0] = getResources().getString(R.string.label_picture_size_original);
        sizeLabels[1] = getResources().getString(R.string.label_picture_size_fit);
        sizeLabels[2] = "3½\"×5\" (9×13 cm)";
        sizeLabels[3] = "4\"×6\" (10×15 cm)";
        sizeLabels[4] = "5\"×7\" (13×18 cm)";
        sizeLabels[5] = "8\"×10\" (20×25 cm)";
        sizeLabels[6] = "8\"×12\" (20×30 cm)";
        sizeLabels[7] = "11\"×14\" (28×36 cm)";
        
	    sizeDimensions = new double[16];
	    // 0x0 - original
	    sizeDimensions[0] = 0;
	    sizeDimensions[1] = 0;
	    // 0x0 - fit page
	    sizeDimensions[2] = 0;
	    sizeDimensions[3] = 0;
	    // 3.5x5
	    sizeDimensions[4] = 3.5;
	    sizeDimensions[5] = 5;
	    // 4x6
	    sizeDimensions[6] = 4;
	    sizeDimensions[7] = 6;
	    // 5x7
	    sizeDimensions[8] = 5;
	    sizeDimensions[9] = 7;
	    // 8x10
	    sizeDimensions[10] = 8;
	    sizeDimensions[11] = 10;
	    // 8x12
	    sizeDimensions[12] = 8;
	    sizeDimensions[13] = 12;
	    // 11x14
	    sizeDimensions[14] = 11;
	    sizeDimensions[15] = 14;
	    
	    scaleLabels = new String[2];
	    scaleLabels[0] = getResources().getString(R.string.label_page_scale_outside);
	    scaleLabels[1] = getResources().getString(R.string.label_page_scale_inside);    

	    alignLabels = new String[2];
	    alignLabels[0] = getResources().getString(R.string.label_page_align_topleft);
	    alignLabels[1] = getResources().getString(R.string.label_page_align_centered);
	    
	    // The paper size is in points (72 per inch). It is taken from the printer only before the
	    // splash screen starts; otherwise the base activity's page size is used.
	    int paperWidth = pageWidth;
	    int paperHeight = pageHeight;
	    
	    if (printer != null) {
	    	if (!splashStarted) {
		    	try {
		    		paperWidth = printer.getParameterGroup().getWidth();
		    		paperHeight = printer.getParameterGroup().getHeight();
		    	} catch (Exception e) {
		    		CrashReporter.logException(e);
		    		e.printStackTrace();
		    	}
	    	}
	    }	    
	    
	    // A preset is listed only if both of its sides fit the paper. On A4 (595 by 842 pt), 8x10
	    // needs 576 by 720 and is kept, while 8x12 needs 864 pt of height and is dropped. The kept
	    // keys always form a prefix, because both preset sides grow with the index.
	    SparseArray<String> labels = new SparseArray<String>(sizeLabels.length);
	    
		for (int i = 0; i < sizeLabels.length; i++) {
			if (paperWidth >= sizeDimensions[i * 2] * 72 && 
					paperHeight >= sizeDimensions[i * 2 + 1] * 72) {
				labels.put(i, sizeLabels[i].toString());
			}
		}
		
		// The default is 4"×6" (index 3), or fit page (index 1) for the fit-page and centered
		// editions.
		XOption sizeOption = new XOption("size", getResources().getString(R.string.label_picture_size), labels);
		
		if (VendorCheck.isFitPageEdition()) {
			sizeOption.setValue(1);
		} else if (VendorCheck.isCenteredEdition()) {
			sizeOption.setValue(1);
		} else {
			sizeOption.setValue(3);
		}
		
		options.add(sizeOption);
	    
		if (VendorCheck.isFitPageEdition()) {
			orientationOption.setValue(1);
		}
		
		options.add(orientationOption);
	    
		labels.clear();
		
		// A margin is offered only when it is less than a quarter of the paper width and no more
		// than a quarter of its height; both quarters use integer division of the point sizes.
		for (int i = 0; i < marginLabels.length; i++) {
			if (paperWidth / 4 > marginValues[i] * 72 &&
					paperHeight / 4 >= marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		
		XOption pageMarginsOption = new XOption("margins", getResources().getString(R.string.label_page_margins), labels);
		
		if (VendorCheck.isCenteredEdition()) {
			pageMarginsOption.setValue(1);
		} else {
			pageMarginsOption.setValue(0);
		}
		
		options.add(pageMarginsOption); 
		
		labels.clear();
		
		for (int i = 0; i < scaleLabels.length; i++) {
			labels.put(i, scaleLabels[i]);
		}
		
		// Value 0 fills the frame and trims the picture's edges; value 1 fits the whole picture
		// inside the frame with a matrix, as renderPage and renderPageSized show.
		XOption cropOption = new XOption("crop", getResources().getString(R.string.label_page_scale), labels);
		
	    if (PrintHand.debugBuild || PrintHand.isSecondPartnerCampaign || VendorCheck.isFitPageEdition() || 
	    		VendorCheck.isCenteredEdition()) {
	    	cropOption.setValue(1);
	    } else {
	    	cropOption.setValue(0);
	    }
		
		options.add(cropOption);
		
		labels.clear();
		
		for (int i = 0; i < alignLabels.length; i++) {
			labels.put(i, alignLabels[i]);
		}
		
		XOption alignOption = new XOption("align", getResources().getString(R.string.label_page_align), labels);
		
		if (VendorCheck.isCenteredEdition()) {
			alignOption.setValue(1);
		} else {
			alignOption.setValue(0);
		}
		
		options.add(alignOption);
		
		options.add(colorOption);
		
		// The scale and printer-margin options are added only when the printer's print area does
		// not cover the whole sheet, that is, when the hardware leaves an unprintable border;
		// reloadPreview keeps this in step later.
		if (printer != null) {
			resetPrintArea();
	    	try {
	    		Rect printArea = printer.getParameterGroup().getPrintArea();
	    		if (!printArea.contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
	    			options.add(scaleOption);
	    			options.add(marginsOption);
	    		}
	    	} catch (Exception e) {
	    		CrashReporter.logException(e);
	    		e.printStackTrace();
	    	}
		}
		
		// Called after every option is in the list, so the stored values can apply to all of them.
		restoreOptions();
   
		// While the splash screen runs, loading waits for onActivityResult and onResume. In the
		// cloud case with no path yet, the file is downloaded first and loadImages runs when the
		// download finishes.
		if (!splashStarted) {
			storePremiumFlag(false);
			
			if ("box".equals(printType) && imagePaths.isEmpty()) {
				OneCloudData cloudData = getIntent().getParcelableExtra("one_cloud_data");
				if (cloudData != null) {
					new OneCloudDownloader(cloudData).start();
				}
			} else {
				loadImages();
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 89 schedules a reload: clearing splashStarted lets the check in onResume
		// pass.
		if (requestCode == 89) {
			imagesReloadPending = true;
			splashStarted = false;
		}
		
	}

	@Override
	public void onResume() {
		
		// checkSlsLicense runs before super.onResume and updateIfPending after it, so a pending
		// print-area reset happens before the base class resumes.
		checkSlsLicense();
		
		super.onResume();
		
		updateIfPending();
		
		try {	
		
			// Reloading repeats onCreate's choice between the cloud download and loadImages, and
			// the pending flag is cleared so it runs once per result.
			if (!splashStarted && imagesReloadPending) {
												
				if ("box".equals(printType) && imagePaths.isEmpty()) {
					OneCloudData cloudData = getIntent().getParcelableExtra("one_cloud_data");
					if (cloudData != null) {
						new OneCloudDownloader(cloudData).start();
					}
				} else {
					loadImages();
				}

				imagesReloadPending = false;
			}
		
		} catch (Exception e) {
			CrashReporter.logException(e);
		}

	}
	
	/**
	 * Clears the reloadPending flag after resetting the print area, so the reset happens once per
	 * request.
	 */
	public void checkSlsLicense() {
		if (reloadPending) {
			resetPrintArea();
			reloadPending = false;
		}
	}
	
	/**
	 * Applies the photo-mode option reset with refresh on, so restoreOptions also runs when the
	 * printer is not in photo mode.
	 */
	public void updateIfPending() {
		if (layoutPending) {
			storePremiumFlag(true);
			layoutPending = false;
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}
		
	@Override
	protected void reloadPreview() {
	    
		// Paper size in points for filtering the options, taken from the printer when one is
		// connected.
		int paperWidth = pageWidth;
	    int paperHeight = pageHeight;
	    
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
	    	try {
	    		paperWidth = printer.getParameterGroup().getWidth();
	    		paperHeight = printer.getParameterGroup().getHeight();
	    		Rect systemMargins = printer.getParameterGroup().getPrintArea();
	    		// The scale and margins options are added or removed so that they are present
	    		// exactly when the print area leaves a border, or removed when no printer is
	    		// connected.
	    		if (!systemMargins.contains(0, 0, paperWidth, paperHeight)) {
	    			if (!options.contains(scaleOption)) {
		    			options.add(scaleOption);
		    			options.add(marginsOption);
	    			}
	    		} else {
	    			if (options.contains(scaleOption)) {
	    				options.remove(scaleOption);
		    			options.remove(marginsOption);
	    			}
	    		}
	    	} catch (Exception e) {
	    		CrashReporter.logException(e);
	    		e.printStackTrace();
	    	}
		} else {
			if (options.contains(scaleOption)) {
				options.remove(scaleOption);
    			options.remove(marginsOption);
			}
		}
		
        restoreOptions();
    	
		XOption option;
		// The previous size selection is kept; 3 (4"×6") is used when no size option is found.
		int value = 3;
		
		Iterator<XOption> iterator = options.iterator();
	    
		while(iterator.hasNext()) {
			option = iterator.next();
			if (option.getId().equals("size")) {
				value = option.getValue();
			}
		}
		
		SparseArray<String> labels = new SparseArray<String>(sizeLabels.length);
		for (int i = 0; i < sizeLabels.length; i++) {
			if (paperWidth >= sizeDimensions[i * 2] * 72 && 
					paperHeight >= sizeDimensions[i * 2 + 1] * 72) {
				labels.put(i, sizeLabels[i].toString());
			}
		}
		
		XOption sizeOption = new XOption("size", getResources().getString(R.string.label_picture_size), labels);
		
		// The previous selection is clamped to the new list. For example, value 7 (11"×14") on A4,
		// where six sizes fit, becomes 5, the largest preset that still fits.
		sizeOption.setValue((value < labels.size()) ? value : labels.size() - 1);
		
		// The rebuilt option replaces the old one in place, so it keeps its position in the
		// options list.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals("size")) {
				options.set(i, sizeOption);
				break;
			}
		}
		
		value = 0;
		
		iterator = options.iterator();
		
		while(iterator.hasNext()) {
			option = iterator.next();
			if (option.getId().equals("margins")) {
				value = option.getValue();
			}
		}
		
		labels.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			if (paperWidth / 4 > marginValues[i] * 72 &&
					paperHeight / 4 >= marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		
		XOption pageMarginsOption = new XOption("margins", getResources().getString(R.string.label_page_margins), labels);
		
		// Same clamping for margins: a stored choice past the last margin that fits becomes the
		// largest one that fits.
		pageMarginsOption.setValue((value < labels.size()) ? value : labels.size() - 1);
		
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals("margins")) {
				options.set(i, pageMarginsOption);
				break;
			}
		}
   
		// The preview is laid out only when some image source exists, so a reload before the
		// images arrive draws nothing.
		if (imageIds != null || !uris.isEmpty() || !imagePaths.isEmpty() || imageUrls != null) {
			layoutPreview();
		}
		
	}
	
	/**
	 * Picks the image source the activity was started with, counts the
	 * pages and refreshes the preview and the dashboard.
	 */
	@SuppressWarnings("unchecked")
	protected void loadImages() {
		
		// If we got a list of urls, use it
		imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("image_url");
		// A URL list extra takes precedence over the URIs, paths and gallery ids gathered in
		// onCreate, even when those lists are not empty.
		if (imageUrls != null) {
			usesImageIds = false;
			pageCount = imageUrls.size();

		// If we stored images in the list of URIs earlier, use it
		} else if (!uris.isEmpty()) {
			usesImageIds = false;
			pageCount = uris.size();
			
		// If we got stored a list of paths, use it
		} else if(!imagePaths.isEmpty()) {
			usesImageIds = false;
			pageCount = imagePaths.size();

		// Otherwise use the gallery image ids
		} else {
			usesImageIds = true;
			imageIds = (ArrayList<Long>)getIntent().getSerializableExtra("image_id");
			// With no id list extra, pageCount keeps its earlier value.
			if (imageIds != null) {
				pageCount = imageIds.size();
			}
		}
		// layoutPreview runs before updateDashboard, so the dashboard's "N images" and page labels
		// use the pageCount just set.
		layoutPreview();
		updateDashboard();
	}
		
	public void updateDashboard() {
		
		// The dashboard strings are built once and cached; later calls only refresh the page count
		// label below.
		if (dashboardInfo == null) {
		
			int iconResId;
			
			if ("facebook".equals(printType)) {
				iconResId = R.drawable.icon_facebook;
			} else
			if ("google_docs".equals(printType)) {
				iconResId = R.drawable.icon_gdrive;
			} else 
			if ("box".equals(printType)) {
				iconResId = R.drawable.icon_box;
			} else
			if ("dropbox".equals(printType)) {
				iconResId = R.drawable.icon_dropbox;
			} else
			if ("sugarsync".equals(printType)) {
				iconResId = R.drawable.icon_sugarsync;
			} else
			if ("skydrive".equals(printType)) {
				iconResId = R.drawable.icon_skydrive;
			} else
			if ("evernote".equals(printType)) {
				iconResId = R.drawable.icon_evernote;
			} else
			if ("adobe".equals(printType)) {
				iconResId = R.drawable.icon_creative;
			} else
			{
				// Any other type, including gallery, uses the third generic file icon.
				iconResId = XFile.iconResIds[2];
			}
						
	        ((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(iconResId);
	        ((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(iconResId);
			
	        String images = String.format(getResources().getString(R.string.label_n_images), pageCount);
	        
	        // Cloud sources show the document type and title from the intent extras instead of an
	        // image count.
	        if ("google_docs".equals(printType) || "box".equals(printType) || "dropbox".equals(printType) || 
	        		"sugarsync".equals(printType) || "skydrive".equals(printType) ||
	        		"evernote".equals(printType) || "adobe".equals(printType)) {
	        	dashboardInfo = new String[] {
	        		getIntent().getStringExtra("doc_type"),
	        		getIntent().getStringExtra("doc_title")
	        	};
	        } else {
	        	if (description != null) {
	        		dashboardInfo = new String[] { 
	        				description,
	        				images
	        		};
	        	} else {
	        		if (usesImageIds) {
	        			dashboardInfo = new String[] { 
	        					getString(ActivityUtil.sourceLabelIds.get("gallery")),
	        					images
	        			};
	        		} else {
	        			// Several local paths show "External" with the count, while a single path
	        			// gets its info from the document itself through getDocumentInfo.
	        			if (!imagePaths.isEmpty()) {
	        				if (imagePaths.size() > 1) {
	        					dashboardInfo = new String[] { 
	        							"External",
	        							images
	        					};
	        				} else {
	        					dashboardInfo = ActivityUtil.getDocumentInfo(imagePaths.get(0));
	        				}
	        			} else {
	        				dashboardInfo = new String[] { 
	        						"facebook".equals(printType) ? getString(R.string.btn_facebook) : "External", 
	        						images
	        				};
	        			}
	        		}
	        	}
	        }
			
		}
		
		// The pages label is rebuilt on every call, so it follows pageCount even though
		// dashboardInfo is cached.
		String pages = String.format(getResources().getString(R.string.label_pages), pageCount);
		
        bindPreview(
        		(ViewGroup) findViewById(R.id.preview_dashboard_h),
        		dashboardInfo[0],
        		dashboardInfo[1],
        		pages);
        
        bindPreview(
        		(ViewGroup) findViewById(R.id.preview_dashboard_v),
        		dashboardInfo[0],
        		dashboardInfo[1],
        		pages);
		    	
	}

	/**
	 * Check whether or not the supplied URI has a supported scheme.
	 * @param uri the Uri to check
	 * @return  true if the supplied Uri has 
	 * "content", "file", or "data" as its scheme
	 */
	private boolean hasSupportedScheme(Uri uri) {
		// matches needs the whole scheme to equal one of the three names, so "https" is rejected
		// and goes to the settings-store loader in the renderers.
		return uri.getScheme().matches("content|file|data");
	}
	
	/**
	 * Check whether or not the supplied Uri string has a supported scheme.
	 * @param uriString the encoded Uri to check
	 * @return true if the scheme is supported
	 */
	private boolean isSupportedUri(String uriString) {
		return hasSupportedScheme(Uri.parse(uriString));
	}
	
	@Override
    protected PrintPage renderPageSized(final int index, final int targetWidthPt, final int targetHeightPt, final int dpiX, final int dpiY) {
    	
    	// Each page object keeps its own bitmap and picture; getBitmap reuses the picture recorded
    	// by the first getPicture call.
    	return new PrintPage() {

    		private Bitmap bitmap;
    		private final Object lock = new Object();
    		boolean rotated;
    		Picture picture;
    		

            @Override
            public Picture getPicture() {
            	
            	// Points become printer pixels at 72 points per inch: a 612 pt wide page at 300
            	// dpi gives 2550 px.
            	int targetWidth = targetWidthPt * dpiX / 72;
            	int targetHeight = targetHeightPt * dpiX / 72;

            	int[] picSize = new int[2];

            	// Loading runs under this page's lock, so concurrent calls on one page do not
            	// overwrite the bitmap field while it loads.
            	synchronized (lock) {
            		
            		if (usesImageIds) {
	                	Long imageId = (Long) imageIds.toArray()[index];
	                	bitmap = AppState.getBitmapLoader().loadBitmap(imageId, current, picSize, targetWidth, targetHeight);
                	} else if(!imagePaths.isEmpty()) {
                	    String myPath = imagePaths.get(index);
                        bitmap = AppState.getBitmapLoader().loadBitmap(myPath, picSize, targetWidth, targetHeight);
                	} else if (imageUrls != null) {
                		String url = imageUrls.get(index);
                		// URLs with a content, file or data scheme go to the bitmap loader; any
                		// other scheme is fetched through the settings store, which can flag an
                		// untrusted certificate.
                		if (isSupportedUri(url)) {
                			bitmap = AppState.getBitmapLoader().loadBitmap(Uri.parse(url), current, picSize, targetWidth, targetHeight);
                		} else {
                			bitmap = PrintHand.getSettingsStore().loadBitmap(url, picSize, targetWidth, targetHeight);
                		}
                	} else {
                    	Uri uri = uris.get(index);
                    	if (hasSupportedScheme(uri)) {
                    		bitmap = AppState.getBitmapLoader().loadBitmap(uri, current, picSize, targetWidth, targetHeight);
                    	} else {
                    		bitmap = PrintHand.getSettingsStore().loadBitmap(uri.toString(), picSize, targetWidth, targetHeight);
                    	}
                	}
            	}
            		
            	// If no bitmap was loaded because a certificate was untrusted,
            	// offer to trust all certificates on the UI thread.
            	if (bitmap == null && PrintHand.getSettingsStore().untrustedCertificate) {
            		runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
		            		new ConfirmDialog(current,
		            				getString(R.string.dialog_trust_all),
		            				R.string.button_ok,
		            				new DialogInterface.OnClickListener() {
		            					@Override
		            					public void onClick(DialogInterface dialog, int which) {
		            						// After the user agrees, loadImages restarts loading
		            						// so that failed pages are fetched again.
		            						PrintHand.trustAllCertificates();
		            						loadImages();
		            					}
		            				},
		            				R.string.button_cancel).show(); 
            			}
            		});
            	}
            		
                Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
                // With no printer, the empty rectangle makes the scale step below skip the
                // intersection.
                Rect systemMargins = new Rect();
                if (printer != null) {
                    try {
                    	systemMargins = printer.getParameterGroup().getPrintArea();
                    } catch (Exception e) {
                    	CrashReporter.logException(e);
                    	e.printStackTrace();
                    }
                }
                    
                Rect printableArea = new Rect();
                    
                int picSrcX;
                int picSrcY;                    
                    
                // A missing bitmap leaves a zero source size, so the aspect-ratio trim below is
                // skipped for it.
                if (bitmap != null) {
                    picSrcX = bitmap.getWidth();
                    picSrcY = bitmap.getHeight();
                } else {
                    picSrcX = 0;
                    picSrcY = 0;
                }

                boolean crop = false;
                    
                // These option loops have no break, so the last matching option wins.
                for (XOption option: options) {
                	if (option.getId().equals("crop")) {
                    	if (option.getValue() == 1) {
                    		crop = true;
                    	}
                	}
                }
            	                                		
                boolean rotate = false;
                	
                for (XOption option: options) {
                    if (option.getId().equals("orientation")) {
                    	int orientation = option.getValue();
                    	// Value 2 rotates a portrait target, value 1 rotates a landscape target,
                    	// and value 0 rotates whenever the picture is wider than tall; each
                    	// rotation swaps the pixel width and height.
                    	if ((targetWidthPt < targetHeightPt && orientation == 2) ||
                    			(targetWidthPt > targetHeightPt && orientation == 1) ||
                    			(picSrcX > picSrcY && orientation == 0)) {
                    		int tmp = targetWidth;
	                		targetWidth = targetHeight;
	                		targetHeight = tmp;
	                		rotate = true;
                		}
                	}
                }
                    
                // Margins
                int margins = 0;
                for (XOption option: options) {
                    if (option.getId().equals("margins")) {
                    	if (option.getValue() == 1) {
                    		// Margins are a fixed fraction of an inch at the page dpi: at 300 dpi,
                    		// choice 1 gives 75 px, choice 2 gives 100 px and choice 3 gives 150
                    		// px.
                    		margins = dpiX / 4;
                    	} else
                    	if (option.getValue() == 2) {
                    		margins = dpiX / 3;
                    	} else
                    	if (option.getValue() == 3) {
                    		margins = dpiX / 2;
                    	}
                    	// Without a margins option, printableArea stays the empty rectangle at the
                    	// origin.
                    	printableArea.set(margins, margins, targetWidth - margins, targetHeight - margins);
                	}
                }
                	
                for (XOption option: options) {
                	if (option.getId().equals("scale")) {
                    	// The printer's print area, in points, is converted to pixels: an 18 pt
                    	// left edge at 300 dpi becomes 75 px. It then narrows printableArea when
                    	// the scale option selects the inside choice.
                    	if (option.getValue() == 1 && !systemMargins.isEmpty()) {
                    		Rect systemArea = new Rect();
                    		if (!rotate) {
				            	systemArea.set(
				                		systemMargins.left * dpiX / 72,
				                		systemMargins.top * dpiX / 72, 
				                		systemMargins.right * dpiX / 72, 
				                		systemMargins.bottom * dpiX / 72);
                    		} else {
                    			// For a rotated page, the area's edges are remapped so that its
                    			// top and bottom become the horizontal bounds and its right and
                    			// left are measured from the bottom of the rotated height.
                    			systemArea.set(systemMargins.top * dpiX / 72,
                    					targetHeight - systemMargins.right * dpiX / 72, 
                    					systemMargins.bottom * dpiX / 72, 
                    					targetHeight - systemMargins.left * dpiX / 72);
                    		}
                    		// If the two areas do not intersect, setIntersect leaves printableArea
                    		// unchanged.
                    		printableArea.setIntersect(systemArea, printableArea);
                    	}
                	}
                }
                	
                // Size
                int frameWidth = 0;
                int frameHeight = 0;
                for (XOption option: options) {
                    if (option.getId().equals("size")) {
                    	int value = option.getValue();
                    	// The original size uses the dimensions the loader wrote into picSize; fit
                    	// page takes the whole printable area.
                    	if (value == 0) {
                    		frameWidth = picSize[0];
                    		frameHeight = picSize[1];
                    	} else
                    	if (value == 1) {
                    		frameWidth = printableArea.width();
                    		frameHeight = printableArea.height();
                    	} else {
                    		// A preset becomes pixels at the page dpi: 4"×6" at 300 dpi gives a
                    		// 1200 by 1800 px frame, swapped to 1800 by 1200 for a landscape
                    		// picture.
                    		frameWidth = (int) (sizeDimensions[value * 2] * dpiX);
                    		frameHeight = (int) (sizeDimensions[value * 2 + 1] * dpiX);
                    		if (picSrcX > picSrcY) {
                    			int tmp = frameWidth;
                    			frameWidth = frameHeight;
                    			frameHeight = tmp;
                    		}
		            	}
                    }
                }
                	
                boolean align = false;
                	
                for (XOption option: options) {
                    if (option.getId().equals("align")) {
                    	if (option.getValue() == 1) {
                    		align = true;
                    	}
                	}
                }
                	
                boolean color = true;
                	    
                for (XOption option: options) {
                	if (option.getId().equals("color")) {
                    	if (option.getValue() == 1) {
                    		color = false;
                    	}
                	}
                }

	        	Picture outPicture = new Picture();    
	        	Paint paint = createPaint();
            	if (!color) {
            		ColorMatrix colorMatrix = new ColorMatrix();
            	    colorMatrix.setSaturation(0);
            	    ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            	    paint.setColorFilter(colorFilter);
            	}
                Canvas outCanvas = outPicture.beginRecording(targetWidth, targetHeight);
                
                outCanvas.drawColor(Color.WHITE);
                
                Matrix matrix = new Matrix();
                Matrix.ScaleToFit scaleToFit;
                int frameX;
                int frameY;
                
                if (align) {
                	scaleToFit = Matrix.ScaleToFit.CENTER;
                	// Centering splits the leftover space evenly: an 1800 px frame in a 2400 px
                	// area starts at left + 300.
                	frameX = printableArea.left + (printableArea.width() - frameWidth) / 2;
                	frameY = printableArea.top + (printableArea.height() - frameHeight) / 2;
                } else {
                	scaleToFit = Matrix.ScaleToFit.START;
            		frameX = printableArea.left;
            		frameY = printableArea.top;
                }
                	
                RectF dst = new RectF(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
                	
                // The inside crop maps the whole bitmap into the frame while keeping its aspect
                // ratio; START pins it to the top-left and CENTER centers it in the frame.
                if (crop) {
                	RectF src = new RectF(0, 0, picSrcX, picSrcY);
                	matrix.setRectToRect(src, dst, scaleToFit);
                	outCanvas.drawBitmap(bitmap, matrix, paint);
                } else if (bitmap != null) {
                	int dx = 0;
                	int dy = 0;
                	// Both halves of the condition reduce to comparing the frame ratio with the
                	// picture ratio. If the frame is relatively narrower, the width is trimmed
                	// (dx); otherwise the height is trimmed (dy).
                	if ((frameWidth > frameHeight && (double) frameWidth / frameHeight <= (double) picSrcX / picSrcY) ||
                			(frameWidth <= frameHeight && (double) frameWidth / frameHeight <= (double) picSrcX / picSrcY)) {
                		// For a 4000 by 3000 picture in a 1200 by 1800 frame: (4000·1800/3000 −
                		// 1200)·3000/1800 = 2000, so the source becomes (1000, 0, 3000, 3000), a
                		// 2:3 slice that fills the frame.
                		dx = (picSrcX * frameHeight / picSrcY - frameWidth) * picSrcY / frameHeight;
                	} else {
                		dy = (picSrcY * frameWidth / picSrcX - frameHeight) * picSrcX / frameWidth;
                	}              		
                	Rect src = new Rect(dx / 2, dy / 2, picSrcX - dx / 2, picSrcY - dy / 2);
                	outCanvas.drawBitmap(bitmap, src, dst, paint);
                }
                	
                // Clear area outside printable area
                Paint clearPaint = createPaint();
                clearPaint.setColor(Color.WHITE);
                clearPaint.setStyle(Paint.Style.FILL);
                	
                // Four white bands cover everything outside printableArea, hiding any part of an
                // oversized frame that spills past the margins.
                outCanvas.drawRect(new Rect(0, 0, targetWidth, printableArea.top), clearPaint);
                outCanvas.drawRect(new Rect(0, printableArea.bottom, targetWidth, targetHeight), clearPaint);
                outCanvas.drawRect(new Rect(0, 0, printableArea.left, targetHeight), clearPaint);
                outCanvas.drawRect(new Rect(printableArea.right, 0, targetWidth, targetHeight), clearPaint); 
                
                outPicture.endRecording();	
                
                return outPicture;
            	
            }

    		@Override
            public Bitmap getBitmap(Rect rect) {

    			// The incoming rectangle is copied, so the caller's object is never modified.
    			rect = new Rect(rect);
        				
        		Bitmap outputBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

        		int pageDpiX = dpiX;
        		int pageDpiY = dpiY;
       				
        		if (picture == null) {
       				picture = getPicture();
       				// rotated is true when the recorded picture's shape differs from the target's
       				// point shape, meaning getPicture swapped width and height.
       				rotated = (picture.getWidth() > picture.getHeight()) ^ (targetWidthPt > targetHeightPt);
                }
        		
        		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
        		if (printer != null) {
                	try {
                		Rect printableArea = printer.getParameterGroup().getPrintArea();
                		// The dpi is derived so that the requested slice spans the printer's print
                		// area: a 2400 px wide slice over a 576 pt area gives 300 dpi. The
                		// vertical dpi follows it only when it differs from dpiX by more than 1.
                		pageDpiX = 72 * rect.width() / printableArea.width();
                		pageDpiY = (Math.abs(dpiX - pageDpiX) > 1) ? pageDpiX : pageDpiY;                    	
                	} catch (Exception e) {
                		CrashReporter.logException(e);
                		e.printStackTrace();
                	}
                }
        		
        		int pageWidthPx = targetWidthPt * pageDpiX / 72;
        		int pageHeightPx = targetHeightPt * pageDpiY / 72;
        		
        		Canvas canvas = new Canvas(outputBitmap);
        		
        		Rect src;
        		
    			// A rotated picture is turned 90 degrees and shifted so that the slice's top and
    			// right edges map to the bitmap origin; src swaps the page sides to match.
    			if (rotated) {
    				canvas.rotate(90);
    				canvas.translate(-rect.top, -rect.right);
    				src = new Rect(0, 0, pageHeightPx, pageWidthPx);
    			} else {
    				canvas.translate(-rect.left, -rect.top);
    				src = new Rect(0, 0, pageWidthPx, pageHeightPx);
    			}
    		    		            	    			
    			canvas.drawColor(Color.WHITE);
        		// drawPicture scales the recorded picture to fill src, so the picture is redrawn
        		// at the derived dpi rather than at the dpi it was recorded with.
        		canvas.drawPicture(picture, src);
        		
        		return outputBitmap;
        		
        	}

    	};
    	
    }

	@Override
    protected PrintPage renderPage(final int index, final int width, final int height, final int dpi) {
    	
    	return new PrintPage() {

    		private Bitmap bitmap;
    		private final Object lock = new Object();

            @Override
            public Picture getPicture() {
            	
            	// Unlike renderPageSized, the width and height arrive already in output pixels and
            	// go straight to the loader.
            	int targetWidth = width;
            	int targetHeight = height;

            	int[] picSize = new int[2];

            	synchronized (lock) {
            		
            		if (usesImageIds) {
	                	long imageId = (Long) imageIds.toArray()[index];
	                	bitmap = AppState.getBitmapLoader().loadBitmap(imageId, current, picSize, targetWidth, targetHeight);
                	} else if (!imagePaths.isEmpty()) {
                	    String myPath = imagePaths.get(index);
                        bitmap = AppState.getBitmapLoader().loadBitmap(myPath, picSize, targetWidth, targetHeight);
                	} else if (imageUrls != null) {
                		String url = imageUrls.get(index);
                		if (isSupportedUri(url)) {
                			bitmap = AppState.getBitmapLoader().loadBitmap(Uri.parse(url), current, picSize, targetWidth, targetHeight);
                		} else {
                			bitmap = PrintHand.getSettingsStore().loadBitmap(url, picSize, targetWidth, targetHeight);
                		}
                	} else {
                    	Uri uri = uris.get(index);
                    	if (hasSupportedScheme(uri)) {
                    		bitmap = AppState.getBitmapLoader().loadBitmap(uri, current, picSize, targetWidth, targetHeight);
                    	} else {
                    		bitmap = PrintHand.getSettingsStore().loadBitmap(uri.toString(), picSize, targetWidth, targetHeight);
                    	}
                	}
            	}
            		
            	// If no bitmap was loaded because a certificate was untrusted,
            	// offer to trust all certificates on the UI thread.
            	if (bitmap == null && PrintHand.getSettingsStore().untrustedCertificate) {
            		runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
		            		new ConfirmDialog(current,
		            				getString(R.string.dialog_trust_all),
		            				R.string.button_ok,
		            				new DialogInterface.OnClickListener() {
		            					@Override
		            					public void onClick(DialogInterface dialog, int which) {
		            						PrintHand.trustAllCertificates();
		            						loadImages();
		            					}
		            				},
		            				R.string.button_cancel).show(); 
            			}
            		});
            	}
            		
                Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
                // Paper size in points, used to derive the pixels-per-point scale below; it falls
                // back to the base activity's page size.
                int paperWidth = pageWidth;
                int paperHeight = pageHeight;
                Rect systemMargins = new Rect();
                if (printer != null) {
                    try {
                    	paperWidth = printer.getParameterGroup().getWidth();
                    	paperHeight = printer.getParameterGroup().getHeight();
                    	systemMargins = printer.getParameterGroup().getPrintArea();
                    } catch (Exception e) {
                    	CrashReporter.logException(e);
                    	e.printStackTrace();
                    }
                }
                	
                // Area available for image (excluding margins)
                RectF printableArea = new RectF();
                	
                int picSrcX;
                int picSrcY; 
                	
                if (bitmap != null) {
                    picSrcX = bitmap.getWidth();
                    picSrcY = bitmap.getHeight();
                } else {
                    picSrcX = 0;
                    picSrcY = 0;
                }
                	
                boolean crop = false;
                // Here each option loop stops at the first match.
                for (XOption option: options) {
                	if (option.getId().equals("crop")) {
                    	if (option.getValue() == 1) {
                    		crop = true;
                    	}
                    	break;
                	}
                }
                	
                // Orientation
                boolean rotate = false;
                int outputWidth = width;
                int outputHeight = height;
                for (XOption option: options) {
                    if (option.getId().equals("orientation")) {
                    	int orientation = option.getValue();
                    	// Value 2 always rotates, and value 0 rotates a picture wider than tall;
                    	// rotating swaps the output width and height.
                    	if (orientation == 2  || (picSrcX > picSrcY && orientation == 0)) {
	                		outputWidth = height;
	                		outputHeight = width;
	                		rotate = true;
                		}
                		break;
                	}
                }
                // Pixels per point of the output picture
                float scale = outputWidth / (float) ((paperWidth < paperHeight ^ !rotate) ? paperHeight : paperWidth);
                    
                // Margins
                for (XOption option: options) {
                    if (option.getId().equals("margins")) {
                    	float margins = 0;
                    	if (option.getValue() == 1) {
                    		// Margins are fractions of an inch in points times scale: choice 1 is
                    		// 18 pt, about 11.8 px at the 0.65 scale.
                    		margins = 72.0f * scale / 4;
                    	} else
                    	if (option.getValue() == 2) {
                    		margins = 72.0f * scale / 3;
                    	} else
                    	if (option.getValue() == 3) {
                    		margins = 72.0f * scale / 2;
                    	}
                    	printableArea.set(margins, margins, outputWidth - margins, outputHeight - margins);
                    	break;
                	}
                }
                	
                // Printable area per printer capabilities (inside system margins)
                RectF systemArea = new RectF();
                // The printer area is remapped like the print path when the output is rotated
                // relative to the paper, using scale instead of dpi.
                if (!rotate ^ (paperWidth < paperHeight)) {
                	systemArea.set(systemMargins.top * scale,
                				outputHeight - systemMargins.right * scale, 
                				systemMargins.bottom * scale, 
                				outputHeight - systemMargins.left * scale);
                } else {
	            	systemArea.set(systemMargins.left * scale,
	                		systemMargins.top * scale, 
	                		systemMargins.right * scale, 
	                		systemMargins.bottom * scale);
                }
                	
                // If scale: inside limit printable area
                for (XOption option: options) {
                	if (option.getId().equals("scale")) {
                    	if (option.getValue() == 1 && !systemMargins.isEmpty()) {
                    		// With the inside scale choice and a known print area, the margins
                    		// area is narrowed to the printer's printable region.
                    		printableArea.setIntersect(systemArea, printableArea);
                    	}
                    	break;
                	}
                }
                	
                // Size
                int frameWidth = 0;
                int frameHeight = 0;
                for (XOption option: options) {
                    if (option.getId().equals("size")) {
                    	int value = option.getValue();
                    	if (value == 0) {
                    		// The original size previews one picture pixel per printer dot. On 612
                    		// pt paper at the 300 dpi default, the width is 2550 dots; a 400 px
                    		// preview gives a multiplier of about 0.157, so a 1000 px wide picture
                    		// draws 156 px wide.
                    		int resolution = 300;
                    		int widthPixels = (int) (PrintPreviewActivity.pageWidth * resolution / 72.0);
                    		int heightPixels = (int) (PrintPreviewActivity.pageHeight * resolution / 72.0);
                            if (printer != null) {
                                try {
                                	widthPixels = (int) (printer.getParameterGroup().getWidth() * printer.getParameterGroup().getHorizontalDpi() / 72.0);
                                	heightPixels = (int) (printer.getParameterGroup().getHeight() * printer.getParameterGroup().getVerticalDpi() / 72.0);
                                } catch (Exception e) {
                                	e.printStackTrace();
                                }
                            }
                            float multiplier;
                    		if (rotate) {
                    			multiplier = outputWidth / (float) heightPixels;
                    		} else {
                        		multiplier = outputWidth / (float) widthPixels;
                    		}
                    		frameWidth = (int) (picSize[0] * multiplier);
                    		frameHeight = (int) (picSize[1] * multiplier);
                    	} else
                    	if (value == 1) {
                    		frameWidth = (int) printableArea.width();
                    		frameHeight = (int) printableArea.height();
                    	} else {
                    		// Presets become inches × 72 × scale: 4"×6" at 0.65 px per point gives
                    		// about 188 by 282 px, swapped for a landscape picture.
                    		frameWidth = (int) (sizeDimensions[value * 2] * 72 * scale);
                    		frameHeight = (int) (sizeDimensions[value * 2 + 1] * 72 * scale);
                    		if (picSrcX > picSrcY) {
                    			int tmp = frameWidth;
                    			frameWidth = frameHeight;
                    			frameHeight = tmp;
                    		}
		            	}
                    	break;
                    }
                }
                	
                boolean align = false;           	
                for (XOption option: options) {
                    if (option.getId().equals("align")) {
                    	if (option.getValue() == 1) {
                    		align = true;
                    	}
                    	break;
                	}
                }
                	
                boolean color = true;                	    
                for (XOption option: options) {
                	if (option.getId().equals("color")) {
                    	if (option.getValue() == 1) {
                    		color = false;
                    	}
                    	break;
                	}
                }
                	
                // When the "show_pr_margins" option is on, the printer's unprintable border is
                // also whited out in the preview.
                boolean previewMargins = false;
                for (XOption option: options) {
                	if (option.getId().equals("show_pr_margins")) {
                    	if (option.getValue() == 1) {
                    		previewMargins = true;
                    	}
                	}
                }
                	
	        	Picture outPicture = new Picture();    
	        	Paint paint = createPaint();
            	if (!color) {
            		ColorMatrix colorMatrix = new ColorMatrix();
            	    colorMatrix.setSaturation(0);
            	    ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            	    paint.setColorFilter(colorFilter);
            	}
            	   	
                Canvas outCanvas = outPicture.beginRecording(outputWidth, outputHeight);
                outCanvas.drawColor(Color.WHITE);
                
                Matrix matrix = new Matrix();
                Matrix.ScaleToFit scaleToFit;
                float frameX;
                float frameY;
                
                if (align) {
                	scaleToFit = Matrix.ScaleToFit.CENTER;
                	frameX = printableArea.left + (printableArea.width() - frameWidth) / 2;
                	frameY = printableArea.top + (printableArea.height() - frameHeight) / 2;
                } else {
                	scaleToFit = Matrix.ScaleToFit.START;
            		frameX = printableArea.left;
            		frameY = printableArea.top;
                }
                	
                RectF dst = new RectF(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
                	
                if (crop) {
                	RectF src = new RectF(0, 0, picSrcX, picSrcY);
                	matrix.setRectToRect(src, dst, scaleToFit);
                	outCanvas.drawBitmap(bitmap, matrix, paint);
                } else if (bitmap != null) {
                	int dx = 0;
                	int dy = 0;
                	if ((frameWidth > frameHeight && (double) frameWidth / frameHeight <= (double) picSrcX / picSrcY) ||
                			(frameWidth <= frameHeight && (double) frameWidth / frameHeight <= (double) picSrcX / picSrcY)) {
                		dx = (picSrcX * frameHeight / picSrcY - frameWidth) * picSrcY / frameHeight;
                	} else {
                		dy = (picSrcY * frameWidth / picSrcX - frameHeight) * picSrcX / frameWidth;
                	}              		
                	Rect src = new Rect(dx / 2, dy / 2, picSrcX - dx / 2, picSrcY - dy / 2);
                	outCanvas.drawBitmap(bitmap, src, dst, paint);
                }
                	
                // Clear area outside printable area
                Paint clearPaint = createPaint();
                clearPaint.setColor(Color.WHITE);
                clearPaint.setStyle(Paint.Style.FILL);
                	
                outCanvas.drawRect(new RectF(0, 0, outputWidth, printableArea.top), clearPaint);
                outCanvas.drawRect(new RectF(0, printableArea.bottom, outputWidth, outputHeight), clearPaint);
                outCanvas.drawRect(new RectF(0, 0, printableArea.left, outputHeight), clearPaint);
                outCanvas.drawRect(new RectF(printableArea.right, 0, outputWidth, outputHeight), clearPaint);
                	
                // Also clear the area outside the printer's printable area
                if (previewMargins) {
	                outCanvas.drawRect(new RectF(0, 0, outputWidth, systemArea.top), clearPaint);
	                outCanvas.drawRect(new RectF(0, systemArea.bottom, outputWidth, outputHeight), clearPaint);
	                outCanvas.drawRect(new RectF(0, 0, systemArea.left, outputHeight), clearPaint);
	                outCanvas.drawRect(new RectF(systemArea.right, 0, outputWidth, outputHeight), clearPaint);
                }
                
                outPicture.endRecording();	
                
                return outPicture;
            	
            }

			@Override
			public Bitmap getBitmap(Rect rect) {
				return null;
			}

    	};
    	
    }

	/**
	 * Passes zeros and the current context type to the connected printer's setResolutionFor;
	 * failures are only logged.
	 */
	public void resetPrintArea() {
		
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
	
	/**
	 * If the printer's first option currently has a title containing "Photo", the options at
	 * positions 2 to 4 of getOptions are set to 0, and position 5 too when the print area leaves a
	 * border. Otherwise restoreOptions runs, but only when refresh is set.
	 */
	public void storePremiumFlag(boolean refresh) {

    	Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
    	if (printer != null) {
        	try {
        		List<PrinterOption2> printOptions = printer.getOptionItems();
        		// A printer with no option items is left untouched.
        		if (printOptions.size() > 0) {
	        		if (printer.getOptionValue(printOptions.get(0)).getTitle().contains("Photo")) {
	        			// Photo mode: reset the advanced options
	        			List<XOption> optionList = getOptions();
	        			// These positions are fixed indexes into the list, so changing the order
	        			// of options.add calls in onCreate changes which options get reset.
	        			if (optionList.size() > 0) {
	        				optionList.get(2).setValue(0);
	        				optionList.get(3).setValue(0);
	        				optionList.get(4).setValue(0);
	        				Rect systemMargins = printer.getParameterGroup().getPrintArea();
	        	    		if (!systemMargins.contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
	        	    			optionList.get(5).setValue(0);
	        	    		}
	        			}
	        		} else
	        		if (refresh) {
	        			restoreOptions();
	        		}
        		}
        	} catch (Exception e) {
        		CrashReporter.logException(e);
        		e.printStackTrace();
        	}
    	}
		
	}
	
	/**
	 * Pairs the gallery source name with the key "data source" in a one-entry table and passes it
	 * on together with a message string.
	 */
	@Override
	protected void prepareDocument() {
		String source = ActivityUtil.sourceNames.get("gallery");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		com.c.a.a_2.a("Print data " + source);
		com.c.a.a_2.a("Print data", params);
	}

	/**
	 * Runs off the UI thread: it copies the cloud stream into the cache directory, appends the
	 * file to imagePaths and then hands control back to the UI thread.
	 */
	private class OneCloudDownloader extends Thread {
		OneCloudData cloudData;
		
		public OneCloudDownloader(OneCloudData data) {
			cloudData = data;
			
		}

		@Override
		public void run() {
			
			try {
				
				// UI work goes through runOnUiThread, because run executes on this background
				// thread.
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
			
			try {
				
				// total is used only for percentages; when it is not positive, no progress percent
				// is shown.
				long total = cloudData.b();
				String fileName = new File(cloudData.a()).getName();
				// The file is named after the last segment of the cloud path, so a cached file
				// with the same name is overwritten.
				File file = new File(PrintHand.getCacheDirectory(true), fileName);
				InputStream inputStream = cloudData.d();
				FileOutputStream fileOutputStream = null;
				try {
				fileOutputStream = new FileOutputStream(file);
				
				byte[] buffer = new byte[4096];
				long count = 0;
				int oldPercent = 0;
				int n;
				// Copies in 4096-byte chunks until read returns -1.
				while ((n = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, n);
					count += n;
					if (total > 0) {
						// A UI update is posted only when the whole percent rises: with a total of
						// 1,000,000 bytes, the first update comes after three chunks (12288
						// bytes), at 1%.
						final int percent = (int) (count * 100 / total);
						if (percent > oldPercent) {
							oldPercent = percent;
							current.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									current.showProgressPercent(percent);
								}
							});	
						}
					}
				}
				
				} finally {
					// The nested finally closes the input stream even if closing the output stream
					// throws.
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				}
				
				// The downloaded path joins the static list, and the "path" extra lets a later
				// reload skip the download because imagePaths is no longer empty.
				imagePaths.add(file.getAbsolutePath());
				
			    getIntent().putExtra("path", imagePaths.get(0));
			    
			} catch (Exception e) {
				loadFailed = true;
				CrashReporter.logException(e);
				e.printStackTrace();
			}
			
			try {
				
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// The progress dialog is dismissed first; the result then either loads the
						// images or shows a file-open error when loadFailed was set by either
						// step.
						current.dismissDialogs();
						if (!loadFailed) {
							loadImages();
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
	
}
