/*
 * Prints pictures, one image per page index, onto printer pages. initOptions builds the size,
 * margin, scale, alignment and colour options, keeping only the size and margin choices that fit
 * the connected printer's page. setSources records where the images come from, and createPage
 * returns a PrintPage that loads its image and can draw it in two ways: getPicture records the
 * whole page as a Picture, and getBitmap renders one band of the page at a time. Between band
 * calls for the same page, getBitmap keeps the decoded source and the running source offsets,
 * resets the offsets when a band starts at top 0, and recycles the source after the last band.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.content.DialogInterface;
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
import android.util.SparseArray;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;

import java.util.ArrayList;

public class PictureRendering extends PageRenderer {

	/**
	 * Image sources. Each page picks one list, in this order: mediaIds when useMediaIds is set,
	 * else filePaths when it is non-empty, else uriStrings when it is non-null, else uris.
	 */
	private ArrayList<String> filePaths;
	private ArrayList<String> uriStrings;
	private ArrayList<Uri> uris;
	private ArrayList<Long> mediaIds;
	private boolean useMediaIds;
	protected CharSequence[] sizeLabels;
	/**
	 * Holds a width, height pair in inches for each sizeLabels entry, so label i uses indices 2i
	 * and 2i+1; the first two pairs are zeros for the original and fit sizes.
	 */
	protected double[] sizeDimensions;
	private String scaleLabels2[];
	private String alignLabels[];
	private HostActivity activity;

	public PictureRendering(String fileName, Context context) {
		super(fileName, context);
		// The page count starts at one.
		pageCount = 1;
	}

	@Override
	protected void initOptions() {
		super.initOptions();
		sizeLabels = new CharSequence[] {
				getResources().getString(R.string.label_picture_size_original),
				getResources().getString(R.string.label_picture_size_fit),
				"3½\"×5\" (9×13 cm)", "4\"×6\" (10×15 cm)",
				"5\"×7\" (13×18 cm)", "8\"×10\" (20×25 cm)",
				"8\"×12\" (20×30 cm)", "11\"×14\" (28×36 cm)", };
		// Example: label 3 ("4×6") reads sizeDimensions[6]=4 and [7]=6, which the filter below
		// treats as 288×432 points at 72 points per inch.
		sizeDimensions = new double[] { 0, 0, 0, 0, 3.5, 5, 4, 6, 5, 7, 8, 10,
				8, 12, 11, 14 };
		scaleLabels2 = new String[] {
				getResources().getString(R.string.label_page_scale_outside),
				getResources().getString(R.string.label_page_scale_inside) };
		alignLabels = new String[] {
				getResources().getString(R.string.label_page_align_topleft),
				getResources().getString(R.string.label_page_align_centered) };

		int maxHeight = pageHeight;
		int maxWidth = pageWidth;
		// When a printer is connected, its parameter group replaces the page bounds. If the lookup
		// throws, the page dimensions stay in use.
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				maxHeight = printer.getParameterGroup().getWidth();
				maxWidth = printer.getParameterGroup().getHeight();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}

		// Only sizes whose inch dimensions times 72 fit within the bounds are offered. Keys are
		// the label indices, so a chosen value still indexes sizeDimensions even when some sizes
		// are left out. The two zero pairs pass whenever the bounds are non-negative.
		SparseArray<String> optionLabels = new SparseArray<String>(sizeLabels.length);
		for (int i = 0; i < sizeLabels.length; i++) {
			if ((maxHeight >= sizeDimensions[2 * i] * 72)
					&& (maxWidth >= sizeDimensions[2 * i + 1] * 72)) {
				optionLabels.put(i, sizeLabels[i].toString());
			}
		}
		XOption sizeOption = new XOption("size",
				getResources().getString(R.string.label_picture_size),
				optionLabels);
		// The default size is index 3, the 4×6 entry.
		sizeOption.setValue(3);
		options.add(sizeOption);
		options.add(orientationOption);

		// margins
		optionLabels.clear();
		for (int i = 0; i < marginLabels.length; i++) {
			// A margin is offered only when it is under a quarter of the height and at most a
			// quarter of the width, with each margin value scaled by 72.
			if (((maxHeight / 4) > (marginValues[i] * 72))
				&& ((maxWidth / 4) >= (marginValues[i] * 72))) {
				optionLabels.put(i, marginLabels[i].toString());
			}
		}
		XOption marginOption = new XOption("margins", getResources().getString(
				R.string.label_page_margins), optionLabels);
		marginOption.setValue(0);
		options.add(marginOption);

		optionLabels.clear();
		// Both scale choices are always offered. Value 1 of "crop" later makes the renderers fit
		// the whole image instead of cropping it.
		for (int i = 0; i < scaleLabels2.length; i++) {
				optionLabels.put(i, scaleLabels2[i].toString());
			}
			XOption cropOption = new XOption("crop",
					getResources().getString(R.string.label_page_scale),
					optionLabels);
			cropOption.setValue(0);
			options.add(cropOption);

		optionLabels.clear();
		for (int i = 0; i < alignLabels.length; i++) {
			optionLabels.put(i, alignLabels[i].toString());
		}
		XOption alignOption = new XOption("align", getResources().getString(
				R.string.label_page_align), optionLabels);
		alignOption.setValue(0);
		options.add(alignOption);
		options.add(colorOption);

	}

	/**
	 * Set by getBitmap on each call. Because it is static, every instance and every page shares
	 * the last value written.
	 */
	static boolean rotated;

	/**
	 * Stores the lists by reference. Must be called before any page renders, because createPage's
	 * page reads these fields on every draw.
	 */
	public void setSources(boolean useMediaIds, ArrayList<Long> mediaIds,
			ArrayList<String> filePaths, ArrayList<String> uriStrings,
			ArrayList<Uri> uris) {
		this.useMediaIds = useMediaIds;
		this.mediaIds = mediaIds;
		this.filePaths = filePaths;
		this.uriStrings = uriStrings;
		this.uris = uris;
	}

	@Override
	protected PrintPage createPage(final int pageNumber, final int renderWidth,
			final int renderHeight, final int printerDpiX, final int printerDpiY) {
		return new PrintPage() {
			// Filled by the loader with the image size that the "original" page size uses in
			// getBitmap.
			private int[] sourceBitmapSize = new int[2];
			// Serialises loading in getPicture only; getBitmap loads without it.
			private final Object sourceBitmapLock = new Object();
			private Bitmap pageBitmap;
			// Decoded image cached across band calls to getBitmap, and released after the band
			// that ends at the printable height.
			private Bitmap sourceBitmap;
			// Source position where the next band continues. In the unrotated case offsetX carries
			// the top edge; in the rotated case offsetY does.
			private float offsetY, offsetX;

			@Override
			public Picture getPicture() {
				// Converts the page from points (1/72 inch) to device pixels, e.g. 612 points at
				// 300 dpi gives 2550 px; these sizes also guide the loader.
				int wPx = renderWidth * printerDpiX / 72;
				int hPx = renderHeight * printerDpiX / 72;

				// The loader writes the image size here, and the "original" size option reads it
				// as points.
				int[] pageSize = new int[2];
				synchronized (sourceBitmapLock) {
					if (useMediaIds) {
						// pageNumber indexes the chosen source list directly, so each list needs
						// an entry for every page.
						long mediaId = (Long) mediaIds.toArray()[pageNumber];
						pageBitmap = AppState.getBitmapLoader().loadBitmap(mediaId,
								context, pageSize, wPx, hPx);
					} else if ((filePaths != null) && !filePaths.isEmpty()) {
						String filePath = filePaths.get(pageNumber);
						pageBitmap = AppState.getBitmapLoader().loadBitmap(filePath,
								pageSize, wPx, hPx);
					} else {

						if (uriStrings == null) {
							Uri uri = uris.get(pageNumber);
							// Local schemes go through the bitmap loader with the context; any
							// other URI is fetched by the settings store from its string form.
							if (isLocalUri(uri)) {
								pageBitmap = AppState.getBitmapLoader()
										.loadBitmap(uri, context, pageSize, wPx, hPx);
							} else {
								pageBitmap = PrintHand.getSettingsStore()
										.loadBitmap(uri.toString(), pageSize, wPx, hPx);
							}
						} else {
							String uri = uriStrings.get(pageNumber);
							if (isLocalPath(uri)) {
								pageBitmap = AppState.getBitmapLoader()
										.loadBitmap(Uri.parse(uri), context, pageSize,
												wPx, hPx);
							} else {
								pageBitmap = PrintHand.getSettingsStore()
										.loadBitmap(uri, pageSize, wPx, hPx);
							}
						}
					}
				}

				try {
					// When nothing loaded and the settings store flags an untrusted certificate,
					// the UI thread asks whether to trust all certificates. This draw still goes
					// ahead with a blank page.
					if (pageBitmap == null
							&& PrintHand.getSettingsStore().untrustedCertificate) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ConfirmDialog dialog = new ConfirmDialog(
										getActivity(),
										getActivity().getString(
												R.string.dialog_trust_all),
										R.string.button_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												PrintHand
														.trustAllCertificates();
												onTrustAllConfirmed();
											}
										}, R.string.button_cancel);
								dialog.show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}

				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				// Stays empty when there is no printer or the lookup fails, which skips the
				// printable-area intersection below.
				Rect printBound = new Rect();
				if (printer != null) {
					try {
						printBound = printer.getParameterGroup()
								.getPrintArea();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}

				int margin = 0;
				int srcW = 0, srcH = 0;
				Rect marginRect = new Rect();
				if (pageBitmap != null) {
					srcW = pageBitmap.getWidth();
					srcH = pageBitmap.getHeight();
				}

				// Any "crop" option with value 1 sets this. When true, the whole image is scaled
				// into the target with its aspect kept; otherwise the image is cropped to fill the
				// target.
				boolean dcrop = false;
				for (XOption option : options) {
					dcrop = (option.getId().equals("crop") && 1 == option.getValue()) || dcrop; //true = Ignore content crop
				}

				boolean rotatedPage = false;
				for (XOption option : options) {
					if (option.getId().equals("orientation")) {
						int orientation = option.getValue();
						// The page turns for portrait output with orientation 2, landscape output
						// with orientation 1, or a landscape image with orientation 0. The swap
						// makes all later drawing use the turned frame.
						if (((renderWidth < renderHeight) && (orientation == 2))
								|| ((renderWidth > renderHeight) && (orientation == 1))
								|| ((srcW > srcH) && (orientation == 0))) {
							rotatedPage = true;
							int t = wPx;
							wPx = hPx;
							hPx = t;
						}
					}
				}

				for (XOption option : options) {
					if (option.getId().equals("margins")) {
						if (option.getValue() == 1) {
							// Values 1, 2 and 3 give a quarter, a third and half an inch in device
							// pixels; e.g. value 2 at 300 dpi is 100 px. Value 0 leaves the margin
							// at 0, so marginRect covers the whole page.
							margin = printerDpiX / 4;
						} else if (option.getValue() == 2) {
							margin = printerDpiX / 3;
						} else if (option.getValue() == 3) {
							margin = printerDpiX / 2;
						}

						marginRect.set(margin, margin, wPx - margin, hPx - margin);
					}
				}
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						if (option.getValue() == 1) {
							if (printBound.isEmpty() == false) {
								Rect printableRect = new Rect();
								if (!rotatedPage) {
									// printBound is in points with y measured from the bottom, so
									// it is scaled to pixels and flipped against hPx. A turned
									// page swaps the axes instead.
									printableRect.set(printBound.left * printerDpiX / 72, hPx
											- printBound.bottom * printerDpiX / 72,
											printBound.right * printerDpiX / 72, hPx
													- printBound.top * printerDpiX / 72);
								} else {
									printableRect.set(printBound.top * printerDpiX / 72,
											printBound.left * printerDpiX / 72,
											printBound.bottom * printerDpiX / 72,
											printBound.right * printerDpiX / 72);
								}
								// Rect.setIntersect leaves marginRect unchanged when the two
								// rectangles do not overlap.
								marginRect.setIntersect(printableRect, marginRect);
							}
						}
					}
				}

				int pageWidth = 0;
				int pageHeight = 0;
				for (XOption option : options) {
					if (option.getId().equals("size")) {
						int i = option.getValue();
						// Example for a fixed size: index 3 at 300 dpi gives 1200×1800 px, swapped
						// to 1800×1200 for a wider-than-tall image.
						if (i == 0) { // if original
							pageWidth = pageSize[0] * printerDpiX / 72;
							pageHeight = pageSize[1] * printerDpiX / 72;
						} else if (i == 1) { // if auto
							pageWidth = marginRect.width();
							pageHeight = marginRect.height();
						} else {
							pageWidth = (int) (sizeDimensions[i * 2] * printerDpiX);
							pageHeight = (int) (sizeDimensions[i * 2 + 1] * printerDpiX);
							if (srcW > srcH) {
								int t = pageWidth;
								pageWidth = pageHeight;
								pageHeight = t;
							}
						}
					}
				}

				// Any "align" option with value 1 centres the target in marginRect. A target
				// larger than marginRect then starts outside it, and the white fills below hide
				// the overflow.
				boolean align = false;
				for (XOption option : options) {
					align = (option.getId().equals("align") && 1 == option.getValue()) || align; //align = 0 (top left), align = 1 (center)
				}

				boolean inColor = true;
				for (XOption option : options) {
					inColor = !(option.getId().equals("color") && 1 == option.getValue()) && inColor;
				}

				Picture picture = new Picture();
				Paint paint = createPaint();
				// Grayscale output comes from a zero-saturation colour matrix on the paint.
				if (!inColor) {
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}
				final Canvas canvas = picture.beginRecording(wPx, hPx);
				canvas.drawColor(Color.WHITE);  //Always paint the entire page background white
				Matrix matrix = new Matrix();
				RectF dst = null;
				Matrix.ScaleToFit scaleType;

				if (align) {
					scaleType = Matrix.ScaleToFit.CENTER;
					int left = marginRect.left + (marginRect.width() - pageWidth) / 2;
					int top = marginRect.top + (marginRect.height() - pageHeight) / 2;
					dst = new RectF(left, top, left + pageWidth, top
							+ pageHeight);
				} else {
					scaleType = Matrix.ScaleToFit.START;
					dst = new RectF(marginRect.left, marginRect.top, marginRect.left + pageWidth,
							marginRect.top + pageHeight);
				}

				// With no image the page stays white.
				if (pageBitmap == null) {
					// no image loaded, leave the page blank
				} else if (dcrop) {
					// if scale = crop
					matrix.setRectToRect(new RectF(0, 0, srcW, srcH), dst,
							scaleType);
					canvas.drawBitmap(pageBitmap, matrix, paint);
				} else {
					// fill content bounds
					int tx, ty; // crop regions
					// Both arms reduce to the same ratio test, so this branch runs when the image
					// is at least as wide, relative to its height, as the target, and trims width.
					if (((pageWidth > pageHeight) && (((double) pageWidth)
							/ pageHeight <= ((double) srcW) / srcH))
							|| ((pageWidth <= pageHeight) && (((double) pageWidth)
									/ pageHeight <= ((double) srcW) / srcH))) {
						ty = 0;
						// Excess source width to cut. Example: a 4000×3000 source into 1200×1800
						// gives 4000*1800/3000=2400, (2400-1200)*3000/1800=2000, leaving a
						// 2000×3000 crop with the target's 2:3 ratio.
						tx = (int) ((srcW * pageHeight / srcH - pageWidth)
								* srcH / pageHeight);
					} else {
						tx = 0;
						ty = (int) ((srcH * pageWidth / srcW - pageHeight)
								* srcW / pageWidth);
					}

					// Half the excess is trimmed from each side, so the crop stays centred.
					Rect src = new Rect(tx / 2, ty / 2, srcW - tx / 2, srcH
							- ty / 2);
					canvas.drawBitmap(pageBitmap, src, dst, paint);
				}

				//Clear unprintable margins
				Paint clearPaint = createPaint();
				clearPaint.setColor(Color.WHITE);
				clearPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(0, 0, wPx, marginRect.top), clearPaint);
				canvas.drawRect(new Rect(0, marginRect.bottom, wPx, hPx), clearPaint);
				canvas.drawRect(new Rect(0, 0, marginRect.left, hPx), clearPaint);
				canvas.drawRect(new Rect(marginRect.right, 0, wPx, hPx), clearPaint);

				picture.endRecording();

				return picture;
			}

			@Override
			public Bitmap getBitmap(Rect region) {
				// Draws only the requested band of the page into a bitmap of the band's size, so
				// large pages can be produced strip by strip.
				int dpiX = printerDpiX;
				int dpiY = printerDpiY;

				boolean inColor = true;
				for (XOption option : options) {
					inColor = !(option.getId().equals("color") && 1 == option.getValue()) && inColor;
				}

				Rect pageRegion = new Rect(region);
				Paint paint = createPaint();
				if (!inColor) {
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}

				Bitmap bitmap = Bitmap.createBitmap(pageRegion.width(),
						pageRegion.height(), Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				Matrix matrix = new Matrix();

				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				Rect printBound = new Rect();
				if (printer != null) {
					try {
						printBound = printer.getParameterGroup()
								.getPrintArea();
						// Derives the effective dpi from the band width over the printable width,
						// e.g. a 2400 px band over 576 points gives 300. When this differs from
						// the printer's by more than 1, dpiY is set to match, and printBound is
						// converted to pixels without a flip.
						dpiX = region.width() * 72 / printBound.width();
						if (Math.abs(printerDpiX - dpiX) > 1) {
							dpiY = dpiX;
						}
						printBound.set(printBound.left * dpiX / 72,
								printBound.top * dpiY / 72,
								printBound.right * dpiX / 72,
								printBound.bottom * dpiY / 72);
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}

				int wPx = renderWidth * dpiX / 72;
				int hPx = renderHeight * dpiY / 72;

				// Loads only once per page; later bands reuse sourceBitmap until it is recycled.
				if (sourceBitmap == null) {
					if (useMediaIds) {
						long mediaId = (Long) mediaIds.toArray()[pageNumber];
						sourceBitmap = AppState.getBitmapLoader().loadBitmap(mediaId,
								context, sourceBitmapSize, wPx, hPx);
					} else if ((filePaths != null) && !filePaths.isEmpty()) {
						String filePath = filePaths.get(pageNumber);
						sourceBitmap = AppState.getBitmapLoader().loadBitmap(filePath,
								sourceBitmapSize, wPx, hPx);
					} else {
						if (uriStrings == null) {
							Uri uri = uris.get(pageNumber);
							if (isLocalUri(uri)) {
								sourceBitmap = AppState.getBitmapLoader().loadBitmap(uri, 
										context, sourceBitmapSize, wPx, hPx);
							} else {
								sourceBitmap = PrintHand.getSettingsStore()
										.loadBitmap(uri.toString(), sourceBitmapSize, wPx,
												hPx);
							}
						} else {
							String uri = uriStrings.get(pageNumber);
							if (isLocalPath(uri)) {
								sourceBitmap = AppState.getBitmapLoader().loadBitmap(Uri.parse(uri), 
										context, sourceBitmapSize, wPx, hPx);
							} else {
								sourceBitmap = PrintHand.getSettingsStore()
										.loadBitmap(uri, sourceBitmapSize, wPx,
												hPx);
							}
							
						}
					}
				}

				int srcW = 0, srcH = 0;
				
				if (sourceBitmap != null) {
					srcW = sourceBitmap.getWidth();
					srcH = sourceBitmap.getHeight();
				}

				// With no image, the band comes back plain white.
				if (sourceBitmap == null) {
					return bitmap;
				}

				int margin = 0;
				// find margin
				Rect marginRect = new Rect();

				boolean dcrop = false;
				for (XOption option : options) {
					dcrop = (option.getId().equals("crop") && 1 == option.getValue()) || dcrop; //true = Ignore content crop
				}

				rotated = false;
				for (XOption option : options) {
					if (option.getId().equals("orientation")) {
						int orientation = option.getValue();
						if (((renderWidth < renderHeight) && (orientation == 2))
								|| ((renderWidth > renderHeight) && (orientation == 1))
								|| ((srcW > srcH) && (orientation == 0))) {
							rotated = true;
							int t = wPx;
							wPx = hPx;
							hPx = t;
						}
					}
				}

				for (XOption option : options) {
					if (option.getId().equals("margins")) {
						if (option.getValue() == 1) {
							margin = dpiX / 4;
						} else if (option.getValue() == 2) {
							margin = dpiX / 3;
						} else if (option.getValue() == 3) {
							margin = dpiX / 2;
						}
						marginRect.set(margin, margin, wPx - margin, hPx - margin);
					}
				}
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						if (option.getValue() == 1) {
							if (printBound.isEmpty() == false) {
								Rect printableRect = new Rect();
								// printBound is already in pixels here, so only the vertical flip
								// or axis swap is applied.
								if (!rotated) {
									printableRect.set(printBound.left, hPx - printBound.bottom,
											printBound.right, hPx - printBound.top);
								} else {
									printableRect.set(printBound.top, printBound.left, printBound.bottom, printBound.right);
								}
								marginRect.setIntersect(marginRect, printableRect);
							}
						}
					}
				}

				int pageWidth = 0;
				int pageHeight = 0;
				for (XOption option : options) {
					if (option.getId().equals("size")) {
						int i = option.getValue();
						if (i == 0) { // if original
							pageWidth = sourceBitmapSize[0] * dpiX / 72;
							pageHeight = sourceBitmapSize[1] * dpiY / 72;
						} else if (i == 1) { // if auto
							pageWidth = marginRect.width();
							pageHeight = marginRect.height();
						} else {
							pageWidth = (int) (sizeDimensions[i * 2] * dpiX);
							pageHeight = (int) (sizeDimensions[i * 2 + 1] * dpiY);
							if (srcW > srcH) {
								int t = pageWidth;
								pageWidth = pageHeight;
								pageHeight = t;
							}
						}
					}
				}

				boolean align = false;
				for (XOption option : options) {
					align = (option.getId().equals("align") && 1 == option.getValue()) || align; //true = Center
				}

				Matrix.ScaleToFit scaleType;
				int left;
				int top;
				if (align) {
					scaleType = Matrix.ScaleToFit.CENTER;
					left = marginRect.left + (marginRect.width() - pageWidth) / 2;
					top = marginRect.top + (marginRect.height() - pageHeight) / 2;
				} else {
					scaleType = Matrix.ScaleToFit.START;
					left = marginRect.left;
					top = marginRect.top;
				}
				// A band that starts at top 0 is taken as the first of a page, so the continuation
				// offsets restart.
				if (region.top == 0) {
					offsetY = 0;
					offsetX = 0;
				}

				// source size scaled to the page resolution, swapped when rotated
				int scaledSrcW = (rotated ? printerDpiY : printerDpiX) * srcW / 72;
				int scaledSrcH = (rotated ? printerDpiX : printerDpiY) * srcH / 72;

				// The matrix fits the scaled source into the target. Its translation and scale
				// then give the image's actual rectangle on the page, which replaces dst.
				if (dcrop) {
					// if scale = crop
					RectF dst = new RectF(left, top, left + pageWidth,
							top + pageHeight);
					matrix.setRectToRect(new RectF(0, 0, scaledSrcW, scaledSrcH), dst,
							scaleType);

					float[] matrixValues = new float[9];
					matrix.getValues(matrixValues);

					float srcLeft = matrixValues[Matrix.MTRANS_X];
					float srcTop = matrixValues[Matrix.MTRANS_Y];
					float srcRight = srcLeft + matrixValues[Matrix.MSCALE_X]
							* scaledSrcW;
					float srcBottom = srcTop + matrixValues[Matrix.MSCALE_Y]
							* scaledSrcH;

					dst.set(srcLeft, srcTop, srcRight, srcBottom);

					float scaleFactorY;
					if (rotated) {
						// On a turned page the band's coordinates are transposed into the page
						// frame and shifted by the printable origin. scaleFactorY converts page
						// pixels back to source pixels.
						pageRegion.set(region.top, region.left, region.bottom, region.right);
						pageRegion.offset(wPx - printBound.bottom, printBound.left);
						scaleFactorY = ((float) srcW) / dst.width();
					} else {
						pageRegion.offset(printBound.left, printBound.top);
						scaleFactorY = ((float) srcH) / dst.height();
					}

					// RectF.intersect narrows dst to the overlap. A band that misses the image
					// returns white, and the source is released when this band ends at the
					// printable height.
					if (!dst.intersect(new RectF(pageRegion))) {
						if (region.bottom == printBound.height() && sourceBitmap != null) {
							//Reached end of this page, memory recycled
							sourceBitmap.recycle();
							sourceBitmap = null;
						}

						return bitmap;
					}

					RectF src;
					if (rotated) {
						// The start is computed only on the first band. Afterwards offsetY
						// advances by each band's width in source pixels, so consecutive bands
						// continue where the last one stopped. offsetX trims whatever lies outside
						// the printable area.
						if (offsetY == 0) {
							offsetY = srcLeft < wPx - printBound.bottom ?
									(wPx - printBound.bottom - srcLeft) * scaleFactorY : 0;
						}
						offsetX = srcTop < printBound.left ? ((printBound.left - srcTop) * scaleFactorY) : 0;

						float tx = (offsetY + dst.width() * scaleFactorY);
						float ty = (hPx - srcBottom < hPx - printBound.right ?
								srcH - scaleFactorY * (srcBottom - printBound.right) : srcH);

						src = new RectF(offsetY, offsetX, tx, ty);
						offsetY = tx;
					} else {
						// The mirror case: offsetX carries the running top edge down the source,
						// band by band, and offsetY trims the left side outside the printable
						// area.
						offsetY = srcLeft < printBound.left ?
								((printBound.left - srcLeft) * scaleFactorY) : 0;
						if (offsetX == 0) {
							offsetX = srcTop < hPx - printBound.bottom ?
									(hPx - printBound.bottom - srcTop) * scaleFactorY : 0;
						}
						float tx = wPx - srcRight < wPx - printBound.right ?
								(srcW - (srcRight - printBound.right) * scaleFactorY) : srcW;
						float ty = (offsetX + scaleFactorY * dst.height());
						src = new RectF(offsetY, offsetX, tx, ty);
						offsetX = ty;
					}

					// Moves dst into band-local coordinates. On a turned page, the 90° rotation
					// and the translate make the content land inside this band's bitmap.
					dst.offsetTo(dst.left - pageRegion.left, dst.top - pageRegion.top);
					if (rotated) {
						canvas.rotate(90);
						canvas.translate(0, -pageRegion.height());
					}

					// FILL maps the computed source slice exactly onto the band's part of the
					// image.
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(sourceBitmap, matrix, paint);
				} else {
					// fill page
					int tx, ty; // crop regions
					if (((pageWidth > pageHeight) && (((double) pageWidth)
							/ pageHeight <= ((double) scaledSrcW) / scaledSrcH))
							|| ((pageWidth <= pageHeight) && (((double) pageWidth)
									/ pageHeight <= ((double) scaledSrcW) / scaledSrcH))) {
						// The crop excess is worked out at page resolution, then converted back to
						// source pixels by multiplying by 72 and dividing by the matching dpi.
						tx = (scaledSrcW * pageHeight / scaledSrcH - pageWidth)
								* scaledSrcH / pageHeight * 72 / (rotated ? printerDpiY : printerDpiX);
						ty = 0;
					} else {
						ty = (scaledSrcH * pageWidth / scaledSrcW - pageHeight)
								* scaledSrcW / pageWidth * 72 / (rotated ? printerDpiX : printerDpiY);
						tx = 0;
					}

					RectF src;
					RectF dst = new RectF(left, top,
							left + pageWidth, top
									+ pageHeight);

					float scaleFactorY;
					if (rotated) {
						pageRegion.set(region.top, region.left, region.bottom, region.right);
						pageRegion.offset(wPx - printBound.bottom,
								printBound.left);
						// Source pixels per page pixel across the cropped image, used to turn the
						// band's page extent into a source slice.
						scaleFactorY = ((float) (srcW - tx)) / pageWidth;
					} else {
						pageRegion.offset(printBound.left, printBound.top);
						scaleFactorY = ((float) (srcH - ty)) / pageHeight;
					}

					if (!dst.intersect(new RectF(pageRegion))) {
						if (region.bottom == printBound.height() && sourceBitmap != null) {
							sourceBitmap.recycle();
							sourceBitmap = null;
						}

						return bitmap;
					}

					// Slices start half the crop excess in, which keeps the crop centred, plus any
					// part outside the printable area. The running offset again carries over
					// between bands.
					if (rotated) {
						if (offsetY == 0) {
							offsetY = left < wPx - printBound.bottom ?
									tx / 2 + (wPx - printBound.bottom - left) * scaleFactorY : tx / 2;
						}
						offsetX = top < printBound.left ? ty / 2 + (printBound.left - top) * scaleFactorY : ty / 2;

						float tx2 = offsetY + dst.width() * scaleFactorY;
						float ty2 = hPx - top - pageHeight < hPx - printBound.right ?
								srcH - ty / 2 - (top + pageHeight - printBound.right) * scaleFactorY : srcH - ty / 2;
						src = new RectF(offsetY, offsetX, tx2, ty2);
						offsetY = tx2;
					} else {
						offsetY = left < printBound.left ? tx / 2 + (printBound.left - left) * scaleFactorY : tx / 2;
						if (offsetX == 0) {
							offsetX = top < printBound.top ? (ty / 2 + (printBound.top - top)
									* scaleFactorY) : ty / 2;
						}
						float tx2 = wPx - left - pageWidth < wPx - printBound.right ?
								srcW - tx / 2 - (left + pageWidth - printBound.right) * scaleFactorY : srcW - tx / 2;
						float ty2 = dst.height() * scaleFactorY + offsetX;
						src = new RectF(offsetY, offsetX, tx2, ty2);
						offsetX = ty2;
					}
					dst.offsetTo(dst.left - pageRegion.left, dst.top - pageRegion.top);
					if (rotated) {
						canvas.rotate(90);
						canvas.translate(0, -pageRegion.height());
					}

					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					// The clip keeps the draw inside dst, so cropped parts of the source do not
					// spill into the rest of the band.
					canvas.clipRect(dst);
					canvas.drawBitmap(sourceBitmap, matrix, paint);
				}

				// The band that ends at the printable height is the page's last, so the cached
				// source is released and the next call reloads it.
				if (region.bottom == printBound.height() && sourceBitmap != null) {
					sourceBitmap.recycle();
					sourceBitmap = null;
				}
				return bitmap;
			}
			

		};
	}

	protected HostActivity getActivity() {
		return activity;
	}

	/**
	 * String.matches needs the whole scheme to match, so "content", "file" and "data" pass while
	 * "http" or "contents" do not.
	 */
	private boolean isLocalUri(Uri uri) {
		String scheme = uri.getScheme();
		return scheme.matches("content|file|data");
	}
	
	/**
	 * Parses the string and applies the same scheme test as isLocalUri.
	 */
	private boolean isLocalPath(String uri) {
		return isLocalUri(Uri.parse(uri));
	}

	private void onTrustAllConfirmed() {
	};
}
