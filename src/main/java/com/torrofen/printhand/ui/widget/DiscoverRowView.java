package com.torrofen.printhand.ui.widget;

import android.content.Context;

import com.torrofen.printhand.ui.PrinterHolder;
import com.torrofen.printservice.DiscoverNotice;

/**
 * A row of the network browse: a workgroup, server or share (by its type's icon), or the ".."
 * row that goes up a level.
 */
public class DiscoverRowView extends ExplorerRow {

	public DiscoverRowView(Context context, DiscoverNotice notice) {
		super(context, notice.getName(), notice.getType(), notice.getDescription());
	}

	public DiscoverRowView(Context context, PrinterHolder.ParentEntry entry) {
		super(context, "..", 99, null);
	}
}
