/*
 * Exposes a bound Android service whose binder lets another app query the connected printer, read
 * and change its options, and submit print jobs. Jobs arrive in one of two ways. print takes an
 * IJob whose pages are rendered on demand by the client. printPHrendering takes a URI plus a MIME
 * type and renders it locally with PictureRendering or PrintRenderer. Progress from both paths
 * goes through the static jobEventForwarder into the static printCallback, so a client must call
 * setPrintCallback before printing to receive events. Printer lookups dereference
 * PrintHand.printServiceManager, which onServiceConnected creates when it is still null.
 */
package com.torrofen.printhand;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torrofen.CrashReporter;
import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.intentapi.IPrinterInfo;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.PrinterOption;
import com.torrofen.intentapi.PrinterOptionValue;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.rendering.PageRenderer;
import com.torrofen.printhand.rendering.PictureRendering;
import com.torrofen.printhand.rendering.PrintRenderer;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.PrintResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PrintingService extends Service implements ServiceConnection {
	
	/**
	 * Static, so the last IDocument passed to setDocument is held for the whole process rather
	 * than per binding.
	 */
	public static IDocument document;

	/**
	 * Only one callback exists; each setPrintCallback replaces the previous one, so every client's
	 * jobs report to whichever callback was set last.
	 */
	private static IPrintCallback printCallback;
	
	/**
	 * Adapts PrintProgressListener events to the client's IPrintCallback. Each method does nothing
	 * when no callback is set. Each also catches RemoteException, so a client that has gone away
	 * does not abort the print job.
	 */
	public static PrintProgressListener jobEventForwarder = new PrintProgressListener() {
		@Override
		public void onSending() {
			try{
				if (printCallback != null) printCallback.startingPrintJob();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onStart() {
			try{
				if (printCallback != null) printCallback.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onPageProgress(int page, int totalPages) {
			try{
				if (printCallback != null) printCallback.sendingPage(page, totalPages);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onPageStart(int page) {
			try{
				if (printCallback != null) printCallback.preparePage(page);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public boolean isCancelled() {
			try{
				// With no callback, or when the remote call fails, this reports not cancelled, so
				// printing continues.
				if (printCallback != null) return printCallback.needCancel();
				else return false;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		public void onSendingFinished() {
			try{
				if (printCallback != null) printCallback.finishingPrintJob();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinish(PrintResult result, int totalPages, int printedPages) {
			if(printCallback != null){
				try {
					// Converts between the two enum families by constant name. valueOf throws
					// IllegalArgumentException if a PrintResult or its type has no constant of the
					// same name. The message is copied separately because matching by name carries
					// no other data.
					Result resToTransfer = Result.valueOf(result.name());
					ResultType resTypeToTransfer = ResultType.valueOf(result.getType().name());
					resTypeToTransfer.setMessage(result.getType().getMessage()); 
					resToTransfer.setType(resTypeToTransfer);
					printCallback.finish(resToTransfer, printedPages);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * The two renderers are created lazily by whichever method needs them first, then reused by
	 * all later calls on this binder.
	 */
	private final IIntentAPI.Stub binder = new IIntentAPI.Stub() {
		
		PictureRendering pictureRendering;
		PrintRenderer printRenderer;
		
		// Synchronized because binder methods run on binder threads. A duplicate jobPath
		// overwrites the earlier job, and entries leave only through removePrintJob.
		Map<String,IJob> jobs = Collections.synchronizedMap(new HashMap<String,IJob>());
		
		// printPHrendering matches these lists by exact string equality. A type not listed here or
		// below, or one carrying parameters such as a charset, takes the error branch.
		String imageMimeTypes[] = {
			"image/png",
			"image/jpeg",
			"image/bmp",
			"image/jpg"
		};
		
		String documentMimeTypes[] = {
			"application/pdf",
			"text/plain",	
			"application/vnd.ms-word",
			"application/ms-word",
			"application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.ms-excel",
			"application/ms-excel",
			"application/msexcel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-powerpoint",
			"application/ms-powerpoint",
			"application/mspowerpoint",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/haansofthwp" };
		
		
		@Override
		public IPrinterInfo getCurrentPrinter() throws RemoteException {
			// Returns the same stub every time. Its methods look up the connected printer at call
			// time, so the answers follow printer changes.
			return printerInfoBinder;
		}

		@Override
		public boolean print(String jobPath, final IJob jobParam, int copies) throws RemoteException {
			Printer2 currentPrinter = PrintHand.printServiceManager.getConnectedPrinter();
			// Returning false here happens before the job is recorded or any callback fires.
			if (currentPrinter == null) return false;
			// Pages are lazy: a client job with getTotalPages() of 3 yields pages 0, 1 and 2. Each
			// page fetches its bitmap through renderPageFragment only when the printer asks for a
			// region.
			Vector<PrintPage> printPages = new Vector<PrintPage>();
			final IJob job = jobParam;
			for (int pageIndex = 0; pageIndex < job.getTotalPages(); pageIndex++) {
				final int fpageIndex = pageIndex; 
				printPages.add(new PrintPage() {
					@Override
					public Picture getPicture() {
						// Returning null means these pages offer only bitmaps, never a Picture.
						return null;
					}

					@Override
					public Bitmap getBitmap(Rect part) {
						Bitmap bitmap = null;
						try {
							bitmap = job.renderPageFragment(fpageIndex, part);
						} catch (RemoteException e) {
							// A failed remote render yields a null bitmap for that part, and the
							// job is not aborted.
							e.printStackTrace();
						}
						return bitmap;
					}
				});
			}
			// The job is recorded before the premium check, so a job refused below still appears
			// in getPrintJobs.
			jobs.put(jobPath, job);

			// The premium flag is read from default preferences under "premium" plus the package
			// name, and a missing entry counts as not premium.
			if (!PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).getBoolean("premium" + PrintHand.getContext().getPackageName(), false)) {
				// printers of type 2 may be used without premium
				boolean free = currentPrinter.getType() == 2;
				if (!free) {
					// The refusal is reported twice: through the client's finish callback with 0
					// printed pages, and as the false return value.
					PrintResult result = PrintResult.PRINTING_ERROR;
					result.setDetail(com.torrofen.printservice.Result.ERROR_FREE_VERSION);
					jobEventForwarder.onFinish(result, job.getTotalPages(), 0);
					return false;
				}
			}
			// Passing jobEventForwarder as the listener routes the printer's progress back to
			// printCallback.
			currentPrinter.submitPrintJob(jobPath, printPages, copies, jobEventForwarder);
			return true;
		}

		@Override
		public void setPrintCallback(IPrintCallback callback) throws RemoteException {
			printCallback = callback;
		}
		
		@Override
		public void setDocument(IDocument doc) throws RemoteException {
			document = doc;
		}

		@Override
		public void setLicense(String licenseCode, ISetLicenseCallback callback) {
			// The checker receives messageHandler, whose handling of message codes 0 and 1 is
			// defined below.
			new AppState.LicenseChecker(licenseCode, callback, messageHandler).start();
		}

		@Override
		public List<String> getPrintJobs() {
			List<String> list = new ArrayList<String>();
			list.addAll(jobs.keySet());
			return list;
		}

		@Override
		public void removePrintJob(String printJob) {
			jobs.remove(printJob);
		}

		@Override
		public List<PrintHandOption> getFilesOptions() {
			// Created with an empty job id when no print has created it yet.
			if(printRenderer == null){
				Context context = PrintingService.this.getApplicationContext();
				printRenderer = new PrintRenderer("", context);
			}
			
			List<PrintHandOption> options = new ArrayList<PrintHandOption>();
			for (XOption xOption : printRenderer.getOptions()) {
			    SparseArray<String> list = xOption.getValues();
			    // Values are read by keys 0 to size-1, which matches the layout that
			    // setFilesOptions builds with append(i, ...).
			    String[] value = new String[list.size()];
			    for (int j = 0; j < value.length; j++) {
				value[j] = list.get(j);
			    }
			    options.add(new PrintHandOption(xOption.getId(), xOption.getName(), value, xOption.getSelectedValue()));
			}
			return options;
		}

		@Override
		public List<PrintHandOption> getImagesOptions() {
			if(pictureRendering == null){
				Context context = PrintingService.this.getApplicationContext();
				pictureRendering = new PictureRendering("", context);
			}
			
			List<PrintHandOption> options = new ArrayList<PrintHandOption>();
			for(XOption xOption : pictureRendering.getOptions()){
				 SparseArray<String> list = xOption.getValues();
				    String[] value = new String[list.size()];
				    for (int j = 0; j < value.length; j++) {
					value[j] = list.get(j);
				    }
				    options.add(new PrintHandOption(xOption.getId(), xOption.getName(), value, xOption.getSelectedValue()));

			}
			return options;
		}

		@Override
		public void printPHrendering(String jobId, String mimeType, Uri uri) {
			
			// This local callback lets the renderers report through jobEventForwarder, which
			// reaches the client's printCallback. finish also converts the result by name, then
			// calls onFreeVersionBlocked on printRenderer when one exists, whichever renderer
			// produced the result.
			final IPrintCallback callback = new IPrintCallback.Stub(){

				@Override
				public void sendingPage(int page, int totalPage) throws RemoteException {
					jobEventForwarder.onPageProgress(page, totalPage);
				}

				@Override
				public void preparePage(int page) throws RemoteException {
					jobEventForwarder.onPageStart(page);
				}

				@Override
				public boolean needCancel() throws RemoteException {
					return jobEventForwarder.isCancelled();
				}

				@Override
				public void finishingPrintJob() throws RemoteException {
					jobEventForwarder.onSendingFinished();
				}

				@Override
				public void finish(Result result, int printedPages) throws RemoteException {
					if(printCallback != null){
						try {
							Result resToTransfer = Result.valueOf(result.name());
							ResultType resTypeToTransfer = ResultType.valueOf(result.getType().name());
							resTypeToTransfer.setMessage(result.getType().getMessage());
							resToTransfer.setType(resTypeToTransfer);
							printCallback.finish(resToTransfer, printedPages);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if(printRenderer != null){
						printRenderer.onFreeVersionBlocked();
					}
				}

				@Override
				public void startingPrintJob() throws RemoteException {
					jobEventForwarder.onSending();
				}

				@Override
				public void start() throws RemoteException {
					jobEventForwarder.onStart();
				}
				
				
			};
			
			// If a renderer already exists it is reused, so it keeps the jobId it was first
			// created with, possibly an empty one from an options call.
			if(Arrays.asList(imageMimeTypes).contains(mimeType)){
				if(pictureRendering == null){
					Context context = PrintingService.this.getApplicationContext();
					pictureRendering = new PictureRendering(jobId, context);
				}
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(uri);
				// The single URI is passed as a one-element list.
				pictureRendering.setSources(false, null, null, null, uris);
				pictureRendering.printAsync(callback);
			}
			
			if(Arrays.asList(documentMimeTypes).contains(mimeType)){
				if(printRenderer == null){
					Context context = PrintingService.this.getApplicationContext();
					printRenderer = new PrintRenderer(jobId, context);
				}
				// Opening is asynchronous. Printing starts only from onDone, and a failed open
				// reports through onError instead.
				printRenderer.open(uri, callback, new PrintRenderer.RenderCallback() {
					
					@Override
					public void onError(Result result) {
						try {
							// If delivering the error through the local callback fails, an
							// internal-error finish with 0 pages is sent through jobEventForwarder
							// instead.
							callback.finish(result, 0);
						} catch (RemoteException e) {
							e.printStackTrace();
							PrintResult printResult = PrintResult.PRINTING_ERROR;
							printResult.setDetail(com.torrofen.printservice.Result.ERROR_INTERNAL);
							jobEventForwarder.onFinish(printResult, 0, 0);
						}
					}
					
					@Override
					public void onDone() {
						try {
							printRenderer.printAsync(callback);
						} catch (Exception e) {
							e.printStackTrace();
							PrintResult printResult = PrintResult.PRINTING_ERROR;
							printResult.setDetail(com.torrofen.printservice.Result.ERROR_INTERNAL);
							jobEventForwarder.onFinish(printResult, 0, 0);
						}
						
					}
				});
			}
			
			// An unsupported MIME type throws nothing to the caller. The client only receives an
			// internal-error finish with 0 pages.
			if(!Arrays.asList(imageMimeTypes).contains(mimeType) && !Arrays.asList(documentMimeTypes).contains(mimeType)){
				PrintResult printResult = PrintResult.PRINTING_ERROR;
				printResult.setDetail(com.torrofen.printservice.Result.ERROR_INTERNAL);
				jobEventForwarder.onFinish(printResult, 0, 0);
			}
		}

		@Override
		public void setFilesOptions(List<PrintHandOption> options) {
			if(printRenderer == null){
				Context context = PrintingService.this.getApplicationContext();
				printRenderer = new PrintRenderer("", context);
			}

			List<XOption> optionsList = new ArrayList<XOption>();
			// Each option's values are keyed 0 to n-1. The selected index is the position of the
			// chosen value, for example values ["A4", "Letter"] with value "Letter" give
			// setValue(1), or -1 when the value is not in the list.
			for (PrintHandOption option : options){
				SparseArray<String> sparseArray = new SparseArray<String>();
				for(int i = 0; i < option.getValuesList().size(); i++){
					sparseArray.append(i, option.getValuesList().get(i));
				}
				XOption xOption = new XOption(option.getId(), option.getName(), sparseArray);
				xOption.setValue(option.getValuesList().indexOf(option.getValue()));
				optionsList.add(xOption);
			}
			printRenderer.applyOptions(optionsList);
		}

		@Override
		public void setImagesOptions(List<PrintHandOption> options) {
			if(pictureRendering == null){
				Context context = PrintingService.this.getApplicationContext();
				pictureRendering = new PictureRendering("", context);
			}
			
			List<XOption> optionsList = new ArrayList<XOption>();
			for (PrintHandOption option : options){
				SparseArray<String> sparseArray = new SparseArray<String>();
				for(int i = 0; i < option.getValuesList().size(); i++){
					sparseArray.append(i, option.getValuesList().get(i));
				}
				XOption xOption = new XOption(option.getId(), option.getName(), sparseArray);
				xOption.setValue(option.getValuesList().indexOf(option.getValue()));
				optionsList.add(xOption);

			}
			
			pictureRendering.applyOptions(optionsList);
		}

		@Override
		public void setServiceCallback(IServiceCallback callback) {
			// Stored through a static setter on PageRenderer rather than on this service.
			PageRenderer.setCallback(callback);
		}
		
		@Override
		public boolean checkPremium() {
			if (VendorCheck.isVendorEdition()) PrintHand.checkPremiumSid();
			PrintHand.checkPremiumSid();
			// The premium state is refreshed before it is read, so the answer reflects the check
			// just made.
			return PrintHand.isPremium();
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * handleMessage runs there.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					SharedPreferences.Editor editor9 = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
					SharedPreferences.Editor editor10 = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
					// substring(4, 19) requires a package name of at least 19 characters,
					// otherwise it throws StringIndexOutOfBoundsException.
					editor10.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
					editor10.commit();
					PrintHand.setPremium(true);
					messageHandler.sendEmptyMessage(12);
					break;
				case 1:
					messageHandler.sendEmptyMessage(12);
					break;
			}
		}
	};
	
	
	
	/**
	 * Every method returns null, or -1 for getType, when no printer is connected.
	 */
	private final IPrinterInfo.Stub printerInfoBinder = new IPrinterInfo.Stub() {
		
		@Override
		public String getName() throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			String name = null;
			if (printer != null) name = printer.getTitle();
			return name;
		}
		
		@Override
		public String getDescription() throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			String description = null;
			if (printer != null) description = printer.getDescription();
			return description;
		}

		@Override
		public String getOwner() throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			String owner = null;
			if (printer != null) owner = printer.getOwnerName();
			return owner;
		}

		@Override
		public int getType() throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			int type = -1;
			if (printer != null) type = printer.getType();
			return type;
		}
		
		
		@Override
		public PrinterOptionValue getOptionValue(PrinterOption poIn) throws RemoteException {
			PrinterOptionValue value = null;
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				for (PrinterOption2 option : printer.getOptionItems()) {
					// Options are matched by id only. The first match wins, and an unknown id
					// leaves the result null.
					if (option.getId().equals(poIn.getId())) {
						ParameterValue parameterValue = printer.getOptionValue(option);
						value = new PrinterOptionValue(parameterValue.getId(), parameterValue.getTitle());
						break;
					}
				}
			}
			return value;
		}

		@Override
		public List<PrinterOptionValue> getOptionValueList(PrinterOption poIn)throws RemoteException {
			// null covers both "no printer" and "unknown option", while an empty list means the
			// option exists but has no values.
			List<PrinterOptionValue> values = null;
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				for (PrinterOption2 option : printer.getOptionItems()) {
					if (option.getId().equals(poIn.getId())) {
						values = new ArrayList<PrinterOptionValue>();
						for (ParameterValue parameterValue : printer.getOptionValues(option)) {
							values.add(new PrinterOptionValue(parameterValue.getId(), parameterValue.getTitle()));
						}
						break;
					}
				}
			}
			return values;
		}

		@Override
		public List<PrinterOption> getOptions() throws RemoteException {
			List<PrinterOption> options = null;
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				options = new ArrayList<PrinterOption>();
				for (PrinterOption2 option : printer.getOptionItems()) {
					options.add(new PrinterOption(option.getId(), option.getName()));
				}
			}
			return options;
		}

		@Override
		public boolean setOption(PrinterOption poIn, PrinterOptionValue povIn)throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				for (PrinterOption2 option : printer.getOptionItems()) {
					if (option.getId().equals(poIn.getId())) {
						for (ParameterValue parameterValue : printer.getOptionValues(option)) {
							if (parameterValue.getId().equals(povIn.getId())) {
								try {
									// Returns the printer's own result for the first matching
									// value. An exception there is logged, the search continues,
									// and the method returns false if no call succeeds.
									return printer.setOptionValue(option, parameterValue);
								} catch (Exception e) {
									CrashReporter.logException(e);
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			return false;
		}
		
		@Override
		public IPrinterContext getPrinterContext() throws RemoteException {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			IPrinterContext printerContext = null;
			if (printer != null) {
				try {
					// The stub reads from this one PageSetup object and does not look it up again
					// on each call. Any failure while building it leaves the result null.
					final PageSetup pageSetup = printer.getParameterGroup();
					printerContext = new IPrinterContext.Stub() {
						@Override
						public Rect getImageArea() throws RemoteException {
							return pageSetup.getPrintArea();
						}
	
						@Override
						public int getHResolution() throws RemoteException {
							return pageSetup.getHorizontalDpi();
						}
	
						@Override
						public int getPaperHeight() throws RemoteException {
							return pageSetup.getHeight();
						}
	
						@Override
						public int getPaperWidth() throws RemoteException {
							return pageSetup.getWidth();
						}
	
						@Override
						public int getVResolution() throws RemoteException {
							return pageSetup.getVerticalDpi();
						}
					};
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return printerContext;
		}
		
		
	};
	
	
	
	public PrintingService() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client that binds receives this same binder instance and therefore shares its
		// renderers and job map.
		return binder;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// errorReporter is created first because the PrinterManager constructor takes it.
		if (PrintHand.errorReporter == null) PrintHand.errorReporter = new PrintHand.ErrorReporter();
		if (PrintHand.printServiceManager == null) PrintHand.printServiceManager = new PrinterManager(getApplicationContext(), PrintHand.errorReporter);
	}
}
