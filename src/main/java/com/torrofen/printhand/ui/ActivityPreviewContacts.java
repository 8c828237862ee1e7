package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.ContactsUtil;
import com.torrofen.printhand.util.PageRenderer;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;

import java.util.Hashtable;

/**
 * Previews and prints the contacts chosen in ContactsFragment (their ids in the "data" extra):
 * each contact's name, in the display order chosen there, with its phone numbers and e-mail
 * addresses, laid out in columns like the call log.
 */
public class ActivityPreviewContacts extends PrintPreviewActivity {

	private static ContactsLayout contactsLayout;
	private int[] contactIds;
	private int displayOrder;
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
			((ImageView) findViewById(id).findViewById(R.id.file_icon)).setImageResource(ActivityUtil.menuIconIds.get(source()));
			bindPreview((ViewGroup) findViewById(id), null, getResources().getString(ActivityUtil.sourceLabelIds.get(source())),
					String.format(getResources().getString(R.string.label_pages), pageCount));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.c.a.a_2.a("Preview " + ActivityUtil.sourceNames.get(source()));

		contactIds = getIntent().getIntArrayExtra("data");
		displayOrder = getIntent().getIntExtra("display_order", 0);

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
		contactsLayout = drawPages(pageHeightPixels, pageWidthPixels, columns, margins, fontScale, printableArea, showPrintableMargins);
		pageCount = contactsLayout.getPictures().size();
	}

	/** The dashboard source this preview prints. */
	protected String source() {
		return "contacts";
	}

	protected ContactsLayout drawPages(int pageHeight, int pageWidth, int cols, Rect margins, float scale, Rect printableMargins, boolean showPrintableMargins) {
		ContactsLayout layout = new ContactsLayout(pageHeight, pageWidth, cols, margins, scale, printableMargins, showPrintableMargins);
		layout.drawContacts(contactIds, displayOrder);
		return layout;
	}

	static class ContactsLayout extends PageRenderer {

		ContactsLayout(int pageHeight, int pageWidth, int cols, Rect margins, float scale, Rect printableMargins, boolean showPrintableMargins) {
			super(pageHeight, pageWidth, cols, margins, scale, printableMargins, showPrintableMargins);
		}

		void drawContacts(int[] ids, int displayOrder) {
			reset();
			Paint paint = PrintPreviewActivity.createPaint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			for (int id : ids) {
				startColumn();
				String name = contactName(id, displayOrder);
				// a contact starts a new column when its name and first line don't fit
				if (checkSpace(30, 130)) {
					startColumn();
				}
				drawText(name != null ? name : "", 60, true, 0, 20, 60, 70, paint);
				for (String line : contactLines(id)) {
					drawText(line, 45, false, 0, 40, 45, 55, paint);
				}
			}
			endPage();
		}

		private static String contactName(int id, int displayOrder) {
			Cursor c = PrintHand.getContext().getContentResolver().query(ContactsUtil.contentUri,
					displayOrder == 1 ? ContactsUtil.altProjection : ContactsUtil.projection,
					ContactsContract.Contacts._ID + " = ?", new String[] { String.valueOf(id) }, null);
			try {
				return c != null && c.moveToFirst() ? c.getString(2) : null;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * "Mobile: 555 0100", "Home: a@example.com": the contact's numbers, then its addresses.
		 */
		private static java.util.List<String> contactLines(int id) {
			java.util.List<String> lines = new java.util.ArrayList<String>();
			Cursor c = PrintHand.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3 },
					ContactsContract.Data.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
			if (c == null) {
				return lines;
			}
			try {
				while (c.moveToNext()) {
					String mime = c.getString(0);
					CharSequence type;
					if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
						type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(PrintHand.getContext().getResources(), c.getInt(2), c.getString(3));
					} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
						type = ContactsContract.CommonDataKinds.Email.getTypeLabel(PrintHand.getContext().getResources(), c.getInt(2), c.getString(3));
					} else {
						continue;
					}
					lines.add(type + ": " + c.getString(1));
				}
			} finally {
				c.close();
			}
			return lines;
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
				return contactsLayout.getPictures().elementAt(pageIndex);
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
		String source = ActivityUtil.sourceNames.get(source());
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		com.c.a.a_2.a("Print data " + source);
		com.c.a.a_2.a("Print data", params);
	}
}
