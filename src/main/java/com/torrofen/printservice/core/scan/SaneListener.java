/*
 * Marker interface: a PrinterOption2 subtype that adds no members.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.PrinterOption2;

public interface SaneListener extends PrinterOption2{

}
