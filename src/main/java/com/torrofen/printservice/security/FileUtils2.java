/*
 * Static helpers that locate app storage directories and move files and XML documents in and out
 * of them. The external storage root is searched once and cached in MemoryManager.storagePath,
 * which getExternalDirectory later uses as its fallback base. XML goes through XmlUtils: it is
 * written to the app's private files and read from either a plain path or those private files. The
 * directory getters create the directory when it is missing.
 */
package com.torrofen.printservice.security;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.log.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;

public class FileUtils2 {

	public static File getStorageDir() {
		return new File(getStoragePath());
	}

	public static String getStoragePath() {
		return findStoragePath();
	}

	private static String findStoragePath() {
		// The first result is cached in the shared MemoryManager field, so later calls skip the
		// file checks and return the same path even if storage state has changed.
		String result = MemoryManager.storagePath;
		if (result == null) {
			// Candidates are tried in order, and the first that exists and is both readable and
			// writable wins; if none qualifies, the fixed path below is used without being
			// checked.
			File[] files = new File[] { Environment.getExternalStorageDirectory(), new File("/mnt/sdcard"), new File("/mnt/media") };
			for (int i = 0; i < files.length; i++) {
				if (files[i].exists() && files[i].canRead() && files[i].canWrite()) {
					result = files[i].getAbsolutePath();
					break;
				}
			}
			if (result == null) {
				result = "/sdcard";
			}
			MemoryManager.storagePath = result;
		}
		return result;
	}

	public static void saveXml(Context context, Document doc, String path) throws Exception {
		FileOutputStream output = context.openFileOutput(path, Context.MODE_PRIVATE);
		try {
			XmlUtils.writeDocument(doc, output);
		} finally {
			output.close();
		}
	}

	public static Document loadXml(Context context, String fileName) throws Exception {
		InputStream input;
		Document doc = null;
		try {
			// Any failure to open fileName as a filesystem path falls through to the app's private
			// file of that name; if that also fails, its exception propagates to the caller.
			input = new FileInputStream(new File(fileName));
		} catch (Exception e) {
			// fall back to the application's private files
			input = context.openFileInput(fileName);
		}
		if (input != null) {
			try {
				doc = XmlUtils.parseDocument(input);
			} finally {
				input.close();
			}
		}
		return doc;
	}

	public static File getFilesDirectory(Context context, String dir) {
		File mainDir = context.getFilesDir();

		File file = new File(mainDir.getAbsolutePath());
		if (dir != null) {
			file = new File(file, dir);
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public static File getExternalDirectory(Context context, String dir) {
		int sdkInt = 0;
		try {
			// SDK_INT is read reflectively, so sdkInt stays 0 if the field is missing and the
			// external-files branch is skipped.
			sdkInt = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
			e.printStackTrace();	
			PrinterManager.reportError(e);
		}
		File file = null;
		if (sdkInt >= 8) {
			try {
				Method getExternalFilesDirMethod = Context.class.getMethod("getExternalFilesDir",new Class[]{String.class});
				// If getExternalFilesDir returns null, getAbsolutePath throws a
				// NullPointerException, which the generic catch reports, leaving file null for the
				// fallback below.
				File externalFilesDir = (File)getExternalFilesDirMethod.invoke(context, (String)null);
				file = new File(externalFilesDir.getAbsolutePath());
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();	
				PrinterManager.reportError(e);
			}
		}
		if (file == null) {
			// This uses the cached field as it stands, and the field holds a path only once
			// findStoragePath or other code has set it.
			file = new File(MemoryManager.storagePath + "/PrintService/files");
		}
		if (dir != null) {
			file = new File(file, dir);
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public static void copyFile(String inputFileName, String outputFileName) throws IOException {
		File inputFile = new File(inputFileName);
		File outputFile = new File(outputFileName);
		FileInputStream fis = new FileInputStream(inputFile);
		try {
			OutputStream fos = new FileOutputStream(outputFile);
			try {
				byte[] buffer = new byte[1024];
				int len;
				// read returns -1 at end of stream; the output file is created or overwritten and
				// is written in chunks of at most 1024 bytes.
				while ((len = fis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * True when file is dir itself or lies under it, after resolving ".." and links.
	 */
	public static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator prevents sibling-prefix matches: with base /data/files,
		// /data/files2/x fails the test while /data/files/x passes.
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	public static File getFilesDir(Context context) {
		File mainDir = context.getFilesDir();
		return new File(mainDir.getAbsolutePath());
	}

}
