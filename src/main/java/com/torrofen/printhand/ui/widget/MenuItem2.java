package com.torrofen.printhand.ui.widget;

/**
 * A print source on the dashboard-menu settings page: its id (the source type), icon, title and
 * position. Items sort by position.
 */
public class MenuItem2 implements Comparable<MenuItem2> {

	private final String id;
	private final int iconResId;
	private final int titleResId;
	private final int position;

	public MenuItem2(String id, int iconResId, int titleResId, int position) {
		this.id = id;
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	@Override
	public int compareTo(MenuItem2 another) {
		return position < another.position ? -1 : (position == another.position ? 0 : 1);
	}
}
