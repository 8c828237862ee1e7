/*
 * Base class for renderers that turn a document into printable pages and send them to the
 * connected printer. Construction builds the option objects and their labels in initOptions, then
 * overlays values stored in the default SharedPreferences under getPreferenceKey. applyOptions
 * reloads those stored values and lays caller-chosen values on top of them. printAsync queues a
 * single job on a shared one-thread executor. The job checks the printer and the premium flag,
 * asks the subclass's createPage for each of pageCount pages at the printer's size and resolution,
 * submits them, and relays every progress event to an IPrintCallback. The executor, the service
 * callback, the default page size and printableAreaOption are static, so all instances share them.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.XOption;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PageRenderer {
	protected Context context;
	/**
	 * Number of pages printAsync asks createPage for. It is zero unless a subclass sets it, and
	 * zero leads to an empty job.
	 */
	protected int pageCount;
	protected String preferenceKey;

	/**
	 * Static, so every new renderer replaces the instance left by the previous one.
	 */
	public static XOption printableAreaOption;
	/**
	 * The list that getOptions, applyOptions and the preference loaders work on. The base
	 * initOptions leaves it empty and adds none of the options it builds.
	 */
	protected ArrayList<XOption> options;
	protected ContextType printerType;

	protected CharSequence[] orientationLabels;
	protected CharSequence[] marginLabels;
	protected CharSequence[] scaleLabels;
	protected CharSequence[] colorLabels;

	protected XOption orientationOption;
	protected XOption colorOption;
	protected XOption columnsOption;
	protected float marginValues[];

	protected static IServiceCallback callback;
	/**
	 * Fallback page size used by printAsync when the printer's parameter group cannot be read.
	 */
	public static int pageWidth = 792;
	public static int pageHeight = 612;
	public static boolean useDefaultSize = true;

	/**
	 * One core thread, one maximum thread and an unbounded queue, so print jobs from every
	 * renderer run one at a time in submission order.
	 */
	protected static LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	protected static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, taskQueue);

	protected static float defaultScale = 0.77f;

	/**
	 * initOptions and loadPreferences run before any subclass constructor body. Overrides of them,
	 * or of getPreferenceKey, must therefore not rely on fields that the subclass constructor
	 * assigns.
	 */
	public PageRenderer(String path, Context context) {
		this.context = context;
		initOptions();
		loadPreferences();
	}

	/**
	 * Each call returns a new Paint: antialiasing and dithering off, bitmap filtering, linear and
	 * subpixel text on.
	 */
	protected final Paint createPaint() {
		final Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setLinearText(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		return paint;
	}


	public static void setCallback(IServiceCallback callback) {
		PageRenderer.callback = callback;
	}
	
	protected Resources getResources() {
		return context.getResources();
	}

	protected String getString(int resid) {
		return context.getString(resid);
	}
	
	protected void initOptions() {
		options = new ArrayList<XOption>();
		// Orientation values are the label indices 0 auto, 1 portrait and 2 landscape, and the
		// option defaults to 0.
		orientationLabels = new CharSequence[] {
				getResources().getString(R.string.label_page_orientation_auto),
				getResources().getString(R.string.label_page_orientation_portrait),
				getResources().getString(R.string.label_page_orientation_landscape)
		};
		marginLabels = new CharSequence[] {
				getResources().getString(R.string.label_page_margins_no),
				"1/4\"",
				"1/3\"",
				"1/2\""};
		scaleLabels = new CharSequence[] {
				getResources().getString(R.string.label_fit_to_paper_size),
				getResources().getString(R.string.label_fit_to_printable_area) };
		colorLabels = new CharSequence[] {
				getResources().getString(R.string.label_color_option),
				getResources().getString(R.string.label_grayscale) };
		// One SparseArray is refilled for each of the four options, with clear() called between
		// them.
		SparseArray<String> values = new SparseArray<String>(orientationLabels.length);
		for (int i = 0; i < orientationLabels.length; i++) {
			values.put(i, orientationLabels[i].toString());
		}
		orientationOption = new XOption("orientation", getResources().getString(R.string.label_page_orientation), values);
		orientationOption.setValue(0);
		// Matches marginLabels by index: 0, 1/4, 1/3 and 1/2.
		marginValues = new float[] { 0f, 0.25f, 1f / 3f, 0.5f };
		values.clear();

		for (int i = 0; i < scaleLabels.length; i++) {
			values.put(i, scaleLabels[i].toString());
		}
		printableAreaOption = new XOption("scale", getString(R.string.label_printable_area), values);
		printableAreaOption.setValue(0);
		values.clear();
		for (int i = 0; i < colorLabels.length; i++) {
			values.put(i, colorLabels[i].toString());
		}
		colorOption = new XOption("color", getString(R.string.label_color), values);
		colorOption.setValue(0);
		values.clear();
		// Values 0 to 4 are labelled "1" to "5", so stored value 2 shows as "3" columns. The
		// default is 0, shown as one column.
		for (int i = 0; i < 5; i++) {
			values.put(i, String.valueOf(i + 1));
		}
		columnsOption = new XOption("columns", getString(R.string.label_columns), values);
		columnsOption.setValue(0);
	}

	public ArrayList<XOption> getOptions() {
		return options;
	}

	/**
	 * A given option whose id matches no entry in this.options is ignored. Values are copied by
	 * id, so the given list's own objects are never stored.
	 */
	public void applyOptions(List<XOption> options) {
		// Stored preferences are reapplied first, so the values given here replace them.
		reloadPreferences();
		for (XOption given : options) {
			for (int i = 0; i < this.options.size(); i++) {
				XOption option = this.options.get(i);
				if (option.getId().equals(given.getId()) ) {
					option.setValue(given.getValue());
				}
			}
		}

	}
	
	/**
	 * The stored string alternates ids and integer values separated by ";". For example,
	 * "orientation;2;color;1" sets orientation to 2 and color to 1 when those ids are in options.
	 * An empty or missing entry changes nothing. A trailing id with no value, or a value that is
	 * not a number, throws out of the constructor.
	 */
	protected void loadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String stored = sharedPreferences.getString(getPreferenceKey(), "");
		if (!stored.equals("")) {
			String[] pairs = stored.split(";");
			for (int i = 0; i < pairs.length; i += 2)
				for (int j = 0; j < options.size(); j++) {
					// The value is set only when it differs from the current one.
					if (options.get(j).getId().equals(pairs[i]) && options.get(j).getValue() != Integer.parseInt(pairs[i + 1])) {
						options.get(j).setValue(Integer.parseInt(pairs[i + 1]));
					}
				}
		}
	}

	/**
	 * Same parsing as loadPreferences. applyOptions calls it so that stored values are restored
	 * before the caller's values are applied.
	 */
	protected void reloadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String stored = sharedPreferences.getString(getPreferenceKey(), "");
		if (!stored.equals("")) {
			String[] pairs = stored.split(";");
			for (int i = 0; i < pairs.length; i += 2)
				for (int j = 0; j < options.size(); j++) {
					if (options.get(j).getId().equals(pairs[i]) && options.get(j).getValue() != Integer.parseInt(pairs[i + 1])) {
						options.get(j).setValue(Integer.parseInt(pairs[i + 1]));
					}
				}
		}
	}

	/**
	 * Renders all pages and sends them to the current printer on a background executor
	 * @param printCallback {@link IPrintCallback}
	 */
	public void printAsync(final IPrintCallback printCallback) {
		// The Thread object is never started. The executor runs its run() on its own single worker
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				// With no connected printer, the callback receives PRINTING_ERROR typed as
				// ERROR_PRINTER_NOT_INSTALLED, with 0 printed pages.
				if (printer == null) {
					Result result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_PRINTER_NOT_INSTALLED);
					try {
						printCallback.finish(result, 0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (!sp.getBoolean("premium" + PrintHand.getContext().getPackageName(), false) 
						&& printer.getType() != 2) {
					PrintResult printResult = PrintResult.PRINTING_ERROR;
					printResult.setDetail(com.torrofen.printservice.Result.ERROR_FREE_VERSION);
					PrintingService.jobEventForwarder.onFinish(printResult, 0, 0);
					onFreeVersionBlocked();
				} else {
					// Defaults are the static page size and 96 dpi. Parameters are read in the
					// order dpiX, dpiY, height, width. If getHeight throws, both dpi values are
					// already taken from the printer, while the height and width keep their
					// defaults.
					int printerPageWidth = pageWidth;
					int printerPageHeight = pageHeight;
					int dpiX = 96;
					int dpiY = 96;
					try {
						dpiX = printer.getParameterGroup().getHorizontalDpi();
						dpiY = printer.getParameterGroup().getVerticalDpi();
						printerPageHeight = printer.getParameterGroup().getHeight();
						printerPageWidth = printer.getParameterGroup().getWidth();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
					// Every page is rendered on the worker thread before submission, in order from
					// 0 to pageCount-1.
					Vector<PrintPage> pages = new Vector<PrintPage>(1);

					for (int i = 0; i < pageCount; i++) {
						pages.add(createPage(i, printerPageWidth, printerPageHeight, dpiX, dpiY));
					}
	
					// Each listener method forwards to printCallback only when it is non-null.
					// Each also swallows exceptions, so a failing callback does not stop the job.
					printer.submitPrintJob("PH intent API page", pages, 1, new PrintProgressListener() {

						@Override
						public void onStart() {
							try {
								if (printCallback != null) {
									printCallback.startingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onSending() {
							try {
								if (printCallback != null) {
									printCallback.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onPageProgress(int currentPage, int pagesCount) {
							try {
								if (printCallback != null) {
									printCallback.sendingPage(currentPage, pagesCount);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onPageStart(int page) {
							try {
								if (printCallback != null) {
									printCallback.preparePage(page);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public boolean isCancelled() {
							// Returns false when there is no callback or when asking it fails, so
							// the job then runs on.
							try {
								if (printCallback != null) {
									return printCallback.needCancel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return false;
						}

						@Override
						public void onSendingFinished() {
							try {
								if (printCallback != null) {
									printCallback.finishingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFinish(PrintResult printResult, int totalPages, int printedPages) {
							// The printservice result and type are mapped to the intent API enums
							// by constant name. A name with no match in Result or ResultType
							// throws IllegalArgumentException here, before the callback is
							// reached.
							Result result = Result.valueOf(printResult.name());
							ResultType type = ResultType.valueOf(printResult.getType().name());
							type.setMessage(printResult.getType().getMessage());
							result.setType(type);
							try {
								if (printCallback != null) {
									printCallback.finish(result, printedPages);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

			}
		});
		executor.execute(thread);
	}
	
	/**
	 * Creates page to print
	 * @param pageNumber index of page (starts from 0)
	 * @param pageWidth_pt printable area width
	 * @param pageHeight_pt printable area height
	 * @param dpiX X resolution
	 * @param dpiY Y resolution
	 * @return {@link PrintPage}
	 */
	protected abstract PrintPage createPage(int pageNumber, int pageWidth_pt, int pageHeight_pt, int dpiX, int dpiY);
	
	/**
	 * Perform actions after unsuccessfull attempting to print in free version
	 */
	protected void onFreeVersionBlocked() {}

	/**
	 * Returns the preferenceKey field, which is null unless a subclass sets it. It is first called
	 * from the constructor through loadPreferences.
	 */
	protected String getPreferenceKey() {
		return preferenceKey;
	}
}
