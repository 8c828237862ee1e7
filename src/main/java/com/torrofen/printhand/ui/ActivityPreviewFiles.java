/*
 * Previews a document file for printing and produces its print pages, using the native K2Render
 * renderer. onCreate resolves the document from the intent: a direct path, a file URI, a shared
 * stream, or content copied into the cache. checkSlsLicense or reloadPreview then starts
 * LibraryInstallThread, which makes sure the render library and fonts are present, prompting and
 * downloading through ConnectionCheckThread and installLibraries when needed, before
 * RenderInitThread loads the library, sizes renderer memory and opens the file. Renderer events
 * reach renderHandler, which lays out the preview and, in file preview mode, renders the first
 * shown page. renderPage and renderPageSized return PrintPage objects that draw through the shared
 * render field, locking on it around each dpi-and-measure sequence.
 */
package com.torrofen.printhand.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.box.onecloud.android.OneCloudData;
import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.widget.PreviewView;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Scanner;

/**
 * Activity for files preview
 */
public class ActivityPreviewFiles extends PrintPreviewActivity {

	/**
	 * Static so that System.load of the render library runs at most once per process, even across
	 * activity instances; it is set only after a load that did not throw.
	 */
	private static boolean nativeLoaded = false;
	/**
	 * Size of page 1 measured at display dpi 100 and zoom 100, stored by renderHandler when a
	 * printer is connected after the document opens.
	 */
	public static int renderWidth = 0;
	public static int renderHeight = 0;
	/**
	 * Written on the UI thread and on RenderInitThread and read by drawing code, hence volatile.
	 * It is also the lock around setDisplayDpi, getPageImageSize and createPageImage, because each
	 * measurement is read back from the shared width and height fields.
	 */
	private volatile K2Render render;
	private File documentFile;
	private String documentPath;
	private String documentDescription;
	private SharedPreferences prefs;
	/**
	 * The current install or init thread; checkSlsLicense starts a new LibraryInstallThread only
	 * while this is null.
	 */
	private Thread worker;
	private String[] dashboardTexts;
	/**
	 * Set in onPause so that onResume refreshes the dashboard only when coming back from a pause,
	 * not on the first start.
	 */
	private boolean wasPaused;
	private PreviewView previewView;
	/**
	 * Zero-based page first shown in file preview mode, from the pageNumber extra of the internal
	 * preview action.
	 */
	private int startPage = 0;

	/**
	 * Gets renderer status codes on the UI thread. A what of 0 means the document opened, 3 starts
	 * one alternative library install, and any other code goes to handleRenderError.
	 */
	private Handler renderHandler = new Handler() {
		// Toggles per handler: the first code 3 starts the alternative install, a second one
		// reports an internal error and resets the flag, so a later 3 retries again.
		boolean firstAttempt = true;
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					pageCount = render.getPageCount();
					Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
					if (printer != null) {
						try {
							// Display dpi 100 matches the 100 handed to applyRollPaperSize, so the
							// roll size and printer resolution are derived from the same
							// measurement of page 1.
							render.setDisplayDpi(100);
							render.getPageImageSize(1, 100);
							renderWidth = render.width;
							renderHeight = render.height;
							applyRollPaperSize(printer, render.height, render.width, 100);
							printer.setResolutionFor(renderWidth, renderHeight, contextType);
							if (!filePreviewMode) {
								updateLayout(getResources().getConfiguration().orientation);
							}
						} catch (Exception e) {
							CrashReporter.logException(e);
							e.printStackTrace();
						}
					}
					layoutPreview();
					if (!filePreviewMode) {
						updateDashboard();
					}
					current.dismissDialogs();
					if (filePreviewMode) {
						// In file preview mode a progress dialog covers the asynchronous render of
						// the first shown page.
						showProgress(getResources().getString(R.string.label_processing));
						// Renders only while no picture is pending; the UI callback below clears
						// previewPicture after handing it to the view.
						if (previewPicture == null) {
							// An out-of-range start page falls back to page 0. For example,
							// startPage 5 with pageCount 3 shows page 0.
							final int p = (startPage < pageCount) ? startPage : 0;
							AppState.getPictureRenderer().render(false, ActivityPreviewFiles.this, getPage(p, true),
									new PictureRenderer.RenderCallback() {
								@Override
								public void onRendered(final PictureRenderer.RenderResult result) {
									// The callback's result is applied to views through
									// runOnUiThread, since view changes belong on the UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											previewPicture = result.picture;
											current.dismissDialogs();
											FrameLayout imageHolder = (FrameLayout) findViewById(R.id.image_holder);
											previewView = PreviewView.create(ActivityPreviewFiles.this);
											previewView.setPicture(previewPicture);
											// The reference is dropped after the hand-off so the
											// preview view holds the picture, and the null check
											// above lets a later open render again.
											previewPicture = null;
											previewView.setMaxZoom(4f);
											previewView.setupZoomPanel(imageHolder.findViewById(R.id.zoom_panel));
											// Index 0 puts the preview first among the holder's
											// children, so it is drawn beneath the zoom panel.
											imageHolder.addView(previewView, 0);
										}
									});
								}
							}, p);
						}
					}
					break;
				default:
					current.dismissDialogs();
					// Code 3 comes from a failed library load, a missing cloud file, or an
					// exception during init or open in RenderInitThread. Other nonzero codes are
					// passed to handleRenderError.
					if (msg.what == 3) {
						if (firstAttempt) {
							firstAttempt = false;
							// firstInstall false with alternativeInstall true makes
							// LibraryInstallThread show the alternative renderer dialog instead of
							// re-checking.
							new LibraryInstallThread(Boolean.valueOf(false), Boolean.valueOf(true)).start();
						} else {
							CrashReporter.logExceptionWithInfo(new UnsatisfiedLinkError("Alternative k2render install failed"), "Alternative k2render install failed");
							firstAttempt = true;
							current.showErrorById(R.string.error_internal);
						}
					} else
						current.handleRenderError(msg.what);
					break;
				}
			} catch (Exception e) {
				// Exceptions in handling are logged rather than propagated out of the UI thread's
				// message loop.
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Listener given to every K2Render created here. Uncached, error-free page events become
	 * progress percentages, and every other event is sent to renderHandler with its error number
	 * as the message code.
	 */
	private K2Render.OnK2RenderListener renderCallback = new K2Render.OnK2RenderListener() {

		@Override
		public void onPageEvent(final int progress, boolean cached, int errorNumber) {
			// A cached event with error 0 is sent as message 0, which is the only source of the
			// document-opened message in this class.
			if (!cached && errorNumber == 0) {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						current.showProgressPercent(progress);
					}
				});
				return;
			}
			renderHandler.sendEmptyMessage(errorNumber);
		}

		@Override
		public void onPasswordRequired() {
			showPasswordDialog();
		}

		private void showPasswordDialog() {
			current.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = LayoutInflater.from(ActivityPreviewFiles.this);
					final View view = inflater.inflate(R.layout.dialog_authorization, null);
					// Reuses the authorization layout with the login label and field hidden, so
					// only the password field remains.
					view.findViewById(R.id.login_label).setVisibility(View.GONE);
					view.findViewById(R.id.login_edit).setVisibility(View.GONE);

					new AlertDialog.Builder(ActivityPreviewFiles.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.label_password_required)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
							// A nonzero result from setPassword reopens documentPath, restarting
							// the open sequence and its listener events.
							int error = render.setPassword(password);
							if (error != 0) {
								render.openFile(documentPath);
							}
						}
					})
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling only dismisses dialogs, and the document stays unopened.
							dismissDialogs();
						}
					})
					.create().show();
				}
			});
		}
	};

	/**
	 * Re-syncs the scale and margins options with the connected printer, restores the option
	 * values, then restarts the library check pipeline with a new worker.
	 */
	@Override
	protected void reloadPreview() {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			try {
				// When the print area does not cover the whole paper (0, 0, width, height), the
				// paper has unprintable edges, so scale and margins are offered. The two options
				// are always added or removed as a pair, guarded by the scale option.
				if (!printer.getParameterGroup().getPrintArea().contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
					if (!options.contains(scaleOption)) {
						options.add(scaleOption);
						options.add(marginsOption);
					}
				} else {
					if (options.contains(scaleOption)) {
						options.remove(scaleOption);
						options.remove(marginsOption);
					}
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		} else {
			// Without a printer there is no print area, so both options are withdrawn.
			if (options.contains(scaleOption)) {
				options.remove(scaleOption);
				options.remove(marginsOption);
			}
		}
		restoreOptions();
		// Below this API level no worker starts; only a toast is shown.
		if (DeviceUtils.isFroyoOrLater()) {
			worker = new LibraryInstallThread(Boolean.valueOf(true));
			worker.start();
		} else {
			Toast.makeText(ActivityPreviewFiles.this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the FILES context, resolves documentPath from the intent in several ways, applies
	 * printer options, then creates the renderer and starts the install check unless an error was
	 * found or a splash is pending.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		com.c.a.a_2.a("Preview " + ActivityUtil.sourceNames.get("files"));
		// The context type is set before the printer is configured, since setContextType and
		// setResolutionFor below receive it.
		contextType = ContextType.FILES;
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null)
			printer.setContextType(contextType);
		documentDescription = null;
		wasPaused = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent i = getIntent();
		// A missing type defaults to "files", which picks the file-type icon and local document
		// info in updateDashboard.
		printType = i.getStringExtra("type");
		if (printType == null) {
			printType = "files";
		}

		documentPath = i.getStringExtra("path");

		boolean errorFound = false;
		int errorStringId = 0;
		// The internal preview action takes the data URI's path as a file and writes the absolute
		// path back into the intent, so later reads of the path extra agree.
		if ("com.torrofen.printhand.action.preview.files".equals(i.getAction())) {
			startPage = i.getIntExtra("pageNumber", 0);
			Uri uri = i.getData();
			documentFile = new File(uri.getPath());
			documentPath = documentFile.getAbsolutePath();
			getIntent().putExtra("path", documentPath);
		}

		if ("com.torrofen.printhand.action.printobject".equals(i.getAction())) {
			Uri uri = i.getData();
			try {
				String uriString = uri.toString();
				if (uriString.indexOf("file:/") >= 0) {
					documentPath = uriString.substring(5);
				}
				
				// The path and description are stored before the dashboard is built, since
				// updateDashboard prefers documentDescription when it is set.
				i.putExtra("path", documentPath);

				documentDescription = i.getStringExtra("description");
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
				errorFound = true;
				errorStringId = R.string.error_file_open;
			}
		}

		if (printer != null) {
			try {
				// Resolution starts at 0×0 because the page size is unknown until renderHandler
				// measures page 1 and sets it again.
				printer.setResolutionFor(0, 0, contextType);

				if (!printer.getParameterGroup().getPrintArea().contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
					options.add(scaleOption);
					options.add(marginsOption);
				}

				// From the print service, the first option whose id contains "paper" gets the
				// value equal to the media_size extra. The outer break ends the search after that
				// option whether or not a value matched.
				if (i.getBooleanExtra("from_service", false)) {
					for(PrinterOption2 po : printer.getOptionItems()) {
						if (po.getId().contains("paper")) {
							String id = i.getStringExtra("media_size");
							for(ParameterValue pv : printer.getOptionValues(po)) {
								if (pv.getValue().equals(id)) {
									printer.setOptionValue(po, pv);
									break;
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}

		// Saved options load after the scale and margins options are added, so their values can be
		// restored too.
		loadSavedOptions();

		// Runs only when no path is known yet and the type is not "box", whose file
		// RenderInitThread downloads from parcelled cloud data.
		if (documentPath == null && (printType == null || !printType.equals("box"))) {
			// resolve the document from the shared or opened uri
			try {
				Uri uri = null;
				// A SEND intent carries the document in the stream extra; every other action uses
				// the data URI.
				if ("android.intent.action.SEND".equals(i.getAction())) {
					Bundle bundle = i.getExtras();
					uri = (Uri) bundle.get("android.intent.extra.STREAM");
				} else {
					uri = i.getData();
				}
				documentFile = new File(uri.getPath());
				// A path that is not a readable regular file, such as the path of a content URI,
				// leads to copying the content into the cache.
				if (!documentFile.isFile() || !documentFile.exists() || !documentFile.canRead())
					documentFile = null;
				if (documentFile == null) {
					// possibly content file, copy it to the cache
					documentFile = new File(PrintHand.getCacheDirectory(true), getFileName(uri));
					// Copies in 4096-byte chunks, with both streams closed by try-with-resources.
					// Only a SecurityException marks an error; other IO failures are printed and
					// leave whatever was copied.
					try (InputStream inputStream = getContentResolver().openInputStream(uri);
							OutputStream outputStream = new FileOutputStream(documentFile)) {
						byte[] buffer = new byte[4096];
						int bytesRead = 0;
						while((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0,  bytesRead);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
						errorFound = true;
						errorStringId = R.string.error_file_open;
					}
				}
				// documentFile is non-null here, because the copy target replaced a null file
				// above.
				documentPath = documentFile.getAbsolutePath();
				getIntent().putExtra("path", documentPath);
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
				errorFound = true;
				errorStringId = R.string.error_file_open;
			}
		}

		// Renderer setup runs only without an error and without a pending splash; onActivityResult
		// creates the renderer once request 89 or 15 returns.
		if (!errorFound) {
			if (!splashStarted) {
				if (render == null) {
					render = new K2Render(renderCallback);
				}

				checkSlsLicense();
			}
		} else {
			showErrorById(errorStringId);
		}
	}

	/**
	 * Picks a cache file name for a URI in three steps: the last path segment, then the provider's
	 * display name, then a temporary name from the MIME type.
	 */
	private String getFileName(Uri uri) {
		String fileName = uri.getLastPathSegment();
		if (fileName != null) {
			// Splitting on "/" and then baseName keep only the final name, so a segment
			// "primary:Docs/report.pdf" yields "report.pdf".
			String[] pathParts = fileName.split("/");
			fileName = baseName(Uri.decode(pathParts[pathParts.length - 1]));
			// The segment name is kept only when XFile.getFileType returns more than 1; otherwise
			// the provider is asked for a display name.
			if (fileName != null && XFile.getFileType(fileName) > 1)
				return fileName;
		}
		try {
			Cursor cursor = getContentResolver().query(uri, new String[] { "_display_name" }, null, null, null);
			if (cursor != null) {
				try {
					// Index of the single projected column, _display_name, or -1 when the cursor
					// has no rows.
					int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(cursor.getColumnNames()[0]) : -1;
					if (columnIndex >= 0
							&& (fileName = baseName(cursor.getString(columnIndex))) != null) {
						return fileName;
					}
				} finally {
					// Closed in finally so the cursor is released even when a matching name
					// returns early.
					cursor.close();
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
		// Last resort: "printhand_temp" plus the extension for the reported MIME type, or "tmp"
		// when none is known.
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		return "printhand_temp." + (extension == null ? "tmp" : extension);
	}

	/**
	 * Reduces a name to its last path component and returns null for null, empty, "." or "..", so
	 * callers that join it to the cache directory get a single file name; "../x.pdf" becomes
	 * "x.pdf".
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 15 comes from the settings screens opened in ConnectionCheckThread. Either
		// request clears the splash flag, replaces the renderer and starts a fresh install check.
		if (requestCode == 89 || requestCode == 15) {
			splashStarted = false;
			render = new K2Render(renderCallback);

			if (DeviceUtils.isFroyoOrLater()) {
				worker = new LibraryInstallThread(Boolean.valueOf(true));
				worker.start();
			} else {
				Toast.makeText(ActivityPreviewFiles.this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Refreshes the dashboard, then starts LibraryInstallThread only when no worker is running and
	 * no reload is pending, which keeps the checks from running twice.
	 */
	protected void checkSlsLicense() {
		if (!filePreviewMode) {
			updateDashboard();
		}

		if (worker == null && !reloadPending) {
			if (DeviceUtils.isFroyoOrLater()) {
				worker = new LibraryInstallThread(Boolean.valueOf(true));
				worker.start();
			} else {
				Toast.makeText(ActivityPreviewFiles.this, R.string.toast_android_2_1, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (wasPaused && !filePreviewMode) {
			updateDashboard();
		}
		wasPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onDestroy() {
		// Releases the preview's picture before the renderer it draws from is destroyed.
		if (filePreviewMode && previewView != null) {
			previewView.setPicture(null);
		}
		if (render != null) {
			// Closing under the render lock waits for any page drawing in progress, and only an
			// initialized renderer is closed and destroyed.
			synchronized (render) {
				if (render.initialized) {
					render.closeFile();
					render.destroy();
				}
			}
		}
		// Cleared so getBitmap's null check skips rendering after destruction.
		render = null;
		wasPaused = false;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-sets the picture from its own source so the preview redraws for the new
		// configuration.
		if (filePreviewMode && previewView != null && previewView.pictureSource != null) {
			previewView.setPicture(previewView.pictureSource.getPicture());
		}
	}

	/**
	 * Called on RenderInitThread: copies the cloud stream into the cache under its sanitized name,
	 * posts whole-percent progress to the UI, and stores the path. Failures are logged and leave
	 * documentPath unset.
	 */
	private void downloadCloudFile(OneCloudData cloudData) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			int lastPercent = 0;
			long progress = 0;
			long contentLength = cloudData.b();
			is = cloudData.d();
			String cloudFileName = baseName(cloudData.a());
			if (cloudFileName == null) {
				throw new IOException("Invalid file name");
			}
			documentFile = new File(PrintHand.getCacheDirectory(true), cloudFileName);
			fos = new FileOutputStream(documentFile);
			byte[] buffer = new byte[4096];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
				progress += count;
				// The percent is computed in long so large sizes don't overflow; 1,500 of 6,000
				// bytes gives 25. Only rising values are posted, and an unknown length of 0 posts
				// none.
				if (contentLength > 0) {
					final int percent = (int) (100L * progress / contentLength);
					if (percent > lastPercent) {
						current.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								current.showProgressPercent(percent);
							}
						});
						lastPercent = percent;
					}
				}
			}
			// Closed before the path is published so the file is complete; the finally block
			// closes again harmlessly.
			fos.close();
			documentPath = documentFile.getAbsolutePath();
			getIntent().putExtra("path", documentPath);
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the icon and the two texts once and caches the texts in dashboardTexts; later calls
	 * only rebind them with the current page count.
	 */
	private void updateDashboard() {
		if (dashboardTexts == null) {
			int icon;
			if ("google_docs".equals(printType)) {
				icon = R.drawable.icon_gdrive;
			} else if ("box".equals(printType)) {
				icon = R.drawable.icon_box;
			} else if ("dropbox".equals(printType)) {
				icon = R.drawable.icon_dropbox;
			} else if ("sugarsync".equals(printType)) {
				icon = R.drawable.icon_sugarsync;
			} else if ("skydrive".equals(printType)) {
				icon = R.drawable.icon_skydrive;
			} else if ("evernote".equals(printType)) {
				icon = R.drawable.icon_evernote;
			} else if ("adobe".equals(printType)) {
				icon = R.drawable.icon_creative;
			} else {
				// Non-cloud types use the icon indexed by the document's file type.
				icon = XFile.iconResIds[XFile.getFileType(documentPath)];
			}
			ImageView iconView = (ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon);
			iconView.setImageResource(icon);
			iconView = (ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon);
			iconView.setImageResource(icon);
			if ("google_docs".equals(printType) || "box".equals(printType) || "dropbox".equals(printType) || "sugarsync".equals(printType) 
					|| "skydrive".equals(printType) || "evernote".equals(printType) || "adobe".equals(printType)) {
				// Cloud sources show the doc_type and doc_title extras. Local files use the
				// printobject description or ActivityUtil's info for the path.
				dashboardTexts = new String[] { getIntent().getStringExtra("doc_type"), getIntent().getStringExtra("doc_title") };
			} else {
				dashboardTexts = (documentDescription != null) ? 
						new String[] { getIntent().getStringExtra("doc_type"), documentDescription } : ActivityUtil.getDocumentInfo(documentPath);
			}
		}
		// Both dashboard layouts are bound with identical texts and the page count formatted into
		// label_pages.
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_h), dashboardTexts[0], dashboardTexts[1],
				String.format(getResources().getString(R.string.label_pages), pageCount));
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_v), dashboardTexts[0], dashboardTexts[1],
				String.format(getResources().getString(R.string.label_pages), pageCount));
	}

	/**
	 * Builds a page for output at a requested size and dpi. getPicture returns a PagePicture
	 * fitted to the page's orientation, and getBitmap rasterizes a region of the page directly
	 * through the renderer.
	 */
	@Override
	protected PrintPage renderPageSized(final int page, final int reqWidth, final int reqHeight, final int reqDpiX, final int reqDpiY) {
		return new PrintPage() {
			@Override
			public Picture getPicture() {
				// Starts at 600 dpi; each OutOfMemoryError steps down to 300, 150, then 100, after
				// which the result stays null.
				int scaledDpi = 600;
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}

				RectF marginRect = new RectF();
				int width, height;
				try {
					// The renderer numbers pages from 1, so the zero-based page is offset by one.
					render.getPageImageSize(page + 1, 100);
					width = render.width;
					height = render.height;
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
					return null;
				}

				// A portrait page uses the requested size as given; a landscape page swaps width
				// and height.
				if (width < height) {
					marginRect.set(0, 0, reqWidth, reqHeight);
				} else {
					marginRect.set(0, 0, reqHeight, reqWidth);
				}

				if (!printableArea.isEmpty()) {
					if (width < height) {
						marginRect.set(printableArea.left, printableArea.top, printableArea.right, printableArea.bottom);
					} else {
						// For landscape pages the print area is rotated by swapping axes: left
						// becomes reqWidth − bottom, top becomes left, right becomes reqWidth −
						// top, and bottom becomes right.
						marginRect.set(reqWidth - printableArea.bottom, printableArea.left, reqWidth - printableArea.top, printableArea.right);
					}
				}
				PagePicture image = null;
				boolean scale = false;
				// Scaling into margins is on only when the scale option's value is 1; the first
				// matching option decides.
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						scale = option.getValue() == 1;
						break;
					}
				}
				do {
					try {
						AppState.collectGarbage();
						// The dpi change and the measurement are made under one lock so no other
						// drawing changes the display dpi between them.
						synchronized (render) {
							render.setDisplayDpi(scaledDpi);
							render.getPageImageSize(page + 1, 100);
							image = new PagePicture(page + 1, render.width, render.height, scaledDpi, reqWidth, reqHeight, marginRect, scale, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
						return null;
					} catch (OutOfMemoryError e) {
						if (scaledDpi > 300) {
							scaledDpi = 300;
							continue;
						} else if (scaledDpi > 150) {
							scaledDpi = 150;
							continue;
						} else if (scaledDpi > 100) {
							scaledDpi = 100;
							continue;
						} else {
							break;
						}
					}
					break;
				} while (true);


				return image;
			}

			// Renders the requested region of the output page into a new ARGB bitmap exactly the
			// region's size, filled white before drawing.
			@Override
			public Bitmap getBitmap(Rect area) {
				Rect originalDimensions = new Rect(area);
				Bitmap bitmap = Bitmap.createBitmap(originalDimensions.width(), originalDimensions.height(), Bitmap.Config.ARGB_8888);
				int dpiX = reqDpiX, dpiY = reqDpiY;
				int scaleMode = 0;
				// Here the last scale option found sets scaleMode; modes other than 0 and 1 leave
				// x, y and zoom at their defaults.
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						scaleMode = option.getValue();
					}
				}
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getParameterGroup().getPrintArea();
						// Effective dpi comes from the region width over the print area in points.
						// A 2400 px region over a 576 pt area gives 2400*72/576 = 300. dpiY
						// follows dpiX only when that differs from reqDpiX by more than 1.
						dpiX = area.width() * 72 / printableArea.width();
						if (Math.abs(reqDpiX - dpiX) > 1) {
							dpiY = dpiX;
						}
						// Converts the print area from points to pixels at the dpis just found.
						printableArea.set(printableArea.left * dpiX / 72, printableArea.top * dpiY / 72, printableArea.right * dpiX / 72, printableArea.bottom * dpiY / 72);
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
				// Full page size in pixels; reqWidth 612 at 300 dpi gives 2550.
				int reqW = dpiX * reqWidth / 72;
				int reqH = dpiY * reqHeight / 72;
				// Read once into a local so the null check and the lock use the same object, even
				// if onDestroy clears the field meanwhile.
				K2Render render = ActivityPreviewFiles.this.render;
				if (render == null) return bitmap;
				synchronized (render) {
					if (render != null && render.initialized) {
						int zoom = 0;
						int scaledPageDpi = 0;
						int w, h, x = 0, y = 0;
						boolean rotate = false;
						// raise the display dpi until the resulting zoom drops below 1000
						do {
							// Raises the display dpi in 100 steps. zoom is the percent needed to
							// fit the page into the target, so a higher dpi lowers it. A page 850
							// px wide at 100 dpi into 2550 px needs zoom 300, which is accepted on
							// the first pass.
							scaledPageDpi += 100;
							render.setDisplayDpi(scaledPageDpi);
							render.getPageImageSize(page + 1, 100);
							w = render.width;
							h = render.height;
							// rotate is true when the page's orientation differs from the
							// requested one.
							rotate = (w > h) ^ (reqWidth > reqHeight);
							if (rotate) {
								// Mode 0 fits the whole paper. Mode 1 fits the print area and
								// shifts the origin by its left and top edges, or by the rotated
								// equivalents.
								if (scaleMode == 0) {
									x = reqH - originalDimensions.bottom;
									y = originalDimensions.left;
									zoom = Math.round(Math.min(reqW * 100f / h, reqH * 100f / w));
								} else if (scaleMode == 1) {
									x = reqH - originalDimensions.bottom - (reqH - printableArea.bottom);
									y = originalDimensions.left - printableArea.left;
									zoom = Math.round(Math.min(printableArea.width() * 100f / h, printableArea.height() * 100f / w));
								}
							} else {
								if (scaleMode == 0) {
									x = originalDimensions.left;
									y = originalDimensions.top;
									zoom = Math.round(Math.min(reqW * 100f / w, reqH * 100f / h));
								} else if (scaleMode == 1) {
									x = originalDimensions.left - printableArea.left;
									y = originalDimensions.top - printableArea.top;
									zoom = Math.round(Math.min(printableArea.width() * 100f / w, printableArea.height() * 100f / h));
								}
							}
						} while (zoom >= 1000);
						Canvas c = new Canvas(bitmap);
						c.drawColor(Color.WHITE);
						// Allocates a tile of region height × tileHeight in the rotated axes,
						// halving tileHeight on OutOfMemoryError; a 3000-wide region tries 3000,
						// then 1500, then 750 rows.
						if (rotate) {
							Bitmap tile = null;
							int tileHeight = originalDimensions.width();
							while (tileHeight > 4) {
								try {
									tile = Bitmap.createBitmap(originalDimensions.height(), tileHeight, Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError e) {
									if (tile != null) {
										tile.recycle();
										tile = null;
									}
									tileHeight = tileHeight / 2;
									continue;
								}
								break;
							}

							Paint paint = createPaint();

							// Rotating 270° and translating by minus the region height lays tile
							// rows along the region's columns, and each drawn tile moves the
							// canvas down by tileHeight.
							c.rotate(270);
							c.translate(-originalDimensions.height(), 0);
							for (int yy = y; yy < originalDimensions.width(); yy += tileHeight) {
								render.createPageImage(page+1, zoom, x, yy, tile);
								c.drawBitmap(tile, 0, 0, paint);
								c.translate(0, tileHeight);
							}
						} else {
							// Without rotation the whole region renders in one call straight into
							// the output bitmap.
							render.createPageImage(page+1, zoom, x, y, bitmap);
						}
					}
				}
				// The bitmap is returned even when rendering was skipped, in which case it is left
				// unfilled.
				return bitmap;
			}
		};
	}

	/**
	 * Builds a page at a single dpi with an optional margin mask. getPicture returns a
	 * PagePicture, and getBitmap is not provided and returns null.
	 */
	@Override
	protected PrintPage renderPage(final int page, final int reqWidth, final int reqHeight, final int reqDpi) {
		return new PrintPage() {
			@Override
			public Picture getPicture() {
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				int initialWidth = pageWidth;
				int initialHeight = pageHeight;
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						initialWidth = printer.getParameterGroup().getWidth();
						initialHeight = printer.getParameterGroup().getHeight();
						printableArea = printer.getParameterGroup().getPrintArea();
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}

				RectF marginRect;
				int width, height;
				int scaledPageWidth;
				synchronized (render) {
					try {
						render.getPageImageSize(page + 1, 100);
						width = render.width;
						height = render.height;
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
						return null;
					}
				}
				// Output size follows the document page: a portrait page keeps reqWidth×reqHeight,
				// and a landscape page swaps them.
				int outWidth = (width < height) ? reqWidth : reqHeight;
				int outHeight = (width < height) ? reqHeight : reqWidth;
				// The paper side lying along outWidth is the paper height when paper and page
				// orientations differ, and the paper width otherwise.
				scaledPageWidth = (initialWidth < initialHeight) ^ (width < height) ? initialHeight : initialWidth;
				marginRect = new RectF(0, 0, outWidth, outHeight);

				if (!printableArea.isEmpty()) {
					// factor converts print-area units to output units; outWidth 1000 over a
					// 500-wide paper gives 2, so an area left of 10 maps to 20.
					float factor = (float) outWidth / scaledPageWidth;
					// When orientations differ, the print area is rotated into the output,
					// measured back from outWidth.
					if ((initialWidth < initialHeight) ^ (width < height)) {
						marginRect.set(outWidth - printableArea.bottom * factor, printableArea.left * factor, outWidth - printableArea.top * factor, printableArea.right * factor);					
					} else {
						marginRect.set(printableArea.left * factor, printableArea.top * factor, printableArea.right * factor, printableArea.bottom * factor);
					}
				}
				PagePicture image = null;
				boolean scale = false;
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						scale = (option.getValue() == 1);
						break;
					}
				}
				// The margin mask is drawn only when show_pr_margins is 1.
				boolean drawMarginMask = false;
				for (XOption option : options) {
					if (option.getId().equals("show_pr_margins")) {
						drawMarginMask = (option.getValue() == 1);
						break;
					}
				}
				// after out of memory, retry at half the dpi while it is above 50
				int scaledDpi = reqDpi;
				do {
					try {
						AppState.collectGarbage();
						synchronized (render) {
							render.setDisplayDpi(scaledDpi);
							render.getPageImageSize(page + 1, 100);
							image = new PagePicture(page + 1, width, height, scaledDpi, reqWidth, reqHeight, marginRect, scale, drawMarginMask);
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
						return null;
					} catch (OutOfMemoryError e) {
						// With reqDpi 300 the tries run 300, 150, 75, 37, and the next failure at
						// 37 returns null.
						if (scaledDpi <= 50) return null;
						scaledDpi /= 2;
						continue;
					}
					break;
				} while (true);

				return image;
			}

			@Override
			public Bitmap getBitmap(Rect area) {
				return null;
			}
		};
	}

	/**
	 * True only when preferences record version 1.21 and libk2renderJNI.so exists in the
	 * lib_k2render cache directory.
	 */
	private boolean isRenderLibInstalled() {
		if ("1.21".equals(prefs.getString("lib_k2render", ""))) {
			File renderDir = PrintHand.getCacheDir("lib_k2render");
			File renderFile = new File(renderDir, "libk2renderJNI.so");
			if (renderFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fonts count as installed when "don't show" was chosen, when preferences already hold 1.0.1,
	 * or when a non-empty fonts directory has a .ver of 1.0.1. A missing .ver is written as 1.0.1,
	 * so such a directory is accepted and recorded in preferences.
	 */
	private boolean areFontsInstalled() throws FileNotFoundException {
		if (prefs.getBoolean("install_fonts_dont_show", false) == true) {
			return true;
		} else if ("1.0.1".equals(prefs.getString("lib_extra_fonts", ""))) {
			return true;
		} else {
			File fontsDir = PrintHand.getFilesDir("lib_extra_fonts");
			if (fontsDir.exists() && fontsDir.listFiles().length != 0) {
				String versionFont = "";
				File versionInfo = new File(fontsDir, ".ver");
				if (versionInfo.exists()) {
					Scanner in = new Scanner(versionInfo);
					versionFont = in.next();
					in.close();
				} else {
					versionFont = "1.0.1";
					PrintWriter pw = new PrintWriter(versionInfo);
					pw.print(versionFont);
					pw.flush();
					pw.close();
				}
				if (versionFont.equals("1.0.1")) {
					prefs.edit().putString("lib_extra_fonts", versionFont).commit();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lists the lib_k2render fonts followed by the extra fonts, then moves DroidSansFull.ttf to
	 * index 0 by a swap; [a, DroidSansFull, b, x] becomes [DroidSansFull, a, b, x].
	 */
	private String[] getFontPaths() {
		File fontDir = PrintHand.getFilesDir("lib_k2render");
		File addFontDir = PrintHand.getFilesDir("lib_extra_fonts");
		final File []fonts = fontDir.listFiles();
		File[] addFonts = null;
		if (addFontDir.exists()) {
			addFonts = addFontDir.listFiles();
		}
		int fontsLength = fonts.length;
		int addFontsLength = 0;
		if (addFonts != null) {
			addFontsLength = addFonts.length;
		}
		String[] fontPaths = new String[fontsLength + addFontsLength];
		int mainIndex = 0;
		for (int v = 0; v < fontPaths.length; v++) {
			if (v < fontsLength) {
				// When the match is already at index 0, mainIndex stays 0 and no swap happens.
				if ("DroidSansFull.ttf".equals(fonts[v].getName())) {
					mainIndex = v;
				}
				fontPaths[v] = fonts[v].getAbsolutePath();
			} else {
				fontPaths[v] = addFonts[v - fontsLength].getAbsolutePath();
			}
		}
		if (mainIndex != 0) {
			String p = fontPaths[0];
			fontPaths[0] = fontPaths[mainIndex];
			fontPaths[mainIndex] = p;
		}
		return fontPaths;
	}

	/**
	 * Yes starts a network check that installs fonts only. No or "don't show" rerun
	 * LibraryInstallThread with firstInstall false, which goes on to RenderInitThread once the
	 * render library is present.
	 */
	private void showInstallFontsDialog() {
		new ConfirmDialog(this, getString(R.string.dialog_install_fonts_text), R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				worker = new ConnectionCheckThread(false, true);
				worker.start();
			}
		}, 0)
		.withDontShow(getString(R.string.label_check_dontshow), "install_fonts_dont_show", new ConfirmDialog.DontShowCallback() {
			@Override
			public void onDontShow() {
				worker = new LibraryInstallThread(Boolean.valueOf(false));
				worker.start();
			}
		})
		.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				worker = new LibraryInstallThread(Boolean.valueOf(false));
				worker.start();
			}
		})
		.setIcon(R.drawable.ic_dialog_alert)
		.setTitle(R.string.dialog_user_action_title)
		.show();
	}

	/**
	 * Runs on a worker thread: shows progress, downloads the render pack and/or installs the fonts
	 * pack, dismisses the dialogs, and then starts LibraryInstallThread with firstInstall false to
	 * re-check after success or a caught exception.
	 */
	private void installLibraries(boolean installRender, boolean installFonts, boolean first) {
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				current.showProgress(getResources().getString(R.string.label_processing));
			}
		});
		try {
			if (installRender) {
				// The version in this spec must match the 1.21 that isRenderLibInstalled expects,
				// or the re-check would keep treating the library as missing.
				current.downloadLibPack("lib_k2render|1.21|libk2renderJNI.so", true, first);
			}
			if (installFonts) {
				// Version 1.0.1 here must match the value areFontsInstalled compares against.
				current.installLibPack("lib_extra_fonts|1.0.1", false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			current.dismissDialogs();
			PrintHand.errorReporter.reportException(e);
		}
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				current.dismissDialogs();
			}
		});
		worker = new LibraryInstallThread(Boolean.valueOf(false));
		worker.start();
	}

	/**
	 * Passes the files source name to two calls, as a string and in a parameter table; no document
	 * data is prepared here.
	 */
	@Override
	protected void prepareDocument() {
		String source = ActivityUtil.sourceNames.get("files");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("data source", source);
		com.c.a.a_2.a("Print data " + source);
		com.c.a.a_2.a("Print data", params);
	}

	/**
	 * Installs libraries only when a network is available; otherwise it offers network settings.
	 * In the non-wifi-only case those settings return with request code 15 to onActivityResult.
	 */
	class ConnectionCheckThread extends Thread {
		private boolean installRender;
		private boolean installFonts;
		/**
		 * Passed to installLibraries as its first flag and then to downloadLibPack; it is true
		 * only from the alternative install dialog.
		 */
		private boolean force;

		public ConnectionCheckThread(boolean installRender, boolean installFonts, boolean force) {
			this.installRender = installRender;
			this.installFonts = installFonts;
			this.force = force;
		}

		public ConnectionCheckThread(boolean installRender, boolean installFonts) {
			this.installRender = installRender;
			this.installFonts = installFonts;
			this.force = false;
		}

		@Override
		public void run() {
			if (ActivityUtil.hasNetwork(current)) {
				installLibraries(installRender, installFonts, force);
			} else {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For one specific campaign id, a plain no-internet alert is shown in
						// addition to the settings dialog below.
						if (PrintHand.getCampaignId().equals("enginasion")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(current);
							builder.setTitle(R.string.error_setup)
							.setMessage(R.string.wizard_text_no_internet)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						// Wifi-only builds get a single settings action; the others can also open
						// data roaming settings.
						if (VendorCheck.isWifiOnlyBuild()) {
							current.showDialogWithButtons(R.string.wizard_text_no_internet, 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									IntentHelper.openSettings(current, 0);
								}
							}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
						} else {
							current.showDialogWithButtons(R.string.wizard_text_no_internet, 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									IntentHelper.openSettings(ActivityPreviewFiles.this, 15);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(Intent.createChooser(new Intent("android.settings.DATA_ROAMING_SETTINGS"), getResources().getString(R.string.error_open_data_roaming_settings)), 15);
								}
							}, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
						}

					}
				});
			}
			// Cleared once the check finishes so that checkSlsLicense may start another.
			worker = null;
		}
	};	

	/**
	 * Chooses the next install step. In alternative mode it asks to reinstall the renderer.
	 * Otherwise it checks the render library and fonts, then installs bundled assets, prompts for
	 * a download, asks about fonts, or starts RenderInitThread.
	 */
	class LibraryInstallThread extends Thread {
		/**
		 * A null value skips both checks and treats the library and fonts as installed.
		 */
		private Boolean firstInstall;
		private Boolean alternativeInstall;

		public LibraryInstallThread(Boolean firstInstall) {
			this.firstInstall = firstInstall;
			this.alternativeInstall = false;
		}

		public LibraryInstallThread(Boolean firstInstall, Boolean alternativeInstall) {
			this.firstInstall = firstInstall;
			this.alternativeInstall = alternativeInstall;
		}

		@Override
		public void run() {
			if (alternativeInstall) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LayoutInflater inflater = (LayoutInflater) current.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View view = inflater.inflate(R.layout.install_libs_dialog, null);

						RadioGroup libs = (RadioGroup) view.findViewById(R.id.choose_libs);
						TextView text = (TextView) view.findViewById(R.id.install_message);
						text.setText(R.string.dialog_install_alternative_render);
						libs.setVisibility(View.GONE);

						AlertDialog.Builder builder = new AlertDialog.Builder(current);
						builder.setView(view)
						.setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_user_action_title)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The OK button forces a render-only download through the network
								// check.
								worker = new ConnectionCheckThread(true, false, true);
								worker.start();
							}
						})
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
					}
				});
			} else {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						current.showProgress(getResources().getString(R.string.label_processing));
					}
				});
				boolean isRenderInstalled = false;
				boolean areFontsInstalled = false;
				if (firstInstall == null) {
					isRenderInstalled = true;
					areFontsInstalled = true;
				} else {
					try {
						isRenderInstalled = isRenderLibInstalled();
						areFontsInstalled = areFontsInstalled();
					} catch (Exception e) {
						e.printStackTrace();
						PrintHand.errorReporter.reportException(e);
					}
				}

				boolean renderInApk = false;
				boolean fontsInApk = false;
				if (!isRenderInstalled) {
					try {
						// Scans the data assets for bundled packs; a failed listing counts as none
						// bundled.
						String[] assetNames = getAssets().list("data");
						for (int index = 0; index < assetNames.length; index ++) {
							if (assetNames[index].contains("lib_k2render")) {
								renderInApk = true;
							} else if (assetNames[index].contains("lib_extra_fonts")) {
								fontsInApk = true;
							}
							if (renderInApk && fontsInApk) break;
						}
					} catch (IOException e) {
						// no bundled libraries
					}
					if (renderInApk) {
						// Bundled assets are installed only on a first pass; on a later pass, a
						// library still missing is reported as an error.
						if (firstInstall) {
							installLibraries(true, fontsInApk, alternativeInstall);
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dismissDialogs();
									showErrorById(R.string.error_cant_install_render_library);
								}
							});
						}
					} else 
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
				    			dismissDialogs();
				    			LayoutInflater inflater = (LayoutInflater) current.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    			final View view = inflater.inflate(R.layout.install_libs_dialog, null);

				    			final RadioButton onlyRender = (RadioButton) view.findViewById(R.id.only_render);
				    			TextView text = (TextView) view.findViewById(R.id.install_message);
				    			// The message differs between a first install and a reinstall.
				    			text.setText((firstInstall) ? R.string.dialog_install_render_text : R.string.dialog_reinstall_render_text);

				    			AlertDialog.Builder builder = new AlertDialog.Builder(current);
				    			builder.setView(view)
				    			.setIcon(R.drawable.ic_dialog_alert)
				    			.setTitle(R.string.dialog_user_action_title)
				    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					// Records in AskInstallRender that the render prompt was
				    					// answered, before the download starts.
				    					SharedPreferences askRenderSettings = getSharedPreferences("AskInstallRender", Context.MODE_PRIVATE);
				    					SharedPreferences.Editor editor = askRenderSettings.edit();
				    					editor.putBoolean("askRender", false);
				    					editor.putInt("idName", 12);
				    					editor.commit();
				    					// Fonts are included unless the only-render button is
				    					// checked.
				    					worker = new ConnectionCheckThread(true, !onlyRender.isChecked());
				    					worker.start();
				    				}
				    			})
				    			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					dialog.cancel();
				    				}
				    			});
				    			builder.create().show();
							}
						});
					}
					worker = null;
				} else {
					// Goes to RenderInitThread when fonts are installed, on a non-first pass, or
					// for two specific campaign ids; otherwise it asks about fonts first.
					if (areFontsInstalled != false || firstInstall == false || 
							(PrintHand.getCampaignId().equals("blackberry") || PrintHand.getCampaignId().equals("altarix"))) {
						worker = new RenderInitThread();
						worker.start();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showInstallFontsDialog();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Opens the document. It fetches the cloud file when needed, loads the native library once,
	 * sizes renderer memory, initializes and opens, records a one-time event, and sends any
	 * nonzero open result to renderHandler.
	 */
	private class RenderInitThread extends Thread {

		@Override
		public void run() {
			// A "box" document without a path needs parcelled cloud data; without it, code 3 goes
			// to the handler.
			if (printType != null && printType.equals("box") && documentPath == null) {
				OneCloudData cloudData = getIntent().getParcelableExtra("one_cloud_data");
				if (cloudData == null) {
					renderHandler.sendEmptyMessage(3);
					return;
				} else {
					downloadCloudFile(cloudData);
				}
			}

			int memoryKB = 0;
			int error = 0;
			try {
				File renderDir = PrintHand.getCacheDir("lib_k2render");
				File renderFile = new File(renderDir, "libk2renderJNI.so");

				// Loaded from the cache directory that isRenderLibInstalled checks.
				if (!nativeLoaded) {
					System.load(renderFile.getAbsolutePath());
					nativeLoaded = true;
				}
				AppState.collectGarbage();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				if (activityManager != null) {
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);
					memoryKB = (int) (memoryInfo.availMem / 1024);
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			} catch (Throwable e) { //Wrong library
				PrintHand.clearDirectories("lib_k2render"); //Force to re-download
				renderHandler.sendEmptyMessage(3);
				return;
			}

			int totalMemoryKB = 0;
			try {
				// Scans /proc/meminfo for the MemTotal line; "MemTotal:  2048000 kB" yields
				// 2048000.
				DataInputStream meminfo = new DataInputStream(new FileInputStream("/proc/meminfo"));
				String line = null;
				do line = meminfo.readLine();
				while ((line != null) && (!line.startsWith("MemTotal:")));
				meminfo.close();
				if (line != null) {
					int colonIndex = line.indexOf(":");
					int unitIndex = line.indexOf("kB");
					if ((colonIndex > 0) && (unitIndex > colonIndex)) {
						String kilobytes = line.substring(colonIndex + 1, unitIndex);
						totalMemoryKB = Integer.parseInt(kilobytes.trim());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}
			if (totalMemoryKB != -1) {
				// Reserves 65536 KB of the total and keeps the larger of that and available
				// memory; 2,048,000 − 65,536 gives 1,982,464 KB. A failed read leaves 0, and
				// −65536 never exceeds memoryKB.
				totalMemoryKB -= 65536;
				if (totalMemoryKB > memoryKB) memoryKB = totalMemoryKB;
			}

			try {
				// Enforces a floor of 16384 KB for renderer memory.
				int min = 16384;
				if (memoryKB < min) {
					memoryKB = min;
				}
				if (render == null) {
					render = new K2Render(renderCallback);
				}
				if (!render.initialized) {
					if (PrintHand.getCampaignId().equals("knox")) {
						// Bytes are clamped to Integer.MAX_VALUE: 4,000,000 KB is 4,096,000,000
						// bytes, which becomes 2,147,483,647. One campaign id uses the app's own
						// cache directory.
						render.init((int) Math.min((long) memoryKB * 1024, Integer.MAX_VALUE), getCacheDir().getAbsolutePath(), getFontPaths());
					} else {
						render.init((int) Math.min((long) memoryKB * 1024, Integer.MAX_VALUE), PrintHand.getCacheDirectory(false).getAbsolutePath(), getFontPaths());
					}						
				}
				// Marked initialized whether init ran now or earlier, and openFile's result
				// becomes the error code.
				render.initialized = true;
				error = render.openFile(documentPath);
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
				// Exceptions map to code 3, the same code that leads to the alternative install.
				error = 3;
			}

			String premiumURI = PrintHand.isPremium() ? "premium" : "free";
			// Runs once per premium or free state, because the preference key is written below
			// with the campaign id.
			if (PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this).getString("print_files_" + premiumURI, null) == null) {
				String campaignId = PrintHand.getCampaignId();
				String certname = "";
				try {
					PackageInfo p = ActivityPreviewFiles.this.getPackageManager().getPackageInfo(ActivityPreviewFiles.this.getPackageName(), PackageManager.GET_SIGNATURES);
					// Reads the issuer DN of the first signing certificate for the event
					// parameters.
					if (p != null && p.signatures != null && p.signatures.length > 0) {
						byte[] signature = p.signatures[0].toByteArray(); 
						InputStream is = new ByteArrayInputStream(signature);
						X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(is);
						certname = cert.getIssuerDN().getName();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.logException(e);
				}				
				Hashtable<String, String> par = new Hashtable<String, String>();
				// The result parameter depends on whether openFile returned 16777216.
				par.put("result", (error == 16777216) ? "hacked" : "premium");
				par.put("certname", certname);
				// Partner campaigns skip the call, but the preference is still written.
				if (!PrintHand.isSecondPartnerCampaign && !PrintHand.isPartnerCampaign) {
					com.c.a.a_2.a("print_files_" + premiumURI + (campaignId.length() > 0 ? "_" + campaignId : ""), par);
				}
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this).edit();
				editor.putString("print_files_" + premiumURI, campaignId);
				editor.commit();
			}

			// A zero result sends nothing here; message 0 comes only from the listener's page
			// event.
			if (error != 0) {
				renderHandler.sendEmptyMessage(error);
			}
		}

	};

	/**
	 * A Picture that renders its page through the shared renderer at draw time, in strips. The
	 * page is scaled to the output size, optionally fitted into marginRect, and optionally masked
	 * white outside it.
	 */
	public class PagePicture extends Picture {
		private int pageNumber;
		private int pageWidth;
		private int pageHeight;
		/**
		 * The dpi the page was sized at; fast drawing keeps the chosen display dpi at or below it.
		 */
		private int pageScale;
		private boolean landscape;
		private int outWidth;
		private int outHeight;
		private RectF marginRect;
		private boolean hasMargins;
		private boolean drawMarginMask;

		public PagePicture(int pageNumber, int pageWidth, int pageHeight, int pageScale, int outWidth, int outHeight, RectF marginRect, boolean hasMargins, boolean drawMarginMask) {
			this.pageNumber = pageNumber;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
			this.pageScale = pageScale;
			this.landscape = pageWidth > pageHeight;
			this.outWidth = outWidth;
			this.outHeight = outHeight;
			this.marginRect = marginRect;
			this.hasMargins = hasMargins;
			this.drawMarginMask = drawMarginMask;
		}

		@Override
		public int getWidth() {
			// Output dimensions swap for landscape pages so the picture keeps the page's
			// orientation.
			return landscape ? outHeight : outWidth;
		}

		@Override
		public int getHeight() {
			return landscape ? outWidth : outHeight;
		}

		@Override
		public void draw(Canvas canvas) {
			drawPage(canvas, true);
		} 

		public int[] getPageSize() {
			return new int[] {getWidth(), getHeight()};
		}

		public void drawPage(Canvas canvas, boolean fast) {
			canvas.save();

			try {
				float outW = getWidth();
				float outH = getHeight();
				// Page size in inches × 100 per unit of dpi. For 850 px at pageScale 100 into 2550
				// wide, dpi = 2550*100/8.5 = 30000, so pageScale2 becomes 300.
				float scaledPageWidth = (float) pageWidth / pageScale;
				float scaledPageHeight = (float) pageHeight / pageScale;
				float dpi = Math.min(outW * 100f / scaledPageWidth, outH * 100f / scaledPageHeight);
				// Fast mode doubles the divisor until the result is at most pageScale. With
				// pageScale 100 the divisor goes 100, 200, 400, giving 300, 150, 75, and stops at
				// 75.
				int pageScale2 = Math.round(dpi / 100);
				int scaledDpi = 100;
				if (fast) {
					do {
						pageScale2 = Math.round(dpi / scaledDpi);
						if (pageScale2 > pageScale) {
							scaledDpi = scaledDpi * 2;
						} else {
							break;
						}
					} while (true);
				}

				int[] out2 = new int[2];
				synchronized (render) {
					if (render != null && render.initialized) {
						// Measures the page at the chosen dpi and zoom 100 to get strip dimensions
						// in render pixels.
						render.setDisplayDpi(pageScale2);
						render.getPageImageSize(pageNumber, 100);
						out2[0] = render.width;
						out2[1] = render.height;
					}
					int renderWidth = out2[0];
					int renderHeight = out2[1];

					// With margins, drawing starts at marginRect's top-left corner.
					if (hasMargins) {
						canvas.translate(marginRect.left, marginRect.top);
					}

					// Fits the output into marginRect with one uniform scale from the smaller
					// ratio; a 900×1200 rect in a 1000×1300 output gives min(0.9, 0.923) = 0.9.
					float scaleWidth = hasMargins ? marginRect.width() / outW : 1;
					float scaleHeight = hasMargins ? marginRect.height() / outH : 1;
					float scale = Math.min(scaleWidth, scaleHeight);
					canvas.scale(scale, scale);
					// The second scale maps render pixels onto the output size, so strips can be
					// drawn at their pixel offsets.
					scale = Math.min(outW / renderWidth, outH / renderHeight);
					canvas.scale(scale, scale);
					canvas.drawColor(Color.WHITE);
					Paint paint = createPaint();
					// render in horizontal strips, halving the strip height on out of memory
					int tileHeight = renderHeight;
					while (true) {
						try {
							Bitmap tile = Bitmap.createBitmap(renderWidth, tileHeight, Bitmap.Config.ARGB_8888);
							for (int y = 0; y < renderHeight; y += tileHeight) {
								// x only takes 0, so each strip spans the full render width.
								for (int x = 0; x < renderWidth; x += renderWidth) {
									int w = (x + renderWidth) > renderWidth ? renderWidth - x : renderWidth;
									// The last strip is clipped to the rows that remain.
									int h = (y + tileHeight) > renderHeight ? renderHeight - y : tileHeight;
									if (w < renderWidth && h < tileHeight) {
										tile = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
									}
									if (render != null && render.initialized) {
										// Each strip renders at zoom 100 at its (x, y) offset and
										// is drawn at the same place in render pixels.
										render.createPageImage(pageNumber, 100, x, y, tile);
										canvas.drawBitmap(tile, x, y, paint);}
								}
							}
						} catch (OutOfMemoryError e) {
							// On OutOfMemoryError the strip height halves and the whole page is
							// rendered again from the top.
							tileHeight /= 2;
							continue;
						}
						break;
					}
				}
			} catch (Exception e) {}
			// Exceptions while drawing are swallowed, so the canvas state saved above is still
			// restored.
			canvas.restore();

			// After restore, the mask paints white over everything outside marginRect in output
			// coordinates.
			if (drawMarginMask) {
				canvas.save();
				Paint paint = createPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawRect(0, 0, getWidth(), marginRect.top, paint);
				canvas.drawRect(0, 0, marginRect.left, getHeight(), paint);
				canvas.drawRect(0, marginRect.bottom, getWidth(), getHeight(), paint);
				canvas.drawRect(marginRect.right, 0, getWidth(), getHeight(), paint);
				canvas.restore();
			}
		}
	}
}
