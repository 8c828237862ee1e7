/*
 * Turns an incoming print, send or view Intent into a local file path plus the title, subtitle and
 * icon shown in the print preview. handleIntent must run first: it chooses a reader by the
 * intent's action, and each reader stores what it finds in the fields that the getters later
 * return. Every uri goes through resolvePath, which keeps a file uri where it is and copies a
 * content uri into the app cache under a name chosen by resolveName. getTitle and getSubtitle also
 * read extras straight from the stored intent each time they are called.
 */
package com.torrofen.printhand.preview.v2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printservice.ContextType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintIntentHandler {

	private Context context;
	private Intent intent;
	/**
	 * Absolute path of the file to print; it stays null when the intent had no usable uri, the
	 * scheme was neither file nor content, or the copy failed.
	 */
	private String filePath;
	private String type;
	private String description;
	/**
	 * Taken from the boolean "return" extra, false when absent, and exposed through
	 * isReturnRequested.
	 */
	private boolean returnRequested;

	public PrintIntentHandler(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	/**
	 * Call before any getter, since the getters only read fields set here. A null action throws;
	 * an action that matches none of the three branches leaves the path, type and description
	 * null.
	 */
	public void handleIntent() {
		String action = intent.getAction();
		if (action == null) throw new IllegalArgumentException("action should be specified");
		if (action.equals("com.torrofen.printhand.action.printobject")) {
			// When the "one_cloud_data" extra is present, the type, description and data uri
			// extras are not read at all.
			if (intent.getParcelableExtra("one_cloud_data") != null) {
				handleCloudPrint(intent);
			} else {
				readExtras(intent);
			}
		} else if (action.equals(Intent.ACTION_SEND)) {
			handleSend(intent);
		} else if (action.equals(Intent.ACTION_VIEW)) {
			handleView(intent);
		}
		// Read after the branch for every action, including actions that matched no branch.
		returnRequested = intent.getBooleanExtra("return", false);
	}

	private void readExtras(Intent intent) {
		// type and description are set only on this path. After a send or view intent, getType()
		// returns null and the subtitle and icon use their defaults.
		type = intent.getStringExtra("type");
		description = intent.getStringExtra("description");
		// On this path the file comes from the intent's data uri, not from an extra.
		filePath = resolvePath(intent.getData());
	}

	private void handleCloudPrint(Intent intent) {
	}

	private void handleSend(Intent intent) {
		// A send intent carries its file in EXTRA_STREAM, while a view intent uses the data uri.
		filePath = resolvePath((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private void handleView(Intent intent) {
		filePath = resolvePath(intent.getData());
	}

	/**
	 * A null uri gives null. A file uri is used in place. A content uri is copied into the cache
	 * first. Any other scheme gives null.
	 */
	private String resolvePath(Uri uri) {
		String ret = null;
		if (uri == null) return ret;
		if ("file".equals(uri.getScheme())) {
			// getAbsolutePath resolves a relative path against the process working directory.
			ret = new File(uri.getPath()).getAbsolutePath();
		} else if ("content".equals(uri.getScheme())) {
			// A failed copy returns null, so the path also ends up null.
			File f = copyToTemp(uri);
			if (f != null) ret = f.getAbsolutePath();
		}
		return ret;
	}

	private File copyToTemp(Uri uri) {
		// Passing the resolved name through new File(...).getName() keeps only its last component,
		// so a name such as "a/b/report.pdf" becomes "report.pdf" and lands directly in the cache
		// directory.
		File targetFile = new File(PrintHand.getCacheDirectory(true), new File(resolveName(uri)).getName());
		try {
			File parentDir = targetFile.getParentFile();
			// Compares canonical paths so a name that resolves outside the cache is rejected. For
			// the name "..", the target's canonical file is the cache's parent, whose parent
			// differs from the cache itself, so an IOException is thrown.
			if (parentDir == null || !parentDir.getCanonicalFile().equals(targetFile.getCanonicalFile().getParentFile())) {
				throw new IOException("Invalid file name: " + targetFile.getName());
			}
			// Try-with-resources closes both streams even when a read or write fails.
			// FileOutputStream truncates any existing file of the same name, so a later copy with
			// the same name replaces an earlier one.
			try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
					OutputStream outStream = new FileOutputStream(targetFile)) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, count);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			targetFile = null;
		}
		return targetFile;
	}

	/**
	 * Tries three sources in order: the last path segment of the uri, the DISPLAY_NAME column from
	 * the content resolver, and finally a name built from the MIME type. The first source that
	 * yields a name wins.
	 */
	private String resolveName(Uri uri) {
		// try get name from uri
		String uriString = uri.getLastPathSegment();
		if (uriString != null) {
			// The decoded segment can still contain slashes, for example "primary:Docs/a.pdf", so
			// only the text after the last slash is used, here "a.pdf".
			String[] tmp = uriString.split("/");
			String decodedFilename = Uri.decode(tmp[tmp.length - 1]);
			if (decodedFilename != null) {
				// The segment is accepted only when XFile.getFileType rates it above 1; any other
				// value falls through to the query.
				if (XFile.getFileType(decodedFilename) > 1) {
					return decodedFilename;
				}
			}
		}
		// try get name using query
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// The column is looked up by the name of the first returned column, which
						// is the single DISPLAY_NAME requested.
						int idx = cursor.getColumnIndex(cursor.getColumnNames()[0]);
						if (idx >= 0) {
							String name = cursor.getString(idx);
							if (name != null) {
								return name;
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
		// construct name using mime type
		String mimeType = context.getContentResolver().getType(uri);
		String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (fileExtension == null) fileExtension = "tmp";
		String name = "printhand_temp." + fileExtension;
		return name;
	}

	public String getRendererName() {
		// A fixed renderer name, independent of the intent.
		return "k2render";
	}

	public ContextType getSourceType() {
		// Always FILES, whatever action or type arrived.
		return ContextType.FILES;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	/**
	 * For "files" returns the directory part of the path, so "/sdcard/Docs/a.pdf" gives
	 * "/sdcard/Docs". For "gallery" returns a string resource, for the named cloud types returns
	 * the "doc_type" extra, and for anything else, including a null type, returns null.
	 */
	public String getSubtitle() {
		String subtitle = null;
		if (type != null) {
			switch (type) {
			case "files":
				if (filePath != null) {
					int idx = filePath.lastIndexOf('/');
					subtitle = filePath.substring(0, idx);
				}
				break;
			case "gallery":
				subtitle = context.getString(R.string.btn_gallery);
				break;
			case "google_docs":
			case "box":
			case "dropbox":
			case "sugarsync":
			case "skydrive":
			case "evernote":
			case "adobe":
				String docType = intent.getStringExtra("doc_type");
				if (docType != null) {
					subtitle = docType;
				}
				break;
			default:
				break;
			}
		}
		return subtitle;
	}

	/**
	 * The "doc_title" extra wins when present. Otherwise the text after the last slash of the path
	 * is used, so "/sdcard/Docs/a.pdf" gives "a.pdf". The result is null when there is neither a
	 * title extra nor a path.
	 */
	public String getTitle() {
		String title = intent.getStringExtra("doc_title");
		if (title == null) {
			if (filePath != null) {
				int idx = filePath.lastIndexOf('/');
				title = filePath.substring(idx + 1);
			}
		}
		return title;
	}

	/**
	 * Starts from XFile.iconResIds[1]. Only a non-null type changes it, so after a send or view
	 * intent the icon keeps that default even when a file path exists. "files" and unknown types
	 * index iconResIds by XFile.getFileType of the path, "gallery" uses index 2, and each named
	 * service has its own drawable.
	 */
	public int getIconResource() {
		int iconRes = XFile.iconResIds[1];
		if (type != null) {
			switch (type) {
				case "files":
					if (filePath != null) {
						// This local variable shadows the type field inside the case.
						int type = XFile.getFileType(filePath);
						iconRes = XFile.iconResIds[type];
					}
					break;
				case "gallery":
					iconRes = XFile.iconResIds[2];
					break;
				case "google_docs":
					iconRes = R.drawable.icon_gdrive;
					break;
				case "box":
					iconRes = R.drawable.icon_box;
					break;
				case "dropbox":
					iconRes = R.drawable.icon_dropbox;
					break;
				case "sugarsync":
					iconRes = R.drawable.icon_sugarsync;
					break;
				case "skydrive":
					iconRes = R.drawable.icon_skydrive;
					break;
				case "evernote":
					iconRes = R.drawable.icon_evernote;
					break;
				case "adobe":
					iconRes = R.drawable.icon_creative;
					break;
				default:
					if (filePath != null) {
						int type = XFile.getFileType(filePath);
						iconRes = XFile.iconResIds[type];
					}
					break;
			}
		}
		return iconRes;
	}

	/**
	 * Reflects the "return" extra read at the end of handleIntent.
	 */
	public boolean isReturnRequested() {
		return returnRequested;
	}
}
