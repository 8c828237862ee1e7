package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.PageRenderer;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;

import java.util.Hashtable;

/**
 * Previews and prints the calendar events between "start" and "end" (milliseconds, from
 * DateRangeFragment), laid out in columns like the call log.
 */
public class ActivityPreviewCalendar extends PrintPreviewActivity {

	private static CalendarLayout calendarLayout;
	private long startTime;
	private long endTime;
	private float[] fontSizeScales = { 0.5f, 0.7f, 1f };

	private class PreviewLoadThread extends Thread {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(getResources().getString(R.string.label_processing));
				}
			});
			buildLayout();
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

	private void updateDashboard() {
		for (int id : new int[] { R.id.preview_dashboard_h, R.id.preview_dashboard_v }) {
			((ImageView) findViewById(id).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_calendar);
			bindPreview((ViewGroup) findViewById(id), null, getResources().getString(R.string.btn_calendar),
					String.format(getResources().getString(R.string.label_pages), pageCount));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.c.a.a_2.a("Preview " + ActivityUtil.sourceNames.get("calendar"));

		startTime = getIntent().getLongExtra("start", 0);
		endTime = getIntent().getLongExtra("end", 0);

		SparseArray<String> labels = new SparseArray<String>();
		labels.put(0, getResources().getString(R.string.label_font_size_small));
		labels.put(1, getResources().getString(R.string.label_font_size_normal));
		labels.put(2, getResources().getString(R.string.label_font_size_large));
		XOption fontSizeOption = new XOption("fontSize", getResources().getString(R.string.label_font_size), labels);
		fontSizeOption.setValue(1);
		options.add(fontSizeOption);
		options.add(orientationOption);
		options.add(marginsOptionFor(2));
		options.add(columnsOption);
		addPrintableAreaOptions();
		loadSavedOptions();

		if (savedInstanceState == null) {
			new PreviewLoadThread().start();
		}
	}

	/**
	 * The page margins that leave at least half of the paper in each direction, the chosen one
	 * clamped to them.
	 */
	private XOption marginsOptionFor(int selected) {
		int printableWidth = pageWidth;
		int printableHeight = pageHeight;
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		if (p != null) {
			try {
				printableWidth = p.getParameterGroup().getWidth();
				printableHeight = p.getParameterGroup().getHeight();
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
		SparseArray<String> labels = new SparseArray<String>();
		for (int i = 0; i < marginLabels.length; i++) {
			if (printableWidth / 4 > marginValues[i] * 72 && printableHeight / 4 >= marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		XOption option = new XOption("margins", getResources().getString(R.string.label_page_margins), labels);
		option.setValue(selected >= labels.size() ? labels.size() - 1 : selected);
		return option;
	}

	/**
	 * Scale and the printable-area margins are offered only for paper with an unprintable border.
	 */
	private void addPrintableAreaOptions() {
		options.remove(scaleOption);
		options.remove(marginsOption);
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		if (p != null) {
			try {
				if (!p.getParameterGroup().getPrintArea().contains(0, 0, p.getParameterGroup().getWidth(), p.getParameterGroup().getHeight())) {
					options.add(scaleOption);
					options.add(marginsOption);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
	}

	@Override
	protected void reloadPreview() {
		addPrintableAreaOptions();
		restoreOptions();
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals("margins")) {
				options.set(i, marginsOptionFor(options.get(i).getValue()));
				break;
			}
		}
		new PreviewLoadThread().start();
	}

	private void buildLayout() {
		// page sizes in tenths of a millimetre, as the call log lays them out
		Printer2 p = PrintHand.printServiceManager.getConnectedPrinter();
		int pageWidthPixels = pageWidth * 254 / 72;
		int pageHeightPixels = pageHeight * 254 / 72;
		Rect printArea = new Rect();
		if (p != null) {
			try {
				pageWidthPixels = p.getParameterGroup().getWidth() * 254 / 72;
				pageHeightPixels = p.getParameterGroup().getHeight() * 254 / 72;
				printArea = p.getParameterGroup().getPrintArea();
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
		boolean rotated = false;
		boolean showPrintableMargins = false;
		float fontScale = 1f;
		int columns = 1;
		int marginIndex = 0;
		boolean scaleToPrintable = false;
		for (XOption option : options) {
			if (option.getId().equals("orientation")) {
				int orientation = option.getValue();
				if ((pageWidthPixels < pageHeightPixels && orientation == 2) || (pageWidthPixels > pageHeightPixels && orientation == 1)) {
					rotated = true;
					int t = pageHeightPixels;
					pageHeightPixels = pageWidthPixels;
					pageWidthPixels = t;
				}
			} else if (option.getId().equals("show_pr_margins")) {
				showPrintableMargins = option.getValue() == 1;
			} else if (option.getId().equals("fontSize")) {
				fontScale = fontSizeScales[option.getValue()];
			} else if (option.getId().equals("columns")) {
				columns = option.getValue() + 1;
			} else if (option.getId().equals("margins")) {
				marginIndex = option.getValue();
			} else if (option.getId().equals("scale")) {
				scaleToPrintable = option.getValue() == 1;
			}
		}
		Rect printableArea = new Rect();
		if (!rotated) {
			printableArea.set(printArea.left * 254 / 72, printArea.top * 254 / 72, printArea.right * 254 / 72, printArea.bottom * 254 / 72);
		} else {
			printableArea.set(printArea.top * 254 / 72, pageHeightPixels - printArea.right * 254 / 72,
					printArea.bottom * 254 / 72, pageHeightPixels - printArea.left * 254 / 72);
		}
		int margin = marginIndex == 1 ? 63 : marginIndex == 2 ? 84 : marginIndex == 3 ? 127 : 0;
		Rect margins = new Rect(margin, margin, pageWidthPixels - margin, pageHeightPixels - margin);
		if (scaleToPrintable && !printArea.isEmpty()) {
			margins.setIntersect(printableArea, margins);
		}
		calendarLayout = new CalendarLayout(pageHeightPixels, pageWidthPixels, columns, margins, fontScale, printableArea, showPrintableMargins);
		calendarLayout.drawEvents(startTime, endTime);
		pageCount = calendarLayout.getPictures().size();
	}

	private static class CalendarLayout extends PageRenderer {

		CalendarLayout(int pageHeight, int pageWidth, int cols, Rect margins, float scale, Rect printableMargins, boolean showPrintableMargins) {
			super(pageHeight, pageWidth, cols, margins, scale, printableMargins, showPrintableMargins);
		}

		/**
		 * Each event instance that overlaps the range, earliest first: its title, its time and its
		 * location. A range with no events gives one empty page.
		 */
		void drawEvents(long startTime, long endTime) {
			reset();
			Paint paint = PrintPreviewActivity.createPaint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(uri, startTime);
			ContentUris.appendId(uri, endTime);
			Cursor c = PrintHand.getContext().getContentResolver().query(uri.build(),
					new String[] { CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
							CalendarContract.Instances.EVENT_LOCATION }, null, null, CalendarContract.Instances.BEGIN + " ASC");
			startColumn();
			while (c != null && c.moveToNext()) {
				// an event starts a new column when its title and time don't fit
				if (checkSpace(30, 130)) {
					startColumn();
				}
				String title = c.getString(0);
				drawText(title != null ? title : "", 60, true, 0, 20, 60, 70, paint);
				drawText(ActivityUtil.formatDate(PrintHand.getContext(), c.getLong(1)) + " - "
						+ ActivityUtil.formatDate(PrintHand.getContext(), c.getLong(2)), 45, false, 0, 40, 45, 55, paint);
				String location = c.getString(3);
				if (location != null && location.length() > 0) {
					drawText(location, 45, false, 0, 40, 45, 55, paint);
				}
			}
			endPage();
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected PrintPage renderPage(int pageIndex, int width, int height, int dpi) {
		return renderPageSized(pageIndex, width, height, dpi, dpi);
	}

	/**
	 * The page's picture, drawn into bands at the printer's resolution; turned a quarter when the
	 * page and the paper differ in orientation.
	 */
	@Override
	protected PrintPage renderPageSized(final int pageIndex, final int width, final int height, final int dpiX, final int dpiY) {
		return new PrintPage() {

			@Override
			public Picture getPicture() {
				return calendarLayout.getPictures().elementAt(pageIndex);
			}

			@Override
			public Bitmap getBitmap(Rect rect) {
				Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				Picture pic = getPicture();
				boolean transform90 = pic.getWidth() > pic.getHeight() ^ width > height;
				int pictureWidth = width * dpiX / 72;
				int pictureHeight = height * dpiY / 72;
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				Rect dst;
				if (transform90) {
					canvas.rotate(90);
					canvas.translate(-rect.top, -rect.right);
					dst = new Rect(0, 0, pictureHeight, pictureWidth);
				} else {
					canvas.translate(-rect.left, -rect.top);
					dst = new Rect(0, 0, pictureWidth, pictureHeight);
				}
				canvas.drawPicture(pic, dst);
				return bitmap;
			}
		};
	}

	@Override
	protected void prepareDocument() {
		String source = ActivityUtil.sourceNames.get("calendar");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		com.c.a.a_2.a("Print data " + source);
		com.c.a.a_2.a("Print data", params);
	}
}
