/*
 * Page setup for one kind of print job, built from named printer options kept in insertion order.
 * Paper geometry comes from the selected value of the "paper" option, and resolution is parsed
 * from the "printoutmode" option's value. selectPaper first tries the paper chosen in the advanced
 * settings, then falls back to the option's default. Subclasses replace the fallback with matching
 * rules for their job type.
 */
package com.torrofen.printservice.core.printerparameters;

import android.graphics.Rect;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrintOptions implements PageSetup {
	
	/**
	 * Keyed by option id; a second option with the same id replaces the first one but keeps its
	 * place in the order.
	 */
	protected Map<String, PrinterOption2> options = new LinkedHashMap<String, PrinterOption2>();

	protected ContextType jobType;
	
	public PrintOptions(ContextType jobType) {
		this.jobType = jobType;
	}

	@Override
	public android.graphics.Rect getPrintArea() {
		// Returns a new Rect, so callers can change it without affecting the paper size.
		PaperSize paperSize = (PaperSize) getPaper().getSelectedValue();
		return new Rect(paperSize.area.left, paperSize.area.top, paperSize.area.right, paperSize.area.bottom);
	}

	@Override
	public int getWidth() {
		return ((PaperSize) getPaper().getSelectedValue()).width;
	}

	@Override
	public int getHeight() {
		return ((PaperSize) getPaper().getSelectedValue()).height;
	}
	
	/**
	 * A mode value such as "600x300" gives 600 here and 300 in getVerticalDpi, and "300" gives 300
	 * for both. A missing option gives 100 and reports an error.
	 */
	@Override
	public int getHorizontalDpi() {
		int dpi = 0;
		PrinterOption2 opt = options.get("printoutmode");
		if (opt == null) {
			PrinterManager.reportError(new NullPointerException());
			dpi = 100;
		} else {
			String match = "";
			String printoutMode = ((KeyValueParameter) opt.getValue()).value;
			int ind = printoutMode.indexOf("x");
			if (ind >= 0) {
				match = printoutMode.substring(0, ind);
			} else {
				match = printoutMode;
			}
			// A non-numeric part throws NumberFormatException.
			dpi = Integer.parseInt(match);
		}
		return dpi;
	}
	
	@Override
	public int getVerticalDpi() {
		int dpi;
		PrinterOption2 opt = options.get("printoutmode");
		if (opt == null) {
			PrinterManager.reportError(new NullPointerException());
			dpi = 100;	
		} else {
			String match = "";
			String printoutMode = ((KeyValueParameter) opt.getValue()).value;
			int ind = printoutMode.indexOf("x");
			if (ind >= 0) {
				match = printoutMode.substring(ind + 1);
			} else {
				match = printoutMode;
			}
			dpi = Integer.parseInt(match);
		}
		return dpi;
	}

	public ChoiceParameter getPaper() {
		return (ChoiceParameter) options.get("paper");
	}

	public void addParameter(ChoiceParameter param) {
		options.put(param.getId(), param);
	}

	/*
	 * selects the paper chosen as default in the advanced settings
	 */
	protected boolean applyDefaultPaper() {
		boolean result = false;
		ChoiceParameter paper = getPaper();
		if (!paper.isLocked()) {
			// "None", in any case, means no default; it is also the result when the setting is
			// absent.
			String paperAlias = PrinterManager.getAdvancedSettings().getString("default_paper", "None");
			if (!"None".equalsIgnoreCase(paperAlias)) {
				for (ParameterValue value : paper.getValuesList()) {
					((PaperSize) value).setAuto(false);
					// The 4x6 alias is matched by a title pattern rather than by key, so any paper
					// titled like 4"x6" counts.
					if (paperAlias.equalsIgnoreCase("4\"x6\" (10x15 cm)")) {
						if ((value.getTitle()).matches("(.*)4\"?\\s?x\\s?6(.*)")) {
							try {
								paper.setSelectedValue(value, false);
								result = true;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else if (value.getKey().equalsIgnoreCase(paperAlias) || value.getTitle().equalsIgnoreCase(paperAlias)) {
						try {
							paper.setSelectedValue(value, false);
							result = true;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
	
	public void selectPaper(int width, int height, ContextType contextType) {
		if (!applyDefaultPaper()) {
			selectValue(getPaper(), false);
		}
	}

	/**
	 * Flags only the default value with isAuto and clears the flag on all others. The selection is
	 * then reset to the default unless the option is locked.
	 */
	protected void selectValue(ChoiceParameter paper, boolean isAuto) {
		ResourceParameter defValue = paper.getDefaultValue();
		for (ParameterValue value : paper.getValuesList()) {
			if (value.equals(defValue)) {
				((PaperSize) value).setAuto(isAuto);
			} else {
				((PaperSize) value).setAuto(false);
			}
		}
		if (!paper.isLocked()) {
			try {
				// A null default makes this throw; the exception is caught and the selection stays
				// as it was.
				paper.setSelectedValue(defValue, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public ChoiceParameter getParameter(String name) {
		return (ChoiceParameter) options.get(name);
	}
	
	@Override
	public List<PrinterOption2> getOptions() {
		// Returns a new list in insertion order, so changes to it do not reach the map.
		return new ArrayList<PrinterOption2>(options.values());
	}
	
}
