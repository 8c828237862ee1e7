package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for SANE's JNI library (lib/libsanejni.so from the SANE driver pack), which can't be
 * had. SaneNative calls it in place of its native methods when the library is absent and the
 * setting SaneNative.STAND_IN_SETTING is true. It plays one flatbed scanner for each device name
 * whose backend the pack's sane/etc/sane.d/dll.conf lists (any backend when there is no
 * dll.conf): the SANE options mode, resolution, preview and the scan area, and a scan that
 * draws a plain test page of the size those options give into the JPEG file asked for. It calls
 * back into the Java side the way the library does: SaneNative.getDevicesCallback,
 * SaneNative.scanMsg and SaneOption.setOptionDescriptor/setConstraint. Device discovery reports
 * the device names listed in the system property com.torrofen.printservice.sane.devices
 * (comma-separated).
 */
public class SaneStandIn {

	// SANE status codes
	static final int STATUS_GOOD = 0;
	static final int STATUS_CANCELLED = 2;
	static final int STATUS_INVAL = 4;

	// option types and constraint types, as SANE numbers them
	static final byte TYPE_BOOL = 0, TYPE_INT = 1, TYPE_FIXED = 2, TYPE_STRING = 3;
	static final byte CONSTRAINT_NONE = 0, CONSTRAINT_RANGE = 1, CONSTRAINT_WORD_LIST = 2, CONSTRAINT_STRING_LIST = 3;
	static final int CAP_SOFT_SELECT = 1, CAP_SOFT_DETECT = 4;
	static final byte UNIT_NONE = 0, UNIT_MM = 3, UNIT_DPI = 4;

	static final String[] MODES = { "Lineart", "Gray", "Color" };
	static final int[] RESOLUTIONS = { 75, 150, 300 };
	static final double WIDTH_MM = 215.9, HEIGHT_MM = 297.0;

	static final String PACKAGE = "com.torrofen.printservice.core.scan";

	static Set<String> backends = null;
	/** SaneNative.SaneErrorDetail ordinal of the last scan: no error, no handle, cannot write. */
	static int errorDetail = 0;
	static final Map<Integer, Device> devices = new HashMap<Integer, Device>();
	static int nextHandle = 0;

	/** One open scanner: its option values, as SANE words or C strings. */
	static class Device {
		String name;
		String mode = "Color";
		int resolution = 75;
		boolean preview = false;
		double[] area = { 0, 0, WIDTH_MM, HEIGHT_MM };

		int[] params() {
			int width = (int) ((area[2] - area[0]) / 25.4 * resolution);
			int height = (int) ((area[3] - area[1]) / 25.4 * resolution);
			boolean color = mode.equals("Color");
			int depth = mode.equals("Lineart") ? 1 : 8;
			int bytesPerLine = color ? width * 3 : (depth == 1 ? (width + 7) / 8 : width);
			// format (0 gray, 1 RGB), bytes per line, pixels per line, lines, depth
			return new int[] { color ? 1 : 0, bytesPerLine, width, height, depth };
		}
	}

	static int saneInitialize(String libLocation) {
		backends = null;
		File dllConf = new File(libLocation, "sane/etc/sane.d/dll.conf");
		if (dllConf.isFile()) {
			backends = new LinkedHashSet<String>();
			try (BufferedReader reader = new BufferedReader(new FileReader(dllConf))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						backends.add(line);
					}
				}
			} catch (IOException e) {
				return STATUS_INVAL;
			}
		}
		return STATUS_GOOD;
	}

	static void setMaxBufferSize(int maxScanSize, int conversionBufferSize) {
	}

	static int getLibStatus() {
		return 0; // SaneNative.LS_OK
	}

	static int SaneWordSize() {
		return 4;
	}

	static synchronized int saneOpen(String name) {
		int colon = name.indexOf(':');
		String backend = colon > 0 ? name.substring(0, colon) : name;
		if (backends != null && !backends.contains(backend)) {
			return -1;
		}
		Device device = new Device();
		device.name = name;
		devices.put(nextHandle, device);
		return nextHandle++;
	}

	static synchronized void saneClose(int handle) {
		devices.remove(handle);
	}

	/** Reports each device of the setting through SaneNative.getDevicesCallback. */
	static int extGetDevices() {
		String list = System.getProperty("com.torrofen.printservice.sane.devices", "");
		int count = 0;
		try {
			Class<?> deviceClass = Class.forName(PACKAGE + ".SANEDevice");
			Method callback = saneNative().getMethod("getDevicesCallback", int.class, deviceClass);
			for (String name : list.split(",")) {
				if (name.trim().isEmpty()) {
					continue;
				}
				Object device = deviceClass.getConstructor().newInstance();
				String backend = name.contains(":") ? name.substring(0, name.indexOf(':')) : name;
				deviceClass.getField("name").set(device, name.trim());
				deviceClass.getField("vendor").set(device, backend);
				deviceClass.getField("model").set(device, "flatbed scanner");
				callback.invoke(null, count++, device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/** Describes option index of the device through SaneOption.setOptionDescriptor. */
	static int getOptionDescription(int handle, int index, Object option) {
		if (!devices.containsKey(handle)) {
			return STATUS_INVAL;
		}
		try {
			switch (index) {
			case 0:
				describe(option, "", "Number of options", TYPE_INT, UNIT_NONE, 4, CAP_SOFT_DETECT, CONSTRAINT_NONE);
				break;
			case 1:
				describe(option, "mode", "Scan mode", TYPE_STRING, UNIT_NONE, 8, CAP_SOFT_SELECT | CAP_SOFT_DETECT, CONSTRAINT_STRING_LIST);
				for (int i = 0; i < MODES.length; i++) {
					constrain(option, i, cString(MODES[i], 9));
				}
				break;
			case 2:
				describe(option, "resolution", "Scan resolution", TYPE_INT, UNIT_DPI, 4, CAP_SOFT_SELECT | CAP_SOFT_DETECT, CONSTRAINT_WORD_LIST);
				for (int i = 0; i < RESOLUTIONS.length; i++) {
					constrain(option, i, word(RESOLUTIONS[i]));
				}
				break;
			case 3:
				describe(option, "preview", "Preview", TYPE_BOOL, UNIT_NONE, 4, CAP_SOFT_SELECT | CAP_SOFT_DETECT, CONSTRAINT_NONE);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				String[] names = { "tl-x", "tl-y", "br-x", "br-y" };
				double max = (index % 2 == 0) ? WIDTH_MM : HEIGHT_MM;
				describe(option, names[index - 4], names[index - 4], TYPE_FIXED, UNIT_MM, 4, CAP_SOFT_SELECT | CAP_SOFT_DETECT, CONSTRAINT_RANGE);
				// the range as the Java side reads it: maximum, minimum, quantization
				constrain(option, 0, word(fixed(max)));
				constrain(option, 1, word(0));
				constrain(option, 2, word(0));
				break;
			case 8:
				describe(option, "source", "Scan source", TYPE_STRING, UNIT_NONE, 8, CAP_SOFT_DETECT, CONSTRAINT_NONE);
				break;
			default:
				return STATUS_INVAL;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return STATUS_INVAL;
		}
		return STATUS_GOOD;
	}

	/** Reads (action 0), sets (1) or resets (2) option index of the device. */
	static synchronized int SaneControlOption(int handle, int index, int action, byte[] buf) {
		Device device = devices.get(handle);
		if (device == null || index < 0 || index > 8) {
			return STATUS_INVAL;
		}
		if (action == 2) {
			Device defaults = new Device();
			device.mode = defaults.mode;
			device.resolution = defaults.resolution;
			device.preview = defaults.preview;
			device.area = defaults.area;
			return STATUS_GOOD;
		}
		if (action == 0) {
			byte[] value;
			switch (index) {
			case 0: value = word(9); break;
			case 1: value = cString(device.mode, buf.length); break;
			case 2: value = word(device.resolution); break;
			case 3: value = word(device.preview ? 1 : 0); break;
			case 8: value = cString("Flatbed", buf.length); break;
			default: value = word(fixed(device.area[index - 4])); break;
			}
			System.arraycopy(value, 0, buf, 0, Math.min(value.length, buf.length));
			return STATUS_GOOD;
		}
		ByteBuffer value = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		switch (index) {
		case 1:
			String mode = fromCString(buf);
			for (String m : MODES) {
				if (m.equals(mode)) {
					device.mode = mode;
					return STATUS_GOOD;
				}
			}
			return STATUS_INVAL;
		case 2:
			int resolution = value.getInt(0);
			for (int r : RESOLUTIONS) {
				if (r == resolution) {
					device.resolution = resolution;
					return STATUS_GOOD;
				}
			}
			return STATUS_INVAL;
		case 3:
			device.preview = value.getInt(0) != 0;
			return STATUS_GOOD;
		case 4:
		case 5:
		case 6:
		case 7:
			double mm = value.getInt(0) / 65536.0;
			if (mm < 0 || mm > ((index % 2 == 0) ? WIDTH_MM : HEIGHT_MM)) {
				return STATUS_INVAL;
			}
			device.area[index - 4] = mm;
			return STATUS_GOOD;
		default:
			return STATUS_INVAL;
		}
	}

	static int getErrorDetail() {
		return errorDetail;
	}

	static int Start(int handle) {
		Device device = devices.get(handle);
		errorDetail = device == null ? 3 : 0;
		if (device == null) {
			return STATUS_INVAL;
		}
		int[] params = device.params();
		return params[2] > 0 && params[3] > 0 ? STATUS_GOOD : STATUS_INVAL;
	}

	static int[] getParams(int handle) {
		return devices.get(handle).params();
	}

	/**
	 * Scans the test page line by line, reporting the bytes received through SaneNative.scanMsg
	 * (a false answer cancels), then writes it as JPEG to the first file name, or into the bitmap
	 * when no file name is given.
	 */
	static int ScanImage(int handle, Bitmap bitmap, String[] fileNames, int[] params) {
		Device device = devices.get(handle);
		if (device == null) {
			return STATUS_INVAL;
		}
		int width = params[2], height = params[3];
		int needed = params[1] * height;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		try {
			Method scanMsg = saneNative().getDeclaredMethod("scanMsg", int.class, int.class, int.class);
			scanMsg.setAccessible(true);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					image.setRGB(x, y, pixel(device.mode, x, y, width, height));
				}
				if ((y % 64 == 63 || y == height - 1) && !(Boolean) scanMsg.invoke(null, needed, params[1] * (y + 1), 0)) {
					return STATUS_CANCELLED;
				}
			}
			if (fileNames != null) {
				ImageIO.write(image, "jpeg", new File(fileNames[0]));
			} else {
				int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorDetail = 2;
			return STATUS_INVAL;
		}
		return STATUS_GOOD;
	}

	/** The test page: a white sheet with a dark frame and a colour band across its middle. */
	private static int pixel(String mode, int x, int y, int width, int height) {
		int frame = Math.max(1, width / 40);
		int rgb = 0xFFFFFF;
		if (x < frame || y < frame || x >= width - frame || y >= height - frame) {
			rgb = 0x202020;
		} else if (y > height / 3 && y < height * 2 / 3) {
			rgb = (x * 255 / width) << 16 | 0x4080;
		}
		if (!mode.equals("Color")) {
			int gray = ((rgb >> 16 & 0xFF) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
			if (mode.equals("Lineart")) {
				gray = gray < 128 ? 0 : 255;
			}
			rgb = gray << 16 | gray << 8 | gray;
		}
		return rgb;
	}

	private static void describe(Object option, String name, String title, byte type, byte unit, int size, int capabilities,
			byte constraintType) throws Exception {
		Method method = option.getClass().getMethod("setOptionDescriptor", String.class, String.class, String.class, byte.class, byte.class,
				int.class, int.class, byte.class, int.class);
		method.invoke(option, name, title, title, type, unit, size, capabilities, constraintType, constraintType != CONSTRAINT_NONE ? 1 : 0);
	}

	private static void constrain(Object option, int index, byte[] value) throws Exception {
		option.getClass().getMethod("setConstraint", int.class, byte[].class).invoke(option, index, value);
	}

	/** The Java side that the library calls back, found by name as native code finds it. */
	private static Class<?> saneNative() throws ClassNotFoundException {
		return Class.forName(PACKAGE + ".SaneNative");
	}

	private static int fixed(double value) {
		return (int) (value * 65536);
	}

	private static byte[] word(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] cString(String value, int size) {
		byte[] result = new byte[size];
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, size - 1));
		return result;
	}

	private static String fromCString(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

}
