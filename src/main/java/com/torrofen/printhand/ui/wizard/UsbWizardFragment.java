package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.dynamixsofthui.printhandhui.R;

public class UsbWizardFragment extends WizardStepFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);
		stepText.setText("#2.6");
		TextView wizardText = (TextView) view.findViewById(R.id.wizard_text);
		wizardText.setText(getResources().getString(R.string.wizard_text_usb));

		view.findViewById(R.id.dont_see_my_printer_button).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				wizard.showStep("usb_no_printer");
				
			}
		});
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});

		PrinterDetailsFragment details = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
		// The details container is refilled every time the view is created, so returning to this
		// step builds a fresh list for the "usb" type.
		PrinterDetailsFragment printerDetailsFragment = PrinterDetailsFragment.newInstance("usb", true);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.details, printerDetailsFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss lets the replacement go through even after the host's state has
		// been saved. The cost is that this change is lost if the activity is later restored from
		// that saved state.
		transaction.commitAllowingStateLoss();
		return view;
	}
}
