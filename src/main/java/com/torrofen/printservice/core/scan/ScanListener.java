package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

/**
 * Follows a scan: the preview image, the progress in percent and the end with the file written.
 */
public interface ScanListener {

	void onPreviewBitmap(Bitmap bitmap);

	void onProgress(int percent);

	void onScanFinished(String fileName, int error);

}
