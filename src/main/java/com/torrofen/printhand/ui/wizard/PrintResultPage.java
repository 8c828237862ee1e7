/*
 * A wizard step asking how the test print turned out. Its four radio choices lead to finishing,
 * the driver install page, a return to before the test print, or switching the connection to
 * cloud. Before Next dispatches on the checked button, options are hidden or relabelled based on
 * the step's value, the connected printer's type and the campaign id. With nothing checked, Next
 * shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.ActivityUtil;
import com.dynamixsofthui.printhandhui.R;

public class PrintResultPage extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);
	
		stepText.setText("#4.4");

    	final RadioButton goodPage = (RadioButton) view.findViewById(R.id.good_page);
    	final RadioButton installOur = (RadioButton) view.findViewById(R.id.install_our);
    	final RadioButton driverManually = (RadioButton) view.findViewById(R.id.driver_manually);
    	final RadioButton googleCloud = (RadioButton) view.findViewById(R.id.google_cloud);

    	// The step's value arrives from the test print step through replaceStep("print_result",
    	// ...). "NO_DRIVER_SELECTION" removes the manual-driver choice.
    	if ("NO_DRIVER_SELECTION".equals(getValue())) {
    		driverManually.setVisibility(View.GONE);
    	}
    	
		// For a connected printer of type 2, the cloud choice gets a different label and the
		// install choice is hidden. Otherwise, text between [b] markers in the install label is
		// made bold.
		if (PrintHand.printServiceManager.getConnectedPrinter() != null
				&& PrintHand.printServiceManager.getConnectedPrinter().getType() == 2) {
			googleCloud.setText(getResources().getString(R.string.radiobutton_check_google_cloud));
			installOur.setVisibility(View.GONE);

    	} else {
    		styleLabel(installOur);
    	}

    	// The "denovix" campaign hides both the install and cloud choices whatever the printer
    	// type. That leaves only the good-page and manual-driver choices.
    	if (PrintHand.getCampaignId().equals("denovix")) {
    		installOur.setVisibility(View.GONE);
    		googleCloud.setVisibility(View.GONE);
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goodPage.isChecked()) {
					wizard.showStep("finish");
				} else if (installOur.isChecked()) {
					wizard.showStep("install_our");
				} else if (driverManually.isChecked()) {
					// No step is shown here. Popping through the "test_print" entry uncovers
					// whichever step preceded the test print.
					getFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else if (googleCloud.isChecked()) {
					// The stack is unwound past the current connection choice. The "connection"
					// step is then given "GCLOUD", and the cloud account page opens.
					getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    		wizard.replaceStep("connection", "GCLOUD");
					wizard.showStep("google_cloud_acc");
				} else {
					Toast.makeText(wizard, R.string.toast_choose_print_results, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				navigateBack();
			}
		});
		
		return view;
	}
	
	private void styleLabel(RadioButton radioButton) {
		radioButton.setText(ActivityUtil.setSpanBetweenTokens(radioButton.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}
}
