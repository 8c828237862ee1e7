/*
 * Describes one library and, while being built, checks whether the library's zip archive ships in
 * the app's assets under data/. The constructor derives the archive name from the pipe-separated
 * id and stores the result for isAssetAvailable. The getters return only what was passed in or
 * found.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printhand.PrintHand;

import java.io.IOException;
import java.io.InputStream;

public class LibraryDescriptor {

	private String libraryId;
	private String title;
	private double sizeMb;
	private boolean sizeInMb;
	private boolean withPlatformSuffix;
	
	private boolean assetAvailable;
	
	public LibraryDescriptor(String libraryId, String title, double sizeMb, boolean sizeInMb, boolean withPlatformSuffix, Context context) {
		this.libraryId = libraryId;
		this.title = title;
		this.sizeMb = sizeMb;
		this.sizeInMb = sizeInMb;
		this.withPlatformSuffix = withPlatformSuffix;

		assetAvailable = true;
		
		// The id needs at least five characters for substring(0, 5). After any SANE| prefix is
		// dropped, it also needs at least two pipe-separated parts, otherwise this code throws.
		String id = libraryId;
		
		// Drops the SANE| prefix and the segment after it, so "SANE|x|lib_a|1.2-3" becomes
		// "lib_a|1.2-3".
		if (id.substring(0, 5).equals("SANE|"))
			id = id.substring(id.indexOf("|", 5) + 1);
		
		String[] parts = id.split("\\|");

		// Continuing the example, dots and dashes turn into underscores, giving "lib_a_1_2_3",
		// then the optional platform suffix and ".zip".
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
