/*
 * Holds one library's details and, while being built, checks whether the library's zip archive is
 * present in the assets under data/. The constructor turns the pipe-separated id into an archive
 * file name and records the result for isAssetAvailable. The other members only return stored
 * values.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printhand.PrintHand;

import java.io.IOException;
import java.io.InputStream;

public class LibraryInfo {

	private String libraryId;
	private String title;
	private double sizeMb;
	private boolean sizeInMb;
	private boolean withPlatformSuffix;
	
	private boolean assetAvailable;
	
	public LibraryInfo(String libraryId, String title, double sizeMb, boolean sizeInMb, boolean withPlatformSuffix, Context context) {
		this.libraryId = libraryId;
		this.title = title;
		this.sizeMb = sizeMb;
		this.sizeInMb = sizeInMb;
		this.withPlatformSuffix = withPlatformSuffix;

		assetAvailable = true;
		
		// substring(0, 5) needs at least five characters. After any SANE| prefix is dropped, at
		// least two pipe-separated parts must remain, or this code throws.
		String id = libraryId;
		
		// Removes the SANE| prefix and the next segment, so "SANE|x|drv_b|2.0-1" becomes
		// "drv_b|2.0-1".
		if (id.substring(0, 5).equals("SANE|"))
			id = id.substring(id.indexOf("|", 5) + 1);
		
		String[] parts = id.split("\\|");

		// In that example, dots and dashes become underscores, giving "drv_b_2_0_1", followed by
		// the optional platform suffix and ".zip".
		String fileName = parts[0] + "_" + parts[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (withPlatformSuffix ? "_" + PrintHand.getPlatformName(context, parts[0].startsWith("lib_"), parts[0].startsWith("drv_")) : "") + ".zip";
		
		AssetManager assets = context.getApplicationContext().getAssets();

		// the library counts as bundled if its archive can be opened from the assets
		try {
			InputStream archive = assets.open("data/" + fileName);
			archive.close();
		} catch (IOException e) {
			assetAvailable = false;
		}

	}

	public String getLibraryId() {
		return libraryId;
	}

	public String getTitle() {
		return title;
	}

	public double getSizeMb() {
		return sizeMb;
	}
	
	public boolean isSizeInMb() {
		return sizeInMb;
	}
	
	public boolean hasPlatformSuffix() {
		return withPlatformSuffix;
	}
	
	public boolean isAssetAvailable() {
		return assetAvailable;
	}
	
}
