/*
 * Converts one SANE option value between its raw little-endian bytes and text, keeping both so it
 * can be read as a string, shown to the user and sent back as bytes. One constructor decodes bytes
 * from the library; the other parses text and encodes the matching buffer. For string values the
 * display text is replaced by a localized resource when SaneNative.localStrings has an entry,
 * which needs SaneNative's application context. compareParam orders values by type first, then by
 * a rule chosen for each type.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.core.scan.SaneNative;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

// SANE value types: 0 - bool, 1 - int, 2 - fixed (16.16), 3 - string
class SaneParameterValue extends OptionValue {

	int type;
	String value;
	String displayValue;
	/**
	 * Raw value in SANE layout; toBytes hands out its backing array.
	 */
	ByteBuffer buffer;
	
	@Override
	public int compareTo(Object obj) {
		// Requires obj to be a SaneParameterValue, because compareParam casts it.
		return compareParam((com.torrofen.printservice.ParameterValue) obj);
	}
	
	SaneParameterValue(int inSaneType, byte[] inSaneBytes) {
		type = inSaneType;
		
		// Wrapping shares the caller's array instead of copying it; the byte order matches the
		// order decodeValue reads with.
		buffer = ByteBuffer.wrap(inSaneBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// decodeValue yields null for unknown types; for strings a null is then shown as empty
		// text.
		value = decodeValue(inSaneType, inSaneBytes);
		displayValue = value;
		
		if (inSaneType == 3) {
			if (displayValue == null) 
				displayValue = "";
			
			// Looks up the raw SANE text, so a known value such as "Color" is shown as the
			// localized resource while value keeps the SANE text.
			Integer labelId = SaneNative.localStrings.get(displayValue);
			if (labelId != null) {
				displayValue = SaneNative.getAppContext().getResources().getString(labelId);
			}
			
		}
		
	}
	
	SaneParameterValue(int inSaneType, String inSaneValueTxt) {
		type = inSaneType;
		
		value = inSaneValueTxt;
		displayValue = value;

		if (inSaneType == 3) {
			if (displayValue == null) 
				displayValue = "";

			Integer labelId = SaneNative.localStrings.get(displayValue);
			if(labelId != null)
				displayValue = SaneNative.getAppContext().getResources().getString(labelId);
			
		}	
		
		switch (inSaneType) {
		case 0:
			// Any text other than exactly "true" encodes as 0.
			boolean flag = value.equals("true");
			if (buffer == null) {
				buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			}	
			buffer.putInt(0, (flag?1:0));
			break;
		case 1:
			// Non-numeric text makes the constructor throw NumberFormatException.
			int intValue = Integer.parseInt(value);
			buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0, intValue);
			break;
		case 2:
			// A comma decimal separator, which decodeValue can produce under some default locales,
			// is normalised first. In 16.16 fixed point 1.5 becomes 1.5*65536 = 98304, with any
			// remaining fraction truncated toward zero.
			float floatValue = Float.parseFloat(value.replace(",", "."));
			int fixed = (int)(floatValue*65536);
			buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0, fixed);
			break;
		case 3: 
			byte[] cString = null;
			byte[] utf8 = null;
			try {
				utf8 = value.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (utf8 != null) {
				// Copies the UTF-8 bytes and appends a zero terminator, so "Gray" becomes 5 bytes
				// ending in 0.
				cString = new byte[utf8.length + 1];
				for (int p = 0; p < utf8.length; p++) {
					cString[p] = utf8[p];
				}
				cString[utf8.length] = 0;
				buffer = ByteBuffer.wrap(cString);
			}
			else buffer = null;
			
			break;
		}
		
	}
	
	public static double readFixed(ByteBuffer buffer) {
		int fixed = buffer.getInt(0);
		// Example: 98304 / 65536.0 = 1.5.
		return fixed / 65536.0;
	}
	
	private static String readCString(byte[] cBytes) {
		int length = 0;
		String text = null;
		try {
		text = new String(cBytes, "UTF-8");

		while (cBytes[length] != 0 && length+1 < cBytes.length) length++;
		
		
		// Decodes only the bytes before the scanned position, so a zero terminator and anything
		// after it are left out.
		text = new String(cBytes, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return text;
	}
	
	private static String decodeValue(int inSaneType, byte[] inSaneBytes) {
		
		String result = null;
		
		ByteBuffer buffer = ByteBuffer.wrap(inSaneBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		switch (inSaneType) {
		case 0: result = (buffer.getInt(0) == 0 ? "false" : "true"); break;
		// Reads from the buffer's position, which is 0 on a fresh wrap, so this equals getInt(0).
		case 1: result = String.format("%d", buffer.getInt() ); break;  
		case 2:
				double d = readFixed(buffer);
				// Uses the default locale and six decimals, so 1.5 may appear as "1.500000" or
				// "1,500000"; the text constructor accepts both.
				result = String.format(Locale.getDefault(), "%f", d);
				break;
		case 3: 
			result = readCString(inSaneBytes);
			break;
		default: break;
		}
		
		return result;
	}
	
	
	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public String getDisplayValue() {
		return displayValue;
	}
	
	public int compareParam(com.torrofen.printservice.ParameterValue param) {
		
		SaneParameterValue saneParam = (SaneParameterValue)param;
		
		// Different types order by their type number.
		int result = type - saneParam.type;
		if (result == 0) {
			// This text-length difference is kept for ints and fixed values when non-zero, so "10"
			// sorts after "9". Bools use the raw int difference and strings use String.compareTo.
			result = value.length() - saneParam.value.length();
			switch (type) {
			case 0: {
				int b1 = buffer.getInt(0);
				int b2 = saneParam.buffer.getInt(0);
				result = b1-b2;
			} break;
			case 1: {
				if (result == 0) {
					
					// Only a 4-byte buffer is compared numerically; otherwise the zero length
					// difference stands.
					if (buffer.capacity() == 4) {
						int i1 = buffer.getInt(0);
						int i2 = saneParam.buffer.getInt(0);
						
						result = i1-i2;
					}
				}
			} break;
			case 2: {
				if (result == 0) {
					double d1 = readFixed(buffer);
					double d2 = readFixed(saneParam.buffer);
					
					// Scaled by 100 and truncated, so values less than 0.01 apart compare as
					// equal: a difference of 0.005 gives (int)0.5 = 0.
					result = (int)((d1-d2)*100.0);
				}
			} break;
			case 3: {
				result = getValue().compareTo(saneParam.value);
			} break;
			default: {
				result = 0;
			} break;
			};
		}
		return result;
	}

	@Override
	public byte[] toBytes() {
		// Returns the backing array itself, including the trailing zero for strings built from
		// text.
		return buffer.array();
	}
	
}
