/*
 * Builds paper-bin parameters from XML elements. The bin attribute becomes the property name, and
 * a separate bin name replaces the inherited title.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Element;

/**
 * A class used for parameter for PaperBin option.
 */

public class PaperBin extends DeviceParameter {
	
	private String binName; 
	
	public PaperBin(String codeId, String binName, String displayValue) {
		// Passes no Context and a zero resource id to the superclass; the bin code becomes the
		// property name and displayValue becomes the label.
		super(null, codeId, 0, displayValue);
		this.binName = binName;
	}
	
	@Override
	public String getTitle() {
		return binName;
	}
	
	public static PaperBin fromElement(Element paperBinElement){
		String code = paperBinElement.getAttribute("bin");
		// The name attribute takes precedence; only when it is absent does the element's text
		// content become the bin name, and the label is left empty.
		String name = paperBinElement.hasAttribute("name") ? paperBinElement.getAttribute("name") : XmlUtils.getText(paperBinElement);
		return new PaperBin(code, name, "");
	}

}
