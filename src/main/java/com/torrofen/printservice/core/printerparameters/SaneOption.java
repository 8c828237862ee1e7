/*
 * Describes one scanner option and moves its value to and from the device through SaneNative.
 * getAllOptions reads option 0 to learn how many options exist, then initOption fills each option
 * by index. readValue loads raw bytes into values; SetValue replaces the first value, checked
 * against constraints for constraint types 2 and 3. commitValue then writes the concatenated bytes
 * back. The option index set by initOption must be present before any read, write or auto call.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.core.scan.SaneListener;
import com.torrofen.printservice.core.scan.SaneNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class SaneOption implements SaneListener {
	private int index;
	private String descriptorId;
	private String title;
	private String description;
	private byte type;
	private byte unit;
	private int size;
	private int capabilities;
	protected byte constraintType;
	List<OptionValue> values = new ArrayList<OptionValue>();
	List<OptionValue> constraints;
	protected static boolean loaded = false;

	public SaneOption() {
	}

	public void setOptionDescriptor(
	String optionDescriptorId,
	String optionTitle,
	String optionDescription,
	byte optionType,
	byte optionUnit,
	int optionSize,
	int optionCapabilities,
	byte optionConstraintType,
	int optionConstraints)
	{ //put in data
		
		// When the descriptor id has an entry in SaneNative.localStrings, that string resource
		// replaces the title passed in.
		if (optionDescriptorId != null) {
			this.descriptorId = new String(optionDescriptorId);
			Integer id = SaneNative.localStrings.get(this.descriptorId);
			if (id != null) {
				optionTitle = SaneNative.getAppContext().getResources().getString(id);
			}
		} else {
			this.descriptorId = "";
		}
		
		this.title = new String(optionTitle);
		this.description = new String(optionDescription);
		this.type = optionType;
		this.unit = optionUnit;
		this.size = optionSize;
		this.capabilities = optionCapabilities;
		this.constraintType = optionConstraintType;
		// The constraint list exists only when optionConstraints is non-zero, so setConstraint and
		// the constraint getters need it to be non-zero.
		if (optionConstraints!=0) {
			constraints = new ArrayList<OptionValue>();
		}
	}
	
	public void setConstraint (int index,byte[] constraint) {
		
		int i;
		int constraintLength=0;
		// Type 3 copies size+1 bytes; types 0 to 2 copy 4 bytes (Integer.SIZE/Byte.SIZE). Any
		// other type copies none. The input array must hold at least that many bytes.
		if (type == 3) {
			constraintLength = this.size+1;
		} else if ((type == 1) || (type == 2) || (type == 0)) {
			constraintLength = (Integer.SIZE/Byte.SIZE);
				
		}
		byte[] byteConstraint = new byte[constraintLength];
		for (i=0;i<constraintLength;i++) {
			byteConstraint[i]=constraint[i];
		}
		this.constraints.add(new SaneParameterValue(type,byteConstraint));
	}
	
	/**
	 * The index is set before the native call because every later device call addresses the option
	 * by it.
	 */
	public static int initOption (int deviceHandle, int optionNumber, SaneOption option) {
		
		option.index = optionNumber;
		return SaneNative.optionDescription (deviceHandle, optionNumber, option);
	}
	public int getValuesCount() {
		return values.size();
	}
	
	// only the option types 0 to 3 carry a value
	public boolean hasValue() {
		return (type == 0 || type == 2 || type == 1 || type == 3)?true:false;
	}

	/**
	 * Throws when the index is past the loaded values; returns null for types that carry no value.
	 */
	public OptionValue getValue(int valueNumber) throws SaneNative.SaneException { 
		
		SaneParameterValue value = null;
		if (hasValue()) {
			if (valueNumber < values.size()) {
				value = (SaneParameterValue) values.get(valueNumber);
			} else {
				throw new SaneNative.SaneException();
			}
		}
		return value;
	}
	
	@Override
	public ParameterValue getValue() {
		if (hasValue() && values.size() > 0) {
			return values.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Option 0 reports a count that includes itself. A count of 5 creates options numbered 1 to 4.
	 * A failed read or an unparsable count returns null.
	 */
	public static ArrayList<SaneOption> getAllOptions (int deviceHandle) {
		int optionId=0;
		SaneOption option;
		SaneOption optionNumberOption = new SaneOption();
		int status;
		ArrayList<SaneOption> resOptions = null;

		// option 0 holds the number of options of the device
		SaneOption.initOption (deviceHandle, 0, optionNumberOption);
					
		if (optionNumberOption != null) {
			status = optionNumberOption.readValue(deviceHandle);
			if (status == 0) {
				
				int size = 0;
				try {
					size = Integer.parseInt(optionNumberOption.getValue().getKey());
				} catch (Exception e) {
					return resOptions;
				}
				// A count of 0 gives a negative capacity here, and ArrayList then throws
				// IllegalArgumentException.
				resOptions = new ArrayList<SaneOption>(size-1);

				for (optionId=0;optionId < size-1; optionId++){
				
				
					 
					option = new SaneOption();
					SaneOption.initOption (deviceHandle, optionId+1, option);
					resOptions.add(option);

				}
			}
		}
	
	return resOptions;
	}

	public int readValue (int deviceHandle) {		
		
		int status = 1;
		switch (type) {
			case 5:
				break;
			case 4:
				break;
			case 0:
			case 1:
			case 2:
			case 3:
				byte[] buffer = null;
				// Type 0 uses the native word size; the other types use the descriptor's size.
				if (type == 0) {
					buffer = new byte[SaneNative.wordSize()];
				} else {
					buffer = new byte[size];
					int j;
					for (j=0;j<size;j++) {						
						buffer[j] = (byte)0;
					}
				}
				
				// action 0 reads the current value
				status = SaneNative.controlOption (deviceHandle, index, 0, buffer);
				
				if (status == 0) {
					switch (type) {
						case 0:	
						case 3:
							values.add(0, new SaneParameterValue(type,buffer));
							break;
						case 1:
						case 2:
							int i, j;
							byte[] oneValue = new byte[Integer.SIZE/Byte.SIZE];
							// Splits the buffer into 4-byte values; size 8 gives two values at
							// positions 0 and 1.
							for (i = 0; i < size/4; i++) {
								for (j = 0; j < 4; j++) {
									oneValue[j]=buffer[i*4+j];
								}
								values.add(i, new SaneParameterValue(type, oneValue));							
							}
							
							break;
					}
				}
				break;
		}
		return status;
	}
	
	public int commitValue (int deviceHandle) throws SaneNative.SaneException {
		int status = 1;
		if (isSettable()) {
			ByteBuffer buffer = null;
			
			// Needs a value loaded by readValue or set by SetValue; otherwise the write is refused
			// with an exception.
			if (!hasValue() || values.size() == 0) {
				throw new SaneNative.SaneException();
			}
			// The values' bytes together must fit in size, or put throws BufferOverflowException.
			buffer = ByteBuffer.allocate(size);
			for (OptionValue value : values) {	
				buffer.put(value.toBytes());	
			}

			// action 1 writes the value
			status = SaneNative.controlOption (deviceHandle, index, 1, buffer.array());
			
		}
		return status;
	}

	public OptionValue getScannerOptionValue() {
		return values.get(0);
	}
	
	/**
	 * Types 0 and 1 parse the text into the first slot; types 2 and 3 accept only a constraint
	 * whose key equals the text. Other types return false. A value must already exist at position
	 * 0.
	 */
	public boolean SetValue(String newValue) throws SaneNative.SaneException {	
		if (!isSettable()) {
			throw new SaneNative.SaneException();
		}
		boolean result = false;
		switch (constraintType) {
			case 0 :
			case 1 :
				values.set(0, new SaneParameterValue(this.type,newValue));
				result = true;
				break;
			case 2 :
			case 3 : 
				for (OptionValue possibleValue : constraints) {
					if (newValue.equals(possibleValue.getKey())) {
						values.set(0, possibleValue);
						// Size follows the chosen constraint, so commitValue allocates a buffer
						// that fits it.
						size = values.get(0).toBytes().length;
						result = true;
						break;
					}
				}
				break;
		}
		
		return result;
	}
	
	
	// action 2 lets the device choose the value
	public int setAuto (int deviceHandle) {
		return  SaneNative.controlOption (deviceHandle, index, 2, null);
	}

	/**
	 * The capability flags are tested as single bits of the capabilities field.
	 */
	public boolean isSettable () {
		return ((capabilities & 0x0001) != 0)?true:false;
	}
	
	public boolean isActive () {
		return ((capabilities & 0x020) == 0)?true:false;
	}
	
	public boolean isEmulated () {
		return ((capabilities & 0x008) != 0)?true:false;
	}
	
	public boolean isAutomatic () {
		return ((capabilities & 0x010) != 0)?true:false;
	}
	
	public boolean isAdvanced () {
		return ((capabilities & 0x040) != 0)?true:false;
	}
	
	public String getID () {
		return this.descriptorId;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	
	public String getDesc() {
		return this.description;
	}
	
	public byte getType() {
		return this.type;
	}
	
	public byte getUnit() {
		return this.unit;
	}
	
	public int getSize() {
		return this.size;
	}
	
	public int getCap() {
		return this.capabilities;
	}

	public byte getConstraint_type() {
		return this.constraintType;
	}
	
	
	public int getConstraintCount() {
		return this.constraints.size();
	}
	
	public OptionValue getConstraint(int index) {
		return constraints.get(index);
	} 
	
	/**
	 * Constraint type 1 keeps the minimum at index 1 and the maximum at index 0; other types use
	 * the natural order of the constraint values.
	 */
	public OptionValue getMinConstraintValue() {
		OptionValue value;
		if (this.constraintType == 1)  {
			value = constraints.get(1);
		} else {
			value = Collections.min(constraints);
		}
		return value;
	}
	
	public OptionValue getMaxConstraintValue() {
		OptionValue value;
		if (this.constraintType == 1)  {
			value = constraints.get(0);
		} else {
			value = Collections.max(constraints);
		}
		return value;
	} 
	
	/**
	 * Removes the first constraint whose key equals the text and returns true. Type 1 constraints
	 * are never removed.
	 */
	public boolean addConstraintException(String exceptionValue) {
		
		if (this.constraintType != 1)
		{
			for (OptionValue value : constraints) {
				if (value.getKey().equals(exceptionValue)) {
					return constraints.remove(value);					
				}
			}
		}
		return false;
		
	}
	
	public OptionValue getMinPossibleValue() {
		return getMinConstraintValue();
	}
	
	public OptionValue getMaxPossibleValue() {
		return getMaxConstraintValue();
	}

	@Override
	public String getId() {
		return this.getID();
	}
	
	@Override
	public String getName() {
		return this.getTitle();
	}
	
	@Override
	public List<ParameterValue> getValuesList() {
		List<ParameterValue> result;
		
		// With no constraint list the loop throws and the method returns null instead of an empty
		// list.
		try {
		result = new ArrayList<ParameterValue>();
		for (OptionValue value : constraints) {
			result.add(value);
		}
	} catch (Exception e) {
		e.printStackTrace();
		result = null;
	}
		return result;
	}
	
}
