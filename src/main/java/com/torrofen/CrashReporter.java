/*
 * Records uncaught and reported exceptions as report files and uploads them in the background.
 * init runs once: it captures package and device details, installs a default uncaught-exception
 * handler that writes a report before handing off to the earlier handler, and starts an uploader
 * thread. writeReport builds a JSON-like text with unquoted keys, saveReport stores it as a form
 * body in a .tmp file renamed to .dat, and the uploader posts each .dat file. The uploader waits
 * on reporterThread as a monitor, and writeReport wakes it after saving. A 32 KB reserve is freed
 * before each write and taken again afterwards.
 */
package com.torrofen;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.security.Request;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

public final class CrashReporter {

	/**
	 * Written as the project_id form field at the start of every saved report.
	 */
	private static long projectId;
	private static File reportDir;
	private static String packageName;
	private static String versionName;
	private static String deviceModel;
	private static String osVersion;

	/**
	 * Non-null once init has run, which makes later init calls no-ops; also the monitor the
	 * uploader waits on and writeReport notifies.
	 */
	private static Thread reporterThread;

	// memory reserve released before a report is written, so a report can still be written in an OOM state
	private static byte[] reportBuffer;

	public static synchronized void init(final Context context, long projectId) {
		// A second init call changes nothing, even with a different projectId.
		if (reporterThread == null) {
			CrashReporter.projectId = projectId;
			reportDir = context.getDir("crash_reports", Context.MODE_PRIVATE);

			packageName = context.getPackageName();
			try {
				versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException exception) {
				exception.printStackTrace();
			}
			deviceModel = android.os.Build.MODEL;
			osVersion = android.os.Build.VERSION.RELEASE;
			try {
				// Read by reflection, so a missing field is skipped and osVersion keeps only the
				// release; e.g. release "4.4" and ABI "x86" give "4.4 x86".
				String cpuAbi = (String) android.os.Build.class.getField("CPU_ABI").get(null);
				if (cpuAbi != null && cpuAbi.length() > 0) {
					osVersion = osVersion + " " + cpuAbi;
				}
			} catch (NoSuchFieldException exception) {
				// skip
			} catch (Exception exception) {
				exception.printStackTrace();
				logException(exception);
			}
			allocateBuffer();

			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				// Captured when the handler object is built, before
				// setDefaultUncaughtExceptionHandler replaces it, so crashes still reach the
				// earlier handler.
				private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

				@Override
				public void uncaughtException(Thread thread, Throwable exception) {
					// The finally block passes the crash on to the earlier handler even if writing
					// the report fails.
					try {
						writeReport(true, exception, null);
					} finally {
						if (previousHandler != null) {
							previousHandler.uncaughtException(thread, exception);
						}
					}
				}

			});

			reporterThread = new Thread() {
				@Override
				public void run() {
					boolean uploaded;
					// Each pass uploads every .dat file; .tmp files are still being written and
					// are ignored.
					while (true) {
						uploaded = false;
						if (reportDir.exists()) {
							File[] reports = reportDir.listFiles();
							if (reports != null) {
								for (int i = 0; i < reports.length; i++) {
									if (reports[i].getName().endsWith(".dat")) {
										if (uploadReport(reports[i])) {
											uploaded = true;
										}
									}
								}
							}
						}
						// Waits only after a pass with no upload, for up to 300000 ms (5 minutes)
						// or until writeReport's notifyAll; an interrupt ends the thread.
						if (!uploaded) {
							synchronized (reporterThread) {
								try {
									reporterThread.wait(300000);
								} catch (InterruptedException interrupted) {
									break;
								}
							}
						}
					}
				}
			};
			reporterThread.start();
		}
	}

	/**
	 * Non-fatal report: force_close is written as 0.
	 */
	public static void logException(Throwable exception) {
		writeReport(false, exception, null);
	}

	public static void logExceptionWithInfo(Throwable exception, String info) {
		writeReport(false, exception, info);
	}

	/**
	 * Static synchronized, so reports are written one at a time; the reserve is freed first so the
	 * builder can allocate even under memory pressure.
	 */
	private static synchronized void writeReport(boolean force, Throwable exception, String info) {
		releaseBuffer();
		try {
			StringBuffer json = new StringBuffer(4096);
			json.append("{");
			json.append("protocol_version:").append(1);
			json.append(",");
			json.append("date:").append(System.currentTimeMillis());
			json.append(",");
			appendJsonField(json, "version", osVersion);
			json.append(",");
			appendJsonField(json, "model", deviceModel);
			json.append(",");
			appendJsonField(json, "package_name", packageName);
			json.append(",");
			appendJsonField(json, "package_version", versionName);
			json.append(",");
			json.append("force_close:").append(force ? 1 : 0);
			json.append(",");
			json.append("exceptions:[");
			boolean firstCauseIteration = true;
			// Walks the cause chain, one exceptions entry per throwable; e.g. a RuntimeException
			// caused by an IOException yields two entries, comma-separated.
			do {
				if (!firstCauseIteration) {
					json.append(",");
				} else {
					firstCauseIteration = false;
				}
				json.append("{");
				appendJsonField(json, "name", exception.getClass().getName());
				json.append(",");
				appendJsonField(json, "message", exception.getMessage());
				json.append(",stacktrace:[");
				StackTraceElement[] stackTrace = exception.getStackTrace();
				for (int i = 0; i < stackTrace.length; i++) {
					if (i > 0) {
						json.append(",");
					}
					json.append("{");
					appendJsonField(json, "class_name", stackTrace[i].getClassName());
					json.append(",");
					appendJsonField(json, "method_name", stackTrace[i].getMethodName());
					json.append(",");
					appendJsonField(json, "file_name", stackTrace[i].getFileName());
					json.append(",");
					// Appended unquoted; StackTraceElement reports negative numbers when the line
					// is unknown or the method is native.
					json.append("line_number:").append(stackTrace[i].getLineNumber());
					json.append("}");
				}
				json.append("]");
				json.append("}");
				exception = exception.getCause();
			} while (exception != null);
			json.append("]");
			if (info != null) {
				json.append(",");
				appendJsonField(json, "info", info);
			}
			json.append("}");

			saveReport(json.toString());

			// Wakes the uploader so a new report is sent without waiting out the 5-minute pause.
			synchronized (reporterThread) {
				reporterThread.notifyAll();
			}
		} catch (Throwable exc) {
			if (!PrintHand.getCampaignId().equals("denovix")) { 
				exc.printStackTrace();
			}
		}
		allocateBuffer();
	}

	/**
	 * Posts the saved file as the request body with a 5 s timeout to a base URL taken from a
	 * system property or a default. Returns true only on success; failures leave the file for the
	 * next pass.
	 */
	private static boolean uploadReport(File report) {
		Request httpUpload = null;
		try {
			httpUpload = Request.create(PrintHand.getContext());
			httpUpload.setTimeout(5000);
			httpUpload.setDoOutput(true);
			httpUpload.addHeader("Connection", "close");
			httpUpload.addHeader("Content-Type", "application/x-www-form-urlencoded");
			httpUpload.setRequestFile(report);
			httpUpload.post(System.getProperty(PrinterManager.SERVER_SETTING, "http://ueh.example") + "/errors/report.ashx");
			httpUpload.logResponse();
			if (httpUpload.isSuccessful()) {
				// delete the report only on success, so it is sent again later otherwise
				report.delete();
				return true;
			} else {
				return false;
			}
		} catch (Exception exception) {
			if (!PrintHand.getCampaignId().equals("denovix")) { 
				exception.printStackTrace();
			}
			return false;
		} finally {
			if (httpUpload != null) {
				// Runs on success, failure and exception alike.
				httpUpload.disconnect();
			}
		}
	}

	// writes to a temporary file first, so the uploader never picks up a partial report
	private static void saveReport(String json) {
		OutputStream stream = null;
		File tempFile = null;
		try {
			if (!reportDir.exists()) {
				reportDir.mkdirs();
			}
			// The name is the hex hash of the text, so two reports with equal text get the same
			// file name.
			String fileName = Integer.toHexString(json.hashCode());
			tempFile = new File(reportDir, fileName + ".tmp");
			File jsonFile = new File(reportDir, fileName + ".dat");
			stream = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);
			stream.write("project_id=".getBytes());
			stream.write(String.valueOf(projectId).getBytes());
			stream.write("&data=".getBytes());
			// The body is "project_id=<id>&data=<encoded text>"; e.g. id 7 gives
			// "project_id=7&data=%7Bprotocol_version%3A1...".
			stream.write(URLEncoder.encode(json).getBytes());
			stream.close();
			// Cleared so the catch block does not close the stream a second time.
			stream = null;
			// The .dat name appears only after the full body is written and closed.
			tempFile.renameTo(jsonFile);
		} catch (IOException exception) {
			exception.printStackTrace();
			// On a write failure the stream is closed and the partial .tmp file is removed.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException closeException) {
					// skip
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Parallel arrays: a character at index j becomes a backslash plus escapeReplacements[j]; e.g.
	 * a newline becomes \n.
	 */
	private static char[] escapeChars = new char[] { '"', '\\', '/', '\b', '\f', '\n', '\r', '\t' };
	private static char[] escapeReplacements = new char[] { '"', '\\', '/', 'b', 'f', 'n', 'r', 't' };

	private static void appendJsonField(StringBuffer stringBuffer, String name, String value) {
		stringBuffer.append(name);
		stringBuffer.append(":\"");
		escapeJavaScript(stringBuffer, value);
		stringBuffer.append("\"");
	}

	/**
	 * Copies runs of plain characters in one append each; e.g. a"b appends "a", then \", then "b".
	 * A null value appends nothing, so the field reads "".
	 */
	private static void escapeJavaScript(StringBuffer out, String str) {
		if (str == null) {
			return;
		}
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		int start = 0;
		for (int i = 0; i < chars.length; i++) {
			int index = -1;
			for (int j = 0; j < escapeChars.length; j++) {
				if (chars[i] == escapeChars[j]) {
					index = j;
					break;
				}
			}
			if (index != -1) {
				out.append(chars, start, i - start);
				out.append('\\');
				out.append(escapeReplacements[index]);
				start = i + 1;
			}
		}
		out.append(chars, start, chars.length - start);
	}

	/**
	 * Allocates only when no reserve is held; an OutOfMemoryError leaves it null, and the next
	 * call tries again.
	 */
	private static void allocateBuffer() {
		if (reportBuffer == null) {
			byte[] buffer = null;
			try {
				buffer = new byte[32 * 1024];
			} catch (OutOfMemoryError error) {
				// do not throw the exception
			}
			reportBuffer = buffer;
		}
	}

	/**
	 * Drops the reserve and requests a collection so the freed 32 KB can be reused by writeReport.
	 */
	private static void releaseBuffer() {
		if (reportBuffer != null) {
			reportBuffer = null;
			System.gc();
		}
	}
}
