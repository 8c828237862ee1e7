/*
 * A paper size read from an XML element, titled by its own label instead of a string resource.
 * fromXml scales the element's size attributes by 72/254, builds a printable area with the y axis
 * flipped, and returns null when width or height comes out zero.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;

import org.w3c.dom.Element;

public class XmlPaperSize extends PaperSize {
	private String label;
	
	public XmlPaperSize(Context context, String key, String label, int width, int height, Rect area, String format) {
		super(context, key, 0, width, height, area, format);
		this.label = label;
	}
	
	@Override
	public String getTitle() {
		if (auto) {
			return context.getString(R.string.paper_auto_prefix) + this.label;
		} else {
			return label;
		}
	}
	
	public static XmlPaperSize fromXml(Element element) {
		String format = element.getAttribute("format");
		// Integer division truncates; 2159 becomes 612 and 2794 becomes 792. A missing or
		// non-numeric attribute makes parseInt throw.
		int width = Integer.parseInt(element.getAttribute("width")) * 72 / 254;
		int height = Integer.parseInt(element.getAttribute("height")) * 72 / 254;
		Rect area;
		
		String strX = element.getAttribute("area-x");
		int x;
		// A DOM attribute that is absent comes back as an empty string, so the area origin
		// defaults to 0 and the area size to the full width or height.
		if ((strX != null)&&(strX.length()!= 0)) {
			x = Integer.parseInt(strX) * 72 / 254;
		} else {
			x = 0;
		}
		
		String strY = element.getAttribute("area-y");
		int y;
		if ((strY != null)&&(strY.length()!= 0)) {
			y = Integer.parseInt(strY) * 72 / 254;
		} else {
			y = 0;
		}
		
		String strSizeX = element.getAttribute("area-width");
		int sizeX;
		if ((strSizeX != null)&&(strSizeX.length()!= 0)) {
			sizeX = Integer.parseInt(strSizeX) * 72 / 254;
		} else {
			sizeX = width;
		}
		
		String strSizeY = element.getAttribute("area-height");
		int sizeY;
		if ((strSizeY != null)&&(strSizeY.length()!= 0)) {
			sizeY = Integer.parseInt(strSizeY) * 72 / 254;
		} else {
			sizeY = height;
		}			
		// Flips the y axis. With height 792, area-y 18 and area-height 756, the area spans top 18
		// to bottom 774.
		area = new Rect(x, height - sizeY - y, x + sizeX, height - y);
		
		String sCJCS = element.getAttribute("custom");
		boolean isCustom = Boolean.valueOf("true".equals(sCJCS));
		String title = "";
		if (element.hasAttribute("name")) {
			title = element.getAttribute("name");
		}
		// Format "256" always counts as custom, whatever the custom attribute says.
		if ("256".equals(format)) {
			isCustom = true;
		}
		// The format becomes the key, and the custom flag is passed on as the format string "true"
		// or "false".
		if ((width != 0) && (height != 0)) {
			return new XmlPaperSize(
					PrinterManager.appContext, //context
					format, //key
					title,
					width,
					height,
					area,
					String.valueOf(isCustom));
		} else {
			return null;
		}
	}
	
}
