package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printservice.PrintPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A document as the second preview renders it: opened from a file, drawn page by page on the
 * paper, with its own options.
 */
public abstract class RenderingV2 {

	protected final List<Option> options = new ArrayList<Option>();

	/**
	 * Opens the file; the page count, or -1 when it can't be read.
	 */
	public abstract int open(Context context, String filePath);

	/**
	 * The page (counted from 0) on paper of width x height pixels, whose printable part is
	 * printableArea.
	 */
	public abstract PrintPage getPage(int index, int width, int height, Rect printableArea);

	public abstract void close();

	public List<Option> getOptions() {
		return options;
	}
}
