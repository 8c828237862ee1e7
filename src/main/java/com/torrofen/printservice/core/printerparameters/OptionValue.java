/*
 * Base for scanner option values that can be written back as raw bytes and carry an enabled flag
 * that starts true.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ParameterValue;

public abstract class OptionValue implements ParameterValue{
	boolean enabled = true;
	abstract byte[] toBytes();
}
