package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.CalendarContract;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.ActivityUtil;

/**
 * Previews and prints the calendar events between "start" and "end" (milliseconds, from
 * DateRangeFragment), laid out in columns like the call log.
 */
public class ActivityPreviewCalendar extends ActivityPreviewContacts {

	@Override
	protected String source() {
		return "calendar";
	}

	@Override
	protected ContactsLayout drawPages(int pageHeight, int pageWidth, int cols, Rect margins, float scale, Rect printableMargins, boolean showPrintableMargins) {
		CalendarLayout layout = new CalendarLayout(pageHeight, pageWidth, cols, margins, scale, printableMargins, showPrintableMargins);
		layout.drawEvents(getIntent().getLongExtra("start", 0), getIntent().getLongExtra("end", 0));
		return layout;
	}

	private static class CalendarLayout extends ContactsLayout {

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
}
