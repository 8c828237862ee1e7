/*
 * Builds a printable preview of the device call log for a time window passed in the launching
 * intent. onCreate assembles the option list (font size, orientation, page margins, columns, plus
 * scale and margins options when the printer's print area does not cover the whole page) and
 * starts a PreviewLoadThread. That thread runs buildLayout, which reads the option values, works
 * out page and margin geometry in tenths of a millimetre and has CallLogLayout draw one Picture
 * per page. The finished layout is kept in a static field, which renderPageSized reads later to
 * rasterize a page. reloadPreview rebuilds the margin choices and starts a new load thread, which
 * first waits for the previous one to finish.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.PageRenderer;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.dynamixsofthui.printhandhui.R;

import java.util.Hashtable;

public class ActivityPreviewCallLog extends PrintPreviewActivity {
	
	/**
	 * Written by buildLayout on the load thread and read by every PrintPage returned from
	 * renderPageSized; being static, it is shared by all instances of this activity.
	 */
	private static CallLogLayout callLogLayout;
	/**
	 * Bounds of the call window in the same units as CallLog.Calls.DATE, read from the "start" and
	 * "end" intent extras, with 0 when an extra is absent.
	 */
	private long startTime;
	private long endTime;
	
	private CharSequence[] fontSizeLabels;
	/**
	 * Indexed by the value of the fontSize option, so it must keep the same order and length as
	 * fontSizeLabels.
	 */
	private float[] fontSizeScales;
	private PreviewLoadThread loadThread;

	
	private class PreviewLoadThread extends Thread {
		/**
		 * The field initializer runs when the thread object is constructed, before the assignment
		 * to loadThread completes, so it captures the thread that was started before this one.
		 */
		private final Thread previous = loadThread;
		
		@Override
		public void run() {
			if (previous != null) {
				try {
					// Waiting here means two builds never run at once, since each one rewrites
					// startTime, endTime, pageCount and the static layout; if interrupted, the
					// flag is restored and the build goes ahead anyway.
					previous.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(getResources().getString(R.string.label_processing));
				}
			});
			
			// Runs on this background thread because it queries the content provider and draws
			// every page; only the UI updates are posted to the main thread.
			buildLayout(startTime, endTime);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layoutPreview();
					updateDashboard();
					dismissDialogs();
				}
			});
		}
	}
	
	private String[] dashboardLabels;
	
	private void updateDashboard() {
		
		// The icons and labels are set on the first call only; later calls just rebind the page
		// count.
		if (dashboardLabels == null) {
			((ImageView)findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_call);
			((ImageView)findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_call);
			dashboardLabels = new String[] {
					null,
					getResources().getString(R.string.btn_call_log)
			};
		}
		
		// The horizontal and vertical dashboards get identical text, with pageCount as it was
		// after the latest build.
		bindPreview(
				(ViewGroup)findViewById(R.id.preview_dashboard_h),
				dashboardLabels[0],
				dashboardLabels[1],
				String.format(
						getResources().getString(R.string.label_pages),
						pageCount
				)
		);
		bindPreview(
				(ViewGroup)findViewById(R.id.preview_dashboard_v),
				dashboardLabels[0],
				dashboardLabels[1],
				String.format(
						getResources().getString(R.string.label_pages),
						pageCount
				)
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		com.c.a.a_2.a(
				"Preview " 
				+ ActivityUtil.sourceNames.get(
						"call_log"
				)
		);
		
		contextType = ContextType.DEFAULT;
		
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		
		if (p != null) {
			p.setContextType(contextType);
		}
		
		// With both extras missing, the window is 0 to 0 and the query's strict comparisons match
		// no rows.
		startTime = getIntent().getLongExtra("start", 0);
		endTime = getIntent().getLongExtra("end", 0);
		CharSequence[] fontSizes = new CharSequence[3];
		fontSizes[0] = getResources().getString(R.string.label_font_size_small);
		fontSizes[1] = getResources().getString(R.string.label_font_size_normal);
		fontSizes[2] = getResources().getString(R.string.label_font_size_large);
		
		fontSizeLabels = fontSizes;
		
		float[] fontScales = new float[3];
		
		// The option defaults to index 1 below, so a new preview uses a scale of 0.7.
		fontScales[0] = 0.5f;
		fontScales[1] = 0.7f;
		fontScales[2] = 1f;
		
		fontSizeScales = fontScales;
		
		SparseArray<String> optionLabels = new SparseArray<String>(
				fontSizes.length
		);
		for (int i=0; i<fontSizes.length; i++) {
			optionLabels.put(
					i,
					fontSizes[i].toString()
			);
		}
		XOption fontSizeOption = new XOption(
				"fontSize", 
				getResources().getString(R.string.label_font_size),
				optionLabels
		);
		
		fontSizeOption.setValue(1);
		
		options.add(fontSizeOption);
		
		options.add(orientationOption);
		
		// The base class page size is used when no printer is connected or reading its parameter
		// group throws.
		int printableWidth = pageWidth;
		int printableHeight = pageHeight;
		
		if (p != null) {
			try {
				printableWidth = p.getParameterGroup().getWidth();
				printableHeight = p.getParameterGroup().getHeight();
			} catch (Exception e) {
				CrashReporter.logException(e); e.printStackTrace();
			}
		}
		
		// only offer margins that leave at least half of the page in each direction
		optionLabels.clear();
		for (int i=0; i<marginLabels.length; i++) {
			// Each margin is scaled by 72 and compared against a quarter of the printable size, so
			// for a 612-wide area the scaled margin must stay below 153.
			if (printableWidth / 4 > marginValues[i] * 72 &&
					printableHeight / 4 >= marginValues[i] * 72) {
				optionLabels.put(i, marginLabels[i].toString());
			}
		}
		
		XOption pageMarginsOption = new XOption(
				"margins", 
				getResources().getString(R.string.label_page_margins), 
				optionLabels
		);
			
		// Index 2 is the value buildLayout turns into a margin of 84 tenths of a millimetre.
		pageMarginsOption.setValue(2);
			
		options.add(pageMarginsOption);
		
		options.add(columnsOption);
		
		if (p != null) {
			try {
				// The scale and margins options are offered only when the print area does not
				// contain the full page rectangle, meaning the printer cannot print edge to edge.
				if (!p.getParameterGroup().getPrintArea().contains(
						0, 0,
						p.getParameterGroup().getWidth(),
						p.getParameterGroup().getHeight()
				)) {
					options.add(scaleOption);
					options.add(marginsOption);
				}
			} catch (Exception e) {
				CrashReporter.logException(e); e.printStackTrace();
			}
		}
		
		loadSavedOptions();
		
		// When the activity is being recreated, no load thread is started here.
		if(savedInstanceState == null) {
			loadThread = new PreviewLoadThread();
			loadThread.start();
		}
		
	}
	
	@Override
	protected void reloadPreview() {
		int printableWidth = pageWidth;
		int printableHeight = pageHeight;
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		if (p != null) {
			try {
				printableWidth = p.getParameterGroup().getWidth();
				printableHeight = p.getParameterGroup().getHeight();
				if (!p.getParameterGroup().getPrintArea().contains(
						0, 0,
						p.getParameterGroup().getWidth(),
						p.getParameterGroup().getHeight()
				)) {
					// The contains checks stop the two options from being added twice, or removed
					// when absent, across repeated reloads.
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
				CrashReporter.logException(e); e.printStackTrace();
			}
		} else {
			if (options.contains(scaleOption)) {
				options.remove(scaleOption);
				options.remove(marginsOption);
			}
		}
		restoreOptions();
		XOption pageMargins = null;
		// Starts at 2, the default, and takes the current selection if a margins option is found,
		// so the user's choice survives the rebuild.
		int pageMarginsSelected = 2;
		for(XOption option : options) {
			if(option.getId().equals("margins")) {
				pageMargins = option;
				pageMarginsSelected = pageMargins.getValue();
			}
		}
		SparseArray<String> pageMarginsLabels = 
			new SparseArray<String>(
					marginLabels.length
			);
		for (int i=0; i<marginLabels.length; i++) {
			if (printableWidth / 4 > marginValues[i] * 72 &&
					printableHeight / 4 >= marginValues[i] * 72) {
				pageMarginsLabels.put(i, marginLabels[i].toString());
			}
		}
		pageMargins = new XOption(
				"margins", 
				getResources().getString(R.string.label_page_margins), 
				pageMarginsLabels
		);
		// The index is clamped to the number of labels kept: if 3 was selected but the new printer
		// leaves only 3 entries, the value becomes 2.
		pageMargins.setValue(
				(pageMarginsSelected >= pageMarginsLabels.size()) ?
						pageMarginsLabels.size() - 1 : pageMarginsSelected
		);
		// The new option replaces the old one at the same position, so the order that buildLayout
		// walks stays the same.
		for (int i=0; i<options.size(); i++) {
			if(options.get(i).getId().equals("margins")) {
				options.set(i, pageMargins);
				break;
			}
		}
		// The new thread captures the previous loadThread and joins it before building.
		loadThread = new PreviewLoadThread();
		loadThread.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public static boolean hasCallsBetween(
			long start, long end) {
		return CallLogLayout.hasCallsBetween(start, end);
	}
	
	@SuppressWarnings("deprecation")
	private void buildLayout(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		
		// page sizes are converted from points to tenths of a millimetre
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		// Points become tenths of a millimetre through 254/72; a 612 by 792 point page gives 2159
		// by 2794.
		int pageHeightPixels = pageHeight * 254 / 72;
		int pageWidthPixels = pageWidth * 254 / 72;
		Rect printArea = new Rect();
		if (p != null) {
			try {
				pageWidthPixels = p.getParameterGroup().getWidth() * 254 / 72;
				pageHeightPixels = p.getParameterGroup().getHeight() * 254 / 72;
				printArea = p.getParameterGroup().getPrintArea();
			} catch (Exception e) {
				CrashReporter.logException(e); e.printStackTrace();
			}
		}
		int orientationInt = 0;
		boolean orientationChanged = false;
		for (int i=0; i < options.size(); i++) {
			if(options.get(i).getId().equals("orientation")) {
				orientationInt = options.get(i).getValue();
				// A value of 2 on a portrait page, or 1 on a landscape page, swaps width and
				// height; for example 2159 by 2794 becomes 2794 by 2159.
				if ((pageWidthPixels < pageHeightPixels && orientationInt == 2)
						|| (pageWidthPixels > pageHeightPixels && orientationInt == 1)) {
					orientationChanged = true;
					int t = pageHeightPixels;
					pageHeightPixels = pageWidthPixels;
					pageWidthPixels = t;
				}
			}
		}
		boolean showPrintableMargins = false;
		for (int i=0; i < options.size(); i++) {
			if(options.get(i).getId().equals("show_pr_margins")) {
				showPrintableMargins = options.get(i).getValue() == 1;
				break;
			}
		}
		
		int pageMarginsInt = 0;
		float fontSizeScale = 1f;
		Rect margins = new Rect();
		Rect printableArea = new Rect();
		
		if (!orientationChanged) {
			printableArea.set(
					printArea.left * 254 / 72,
					printArea.top * 254 / 72,
					printArea.right * 254 / 72,
					printArea.bottom * 254 / 72
			);
		} else {
			// When the page has been turned, the print area is rotated to match: its top becomes
			// the left edge, and the new top and bottom are measured back from the new page height
			// using the old right and left.
			printableArea.set(
					printArea.top * 254 / 72,
					pageHeightPixels - (printArea.right * 254 / 72),
					printArea.bottom * 254 / 72,
					pageHeightPixels - (printArea.left * 254 / 72)
			);
		}
		int columns = 1;
		for (int i=0; i < options.size(); i++) {
			if (options.get(i).getId().equals("margins")) {
				int marginsIndex = options.get(i).getValue();
				// A margins index of 0, or any other index not listed, leaves the margin at 0, so
				// the margin rectangle covers the whole page.
				if (marginsIndex == 1)
					pageMarginsInt = 63;
				else if (marginsIndex == 2)
					pageMarginsInt = 84;
				else if (marginsIndex == 3)
					pageMarginsInt = 127;
				margins.set(
						pageMarginsInt, 
						pageMarginsInt,
						pageWidthPixels - pageMarginsInt, 
						pageHeightPixels - pageMarginsInt
				);
			} else if (options.get(i).getId().equals("fontSize")) {
				fontSizeScale = fontSizeScales[options.get(i).getValue()];
				// This test uses whatever the margins rectangle holds when the loop reaches the
				// font entry, so its result depends on where the margins option sits in the list;
				// below 500 in either direction, the scale is divided by four.
				if (pageHeightPixels - margins.height() < 500
						|| pageWidthPixels - margins.width() < 500) {
					fontSizeScale = fontSizeScale / 4;
				}
			} else if (options.get(i).getId().equals("scale")) {
				if (options.get(i).getValue() == 1) {
					if (!printArea.isEmpty()) {
						// The margins are clipped to the printable area only when scale has value
						// 1 and the printer reported a non-empty area.
						margins.setIntersect(printableArea, margins);
					}
				}
			} else if (options.get(i).getId().equals("columns")) {
				// Option values count from zero, so a value of 0 means one column.
				columns = options.get(i).getValue() + 1;
			}
		}
		
		CallLogLayout layout = new CallLogLayout(
		pageHeightPixels, 
		pageWidthPixels,
		columns,
		margins,
		fontSizeScale,
		printableArea,
		showPrintableMargins
		);
		
		layout.drawEntries(startTime, endTime);
		// Each Picture the layout produced is one page.
		pageCount = layout.getPictures().size();
		callLogLayout = layout;
		
	}
	
	@Override
	protected PrintPage renderPageSized(
			final int pageIndex, 
			final int width,
			final int height,
			final int dpiX, 
			final int dpiY) {
		return new PrintPage() {
			
			private Picture pic;
			private boolean transform90;
			
			@Override
			public Picture getPicture() {
				// The static layout is read when this is called, not when the PrintPage is
				// created, so a rebuild in between changes which picture is returned.
				return callLogLayout.getPictures().elementAt(pageIndex);
			}
			
			@Override
			public Bitmap getBitmap(Rect rect) {
				
				Rect clipRect = new Rect(rect);
				
				Bitmap bitmap = Bitmap.createBitmap(
						clipRect.width(), 
						clipRect.height(), 
						Bitmap.Config.ARGB_8888
				);
				
				int currentDpiX = dpiX;
				int currentDpiY = dpiY;
				
				if (pic == null) {
					pic = getPicture();
					// Rotation is needed when exactly one of the picture and the target is
					// landscape; for example a portrait picture on a 1100 by 850 target gives
					// false XOR true, which is true.
					transform90 = pic.getWidth() > pic.getHeight()
					^ width > height;
				}
				
				Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
				
				if (p != null) {
					try {
						Rect printArea = p.getParameterGroup().getPrintArea();
						// The horizontal resolution is derived from the requested rectangle
						// against the print area; 2400 pixels over a 576-point area gives 2400 *
						// 72 / 576 = 300.
						currentDpiX = rect.width() * 72 / printArea.width();
						// The vertical resolution takes the same derived value only when it
						// differs from the given dpiX by more than 1; otherwise dpiY is kept.
						currentDpiY = (Math.abs(
								dpiX - currentDpiX
						) > 1) ? currentDpiX : currentDpiY;
					} catch (Exception e) {
						CrashReporter.logException(e); e.printStackTrace();
					}
				}
				
				// Converts the page size in points to pixels at the current resolution; 612 points
				// at 300 gives 2550.
				int pictureWidth = width * currentDpiX / 72;
				int pictureHeight = height * currentDpiY / 72;
				
				Canvas canvas = new Canvas(bitmap);
				
				Rect dst = null;
				
				if (transform90) {
					canvas.rotate(90);
					// After a 90 degree rotation, the clip's top and right edges become the
					// offsets, and the destination below swaps width and height so the picture
					// fills the rotated page.
					canvas.translate(-clipRect.top, -clipRect.right);
					dst = new Rect(0, 0, pictureHeight, pictureWidth);
				} else {
					canvas.translate(-clipRect.left, -clipRect.top);
					dst = new Rect(0, 0, pictureWidth, pictureHeight);
				}
				
				// The bitmap is filled white first so the areas the picture leaves undrawn do not
				// print as transparent.
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(pic, dst);
				return bitmap;
			}
		};
	}
	
	@Override
	protected PrintPage renderPage(int pageIndex, int width, int height, int dpi) {
		return renderPageSized(pageIndex, width, height, dpi, dpi);
	}
	
	private static class CallLogLayout extends PageRenderer {
		
		private Bitmap incomingIcon;
		private Bitmap missedIcon;
		private Bitmap outgoingIcon;
		
		public CallLogLayout(
				int pageHeight, 
				int pageWidth, 
				int cols,
				Rect margins,
				float scale,
				Rect printableMargins,
				boolean showPrintableMargins) {
			super(
					pageHeight, 
					pageWidth, 
					cols,
					margins,
					scale,
					printableMargins,
					showPrintableMargins
			);
		}
		
		/**
		 * Both bounds are exclusive. The cursor columns are later read by position, 0 to 6, so the
		 * order of this projection must not change.
		 */
		private static Cursor queryCalls(long startTime, long endTime) {
			return PrintHand.getContext().getContentResolver().query(
					CallLog.Calls.CONTENT_URI, 
					new String[] {
							CallLog.Calls.NUMBER,
							CallLog.Calls.DATE,
							CallLog.Calls.TYPE,
							CallLog.Calls.DURATION,
							CallLog.Calls.CACHED_NAME,
							CallLog.Calls.CACHED_NUMBER_LABEL,
							CallLog.Calls.CACHED_NUMBER_TYPE
					}, 
					CallLog.Calls.DATE + " > " + startTime + " AND " + 
					CallLog.Calls.DATE + " < " + endTime, 
					null, 
					CallLog.Calls.DEFAULT_SORT_ORDER
			);
		}
		
		protected int drawEntries(long startTime, long endTime) {
			reset();

			Cursor callLogs = queryCalls(startTime, endTime);
			
			// the pass with i == -1 runs once even without entries
			int i = -1;
			// Each further pass advances the cursor by one row; with no cursor or no rows, only
			// the first pass runs.
			for (; i < 0 || (callLogs != null && callLogs.moveToNext()); i++) {
				
				startColumn();
				
				if (i != -1) {
					
					String number = callLogs.getString(0);
					
					// The stored numbers "-1", "-2" and "-3" are shown as the unknown, private and
					// payphone labels, and a null number is treated as unknown.
					if (number == null || "-1".equals(number)) {
						number = PrintHand.getContext().getResources().getString(R.string.label_unknown);
					}
					if ("-2".equals(number)) {
						number = PrintHand.getContext().getResources().getString(R.string.label_private);
					}
					if ("-3".equals(number)) {
						number = PrintHand.getContext().getResources().getString(R.string.label_payphone);
					}
					long date = callLogs.getLong(1);
					int type = callLogs.getInt(2);
					int duration = callLogs.getInt(3);
					String name = callLogs.getString(4);
					
					Bitmap icon = null;

					// Other call types get no icon, and the entry is drawn without one.
					switch (type) {
					case CallLog.Calls.INCOMING_TYPE:
						if (incomingIcon == null) {
							incomingIcon = BitmapFactory.decodeResource(
									PrintHand.getContext().getResources(),
									R.drawable.call_log_incoming_call
							);
						}
						icon = incomingIcon;
						break;
					case CallLog.Calls.OUTGOING_TYPE:
						if (outgoingIcon == null) {
							outgoingIcon = BitmapFactory.decodeResource(
									PrintHand.getContext().getResources(),
									R.drawable.call_log_outgoing_call
							);
						}
						icon = outgoingIcon;
						break;
					case CallLog.Calls.MISSED_TYPE:
						if (missedIcon == null) {
							missedIcon = BitmapFactory.decodeResource(
									PrintHand.getContext().getResources(),
									R.drawable.call_log_missed_call
							);
						}
						icon = missedIcon;
						break;
					}
					
					// when the entry does not fit, the same row is read again on the next pass
					if (checkSpace(20, 210)) {
						callLogs.moveToPrevious();
						continue;
					}

					Paint paint = PrintPreviewActivity.createPaint();
					
					if (icon != null) {
						// The icon is drawn into a square 50 scaled units wide, so at a scale of
						// 0.7 it is 35 by 35.
						canvas.drawBitmap(icon, 
								new Rect(0,0, icon.getWidth(), icon.getHeight()),
								new Rect(0,0, (int)(50f * scale), (int)(50f * scale)),
								paint
						);
					}

					paint = PrintPreviewActivity.createPaint();
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.BLACK);
					
					// The first line shows the contact's cached name, or the number when the
					// contact is unknown.
					drawText(name != null ? name : number, 70, false, 0,
							75, 60, 70, paint);
					
					if (name != null) {
						// With a cached name, a second line gives the phone type label and the
						// number; the trims remove stray spaces when the label is empty.
						drawText(
								(
										getPhoneTypeLabel(
												PrintHand.getContext(),
												callLogs.getInt(6),
												callLogs.getString(5)
										).toString()
										.trim()
										+ " "
										+ number
								).trim(), 50,
								false, 0, 75, 45, 55, paint);
					}

					drawText(ActivityUtil.formatDate(PrintHand.getContext(), date), 40, false, 0, 75, 40, 45,
							paint);

					if (type != CallLog.Calls.MISSED_TYPE) {
						// Duration is split into minutes and seconds; 125 seconds prints as 2, the
						// minutes label, 5 and the seconds label.
						drawText(duration / 60
								+ " "
								+ PrintHand.getContext().getResources()
										.getString(R.string.label_mins) + " "
								+ duration % 60
								+ " "
								+ PrintHand.getContext().getResources()
										.getString(R.string.label_secs) + " ",
								40, false, 0, 75, 40, 45, paint);
					}

				}

			}
			
			// The last page is closed after the loop, including when there were no rows.
			endPage();
			if (callLogs != null) {
				callLogs.close();
			}

			// The counter also grows on passes repeated for a page break, so it equals the number
			// of rows only when no entry had to be retried; with no rows it returns 0.
			return i;
		}
		
		CharSequence getPhoneTypeLabel(Context context, int type, String label) {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
		}
		
		protected static boolean hasCallsBetween(long startTime, long endTime) {
			Cursor callLogs = queryCalls(startTime, endTime);
			// The query is run only to count matching rows; nothing is drawn.
			boolean hasCalls = callLogs.getCount() > 0;
			callLogs.close();
			return hasCalls;
		}
		
	}
	
	@Override
	protected void prepareDocument() {
		String identifier = ActivityUtil.sourceNames.get(
				"call_log"
		);
		Hashtable<String, String> params 
			= new Hashtable<String, String>();
		// The data source name from ActivityUtil.sourceNames is stored under the key "data
		// source".
		params.put("data source", identifier);
		com.c.a.a_2.a(
				"Print data "
				+ identifier
		);
		com.c.a.a_2.a(
				"Print data",
				params
		);
	}

}
