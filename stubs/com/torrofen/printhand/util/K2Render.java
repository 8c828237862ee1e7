/*
 * Stand-in for the document renderer's native library (libk2renderJNI, downloaded as a library
 * pack), which can't be had. Under the names its callers use, it opens PDF files through the
 * platform's PDF renderer (android.graphics.pdf.PdfRenderer) and plain text files by laying their
 * lines out on Letter pages; other formats fail to open (error 3). A file that asks for a password
 * reports it, and any password is refused (8192), since the platform renderer takes none.
 */
package com.torrofen.printhand.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class K2Render {

	/** The file's events, for the print renderer. */
	public interface RenderListener {
		void onFileOpened(int page, boolean isOpened, int errorCode);

		void onPasswordRequired();
	}

	/** The file's events, for the file preview: progress while loading, then cached at the end. */
	public interface OnK2RenderListener {
		void onPageEvent(int progress, boolean cached, int errorNumber);

		void onPasswordRequired();
	}

	static final int ERROR_OPEN = 3;
	static final int ERROR_PASSWORD = 8192;
	// Letter paper, in points
	static final int TEXT_PAGE_WIDTH = 612;
	static final int TEXT_PAGE_HEIGHT = 792;
	static final int TEXT_SIZE = 10;
	static final int TEXT_MARGIN = 54;

	public boolean initialized;
	/** The page size that getPageImageSize found, in pixels. */
	public int width;
	public int height;

	private RenderListener renderListener;
	private OnK2RenderListener pageListener;
	private int displayDpi = 72;

	private ParcelFileDescriptor descriptor;
	private PdfRenderer pdf;
	private List<List<String>> textPages;

	public K2Render(RenderListener listener) {
		renderListener = listener;
	}

	public K2Render(OnK2RenderListener listener) {
		pageListener = listener;
	}

	public void init(int memoryBytes, String cacheDir, String[] fontPaths) {
	}

	/**
	 * 0 when the file opens; the listener then hears that its pages are ready.
	 */
	public synchronized int openFile(String path) {
		closeFile();
		try {
			if (path.toLowerCase().endsWith(".pdf")) {
				descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
				try {
					pdf = new PdfRenderer(descriptor);
				} catch (SecurityException e) {
					// an encrypted file
					closeFile();
					if (renderListener != null) {
						renderListener.onPasswordRequired();
					} else {
						pageListener.onPasswordRequired();
					}
					return 0;
				}
			} else if (path.toLowerCase().endsWith(".txt")) {
				textPages = layOutText(path);
			} else {
				return ERROR_OPEN;
			}
		} catch (Exception e) {
			closeFile();
			return ERROR_OPEN;
		}
		final int pages = getPageCount();
		new Thread() {
			@Override
			public void run() {
				if (renderListener != null) {
					renderListener.onFileOpened(pages, true, 0);
				} else {
					pageListener.onPageEvent(100, true, 0);
				}
			}
		}.start();
		return 0;
	}

	public int setPassword(String password) {
		return ERROR_PASSWORD;
	}

	public synchronized int getPageCount() {
		if (pdf != null) {
			return pdf.getPageCount();
		}
		return textPages != null ? textPages.size() : 0;
	}

	public void setDisplayDpi(int dpi) {
		displayDpi = dpi;
	}

	/**
	 * Sets width and height to the size of the page (counted from 1) at the display dpi and the
	 * zoom in percent.
	 */
	public synchronized void getPageImageSize(int page, int zoom) {
		int[] size = pageSize(page);
		width = Math.round(size[0] * scale(zoom));
		height = Math.round(size[1] * scale(zoom));
	}

	/**
	 * Draws the page (counted from 1) at the display dpi and the zoom into the bitmap, the page's
	 * point (left, top) at the bitmap's corner.
	 */
	public synchronized void createPageImage(int page, int zoom, int left, int top, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale(zoom), scale(zoom));
		matrix.postTranslate(-left, -top);
		if (pdf != null) {
			bitmap.eraseColor(Color.WHITE);
			PdfRenderer.Page p = pdf.openPage(page - 1);
			try {
				p.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
			} finally {
				p.close();
			}
		} else if (textPages != null) {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.concat(matrix);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(TEXT_SIZE);
			float y = TEXT_MARGIN + TEXT_SIZE;
			for (String line : textPages.get(page - 1)) {
				canvas.drawText(line, TEXT_MARGIN, y, paint);
				y += TEXT_SIZE * 1.2f;
			}
		}
	}

	public synchronized void closeFile() {
		if (pdf != null) {
			pdf.close();
			pdf = null;
		}
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (Exception e) {
			}
			descriptor = null;
		}
		textPages = null;
	}

	public void destroy() {
		closeFile();
		initialized = false;
	}

	private float scale(int zoom) {
		return displayDpi / 72f * zoom / 100f;
	}

	private int[] pageSize(int page) {
		if (pdf != null) {
			PdfRenderer.Page p = pdf.openPage(page - 1);
			try {
				return new int[] { p.getWidth(), p.getHeight() };
			} finally {
				p.close();
			}
		}
		return new int[] { TEXT_PAGE_WIDTH, TEXT_PAGE_HEIGHT };
	}

	/**
	 * The file's lines, wrapped to the page width and cut into pages.
	 */
	private static List<List<String>> layOutText(String path) throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(TEXT_SIZE);
		float maxWidth = TEXT_PAGE_WIDTH - 2 * TEXT_MARGIN;
		int linesPerPage = (int) ((TEXT_PAGE_HEIGHT - 2 * TEXT_MARGIN) / (TEXT_SIZE * 1.2f));
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> current = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				do {
					int n = line.length() == 0 ? 0 : Math.max(1, paint.breakText(line, true, maxWidth, null));
					current.add(line.substring(0, n));
					line = line.substring(n);
					if (current.size() == linesPerPage) {
						pages.add(current);
						current = new ArrayList<String>();
					}
				} while (line.length() > 0);
			}
		} finally {
			reader.close();
		}
		if (!current.isEmpty() || pages.isEmpty()) {
			pages.add(current);
		}
		return pages;
	}
}
