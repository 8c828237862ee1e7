package com.torrofen.printhand.ui.widget;

/**
 * A photo in a checkable grid: its id, the address of the full image (its name when printed)
 * and of the thumbnail, and whether it is checked.
 */
public class ChecklistItem {

	public final long id;
	public final String name;
	private final String imageSource;
	public boolean checked;

	public ChecklistItem(long id, String name, String imageSource) {
		this.id = id;
		this.name = name;
		this.imageSource = imageSource;
	}

	public String getImageSource() {
		return imageSource;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
