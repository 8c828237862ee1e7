/*
 * Picks a paper size for file jobs by matching the page's pixel dimensions against each paper
 * size, whatever the orientation. A default paper from the advanced settings takes priority. The
 * matched size is flagged auto and selected unless the paper option is locked. When no size
 * matches, the option's default is selected and flagged auto.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ParameterValue;

import java.util.ArrayList;
import java.util.List;

public class FilesOptions extends PrintOptions {

	public FilesOptions() {
		super(ContextType.FILES);
	}

	@Override
	public void selectPaper(int width, int height, ContextType contextType) {
		if (!applyDefaultPaper()) {
			ChoiceParameter paper = getPaper();
			if ((width != 0) && (height != 0)) {
				float h;
				float w;
				// Puts the larger side in h, so a landscape page of 1100x850 is matched like a
				// portrait one of 850x1100.
				if (width > height) {
					h = width;
					w = height;
				} else {
					h = height;
					w = width;
				}
				List<PaperSize> matches = new ArrayList<PaperSize>();
				for (ParameterValue value : paper.getValuesList()) {
					// Scales the stored size by 100/72 and allows a difference of 1. For example,
					// 612x792 becomes 850x1100.
					float absoluteWidth = Math.abs(Math.round(((PaperSize) value).width * 100f/72f) - w);
					float absoluteHeight = Math.abs(Math.round(((PaperSize) value).height * 100f/72f) - h);
					if ((absoluteWidth <= 1) && (absoluteHeight <= 1)) {
						matches.add(((PaperSize) value));
					} 
					((PaperSize) value).setAuto(false);
				}
				if (matches.size() > 0) {
					PaperSize selected = null;
					for (PaperSize match : matches) {
						// The loop above cleared every auto flag, so titles carry no prefix here
						// and can match "Letter" or "A4" exactly. Otherwise the first match in
						// sorted order wins.
						if (match.getTitle().matches("Letter|A4")) {
							selected = match;
							break;
						}
					}
					if (selected == null) {
						selected = matches.get(0);
					}
					selected.setAuto(true);
					if (!paper.isLocked()) {
						try {
							paper.setSelectedValue(selected, false);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return;
				}
			}
			// Reached when a dimension is zero or nothing matched.
			selectValue(paper, true);
		}
	}
	
}
