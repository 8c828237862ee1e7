/*
 * Chooses paper and print mode for image jobs. When no default paper applies, the first paper size
 * whose title looks like 4x6 is flagged auto and selected if the option is unlocked, and the photo
 * rule then runs. applyPhotoRule switches the print mode to a photo or high-quality mode when
 * photo paper is selected. It saves the previous mode in the printMode field so that choosing
 * other paper later restores it.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.R;

import java.util.regex.Pattern;

public class ImagesOptions extends PrintOptions {

	/**
	 * Matches titles such as 4"x6", 4 x 6 or 4x6 anywhere in the text.
	 */
	private static Pattern photoPaperPattern = Pattern.compile("(.*)4\"?\\s?x\\s?6(.*)");
	private static Pattern bestQualityPattern = Pattern.compile("(?i).*(best|veryhigh|high).*");
	
	private KeyValueParameter printMode;
	
	public ImagesOptions() {
		super(ContextType.IMAGES);
	}

	@Override
	public void selectPaper(int width, int height, ContextType contextType) {
		if (!applyDefaultPaper()) {
			ChoiceParameter paper = getPaper();
			boolean found = false;
			for (ParameterValue value : paper.getValuesList()) {
				// Only the first matching title is selected and flagged auto; every later value
				// gets auto cleared.
				if (found || !photoPaperPattern.matcher(value.getTitle()).matches()) {
					((PaperSize) value).setAuto(false);
				} else {
					((PaperSize) value).setAuto(true);
					if (!paper.isLocked()) {
						try {
							paper.setSelectedValue(value, false);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					applyPhotoRule(paper, paper.getSelectedValue());
					found = true;
				}
			}
			if (!found) {
				selectValue(paper, true);
			}
		}
	}
	
	/**
	 * Does anything only when a "printoutmode" option exists and the changed option's id contains
	 * "paper". The local printMode is that option; this.printMode is the value saved earlier.
	 */
	public void applyPhotoRule(PrinterOption2 option, ParameterValue value) {
		ChoiceParameter printMode = (ChoiceParameter) options.get("printoutmode");
		if ((printMode != null) && (option.getId().contains("paper"))) {
			if (value.getKey().equalsIgnoreCase("photo") || value.getTitle().contains(PrinterManager.appContext.getString(R.string.photo))) {
				boolean найдено = false;
				for (ParameterValue mode : printMode.getValuesList()) {
					if (mode.getKey().toLowerCase().contains("photo")) {
						try {
							loadPrintMode();
							printMode.setSelectedValue(mode, false);
							найдено = true;
							break;
						} catch (Exception e) {
							PrinterManager.reportError(e);
							e.printStackTrace();
						}
					}
				}
				// Runs when no mode key contains "photo"; the first key naming best, veryhigh or
				// high quality, case-insensitive, is used instead.
				if (!найдено) {
					for (ParameterValue mode : printMode.getValuesList()) {
						if (bestQualityPattern.matcher(mode.getKey()).matches()) {
							try {
								loadPrintMode();
								printMode.setSelectedValue(mode, false);
								break;
							} catch (Exception e) {
								PrinterManager.reportError(e);
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// Non-photo paper restores the mode saved before the last photo switch, if one was
				// saved.
				try {
					if (this.printMode != null) {
						printMode.setSelectedValue(this.printMode, false);
					}
				} catch (Exception e) {
					PrinterManager.reportError(e);
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Must run before the mode is changed, so it keeps the value in force before the switch.
	 */
	private void loadPrintMode() {
		printMode = (KeyValueParameter)options.get("printoutmode").getValue();
	}
	
}
