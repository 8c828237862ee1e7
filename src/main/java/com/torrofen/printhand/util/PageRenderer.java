/*
 * Lays out wrapped text into a list of recorded Picture pages, each split into columnCount
 * columns. Subclasses call reset first, which creates the page list and flags that a column is
 * needed. startColumn then opens a page or moves right to the next column. drawText, checkSpace
 * and advance move the canvas down line by line, tracked by yOffset, and switch column or page
 * when a line would pass pageRect's height. endPage closes the last recording so getPictures holds
 * every page.
 */
package com.torrofen.printhand.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.PrintPreviewActivity;

import java.util.Vector;

public abstract class PageRenderer {

	/**
	 * Starts at -1 so the first startColumn lands on column 0 and opens a page.
	 */
	protected int columnIndex = -1;
	protected Picture picture;
	protected float columnWidth = 0;
	protected int pageWidth;
	protected int pageHeight;
	protected int columnCount;
	/**
	 * Distance, in scaled pixels, that the canvas has been translated down within the current
	 * column.
	 */
	protected float yOffset;
	protected Rect pageRect;
	protected float scale;
	protected Canvas canvas;
	protected boolean newPageNeeded;
	private Rect margins;
	boolean maskMargins;

	private Vector<Picture> pictures;

	public PageRenderer(int pageHeight, int pageWidth, int columnCount, Rect pageRect, float scale, Rect margins, boolean maskMargins) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.columnCount = columnCount;
		this.pageRect = pageRect;
		this.scale = scale;
		this.margins = margins;
		this.maskMargins = maskMargins;
	}

	/**
	 * Must run before any drawing, since it creates the page list and sets newPageNeeded so the
	 * first startColumn opens a page.
	 */
	protected void reset() {
		picture = null;
		canvas = null;
		columnIndex = -1;
		newPageNeeded = true;
		yOffset = 0;
		pictures = new Vector<Picture>();
	}

	protected void endPage() {
		if (picture != null) {
			// restore undoes the column translations, so the margin mask is drawn in page
			// coordinates.
			canvas.restore();
			if (maskMargins) {
				paintMargins();
			}
			picture.endRecording();
			pictures.add(picture);
		}
	}

	protected void fillRect(int color, int l, int t, int r, int b) {
		Paint p = PrintPreviewActivity.createPaint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		// Coordinates are relative to the current translated origin, so a column must already be
		// open.
		canvas.drawRect(new Rect(l, t, r, b), p);
	}

	/**
	 * Dry run of drawText's wrapping that draws nothing and returns the block height in unscaled
	 * units, one fontSize per line. Glyph widths are in scaled pixels because the text size is
	 * fontSize times scale, matching columnWidth. Empty text returns 0.
	 */
	protected int measureLines(String text, int fontSize, boolean bold, float xOffset, int margin) {

		text = text.replace("\r\n", "\n").replace("\t", " ");

		int startIndex = 0;
		float printWidth = xOffset;
		float lineWidth = xOffset;

		Paint paint = PrintPreviewActivity.createPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(fontSize * scale);

		float[] widths = new float[text.length()];
		paint.getTextWidths(text, 0, text.length(), widths);

		int textHeight = 0;
		for (int i = 0; i < widths.length; i++) {
			printWidth += widths[i];
			char ch = text.charAt(i);
			// Lines break only at a space, a newline or the last character, so each word is tested
			// whole.
			if (ch == ' ' || ch == '\n' || i == widths.length - 1) {

				// Only the first line loses xOffset, which also seeds printWidth and lineWidth.
				float maxWidth = columnWidth - margin * scale - (startIndex == 0 ? xOffset : 0);
				if (printWidth < maxWidth) {
					startIndex = i + 1;
					if (ch == '\n' || i == widths.length - 1) {
						textHeight += fontSize;
						printWidth = 0;
						lineWidth = 0;
					} else {
						lineWidth = printWidth;
					}
				} else {
					// An empty line means the word alone exceeds the column. It is cut after as
					// many characters as fit, and the scan resumes at the next character.
					if (lineWidth == 0) {
						//word too long for one line: split it at the column width
						printWidth = 0;
						do {
							printWidth += widths[startIndex];
							startIndex++;
						} while (startIndex < widths.length && printWidth < maxWidth);
						if (printWidth > maxWidth) {
							startIndex--;
							printWidth -= widths[startIndex];
						}
						textHeight += fontSize;
						startIndex--;
						i = startIndex++;
						printWidth = 0;
					} else {
						// Otherwise the word moves to a fresh line, and i rewinds so the loop
						// measures it again from startIndex.
						textHeight += fontSize;
						printWidth = 0;
						lineWidth = 0;
						i = startIndex - 1;
					}

				}
			}
		}
		return textHeight;
	}

	protected void drawText(String text, int fontSize, boolean bold, float xOffset, int margin, int lineHeight, int minHeight, Paint paint) {
		text = text.replace("\r\n", "\n").replace("\t", " ");
		int startIndex = 0;
		float printWidth = xOffset;
		float lineWidth = xOffset;

		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(fontSize * scale);

		float[] widths = new float[text.length()];
		paint.getTextWidths(text, 0, text.length(), widths);

		int textHeight = 0;
		// Opens a column if none is open yet or if the first line would not fit.
		if (checkSpace(0, fontSize)) {
			startColumn();
		}

		for (int i = 0; i < widths.length; i++) {
			printWidth += widths[i];
			char ch = text.charAt(i);
			if (ch == ' ' || ch == '\n' || i == widths.length - 1) {

				float maxWidth = columnWidth - margin * scale - (startIndex == 0 ? xOffset : 0);
				if (printWidth < maxWidth) {
					if (checkSpace(0, fontSize)) {
						startColumn();
					}
					Path path = new Path();

					try {
						// Draws the pending words from startIndex through i, leaving out a
						// newline. x follows lineWidth, and y stays at lineHeight because advance
						// translates the canvas instead.
						paint.getTextPath(text, startIndex, i + (ch != '\n' && i != widths.length ? 1 : 0), lineWidth + scale * margin, lineHeight * scale, path);
					} catch (StringIndexOutOfBoundsException e) {
						CrashReporter.logExceptionWithInfo(e, text + " startIndex: " + startIndex + " i: " + i + " printWidth: " + maxWidth);
					}

					canvas.drawPath(path, paint);

					startIndex = i + 1;
					if (ch == '\n' || i == widths.length - 1) {
						advance(fontSize);
						textHeight += fontSize;
						printWidth = 0;
						lineWidth = 0;
					} else {
						lineWidth = printWidth;
					}
				} else {
					if (lineWidth == 0) {
						if (checkSpace(0, fontSize)) {
							startColumn();
						}

						//word too long for one line: split it at the column width
						printWidth = 0;

						int j = startIndex;
						do {
							printWidth += widths[j];
							j++;
						} while (j < widths.length && printWidth < maxWidth);
						if (printWidth > maxWidth) {
							j--;
							printWidth -= widths[j];
						}
						Path path = new Path();
						// The cut piece of an over-long word is drawn at the left margin.
						paint.getTextPath(text, startIndex, j, margin * scale, lineHeight * scale, path);
						canvas.drawPath(path, paint);
						advance(fontSize);
						i = j - 1;
						startIndex = i + 1;
						printWidth = 0;

						textHeight += fontSize;
					} else {
						advance(fontSize);
						textHeight += fontSize;
						printWidth = 0;
						lineWidth = 0;
						i = startIndex - 1;
					}
				}
			}
		}
		// minHeight is a minimum block height. For example, minHeight 30, textHeight 20 and scale
		// 2 move down by 20 px. A taller block gets a fixed 10-unit gap instead.
		if (textHeight < minHeight) {
			canvas.translate(0, (minHeight - textHeight) * scale);
			yOffset += (minHeight - textHeight) * scale;
		} else {
			canvas.translate(0, 10 * scale);
			yOffset += 10 * scale;
		}
	}

	/**
	 * margins is read as the printable rectangle in page pixels, and the four white bands cover
	 * everything outside it.
	 */
	private void paintMargins() {
		Paint p = PrintPreviewActivity.createPaint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(new RectF(0, 0, pageWidth, margins.top), p);
		canvas.drawRect(new RectF(0, margins.bottom, pageWidth, pageHeight), p);
		canvas.drawRect(new RectF(0, 0, margins.left, pageHeight), p);

		canvas.drawRect(new RectF(margins.right, 0, pageWidth, pageHeight), p);
	}

	protected boolean checkSpace(int indentHeight, int lineHeight) {
		boolean overflows = false;
		// The indent is applied only below the column top, so a fresh column starts flush. The
		// return is true when the next line would pass the bottom: height 1000, yOffset 990,
		// lineHeight 12 and scale 1 give 1002. The caller then calls startColumn.
		if (yOffset > 0) {
			canvas.translate(0, indentHeight * scale);
			yOffset += indentHeight * scale;
		}
		if (yOffset + lineHeight * scale > pageRect.height()) {
			newPageNeeded = true;
			overflows = true;

		}
		return overflows;
	}

	private void advance(int lineHeight) {
		// A line that would overflow moves to the next column or page instead of down.
		if (yOffset + lineHeight * scale > pageRect.height()) {
			newPageNeeded = true;
			startColumn();
		} else {
			canvas.translate(0, lineHeight * scale);
			yOffset += lineHeight * scale;
		}
	}

	protected void startColumn() {
		// Does nothing unless a switch was flagged, so extra calls change nothing.
		if (newPageNeeded) {
			newPageNeeded = false;

			// Uses integer division of the width; columnCount must be positive. For a later column
			// the canvas shifts right by one column width, and addY returns it to the column top.
			float addX = pageRect.width() / columnCount;
			float addY = -yOffset;
			columnIndex = (columnIndex + 1) % columnCount;
			// Wrapping to column 0 ends the current page and starts a new white page. The save
			// here lets a later restore drop all column translations.
			if (columnIndex == 0) {
				addX = pageRect.left;
				addY = pageRect.top;
				if (picture != null) {
					canvas.restore();
					if (maskMargins) {
						paintMargins();
					}
					picture.endRecording();
					pictures.add(picture);
				}
				picture = new Picture();
				canvas = picture.beginRecording(pageWidth, pageHeight);
				canvas.save();
				canvas.drawColor(Color.WHITE);
			}
			//every column but the last leaves a gap before the next one
			columnWidth = pageRect.width() / columnCount - (columnIndex == columnCount - 1 ? 0 : 55 * scale);
			canvas.translate(addX, addY);
			yOffset = 0;
		}

	}

	/**
	 * Returns null before reset, and the last page appears only after endPage.
	 */
	public Vector<Picture> getPictures() {
		return pictures;
	}

}
