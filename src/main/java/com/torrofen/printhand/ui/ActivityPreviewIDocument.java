/*
 * Shows a print preview for the IDocument held in PrintingService.document, building each page
 * from the document's own thumbnails and fragments through remote calls that can throw
 * RemoteException. onCreate puts the page count and description on both preview dashboards. It
 * then calls checkSlsLicense, which sizes the thumbnail area from the preview height and the paper
 * aspect and passes that size to document.initDeviceContext. renderPage and renderPageSized return
 * PrintPage objects whose getPicture draws a page thumbnail onto a white Picture of pageWidth2 by
 * pageHeight2. reloadPreview rebuilds the scale and margin options from the printer's paper size.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.XOption;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;

public class ActivityPreviewIDocument extends PrintPreviewActivity {
	
	/**
	 * Static, so every instance and every PrintPage shares it; renderPage's getPicture clears it
	 * first, so a failed fetch leaves the page blank instead of drawing an earlier page's bitmap.
	 */
	private static Bitmap lastThumbnail = null;
	private IDocument document;
	
	/**
	 * Size of the recorded Picture canvas; it starts as the renderer's current thumbnail size and
	 * is reset by checkSlsLicense, with the two swapped when orientation is 2.
	 */
	int pageWidth2;		
	int pageHeight2;
	
	/**
	 * Reads the renderer's thumbnail size as it stands before this preview has set it;
	 * checkSlsLicense overwrites both fields once previewHeight is known.
	 */
	public ActivityPreviewIDocument() {
		pageHeight2 = AppState.getPictureRenderer().thumbnailHeight;
		pageWidth2 = AppState.getPictureRenderer().thumbnailWidth;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		document = PrintingService.document;
		
		// If the count cannot be read, pageCount keeps the value it already had.
		try {
			pageCount = document.getTotalPages();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String pageInfo = String.format(getResources().getString(R.string.label_n_images), pageCount);
		// Both dashboards get the same values, but a RemoteException from the first binding skips
		// the second.
		try {
			bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_h), document.getDescription(), "", pageInfo);
			bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_v), document.getDescription(), "", pageInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// Must run after document is assigned, because it calls initDeviceContext on it.
		checkSlsLicense();
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 89) {
			returnResult = false;
		}
	}

	/**
	 * The thumbnail is mapped from a width by height source box with CENTER, which keeps its
	 * aspect ratio.
	 */
	@Override
	protected PrintPage renderPageSized(final int pageNum, int width, int height, final int maxWidth, final int maxHeight) {
		
		return new PrintPage() {
			
			@Override
			public Picture getPicture() {
				Picture picture = new Picture();
				Paint paint = createPaint();
				int px = width;
				int py = height;
				Canvas canvas = picture.beginRecording(pageWidth2, pageHeight2);
				canvas.drawColor(Color.WHITE);

				try {					
					Matrix.ScaleToFit scale = Matrix.ScaleToFit.CENTER;
					Matrix m = new Matrix();
					// With width 200 and height 100 into 300 by 400, the scale is min(1.5, 4) =
					// 1.5, giving 300 by 150 placed 125 down. The box comes from width and height
					// rather than the bitmap, so a thumbnail of another size is scaled by that
					// same factor.
					m.setRectToRect(new RectF(0, 0, px, py), new RectF(0, 0, pageWidth2, pageHeight2), scale);
					Bitmap bitmap = document.getPageThumbnail(pageNum);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, m, paint);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				picture.endRecording();
				return picture;

			}
			
			// Returns only the requested rectangle of the page, or null after reporting a remote
			// failure.
			@Override
			public Bitmap getBitmap(Rect rect) {
				try {
					return document.renderPageFragment(pageNum, rect);
				} catch (RemoteException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
				return null;
			}
		};
	}
	
	/**
	 * Unlike renderPageSized, the thumbnail's own size is the source box, and FILL stretches it to
	 * both sides of the canvas.
	 */
	@Override
	protected PrintPage renderPage(final int pageNum, int width, int height, final int dpi) {
		
		return new PrintPage() {
			
			@Override
			public Picture getPicture() {
				
				lastThumbnail = null;
				
				Picture picture = new Picture();
				Paint paint = createPaint();
				int w = width;
				int h = height;
				// The canvas is always pageWidth2 by pageHeight2, whatever w and h end at after
				// retries.
				Canvas canvas = picture.beginRecording(pageWidth2, pageHeight2);
				
				canvas.drawColor(Color.WHITE);
				int px = w;
				int py = h;
				// Retries until a thumbnail arrives. On OutOfMemoryError, w and h are halved only
				// while the longer side's half stays above 100, so 1600x1200 goes to 800x600,
				// 400x300, then 200x150. The page stays blank when the document fails, or when
				// memory runs out at 200x150 or with no printer to take the smaller size.
				while(true) {
					try {
						lastThumbnail = document.getPageThumbnail(pageNum);
					} catch (RemoteException e) {
						e.printStackTrace();
						break;
					} catch (OutOfMemoryError e) {
						// Halve the render size (down to about 100 px) and retry
						AppState.collectGarbage();
						if (w > h) {
							if (w / 2 > 100) {
								w = w / 2;
								h = h / 2;
							} else {
								break;
							}
						} else {
							if (h / 2 > 100) {
								w = w / 2;
								h = h / 2;
							} else {
								break;
							}
						}
						// The smaller size reaches the document only when a printer is selected.
						final Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
						if (printer != null) {
							try {
								// Each getter reads the printer's parameter group on every call
								// and returns 0, or null for the image area, when the read throws.
								document.initDeviceContext(new IPrinterContext.Stub() {
									
									@Override
									public int getVResolution() {
										int result = 0;
										try {
											result = printer.getParameterGroup().getVerticalDpi();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return result;
									}
									
									@Override
									public int getPaperWidth() {
										int result = 0;
										try {
											result = printer.getParameterGroup().getWidth();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return result;
									}
									
									@Override
									public int getPaperHeight() {
										int result = 0;
										try {
											result = printer.getParameterGroup().getHeight();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return result;
									}
									
									@Override
									public Rect getImageArea() {
										Rect result = null;
										try {
											result = printer.getParameterGroup().getPrintArea();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return result;
									}
									
									@Override
									public int getHResolution() {
										int result = 0;
										try {
											result = printer.getParameterGroup().getHorizontalDpi();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return result;
									}
								}, w, h);
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}	
						} else {
							break;
						}
						// w and h were halved before the call, so even when initDeviceContext
						// throws, the loop still reaches the 100 px floor and stops.
						continue;
					}
					
					// FILL scales each axis on its own: a 200 by 100 thumbnail into 300 by 400 is
					// stretched 1.5 times across and 4 times down.
					Matrix.ScaleToFit scale = Matrix.ScaleToFit.FILL;
					Matrix m = new Matrix();
					px = width;
					py = height;
					// The requested width and height are the source box only when no thumbnail
					// came back, and then the page stays blank.
					if (lastThumbnail != null) {
						px = lastThumbnail.getWidth();
						py = lastThumbnail.getHeight();
					}
					m.setRectToRect(new RectF(0, 0, px, py), new RectF(0, 0, pageWidth2, pageHeight2), scale);
					if (lastThumbnail != null) {
						canvas.drawBitmap(lastThumbnail, m, paint);
					}
					break;
				}

				picture.endRecording();
				return picture;
			
			}
			
			// Returns the whole page thumbnail whatever rect asks for, or null after reporting a
			// remote failure.
			@Override
			public Bitmap getBitmap(Rect rect) {
				Bitmap bitmap = null;
				try {
					bitmap = document.getPageThumbnail(pageNum);
				} catch (RemoteException e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
				return bitmap;
			}
		};
	}

	@Override
	protected void prepareDocument() {}
	
	@Override
	protected void reloadPreview() {
		// Starts from the preview's own page size and takes the printer's paper size only when a
		// printer is connected.
		int paperWidth = pageWidth;
		int paperHeight = pageHeight;
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				paperWidth = printer.getParameterGroup().getWidth();
				paperHeight = printer.getParameterGroup().getHeight();
				// Offer the scale option only when the printable area doesn't cover the whole paper
				if (printer.getParameterGroup().getPrintArea().contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
					if (options.contains(scaleOption))
						options.remove(scaleOption);
				} else {
					if (!options.contains(scaleOption))
						options.add(scaleOption);
				}
				
			} catch (Exception e) {
				// If a read fails after the width is set, paperWidth comes from the printer while
				// paperHeight keeps the default, and the scale option stays as it was.
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		} else {
			// With no printer there is no print area to check, so the scale option is dropped.
			if (options.contains(scaleOption))
				options.remove(scaleOption);
		}
		
		// Index 2 is used when no margins option exists; with several, the last one wins.
		int marginsValue = 2;
		for(XOption option : options) {
			if (option.getId().equals("margins")) {
				marginsValue = option.getValue();
			}
		}
		// Keys stay as label indices, so the entries left after filtering can have gaps.
		final SparseArray<String> margins = new SparseArray<String>(marginLabels.length);
		for (int i = 0; i < marginLabels.length; i++) {
			// A margin stays only if it is below a quarter of the paper width and at most a
			// quarter of its height. With paperWidth 612 and paperHeight 792, the value times 72 must be under 153.
			// Keys keep the original label index.
			if (paperWidth / 4 > marginValues[i] * 72 && paperHeight / 4 >= marginValues[i] * 72) {
				margins.put(i, marginLabels[i].toString());
			}
		}
		
		XOption margin = new XOption("margins", getResources().getString(R.string.label_page_margins), margins);
		
		// A stored index past the end is clamped to the last entry, so 5 becomes 3 when four
		// margins remain; with none left it becomes -1.
		margin.setValue(marginsValue >= margins.size() ? margins.size() - 1 : marginsValue);

		// Replaces the existing margins option in place; if there is none, the new option is not
		// added.
		for (int i=0; i < options.size(); i++) {
			if (options.get(i).getId().equals("margins")) {
				options.set(i, margin);
				break;
			}
		}
		
		// Options are restored before layout, so the preview is drawn with the rebuilt list.
		restoreOptions();
		
		layoutPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Picks up whatever PrintingService.document holds now, so the pages render from the
		// current document.
		document = PrintingService.document;
	}

	protected void checkSlsLicense() {
		// The printer's paper shape replaces the preview's page shape when it can be read.
		paperAspect = (float) pageWidth / pageHeight;
		final Printer2 printer2 = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer2 != null) {
			try {
				paperAspect = (float) printer2.getParameterGroup().getWidth() / printer2.getParameterGroup().getHeight();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
		// With previewHeight 800 and density 2, the height is 740; at aspect 612/792 the width is
		// 571.
		AppState.getPictureRenderer().thumbnailHeight = previewHeight - (int) (30 * AppState.density);
		AppState.getPictureRenderer().thumbnailWidth = (int) (AppState.getPictureRenderer().thumbnailHeight * paperAspect);
		
		// The last option with id orientation decides; value 2 swaps only pageWidth2 and
		// pageHeight2, not the renderer's fields.
		int tmpOrienta = 0;
		for(XOption option : options) {
			if (option.getId().equals("orientation")) {
				tmpOrienta = option.getValue();
			}
		}
		
		
		pageHeight2 = AppState.getPictureRenderer().thumbnailHeight;
		pageWidth2 = AppState.getPictureRenderer().thumbnailWidth;
		if (tmpOrienta == 2) {
			int t = pageWidth2;
			pageWidth2 = pageHeight2;
			pageHeight2 = t;
		}

		try {
			final Printer2 printer = printer2;
			// With no printer connected, each getter's call on null is caught, and it returns 0,
			// or null for the image area.
			document.initDeviceContext(new IPrinterContext.Stub() {

				@Override
				public int getVResolution() {
					int result = 0;
					try {
						result = printer.getParameterGroup().getVerticalDpi();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				public int getPaperWidth() {
					int result = 0;
					try {
						result = printer.getParameterGroup().getWidth();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				public int getPaperHeight() {
					int result = 0;
					try {
						result = printer.getParameterGroup().getHeight();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				public Rect getImageArea() {
					Rect result = null;
					try {
						result = printer.getParameterGroup().getPrintArea();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				public int getHResolution() {
					int result = 0;
					try {
						result = printer.getParameterGroup().getHorizontalDpi();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			}, pageWidth2, pageHeight2);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		// Runs last, after the canvas size and device context are set.
		layoutPreview();
	}
	
	
}
