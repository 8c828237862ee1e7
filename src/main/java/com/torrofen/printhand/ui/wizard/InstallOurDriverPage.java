/*
 * A wizard step that points the user to the driver download site. Next unwinds the stack through
 * "connection", gives that step the value "WIFI" and shows the "wifi" step. Back returns to the
 * previous step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

public class InstallOurDriverPage extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);
		
		TextView wizardText = (TextView) view.findViewById(R.id.wizard_text);
		// The download-site string is formatted into the wizard_text_install_our template as its
		// argument.
		wizardText.setText(getString(R.string.wizard_text_install_our, new Object[]{getString(R.string.website_download)}));
		
		stepText.setText("#4.6");
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stack is unwound before replaceStep is called, so the "connection" step gets
				// its new value without its old entry still on the stack.
				getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    		wizard.replaceStep("connection", "WIFI");
				wizard.showStep("wifi");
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
}
