package com.torrofen.printhand.util;

import java.io.File;

/**
 * A storage volume the file browser can show: its name on the toolbar and its root folder.
 */
public class StorageDevice {

	public final String name;
	private final String path;

	public StorageDevice(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The same volume when both roots are the same folder. Null is never the same device.
	 */
	public boolean isSameDevice(StorageDevice other) {
		return other != null && new File(path).getAbsoluteFile().equals(new File(other.path).getAbsoluteFile());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StorageDevice && isSameDevice((StorageDevice) o) && name.equals(((StorageDevice) o).name);
	}

	@Override
	public int hashCode() {
		return new File(path).getAbsoluteFile().hashCode();
	}
}
