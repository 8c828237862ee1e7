/*
 * Shows a print preview for content held in a single static Picture and cuts that content into
 * printable pages. onCreate builds the option list: orientation, page margins filtered by paper
 * size, and scale plus margins when the printer's printable area is smaller than the sheet. A
 * PageLoader thread then computes the page count and passes layout and dashboard updates back to
 * the UI thread, and reloadPreview rebuilds the same options after a change. computePageCount and
 * renderPageSized share one geometry: paper size scaled by 96/72, optional rotation, a margin box
 * and an optional clip to the printable area. Each page is one box-height slice of the content
 * scaled to the box width.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;

import java.util.Hashtable;

public class ActivityPreviewWebPages extends PrintPreviewActivity {

	/**
	 * Static and volatile, so a Picture set through setPreviewPicture on one thread is visible to
	 * the loader thread and the UI thread. Null means there is nothing to lay out and the page
	 * count is zero.
	 */
	private static volatile Picture pagePicture;
	/**
	 * Built once by updateDashboard and reused on later calls, so the icon and texts reflect the
	 * intent as it was first read.
	 */
	private String[] dashboardTexts;
	private String sourceType;
	private PageLoader loaderThread;
	/**
	 * Set by a result with request code 89 and consumed by onResume, which starts one reload and
	 * clears it.
	 */
	private boolean pageReloadPending;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept if already set; only a null field is read from the intent's "type" extra.
		if (sourceType == null) sourceType = getIntent().getStringExtra("type");
		if (sourceType != null) {
			com.c.a.a_2.a("Preview " + ActivityUtil.sourceNames.get(sourceType));
		}
		
		// The preview renders with the DEFAULT context, and this is pushed to the connected
		// printer before its sizes are read.
		contextType = ContextType.DEFAULT;
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		if (p != null) {
			p.setContextType(contextType);
		}
		
		pageReloadPending = false;
		options.add(orientationOption);
		
		// Falls back to the base class page size when no printer is connected or reading its
		// parameters throws.
		int paperWidth = pageWidth;
		int paperHeight = pageHeight;
		
		if (p != null) {
			try {
				paperWidth = p.getParameterGroup().getWidth();
				paperHeight = p.getParameterGroup().getHeight();			
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
		
		SparseArray<String> labels = new SparseArray<String>(marginLabels.length);
		// Keeps only the margins whose value times 72 is less than a quarter of the paper in each
		// direction. For example, on 612 by 792 paper the quarters are 153 and 198, so a value of
		// 1 (72) is kept and a value of 3 (216) is dropped. The SparseArray keeps the original
		// indices as keys.
		for (int i = 0; i < marginLabels.length; i++) {
			if (paperWidth / 4 > (marginValues[i] * 72) && 
					paperHeight / 4 >= (marginValues[i] * 72)) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		XOption pageMarginsOption = new XOption(
				"margins", 
				getResources().getString(R.string.label_page_margins), 
				labels);
		// Defaults to index 2, which computePageCount maps to a margin of 32; loadSavedOptions
		// below may override it.
		pageMarginsOption.setValue(2);
		options.add(pageMarginsOption);
		
		if (p != null) {
			try {
				// Scale and margins options are offered only when the printable area does not
				// cover the whole sheet.
				if (!p.getParameterGroup().getPrintArea().contains(
						0, 
						0, 
						p.getParameterGroup().getWidth(), 
						p.getParameterGroup().getHeight())) {
					options.add(scaleOption);
					options.add(marginsOption);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
		
		// Runs after every option has been added, so saved values can reach each of them.
		loadSavedOptions();
		
		// Runs only on a fresh creation with no splash screen; a recreated activity starts no
		// loader here.
		if (!splashStarted && savedInstanceState == null) {
			if (p != null) {
				try {
					// A failure here is logged and the loader still starts.
					p.setResolutionFor(0, 0, contextType);
				} catch (Exception e) {					
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
			loaderThread = new PageLoader(getIntent().getStringExtra("path"));
			loaderThread.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 89 queues one reload for onResume. Clearing splashStarted lets the onResume
		// condition pass.
		if (requestCode == 89) {
			pageReloadPending =  true;
			splashStarted = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Both conditions must hold: splashStarted is cleared and a reload is queued. The flag
			// is reset so that later resumes do not restart the loader.
			if (!splashStarted && pageReloadPending) {
				loaderThread = new PageLoader(getIntent().getStringExtra("path"));
				loaderThread.start();
				pageReloadPending = false;
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
		
	@Override
	protected void reloadPreview() {
		// Syncs the option list with the currently connected printer. Scale and margins options
		// are added when its printable area is smaller than the sheet, and removed when the area
		// covers the sheet or no printer is connected. The contains checks keep them from being
		// added twice.
		int paperWidth = pageWidth;
		int paperHeight = pageHeight;
		
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		if (p != null) {
			try {
				paperWidth = p.getParameterGroup().getWidth();
				paperHeight = p.getParameterGroup().getHeight();			
				if (!p.getParameterGroup().getPrintArea().contains(
						0, 
						0, 
						p.getParameterGroup().getWidth(), 
						p.getParameterGroup().getHeight())) {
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
		} else if (options.contains(scaleOption)){
			options.remove(scaleOption);
			options.remove(marginsOption);
		}
		
		restoreOptions();
		
		// Stays at 2 when the list has no margins option.
		int value = 2;
		for (XOption option : options) {
			if (option.getId().equals("margins")) {
				value = option.getValue();
			}
		}
		
		SparseArray<String> labels = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			if (paperWidth / 4 > (marginValues[i] * 72) && 
					paperHeight / 4 >= (marginValues[i] * 72)) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		XOption pageMarginsOption = new XOption(
				"margins", 
				getResources().getString(R.string.label_page_margins), 
				labels);
		// Clamps the earlier choice to the new label count. For example, a value of 3 with only 3
		// labels becomes 2.
		pageMarginsOption.setValue(value >= labels.size() ? labels.size() - 1 : value);
		
		// Replaces the old margins option in place, so its position in the list is kept; only the
		// first match is replaced.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals("margins")) {
				options.set(i, pageMarginsOption);
				break;
			}
		}
		
		// Order matters: the dashboard shows the page count computed just before it.
		computePageCount();
		updateDashboard();
		if (pagePicture != null) {
			layoutPreview();
		}
	}

	/**
	 * Picks the icon from sourceType, defaulting to the web icon, and sets it on both the
	 * horizontal and the vertical dashboard. For "gmail" and "emails" the two texts are "from,
	 * date" and the title; other types get no first text and the path as the second. Both
	 * dashboards then show the formatted page count, so this must run after computePageCount.
	 */
	private void updateDashboard() {
		if (dashboardTexts == null) {		
			int resource = R.drawable.icon_web;
			if ("gmail".equals(sourceType)) {
				resource = R.drawable.icon_gmail;
			} else if ("emails".equals(sourceType)) {
				resource = R.drawable.icon_all_emails;
			} else if ("evernote".equals(sourceType)) {
				resource = R.drawable.icon_evernote;
			}
			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(resource);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(resource);
			
			if ("gmail".equals(sourceType) || "emails".equals(sourceType)) {
				dashboardTexts = new String[] {
						getIntent().getStringExtra("from") + ", " + getIntent().getStringExtra("date"),
						getIntent().getStringExtra("title") 
				};
			} else {
				dashboardTexts = new String[] {
						null,
						getIntent().getStringExtra("path")
				};			
			}
		}
		
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_h), 
				dashboardTexts[0], 
				dashboardTexts[1], 
				String.format(getResources().getString(R.string.label_pages), pageCount));
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_v), 
				dashboardTexts[0], 
				dashboardTexts[1], 
				String.format(getResources().getString(R.string.label_pages), pageCount));
	}

	public static void setPreviewPicture(Picture content) {
		pagePicture = content;
	}
	
	@SuppressWarnings("deprecation")
	private void computePageCount() {
		// Reset first, so the count stays 0 when there is no picture.
		pageCount = 0;
		
		if (pagePicture != null) {
		
			Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		
			Rect mBox = new Rect();
					
			// Paper size scaled by 96/72; for example, 612 by 792 becomes 816 by 1056.
			int pw = pageWidth * 96 / 72;
			int ph = pageHeight * 96 / 72;
			int tw = pagePicture.getWidth();
			int th = pagePicture.getHeight();
			boolean rotate = false; 
			Rect printArea = new Rect();
		
			if (p != null) {
				try {
					pw = p.getParameterGroup().getWidth() * 96 / 72;
					ph = p.getParameterGroup().getHeight() * 96 / 72;
					printArea = p.getParameterGroup().getPrintArea();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		
			for (XOption option : options) {
				if (option.getId().equals("orientation")) {
					int value = option.getValue();
					// Swaps width and height when orientation 2 meets a taller page, orientation 1
					// meets a wider page, or orientation 0 meets content that is wider than tall.
					if ((pw < ph && value == 2) || 
						(pw > ph && value == 1) || 
						(tw > th && value == 0)) {
						rotate = true;
						int tmp = pw;
						pw = ph;
						ph = tmp;
					}
				}
			}
			
			// Margin values 1, 2 and 3 give 24, 32 and 48; any other value gives 0. With no
			// margins option mBox stays empty and the count stays 0.
			int margin = 0;
			for (XOption option : options) {
				if (option.getId().equals("margins")) {
					if (option.getValue() == 1) {
						margin = 24;
					} else if (option.getValue() == 2) {
						margin = 32;
					} else if (option.getValue() == 3) {
						margin = 48;
					}
					
					// On 816 by 1056 with a margin of 32, the box is 752 wide and 992 high.
					mBox.set(margin, margin, pw - margin, ph - margin);
				}
			}
			
			for (XOption option : options) {
				if (option.getId().equals("scale")) {
					int value = option.getValue();
					// With scale value 1 and a non-empty printable area, the box is clipped to
					// that area scaled by 96/72. When the page is rotated, the area is turned a
					// quarter turn, so its top edge becomes the left edge.
					if (value == 1 && !printArea.isEmpty()) {
						Rect imageArea = new Rect();
						if (!rotate) {
							imageArea.set(printArea.left * 96 / 72, printArea.top * 96 / 72, printArea.right * 96 / 72, printArea.bottom * 96 / 72);
						} else {
							imageArea.set(printArea.top * 96 / 72, ph - printArea.right * 96 / 72, printArea.bottom * 96 / 72, ph - printArea.left * 96 / 72);							
						}
						mBox.setIntersect(imageArea, mBox);							
					}
				}
			}
			
			// height of the content scaled to the printable width
			int contentHeight = (int) (mBox.width() * (th * 1.0) / tw);
			
			// Ceiling of content height over box height. For example, contentHeight = 2500 with height 992
			// gives 3 pages.
			while (contentHeight > 0) {
				contentHeight -= mBox.height();
				pageCount++;
			}
		}
	}
		
	/**
	 * Returns a page that draws itself on demand. getPicture records slice number page at the
	 * preview's 96/72 scale, and getBitmap draws that recording into a bitmap for the requested
	 * area at the given dpi.
	 */
	@Override
	protected PrintPage renderPageSized(final int page, final int paperWidth, final int paperHeight, final int dpiX, final int dpiY) {		
		
		return new PrintPage() {
			// Both are computed together on the first getBitmap call and reused after that.
			private boolean rotated;
			private Picture cachedPicture;
			
			@SuppressWarnings("deprecation")
			@Override
			public Picture getPicture() {
				
				// Geometry and rotation rule repeat computePageCount.
				int pw = pageWidth * 96 / 72;
				int ph = pageHeight * 96 / 72;
				Rect printArea = new Rect();
				
				Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
				if (p != null) {
					try {
						pw = p.getParameterGroup().getWidth() * 96 / 72;
						ph = p.getParameterGroup().getHeight() * 96 / 72;
						printArea = p.getParameterGroup().getPrintArea();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
				
				// pagePicture is read without a null check, so a page must only be drawn once a
				// picture has been set.
				int tw = pagePicture.getWidth();
				int th = pagePicture.getHeight();
				int orientation = 0;
				int margins = 0;
				int scale = 0;
				int showPrMargins = 0;
				
				// The last option with each id wins; a missing option leaves its value at 0.
				for (XOption option : options) {
					if (option.getId().equals("orientation")) {
						orientation = option.getValue();
					}
					if (option.getId().equals("margins")) {
						margins = option.getValue();
					}					
					if (option.getId().equals("scale")) {
						scale = option.getValue();
					}					
					if (option.getId().equals("show_pr_margins")) {
						showPrMargins = option.getValue();
					}					
				}
				
				boolean rotate = false;
				if ((pw < ph && orientation == 2) || (pw > ph && orientation == 1) || (orientation == 0 && tw > th)) {
					int tmp = pw;
					pw = ph;
					ph = tmp;
					rotate = true;
				}
				
				Rect mBox = new Rect();
				int margin = 0;
				if (margins == 1) {
					margin = 24;
				} else if (margins == 2) {
					margin = 32;
				} else if (margins == 3) {
					margin = 48;
				}
				mBox.set(margin, margin, pw - margin, ph - margin);

				// imageArea is computed even without scale, because show_pr_margins uses it below.
				Rect imageArea = new Rect();
				if (!rotate) {
					imageArea.set(printArea.left * 96 / 72, printArea.top * 96 / 72, printArea.right * 96 / 72, printArea.bottom * 96 / 72);
				} else {
					imageArea.set(printArea.top * 96 / 72, ph - printArea.right * 96 / 72, printArea.bottom * 96 / 72, ph - printArea.left * 96 / 72);							
				}
				
				if (scale == 1 && !printArea.isEmpty()) {
					mBox.setIntersect(imageArea, mBox);							
				}
				
				// Content height at the box width; for example, a box 752 wide and content 1000 by
				// 2872 give 2159.
				int scaledHeight = (int) (mBox.width() * 1.0 * th / tw);
				
				Picture picture = new Picture();
				Canvas c = picture.beginRecording(pw, ph);

				c.drawColor(Color.WHITE);
				c.save();
				// Shifting up by page box heights brings this page's slice into the box, since the
				// whole content is drawn into a box-wide rect of height scaledHeight. For page 1
				// with a 992-high box, scaled content from 992 to 1984 lands in the box.
				c.translate(0, -page * mBox.height());
				c.drawPicture(pagePicture, new Rect(mBox.left, mBox.top, mBox.right, mBox.top + scaledHeight));
				c.restore();
				
				Paint paint = createPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				
				int remaining;
				
				// Content remaining for this page. If it is less than one box, the area below it is
				// blanked. For example, 2160 - 2*992 = 176.
				if ((remaining = scaledHeight - page * mBox.height()) < mBox.height()) {
					c.drawRect(new Rect(0, remaining + mBox.top, pw, ph), paint);
				}
				// The strips above and below the box are blanked so that neighbouring slices do
				// not show in the margins.
				c.drawRect(new Rect(0, 0, pw, mBox.top), paint);
				c.drawRect(new Rect(0, mBox.bottom, pw, ph), paint);

				// With show_pr_margins set to 1, everything outside the printable area is also
				// whited out.
				if (showPrMargins == 1) {
					c.drawRect(new RectF(0, 0, pw, imageArea.top), paint);
					c.drawRect(new RectF(0, imageArea.bottom, pw, ph), paint);
					c.drawRect(new RectF(0, 0, imageArea.left, ph), paint);
					c.drawRect(new RectF(imageArea.right, 0, pw, ph), paint);
				}

				picture.endRecording();
				return picture;
			}
			
			@Override
			public Bitmap getBitmap(Rect area) {
				// The bitmap has the size of the requested area.
				Rect targetRect = new Rect(area);
				Bitmap result = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
				
				int pageDpiX = dpiX;
				int pageDpiY = dpiY;

				// rotated is true when the recording's shape differs from the paper's, for example
				// a 1056 by 816 recording on 612 by 792 paper.
				if (cachedPicture == null) {
					cachedPicture = getPicture();
					rotated = (cachedPicture.getWidth() > cachedPicture.getHeight()) 
							^ (paperWidth > paperHeight);
				}
				
				Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
				if (p != null) {
					try {
						// pageDpiX comes from the area's pixels per unit of printable width; for
						// example, an area 2400 wide over a printable width of 576 gives 300.
						// pageDpiY follows it only when it differs from dpiX by more than 1;
						// otherwise dpiY is kept.
						Rect printArea = p.getParameterGroup().getPrintArea();
						// A zero-width image area throws here. The exception is caught and pageDpiX/pageDpiY
						// stay at dpiX/dpiY.
						pageDpiX = area.width() * 72 / printArea.width();
						pageDpiY = Math.abs(dpiX - pageDpiX) > 1 ? pageDpiX : pageDpiY;
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}					
				}
				
				// The full paper in pixels at the derived dpi; for example, 612 by 792 at 300
				// gives 2550 by 3300.
				int w = paperWidth * pageDpiX / 72;
				int h = paperHeight * pageDpiY / 72;
				Rect visibleRect;
				
				Canvas c = new Canvas(result);
				// When rotated, the canvas is turned 90 degrees and the paper rect is drawn with
				// width and height swapped, offset by the area's top and right instead of its left
				// and top.
				if (rotated) {
					c.rotate(90);
					c.translate(-targetRect.top, -targetRect.right);
					visibleRect = new Rect(0, 0, h, w);
				} else {
					c.translate(-targetRect.left, -targetRect.top);
					visibleRect = new Rect(0, 0, w, h);
				}
				
				// White background first, then the recording scaled into the full paper rect; only
				// the part inside the area lands in the bitmap.
				c.drawColor(Color.WHITE);
				c.drawPicture(cachedPicture, visibleRect);

				return result;
			}
			
		};
	}

	@Override
	protected PrintPage renderPage(final int page, int paperWidth, int paperHeight, int dpi) {
		// Uses dpi for both directions.
		return renderPageSized(page, paperWidth, paperHeight, dpi, dpi);
	}
	
	/**
	 * Computes the page count off the UI thread. A progress dialog is shown before the count and
	 * dismissed after layout and dashboard updates, both done on the UI thread.
	 */
	private class PageLoader extends Thread {
		public PageLoader(String path) {
		}
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(getResources().getString(R.string.label_processing));
				}
			});

			computePageCount();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Layout is skipped when no picture is set, but the dashboard is still updated
					// and the dialogs are still dismissed.
					if (pagePicture != null) {
						layoutPreview();
					}
					updateDashboard();
					dismissDialogs();
				}
			});
		}
	}

	@Override
	protected void prepareDocument() {
		// Hashtable rejects null values, so the data source entry is added only when sourceType
		// maps to a name.
		String dataSourceType = ActivityUtil.sourceNames.get(sourceType);
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (dataSourceType != null) {
			params.put("data source", dataSourceType);
		}
		
		com.c.a.a_2.a("Print data " + dataSourceType);
		com.c.a.a_2.a("Print data", params);
	}
}
