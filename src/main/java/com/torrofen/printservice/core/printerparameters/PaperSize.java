/*
 * A paper size value with dimensions, a printable area rectangle and a format string. The auto
 * flag adds a prefix to the title and sorts auto sizes ahead of all others.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.R;

public class PaperSize extends ResourceParameter {
	public int width;
	public int height;
	public Rect area;
	public String format;
	public boolean auto = false;

	@Override
	public int compareTo(Object another) {
		return compareLabel((ParameterValue) another);
	}

	public PaperSize(Context context, String key, int resId, int width,
			int height, Rect area, String format) {
		super(context, key, resId);
		this.width = width;
		this.height = height;
		this.area = area;
		this.format = format;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/**
	 * The prefix comes from a string resource, so a context is needed even when auto is false.
	 */
	@Override
	public String getTitle() {
		if (auto) {
			return context.getString(R.string.paper_auto_prefix) + super.getTitle();
		} else {
			return super.getTitle();
		}
	}

	@Override
	public int compareLabel(ParameterValue another) {
		if (auto && ((PaperSize) another).auto) {
			return 0;
		} else if (auto) {
			return -1;
		} else if (((PaperSize) another).auto) {
			return 1;
		} else {
			return getTitle().compareTo(another.getTitle());
		}
	}

}
