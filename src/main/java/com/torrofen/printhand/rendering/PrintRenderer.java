/*
 * Renders documents for printing and preview through a native K2Render engine, and installs the
 * engine and its fonts on demand. open() schedules a LibraryCheckThread on the shared executor. If
 * packs are missing and the callback agrees, a LibraryInstallThread fetches zip packs, from
 * bundled assets or from the mirror list, and extracts them, then a fresh check runs. Once the
 * packs are ready, RenderInitThread loads the native library, sizes a memory budget, initializes
 * the engine and opens the file, and the listener reports the outcome through both callbacks.
 * Pages from createPage, preview pictures and printer bitmaps alike, share one engine instance and
 * lock on it, because each size query writes the engine's width and height fields, which are read
 * back right after.
 */
package com.torrofen.printhand.rendering;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.security.FileUtils2;
import com.torrofen.printservice.security.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public class PrintRenderer extends PageRenderer {
	
	/**
	 * Mirrors tried in order by downloadLibrary, which appends the pack's zip file name to each
	 * base.
	 */
	public static final String[] LIB_PACK_URLS = new String[] {
		"https://www.libpacks.example/android/libpacks/",
		"https://mirror.libpacks.example/android/libpacks/"
	};
	
	/**
	 * Static, so the native library is loaded at most once per process even across several
	 * renderer instances; it is set only after System.load returns.
	 */
	private static boolean nativeLibLoaded = false;
	/**
	 * Receives onDone or onError; assigned in open() before any worker thread is started, so the
	 * threads can rely on it.
	 */
	RenderCallback callback2;
	/**
	 * Volatile because it is created in open() or RenderInitThread and nulled by the thread in
	 * onFreeVersionBlocked; readers copy it into a local before locking on it.
	 */
	private volatile K2Render k2Render;
	private String filePath;
	private SharedPreferences prefs;
	private Thread loadThread;
	/**
	 * Engine callbacks, invoked once the file is opened or needs a password.
	 */
	private K2Render.RenderListener renderListener = new K2Render.RenderListener() {
		
		@Override
		public void onFileOpened(int page, boolean isOpened, int errorCode) {
			// The open state reaches the IPrintCallback first, whatever the error code.
			try {
				callback.onFileOpen(page, isOpened ? 1 : 0);

			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// A nonzero code goes out as an internal rendering error with the code as its message,
			// and onDone is not called.
			if (errorCode != 0) {
				Result result = Result.RENDERING_ERROR;
				ResultType resultType = ResultType.ERROR_INTERNAL;
				resultType.setMessage(String.valueOf(errorCode));
				result.setType(resultType);
				callback2.onError(result);
			} else {
				if (isOpened) {
					// The page count is stored in the inherited pageCount field only when the file
					// opened without error.
					pageCount = k2Render.getPageCount();

					Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
					if (printer != null) {
						try {

							// Measuring page 1 at display dpi 100 leaves its size in
							// k2Render.width and height, which applyPaperRoll hands to the driver.
							k2Render.setDisplayDpi(100);
							k2Render.getPageImageSize(1, 100);
							applyPaperRoll(printer, printer.getParameterGroup().getPrintArea(), 100);
						} catch (Exception e) {

							CrashReporter.logException(e);
							e.printStackTrace();
						}
					}
					// Reached even when no printer is connected or the paper roll step threw,
					// because that exception is caught above.
					callback2.onDone();
				}
			}
		}
		
		@Override
		public void onPasswordRequired() {
			try {
				// A null password is reported as a password error without calling the engine.
				String password = callback.onPasswordRequired();
				if (password != null) {
					int errorCode = k2Render.setPassword(password);
					if (errorCode != 0) {
						Result result;
						ResultType resultType;
						// Code 8192 is treated as a wrong password; every other nonzero code
						// counts as an internal error.
						if (errorCode == 8192) {
							// password wrong
							result = Result.RENDERING_ERROR;
							resultType = ResultType.ERROR_PASSWORD;
							resultType.setMessage("wrong password");
						} else {
							// some other error
							result = Result.RENDERING_ERROR;
							resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(String.valueOf(errorCode));
						}
						result.setType(resultType);
						callback2.onError(result);
					}
				} else {
					Result result = Result.RENDERING_ERROR;
					ResultType resultType = ResultType.ERROR_PASSWORD;
					resultType.setMessage("password cannot be null");
					result.setType(resultType);
					callback2.onError(result);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Registers the inherited printableAreaOption so the "scale" option can be read while drawing,
	 * then loads the stored preferences.
	 */
	public PrintRenderer(String contextName, final Context context) {
		
		super(contextName, context);
		printerType = ContextType.FILES;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		options.add(printableAreaOption);
		
		loadPreferences();
		
	}

	/**
	 * Only the path part of the URI is kept, so the engine later opens it as a local file path.
	 */
	public void open(Uri fileUri, IPrintCallback callback, RenderCallback callback2) {
		
		this.callback2 = callback2;
		this.filePath = fileUri.getPath();
		
		// An existing engine is reused across opens; RenderInitThread also creates one if the
		// field has been cleared.
		if (k2Render == null) {
			k2Render = new K2Render(renderListener);
		}
		
		// Chained work: the check thread schedules RenderInitThread only through onLibrariesReady,
		// and loadThread always points at the latest thread queued.
		loadThread = new LibraryCheckThread(new LibrariesReadyListener() {
			
			@Override
			public void onLibrariesReady() {
				
				loadThread = new RenderInitThread();
				executor.execute(loadThread);
			}
		});
		executor.execute(loadThread);
		
	}

	
	/**
	 * page is zero-based here, while every engine call uses page + 1.
	 */
	@Override
	protected PrintPage createPage(final int page, final int sizeWidth, final int sizeHeight, final int dpiX, final int dpiY) {

		return new PrintPage() {
			
			@Override
			public Picture getPicture() {
				
				// Preview rendering starts at 600 dpi and falls back on memory errors.
				int maxPreviewWidth = 600;
				int renderDPI = maxPreviewWidth;
				
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				// Stays an empty rect when there is no printer or the lookup fails, and an empty
				// rect turns off printable-area scaling below.
				Rect printableArea = new Rect();
				
				if(printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
					} catch (Exception e) {

						CrashReporter.logException(e);
						e.printStackTrace();
					}							
				}
				
				RectF rect = new RectF();
				int fileWidth;
				int fileHeight;
				try {
					// This size, measured at zoom 100, only decides orientation.
					k2Render.getPageImageSize(page + 1, 100);
					fileWidth = k2Render.width;
					fileHeight = k2Render.height;
				} catch (Exception e) {

					CrashReporter.logException(e);
					e.printStackTrace();
					return null;
				}

				// Bounds follow the page orientation: a 612x792 paper with an 800x600 page gives a
				// rect of 0,0,792,612.
				if (fileWidth < fileHeight) {
					rect.set(0, 0, sizeWidth, sizeHeight);
				} else {
					rect.set(0, 0, sizeHeight, sizeWidth);
				}
				
				// With "scale" set to 1, the bounds shrink to the printable area. In portrait the
				// area is flipped vertically: sizeHeight 792 with top 18 and bottom 774 gives top
				// 18 and bottom 774.
				for (XOption option : options) {
					if (option.getId().equals("scale") && option.getValue() == 1 && !printableArea.isEmpty()) {
						if (fileWidth < fileHeight) {
							rect.set(printableArea.left, sizeHeight - printableArea.bottom, printableArea.right, sizeHeight - printableArea.top);
						} else {
							rect.set(printableArea.top, printableArea.left, printableArea.bottom, printableArea.right);
						}
					}
				}

				// Returns on the first success. An OutOfMemoryError steps the dpi 600, 300, 150,
				// 100 and then gives up, while any other exception stops at once.
				while (renderDPI >= 100) {
					try {
						AppState.collectGarbage();
						// The dpi change, the size query and the width/height reads must not
						// interleave with another thread's use of the engine.
						synchronized (k2Render) {

							k2Render.setDisplayDpi(renderDPI);
							k2Render.getPageImageSize(page + 1, 100);

							PageRenderPicture preview = new PageRenderPicture(page + 1, k2Render.width, k2Render.height, renderDPI, sizeWidth, sizeHeight, rect);
							return preview;
						}
					} catch (Exception e) {
						e.printStackTrace();

						CrashReporter.logException(e);
						break;
					} catch (OutOfMemoryError e) {
						// retry with a lower resolution
						if (renderDPI > 300) {
							renderDPI = 300;
						} else if (renderDPI > 150) {
							renderDPI = 150;
						} else if (renderDPI > 100) {
							renderDPI = 100;
						} else {
							break;
						}
					}
				}

				// Null means every attempt failed or the page size could not be read.
				return null;
			}
			
			@Override
			public Bitmap getBitmap(Rect requiredArea) {

				
				Rect rect = new Rect(requiredArea);
				Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				boolean isPrintableAreaScale = false;
				
				int tempDpiX = dpiX;
				int tempDpiY = dpiY;
				
				int offsetX;
				int offsetY;

				// Value 1 of the "scale" option means the page is fitted to the printable area
				// instead of the whole sheet.
				for (XOption option : options) {
					if (option.getId().equals("scale") && option.getValue() == 1) {
						isPrintableAreaScale = true;
					}
				}
				
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				Rect printableArea = new Rect();

				if (printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
						
						// Derives the real output dpi from the ratio of the required width to the
						// printable width in 1/72-inch units, e.g. 72*2400/576 = 300. If that
						// differs from dpiX by more than 1, the Y dpi is set equal to it so pixels
						// stay square.
						tempDpiX = 72*requiredArea.width() / printableArea.width();
						if (Math.abs(dpiX - tempDpiX) > 1) {
							tempDpiY = tempDpiX;
						}
						
						// Converts the printable area from 1/72-inch units to output pixels, e.g.
						// a left of 18 at 300 dpi becomes 75.
						printableArea.left = printableArea.left * tempDpiX / 72; 
						printableArea.top = printableArea.top * tempDpiY / 72; 
						printableArea.right = printableArea.right * tempDpiX / 72;
						printableArea.bottom = printableArea.bottom * tempDpiY / 72; 
					} catch (Exception e) {

						CrashReporter.logException(e);
						e.printStackTrace();
					}							
				}
								
				// Full sheet size in output pixels, e.g. 612 * 300 / 72 = 2550 wide.
				int width = tempDpiX * sizeWidth / 72;
				int height = tempDpiY * sizeHeight / 72;
				
				
				// A local copy keeps the null check and the lock on the same object even if the
				// field is cleared meanwhile.
				K2Render k2Render = PrintRenderer.this.k2Render;
				if (k2Render == null) return bitmap;
				synchronized (k2Render) {
					// An engine not yet initialized leaves the bitmap untouched, with no white
					// fill.
					if (k2Render == null || !k2Render.initialized) return bitmap;

					int displayDpi = 0;
					int renderDpi;
					boolean needRotate;

					// raise the display dpi until the zoom needed for the area is below 1000%
					do {
						
						// Each pass raises the display dpi by 100, starting at 100, and measures
						// the page at zoom 100. The loop repeats while the zoom needed comes out
						// at 1000 or more, because a higher display dpi lowers that zoom.
						displayDpi += 100;
						k2Render.setDisplayDpi(displayDpi);
						k2Render.getPageImageSize(page + 1, 100);
						
						int pageImageWidth = k2Render.width;
						int pageImageHeight = k2Render.height;

						int requiredHeight;
						int availableHeight;

						// needRotate - are page and document orientations differ?
						needRotate = (sizeWidth > sizeHeight) ^ (pageImageWidth > pageImageHeight);
						// When rotated, the page's height runs along the paper's width, so the
						// offsets come from the area top and, without area scaling, from the right
						// printable margin.
						if (needRotate) {
							if (isPrintableAreaScale) {
								offsetY = requiredArea.top;
							} else {
								offsetY = requiredArea.top + printableArea.top;
							}    
							if (isPrintableAreaScale) {
								offsetX = 0;
							} else {
								offsetX = width - printableArea.right;
							}
							// renderDpi is a percent zoom that makes the page span the target
							// width, e.g. round(100 * 2550 / 1100) = 232.
							renderDpi = Math.round(100 * (isPrintableAreaScale ? requiredArea.width() : width) / (float)pageImageHeight);
						} else {
							if (isPrintableAreaScale) {
								offsetY = 0;
							} else {
								offsetY = printableArea.left;
							}
							if (isPrintableAreaScale) {
								offsetX = requiredArea.top;
							} else {
								offsetX = requiredArea.top + printableArea.top;
							}
							renderDpi = Math.round(100 * (isPrintableAreaScale ? requiredArea.width() : width) / (float)pageImageWidth);
						}


						// The height is measured at that zoom along the paper's vertical axis,
						// which is the image width when rotated.
						k2Render.getPageImageSize(page + 1, renderDpi);
						if (needRotate) {
							requiredHeight = k2Render.width;
						} else {
							requiredHeight = k2Render.height;
						}

						if (isPrintableAreaScale) {
							availableHeight = printableArea.height();
						} else {
							availableHeight = height;
						}

						// If the page would be too tall, the zoom is cut to fit the available
						// height instead, e.g. round(3300 * 100 / 850) = 388, so the page fits
						// both ways.
						if (requiredHeight > availableHeight) {
							renderDpi = Math.round(availableHeight * 100 / (float)(needRotate ? pageImageHeight : pageImageWidth));
						}
							
					} while (renderDpi >= 1000);

					Canvas canvas = new Canvas(bitmap);
					// A white fill makes every area the engine does not draw print as white.
					canvas.drawColor(0xFFFFFFFF);
					
					// The rotated page is rendered in strips of width w into a buffer with swapped
					// sides, which is then drawn onto a canvas turned a quarter turn.
					if (needRotate) {

						Bitmap stripBitmap = null;

						int w = rect.width();
						
						// On a memory error the strip width is halved and the buffer retried,
						// until w is 4 or less.
						while (w > 4) {
							try {
								// turn required area right
								stripBitmap = Bitmap.createBitmap(rect.height(), w, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e) {
								if (stripBitmap != null) {
									stripBitmap.recycle();
									stripBitmap = null;
								}
								w /= 2;
							}
						}
						
						Paint paint = createPaint();
						// After this rotation and shift, each strip drawn at the origin lands
						// turned within the bitmap, and every translate(0, w) below moves the next
						// strip w pixels along.
						canvas.rotate(90);
						canvas.translate(0, -rect.width());
						
						// Strips start at offsetX and advance by w until the bitmap width is
						// covered, with stripOffset passed as the engine's second offset.
						int stripOffset = offsetX;
						while (stripOffset < rect.width()) {
							k2Render.createPageImage(page + 1, renderDpi, offsetY, stripOffset, stripBitmap);
							stripOffset += w;
							canvas.drawBitmap(stripBitmap, 0, 0, paint);
							canvas.translate(0, w);
						}
					} else {
						
						// In the same orientation a single engine call fills the whole bitmap.
						k2Render.createPageImage(page + 1, renderDpi, offsetY, offsetX, bitmap);
					}
				}


				return bitmap;
			}
		};
	}

	/**
	 * For each option whose id contains "paper" and whose current value is "paper_roll", passes
	 * the engine's last measured height and width at this dpi to the driver, then reloads
	 * preferences. Callers must have measured a page first, and a failed cast to the core printer
	 * type is caught and logged.
	 */
	private void applyPaperRoll(Printer2 printer, Rect rect, int dpi) {
		for (PrinterOption2 option : printer.getOptionItems()) {
			if (option.getId().contains("paper")) {
				if (printer.getOptionValue(option).getId().equals("paper_roll")) {
					try {
						com.torrofen.printservice.core.Printer settings = (com.torrofen.printservice.core.Printer) printer;
						settings.setDriverOption(k2Render.height, k2Render.width, dpi);
						reloadPreferences();

						printer.getParameterGroup().getPrintArea();
					} catch (Exception e) {

						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
			}
		}
	}


	
	
	/**
	 * Counts as installed only if the stored pack version equals "1.21" and the native .so exists
	 * in the pack's cache folder; extractLibrary writes that version.
	 */
	private boolean isK2RenderInstalled() {
		boolean result;
		
		String version = prefs.getString("lib_k2render", "");
		if (!"1.21".equals(version)) {
			result = false;
		} else {
			File folder = PrintHand.getCacheDir("lib_k2render");
			File file = new File(folder, "libk2renderJNI.so");
			if (file.exists()) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Fonts count as installed when the stored version matches and the fonts folder exists and is
	 * not empty.
	 */
	private boolean areFontsInstalled() {
		boolean result;
		
		String version = prefs.getString("lib_extra_fonts", "");
		if (!"1.0.1".equals(version)) {
			result = false;
		} else {
			File folder = PrintHand.getFilesDir("lib_extra_fonts");
			if (!folder.exists()) {
				result = false;
			} else {
				File[] files = folder.listFiles();
				if (files.length == 0) {
					result = false;
				} else {
					result = true;
				}
			}

		}

		return result;
	}

	/**
	 * Joins the files from the engine's folder with the extra fonts, then swaps DroidSansFull.ttf
	 * into index 0. For example, [a, DroidSansFull, b] plus [c] becomes [DroidSansFull, a, b, c];
	 * if it is already first, index stays 0 and nothing moves.
	 */
	private String[] getFontPaths() {
		File folder1 = PrintHand.getFilesDir("lib_k2render");
		File folder2 = PrintHand.getFilesDir("lib_extra_fonts");
		File[] files2 = null;
		File[] files1 = folder1.listFiles();
		if (folder2.exists()) files2 = folder2.listFiles();
		int index = 0;
		String[] result = new String[files1.length + (files2 != null ? files2.length : 0)];
		int index1 = files1.length;
		for (int i = 0; i < result.length; i++) {
			if (i < index1) {
				// lib_k2render folder
				if ("DroidSansFull.ttf".equals(files1[i].getName())) {
					index = i; // primary K2 font
				}
				result[i] = files1[i].getAbsolutePath();
			} else {
				// lib_extra_fonts folder
				result[i] = files2[i - index1].getAbsolutePath();
			}
		}
		if (index != 0) {
			String temp = result[0];
			result[0] = result[index];
			result[index] = temp;
		}
		return result;
	}
	
	@SuppressLint("Wakelock")
	@SneakyThrows
	public void downloadLibrary(String parameters, boolean isTablet, boolean isTabletApp) {
		
		String tabletPrefix;
		String[] parts = parameters.split("\\|");
		String versionDigits = parts[1].replaceAll("\\.", "_").replaceAll("\\-","_");
		if (isTablet) {
			//pack_version_type_deviceClass
			tabletPrefix = "_" + PrintHand.getPlatformName(context, parts[0].startsWith("lib_"), isTabletApp || parts[0].startsWith("drv_"));
		} else tabletPrefix = "";
		String fileName = parts[0] + "_" + versionDigits + tabletPrefix + ".zip";
		AssetFileDescriptor afd = null;
		AssetManager am = context.getApplicationContext().getAssets();
		try {
			afd = am.openFd("data/" + fileName);
			afd.getFileDescriptor();
			// Progress is measured against the asset's length.
			extractLibrary(parameters, new ProgressInputStream(new BufferedInputStream((afd.createInputStream()), 4096), (int)(afd.getLength())));
			afd.close();

			if (parts[0].equals("lib_extra_fonts")) {
				writeFontsVersion();
			}
			// A successful asset install returns before any network access.
			return;
		} catch (FileNotFoundException e) {
			// not provided in assets, download it from remote
		} catch (Exception e) {
			e.printStackTrace();

			CrashReporter.logException(e);
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A partial wake lock keeps the CPU running during the download; if it cannot be acquired,
		// the download goes ahead without it.
		PowerManager.WakeLock wl = null;
		try {
			Context applicationContext = context.getApplicationContext();
	        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
	        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
			wl.acquire();
		}catch (Exception e) {
			e.printStackTrace();

			CrashReporter.logException(e);
		}


		try {

			
			Request request = null;
			
			int mirrorIndex = 0;
			int retryCount = 0;
			// Each round tries every mirror in order; after the last one, up to 3 more rounds
			// start from the first mirror with a 500 ms pause, so two mirrors give at most 8
			// requests. HTTP failures and IOExceptions follow the same policy.
			while (true) {
				String targetUrl = LIB_PACK_URLS[mirrorIndex] + fileName;
				try {
					request = Request.create(context);
	
					request.setTimeout(15000);
					request.setDoInput(true);
					request.setDoOutput(true);
					request.addHeader("Connection", "close");
	
					request.setUserAgent(getUserAgent());
					
					request.get(targetUrl);
					
					request.logResponse();
	
					if (!request.isSuccessful()) {
						if (mirrorIndex < LIB_PACK_URLS.length - 1) {
							mirrorIndex++;
							continue;
						}
						if (retryCount < 3) {
							retryCount++;
							mirrorIndex = 0;
							Thread.sleep(500);
							continue;
						}
						String errorText = request.getReasonPhrase();
						// Once retries are used up, a not-found response gives the "server
						// unavailable" text, and other failures give the reason phrase or ".".
						if (request.isNotFound()) {
							throw new Exception(getString(R.string.error_server_unavailable));
						} else {
							if (errorText == null) errorText = ".";
							throw new Exception(errorText);
						}
					}
					// The content length may be -1, in which case ProgressInputStream reports no
					// progress.
					extractLibrary(parameters, new ProgressInputStream(request.getResponseStream(), request.getContentLength()));
					break;
				} catch (IOException e) {
					if (mirrorIndex < LIB_PACK_URLS.length - 1) {
						mirrorIndex++;
						continue;
					}
					if (retryCount < 3) {
						retryCount++;
						mirrorIndex = 0;
						Thread.sleep(500);
						continue;
					}
					// An IOException without a message is wrapped with the data transfer error
					// text so the user sees a readable message.
					if (e.getMessage() == null) {
						throw new Exception(getResources().getString(R.string.error_data_transfer), e);
					} else {
						throw e;
					}
				} finally {
					// The request is disconnected and cleared after every attempt, whether it
					// succeeded or failed.
					if (request != null) {
						request.disconnect();
					}
					request = null;
				}
			} // while
		} finally {
			if (wl != null) {
				try {
					wl.release();
				} catch (Exception e) {
					e.printStackTrace();

					CrashReporter.logException(e);
				}
			}
		}
		// Marks the fonts folder after a successful network install, matching the asset path
		// above.
		if (parts[0].equals("lib_extra_fonts")) {
			writeFontsVersion();
		}
		return;
	}

	/**
	 * Extracts entries under "phone/" into the pack's cache folder and entries under "sdcard/"
	 * into its files folder, e.g. "phone/libk2renderJNI.so" becomes cache/libk2renderJNI.so. Other
	 * entries, and paths that isInside says escape their folder, are skipped.
	 */
	private void extractLibrary(String parameters, InputStream inputStream) throws Exception {
		
		String[] parts = parameters.split("\\|");
		ZipInputStream zipStream = new ZipInputStream(inputStream);
		File fileCache = PrintHand.getCacheDir(parts[0]);
		File fileFiles = PrintHand.getFilesDir(parts[0]);
		byte[] buffer = new byte[4096];
		while (true) {
			ZipEntry jarEntry = zipStream.getNextEntry();
			if (jarEntry == null) {
				break;
			}
			File file;
			String path = jarEntry.getName();
			// check prefix
			if (path.startsWith("phone")) {
				path = path.substring(5);
				if (path.startsWith("/")) {
					file = new File(fileCache, path.substring(1));
					if (!FileUtils2.isInside(fileCache, file)) continue;
				} else {
					continue;
				}
			} else if (path.startsWith("sdcard")) {
				path = path.substring(6);
				if (path.startsWith("/")) {
					file = new File(fileFiles, path.substring(1));
					if (!FileUtils2.isInside(fileFiles, file)) continue;
				} else {
					continue;
				}
			} else {
				continue;
			}
			
			// A file whose modification time equals the entry time is skipped; setLastModified
			// below makes this hold on the next install.
			if (file.exists() && file.lastModified() == jarEntry.getTime()) {
				// file exists without any doubt
				continue;
			}
			if (jarEntry.isDirectory()) {
				if (file.exists() || file.mkdirs()) {
				} else {
					throw new Exception(getResources().getString(R.string.error_cant_make_directory) + " " + file.getAbsolutePath());
				}
			} else {
				// Copies until exactly the declared entry size is written; an early end of stream
				// throws the archive-end error.
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 16386);
				try {
					int writed = 0;
					while (writed != jarEntry.getSize()) {
						int count = zipStream.read(buffer);
						if (count > 0) {
							bufferedOutputStream.write(buffer, 0, count);
							writed += count;
						} else if (count == -1) {
							throw new Exception(getResources().getString(R.string.error_archive_end));
						}
					}
				} finally {
					bufferedOutputStream.close();
				}
			}
			file.setLastModified(jarEntry.getTime());
		}
		// The optional third part names a cache file to mark executable, first via
		// File.setExecutable through reflection and then via FileUtils.setPermissions if that
		// fails.
		if (parts.length > 2 && parts[2].length() > 0) {
			File file = new File(fileCache, parts[2]);
			boolean result = false;
	        try {
	        	Method setExecutableMethod = file.getClass().getMethod("setExecutable", boolean.class);
	        	Object arglist[] = new Object[1];
	        	arglist[0] = new Boolean(true);
	        	Object retobj = setExecutableMethod.invoke(file, arglist);
	     		result = ((Boolean)retobj).booleanValue();
	    	} catch (NoSuchMethodException e) {
	    		// method does not exist
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	PrintHand.errorReporter.reportException(e);
	        }
	        if (!result) { // setExecutable is missing or did not succeed
		    	FileUtils.setPermissions(file.getAbsolutePath(), 0100777, -1, -1);
	        }
		}
		// The stored version is what the install checks compare. It is written only after every
		// entry is extracted, so a failed extraction leaves the pack counted as missing.
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		prefsEditor.putString(parts[0], parts[1]);
		prefsEditor.commit();
	}

	/**
	 * Writes ".ver" into the fonts folder, which also gives areFontsInstalled at least one file
	 * there.
	 */
	private void writeFontsVersion() throws FileNotFoundException {
		File file = new File(PrintHand.getFilesDir("lib_extra_fonts"), ".ver");
		PrintWriter printWriter = new PrintWriter(file); 
		printWriter.print("1.0.1");
		printWriter.flush();
		printWriter.close();
	}

	

	
	/**
	 * The first true campaign flag picks the agent prefix, which is followed by the app version.
	 */
	public String getUserAgent() {
		String userAgent;
		if (PrintHand.isPartnerCampaign) {
			userAgent = "HM4Android " + ActivityUtil.getAppVersion(context);
		} else if (PrintHand.isSecondPartnerCampaign) {
			userAgent = "H2P4Android " + ActivityUtil.getAppVersion(context);
		} else {
			userAgent = "PH4Android IntentAPI " + ActivityUtil.getAppVersion(context);
		}
		return userAgent;
	}
	
	/**
	 * A Picture whose drawing is rendered by the engine on demand. Width and height are swapped
	 * for landscape pages, so a 612x792 target with a wider-than-tall page reports 792x612.
	 */
	public class PageRenderPicture extends Picture {

		private int pageNumber;
		private int pageWidth;
		private int pageHeight;
		private int dpi;
		private int targetWindth;
		private int targetHeight;
		private boolean landscape;
		private RectF bounds;

		public PageRenderPicture(int pageNumber, int pageWidth, int pageHeight, int dpi, int targetWindth, int targetHeight, RectF bounds) {
			super();
			this.pageNumber = pageNumber;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
			this.dpi = dpi;
			landscape = pageWidth > pageHeight ? true : false ;
			this.targetWindth = targetWindth;
			this.targetHeight = targetHeight;
			this.bounds = bounds;
		}

		@Override
		public int getWidth() {
			return landscape ? targetHeight : targetWindth;
		}

		@Override
		public int getHeight() {
			return landscape ? targetWindth : targetHeight;
		}


		@Override
		public void draw(Canvas canvas) {

			drawPage(canvas, true);
		}
		
		public void drawPage(Canvas canvas, boolean respectDpi) {
			canvas.save();
			try {
				float targetWidth = (float)this.getWidth();
				float targetHeight = (float)this.getHeight();
				// The identity matrix leaves returnedBounds equal to the target size.
				Matrix m = new Matrix();
				RectF returnedBounds = new RectF();
				m.mapRect(returnedBounds, new RectF(0, 0, targetWidth, targetHeight));
				float returnedPageWidth = returnedBounds.width();
				float returnedPageHeight = returnedBounds.height();
				float requestedPageWidth;
				float requestedPageHeight;
				if (targetWidth >= targetHeight) {
					// landscape picture: the longer side is requested as width
					if (returnedPageWidth < returnedPageHeight) {
						requestedPageWidth = returnedPageHeight;
						requestedPageHeight = returnedPageWidth;
					} else {
						requestedPageWidth = returnedPageWidth;
						requestedPageHeight = returnedPageHeight;
					}
				} else {
					// portrait picture: the shorter side is requested as width
					if (returnedPageWidth > returnedPageHeight) {
						requestedPageWidth = returnedPageHeight;
						requestedPageHeight = returnedPageWidth;
					} else {
						requestedPageWidth = returnedPageWidth;
						requestedPageHeight = returnedPageHeight;
					}
				}
				// Converts the page to inches and picks the zoom that fits both sides. For
				// example, 5100 px at 600 dpi is 8.5 in, and 100 * 792 / 8.5 ≈ 9318. Divided by
				// 100 that gives a display dpi of 93, which the halving loop keeps because it does
				// not exceed 600.
				float pageWidthInches = (float) pageWidth / dpi;
				float pageHeightInches = (float) pageHeight / dpi;
				float requestedDpi = 100 * requestedPageWidth / pageWidthInches;
				float requestedDpiVertical = 100 * requestedPageHeight / pageHeightInches;
				if (!(requestedDpi < requestedDpiVertical)) {
					requestedDpi = requestedDpiVertical;
				}
				int divider = 100;
				int dpiCopy = Math.round(requestedDpi / 100);
				if (respectDpi) {
					// halve the dpi until it does not exceed the dpi of the picture
					while (true) {
						dpiCopy = Math.round(requestedDpi / divider);
						if (dpiCopy <= this.dpi) {
							break;
						}
						divider *= 2;
					}
				}
				
				// One-element arrays hold the size read under the lock; they stay 0 if the engine
				// is not initialized.
				int[] resultWidth = new int[1]; 
				int[] resultHeight = new int[1];
				K2Render k2Render = PrintRenderer.this.k2Render;
				if (k2Render == null) return;
				synchronized (k2Render) {
					if (k2Render != null && k2Render.initialized) {
						k2Render.setDisplayDpi(dpiCopy);
						k2Render.getPageImageSize(pageNumber, 100);
						resultWidth[0] = k2Render.width;
						resultHeight[0] = k2Render.height;
					}
					int requestedPageImageSizeWidth = resultWidth[0];
					int requestedPageImageSizeHeight = resultHeight[0];

					canvas.translate(bounds.left, bounds.top);
					// When picture and page share an orientation, the canvas is scaled to fit the
					// target into the bounds and then the page image into the target, each by the
					// smaller ratio; otherwise the target's sides are swapped in both fits.
					if ((targetWidth >= targetHeight && requestedPageWidth >= requestedPageHeight) || (targetWidth < targetHeight && requestedPageWidth < requestedPageHeight)) {
						float scale = bounds.width() / targetWidth;
						float temp = bounds.height() / targetHeight;
						if (!(scale < temp)) scale = temp;
						canvas.scale(scale, scale);
						
						scale = targetWidth / requestedPageImageSizeWidth;
						temp = targetHeight / requestedPageImageSizeHeight;
						if (!(scale < temp)) scale = temp;
						canvas.scale(scale, scale);
					} else {
						
						float temp = bounds.width() / targetHeight;
						float scale = bounds.height() / targetWidth;
						if (!(temp < scale)) temp = scale;
						canvas.scale(temp, temp);
						
						temp = targetHeight / requestedPageImageSizeWidth;
						scale = targetWidth / requestedPageImageSizeHeight;
						if (!(temp < scale)) temp = scale;
						canvas.scale(temp, temp);
					}
					// The source covers the whole page image, so the clamps below keep the full
					// size.
					Rect src = new Rect(0, 0, requestedPageImageSizeWidth, requestedPageImageSizeHeight);
					int part_x = Math.round(src.left);
					// part_y entry is in px from top of the picture
					int part_y = Math.round(src.top);
					int part_width = Math.round(src.right - src.left);
					int part_height = Math.round(src.bottom - src.top);

					// The white fill is drawn after translate and scale, so it clears the whole
					// clip region.
					canvas.drawColor(0xFFFFFFFF); 
					
					if (part_x < 0) part_x = 0;
					if (part_y < 0) part_y = 0;
					if (part_x + part_width > requestedPageImageSizeWidth) part_width = requestedPageImageSizeWidth - part_x;
					if (part_y + part_height > requestedPageImageSizeHeight) part_height = requestedPageImageSizeHeight - part_y;
					
					if(part_width < 0 || part_height < 0) {
						return;
					}
					Paint paint = createPaint();
					// On a memory error the strip height is halved and the whole page is redrawn
					// from the top.
					int stripHeight = part_height;
					while (true) {
						try {
							Bitmap stripBitmap = Bitmap.createBitmap(part_width, stripHeight, Bitmap.Config.ARGB_8888);
							
							// Each strip is rendered at zoom 100 at its own offset and drawn at
							// that same offset on the scaled canvas.
							for (int stripOffset = 0; stripOffset < part_height; stripOffset += stripHeight) {
								int renderY = part_y + stripOffset;
								for (int imperfectX = 0; imperfectX < part_width; imperfectX += part_width) {
									int renderX = part_x + imperfectX;
									int cellWidth = imperfectX + part_width > part_width ? part_width - imperfectX : part_width;
									int cellHeight = stripOffset + stripHeight > part_height ? part_height - stripOffset : stripHeight;
									if (cellWidth < part_width && cellHeight < stripHeight) {
										stripBitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
									}
									
									if (k2Render != null && k2Render.initialized) {
										k2Render.createPageImage(pageNumber, 100, renderX, renderY, stripBitmap);
										canvas.drawBitmap(stripBitmap, renderX, renderY, paint);
									}
								}
							}
						} catch (OutOfMemoryError e) {
							// retry with smaller strips
							stripHeight /= 2;
							continue;
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				canvas.restore();
			}



		}

	};

	/**
	 * Closes the file and destroys the engine under its lock on a background thread, then clears
	 * the field, so later getBitmap and drawPage calls return early.
	 */
	@Override
	public void onFreeVersionBlocked() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if (k2Render != null) {
					synchronized (k2Render) {
						if (k2Render.initialized) {
							k2Render.closeFile();
							k2Render.destroy();
						}
					}
				}
				k2Render = null;				
			}
		}).start();
		
		
	}

	/**
	 * onDone follows a successful open; onError carries every failure from checking, installing,
	 * initializing or opening.
	 */
	public interface RenderCallback {
		
		public void onDone();
		public void onError(Result result);
	}
	
	/**
	 * Tells the callback which packs are installed; its answer says whether missing packs may be
	 * installed.
	 */
	private class LibraryCheckThread extends Thread {
		
		LibrariesReadyListener listener;

		public LibraryCheckThread(LibrariesReadyListener listener) {
			
			super();
			this.listener = listener;
		}

		@Override
		public void run() {
			

			boolean installK2Render = !isK2RenderInstalled();
			boolean installFonts = !areFontsInstalled();
			boolean install;
			
			try {
				install = callback.onRenderLibraryCheck(!installK2Render, !installFonts);
			} catch (RemoteException e) {
				e.printStackTrace();
				install = false;
			}
			
			// Without the engine the document cannot render, so a declined install is an error;
			// missing fonts alone with no install still go on to ready.
			if (installK2Render && !install) {
				Result result = Result.RENDERING_ERROR;
				ResultType resultType = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
				resultType.setMessage("rendering library is required to render document");
				result.setType(resultType);
				callback2.onError(result);
			} else if (install && (installK2Render || installFonts)) {
				
				// After installing, a fresh check thread re-reads preferences and disk before
				// declaring the packs ready.
				loadThread = new LibraryInstallThread(installK2Render, installFonts, new InstallCallback() {
					
					@Override
					public void onInstalled() {
						
						loadThread = new LibraryCheckThread(listener);
						executor.execute(loadThread);
					}
				});
				executor.execute(loadThread);
				
			} else {

				listener.onLibrariesReady();
			}
		}
	}
	
	private class RenderInitThread extends Thread {
		
		@Override
		public void run() {
			
			int memoryKb;
			int memTotalKb = 0;
			try {
				File fileK2Render = PrintHand.getCacheDir("lib_k2render");
				File file = new File(fileK2Render, "libk2renderJNI.so");
				if (!nativeLibLoaded) {
					System.load(file.getAbsolutePath());
					nativeLibLoaded = true;
				}
				AppState.collectGarbage();
		    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    	if (manager != null) {
		    		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		    		manager.getMemoryInfo(memoryInfo);
		    		// ActivityManager.MemoryInfo.availMem in bytes
		    		memoryKb = (int) (memoryInfo.availMem / 1024);
		    	} else {
		    		memoryKb = 0;
		    	}
			} catch (Exception e) {
				e.printStackTrace();

				CrashReporter.logException(e);
				memoryKb = 0;
			}

			// Reads the "MemTotal:" line, e.g. "MemTotal:  3900000 kB" yields 3900000.
			try {
				BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		        String memoryLine;
		        do {
		        	memoryLine = reader.readLine();
		        } while(memoryLine != null && !memoryLine.startsWith("MemTotal:"));
		        reader.close();
		        if (memoryLine != null) {
			        int index1 = memoryLine.indexOf(":");
			        int index2 = memoryLine.indexOf("kB");
			        if (index1 > 0 && (index2 > index1)) {
		        		memTotalKb = Integer.parseInt(memoryLine.substring(index1 + 1, index2).trim());
				    }
		        }
		    } catch (Exception e) {
		    	e.printStackTrace();
				CrashReporter.logException(e);
		    }					
			// The budget is the larger of available memory and total minus 64 MB, e.g. 3900000 -
			// 65536 = 3834464 KB beats 1500000.
			if (memTotalKb != -1) {
				if (memTotalKb - 64 * 1024 > memoryKb) {
					// Kb, remove 64 MB for android
					memoryKb = memTotalKb - 64 * 1024;
				}
			}
		    // set minimum limit to 16M even if system return less value
			if (memoryKb < 16 * 1024) memoryKb = 16 * 1024;
			
			// Starting at 3 means any exception before openFile is reported as a nonzero open
			// error.
			int openError = 3;
			try {
				if (k2Render == null) {
					k2Render = new K2Render(renderListener);
				}
				if (!k2Render.initialized) {
					if (PrintHand.getCampaignId().equals("knox")) {
						// The budget is passed in bytes, clamped to Integer.MAX_VALUE: 3834464 KB
						// is about 3.9e9 bytes, so it is clamped. One campaign id selects the
						// context cache directory instead of the shared one.
						k2Render.init((int) Math.min((long) memoryKb * 1024, Integer.MAX_VALUE), context.getCacheDir().getAbsolutePath(), getFontPaths());
					} else {
						k2Render.init((int) Math.min((long) memoryKb * 1024, Integer.MAX_VALUE), PrintHand.getCacheDirectory(false).getAbsolutePath(), getFontPaths());
					}
				}
				// Once set, getBitmap and drawPage start using the engine.
				k2Render.initialized = true;
				
				// Success is reported later through onFileOpened; this thread only reports
				// failures.
				openError = k2Render.openFile(filePath);
			} catch (Exception e) {

				CrashReporter.logException(e);
				e.printStackTrace();
			}

			if (openError != 0) {
				Result result = Result.RENDERING_ERROR;
				ResultType resultType = ResultType.ERROR_INTERNAL;
				resultType.setMessage(String.valueOf(openError));
				result.setType(resultType);
				callback2.onError(result);
			}
		}
	}
	
	public interface LibrariesReadyListener {
		
		public void onLibrariesReady();
	}
	
	public interface InstallCallback {
		
		public void onInstalled();
	}
	
	/**
	 * Installs the engine pack and then the fonts; the first exception stops the thread with an
	 * installation error, and onInstalled runs only if both steps succeed.
	 */
	class LibraryInstallThread extends Thread {
		
		private boolean installK2Render;
		private boolean installFonts;
		InstallCallback callback;
		
		public LibraryInstallThread(boolean k2render, boolean fonts, InstallCallback callback) {
			
			super();
			installK2Render = k2render;
			installFonts = fonts;
			this.callback = callback;
		}

		@Override
		public void run() {
			
			try {
				
				// The engine pack uses the tablet platform suffix and marks libk2renderJNI.so
				// executable.
				if (installK2Render) downloadLibrary("lib_k2render" + "|" + "1.21" + "|libk2renderJNI.so", true, false);
				if (installFonts) downloadLibrary("lib_extra_fonts" + "|" + "1.0.1", false, false);
				
			} catch (Exception e) {
				e.printStackTrace();

				Result result = Result.RENDERING_ERROR;
				ResultType resultType = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				callback2.onError(result);
				PrintHand.errorReporter.reportException(e);
				return;
			}

			callback.onInstalled();
		}
	}
	
	/**
	 * Counts the bytes read and sends the callback a whole-number percentage whenever it changes.
	 */
	class ProgressInputStream extends BufferedInputStream {
		
		private int totalSize;
		private int readedSize;
		private int lastPercent;

		public ProgressInputStream(InputStream inputStream, int totalSize) {
			super(inputStream, 4096);
			this.totalSize = totalSize;
			readedSize = 0;
			lastPercent = 0;
		}

		@Override
		public int read() throws IOException {

			int result = super.read();
			if (result != -1) {
				readedSize++;
				reportProgress();
			}
			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {

			// Delegates to the three-argument read so each byte is counted once.
			int returned = read(buffer, 0, buffer.length);
			return returned;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {

			int returned = super.read(buffer, offset, length);
			readedSize += returned;
			reportProgress();
			return returned;
		}

		/**
		 * The percentage is read * 100 / total, e.g. 250000 of 1000000 gives 25. Only changes are
		 * sent, and a total of -1 disables reporting.
		 */
		private void reportProgress() {

			if (totalSize != -1) {
				int _percent = readedSize * 100 / totalSize;
				if (_percent != lastPercent) {
					lastPercent = _percent;
					try {
						callback.onLibraryDownload(_percent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	


}
