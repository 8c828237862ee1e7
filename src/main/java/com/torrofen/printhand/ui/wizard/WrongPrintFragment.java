package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

public class WrongPrintFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);
		stepText.setText("#4.3.3");
		if (isNotCloudPrint()) {
			final RadioButton changeDriver = (RadioButton) view.findViewById(R.id.change_driver);
			final RadioButton shareWithGoogleCloud = (RadioButton) view.findViewById(R.id.share_with_google_cloud);
			nextButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (changeDriver.isChecked()) {
						// No step is shown after this pop, so the wizard lands on whatever step
						// sat below the "test_print" entry.
						getFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						
					} else if (shareWithGoogleCloud.isChecked()) {
						getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						wizard.showStep("google_cloud_acc");
					} else {
						Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			TextView wizardText = (TextView) view.findViewById(R.id.wizard_text);
			wizardText.setText(getResources().getString(R.string.wizard_text_wrong_print_remote));
			view.findViewById(R.id.wizard_radiogroup).setVisibility(View.GONE);
			nextButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The pop is inclusive, so the "google_cloud_acc" step itself is removed along
					// with everything above it.
					getFragmentManager().popBackStack("google_cloud_acc", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});
		}
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});
			
		return view;
	}
}
