/*
 * Base class for wizard steps. createStep builds the subclass for a step type and stores the type
 * and optional value as fragment arguments. Subclasses call inflateLayout in onCreateView to get
 * the shared step label and the next and back buttons, and wizard is set once the activity exists.
 * StepHandler turns numbered messages into dialogs, errors or the next step, and navigateBack pops
 * one step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.PrintResult;
import com.dynamixsofthui.printhandhui.R;

public class WizardStepFragment extends Fragment {
	
	protected ActivityWizard wizard;
	protected View view;
	
	protected TextView stepText;
	protected View nextButton;
	protected View backButton;
	
	protected StepHandler uiHandler = new StepHandler();
	
	/**
	 * Each type maps to one step class. "wifi" and "smb" share a class, as do their no-printer
	 * variants, so the stored type tells them apart. An unknown type leaves fragment null, and
	 * setArguments then throws NullPointerException.
	 */
	public static WizardStepFragment createStep(String type, String value) {
		WizardStepFragment fragment = null;
		
		if ("connection".equals(type)) fragment = new ConnectionFragment();
		else if ("computer".equals(type)) fragment = new ComputerFragment();		
		else if ("remote".equals(type)) fragment = new RemotePage();
		else if ("wifi".equals(type) || "smb".equals(type)) fragment = new WifiSmbFragment();
		else if ("wifi_no_printer".equals(type) || "smb_no_printer".equals(type)) fragment = new WifiSmbNoPrinterFragment();
		else if ("bluetooth".equals(type)) fragment = new BluetoothWizardStep();
		else if ("bluetooth_no_printer".equals(type)) fragment = new BluetoothNoPrinterStep();
		else if ("usb".equals(type)) fragment = new UsbWizardFragment();
		else if ("usb_no_printer".equals(type)) fragment = new UsbNoPrinterFragment();
		else if ("google_cloud_acc".equals(type)) fragment = new GoogleCloudAccountPage();
		else if ("google_cloud_no_printer".equals(type)) fragment = new GcloudNoPrinterPage();
		else if ("google_cloud".equals(type)) fragment = new GoogleCloudFragment();
		else if ("business".equals(type)) fragment = new BusinessWizardFragment();
		else if ("business_no_printer".equals(type)) fragment = new BusinessNoPrinterFragment();
		else if ("choose_driver".equals(type)) fragment = new ChooseDriverFragment();
		else if ("driver".equals(type)) fragment = new DriverFragment();
		else if ("test_print".equals(type)) fragment = new TestPrintPage();
		else if ("print_result".equals(type)) fragment = new PrintResultPage();
		else if ("wrong_print".equals(type)) fragment = new WrongPrintFragment();
		else if ("finish".equals(type)) fragment = new FinishFragment();
		else if ("install_our".equals(type)) fragment = new InstallOurDriverPage();
		
		// Arguments survive fragment recreation, so getType and getValue keep working after a
		// restore. getValue returns null when no value was given.
		Bundle args = new Bundle();
		args.putString("type", type);
		if (value != null) args.putString("value", value);
		fragment.setArguments(args);
		return fragment;
	}
	
	public String getType() {
		return getArguments().getString("type");
	}
	
	public String getValue() {
		return getArguments().getString("value");
	}

	/**
	 * Sets view, stepText, nextButton and backButton, which subclasses use right after this call.
	 * With a null container nothing is inflated and those fields are left unchanged.
	 */
	public View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		if (container == null) {
			return null;
		} else {
			// The layout is inflated without a parent, so the fill-parent layout params are set
			// here by hand.
			view = inflater.inflate(layoutId, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			stepText = (TextView)view.findViewById(R.id.wizard_step_text);
			nextButton = view.findViewById(R.id.next_button);
			backButton = view.findViewById(R.id.back_button);
		}
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// wizard stays null until here, which is why StepHandler checks it before use.
		wizard = (ActivityWizard)getActivity();
	}
	
	protected class StepHandler extends Handler {
		public boolean noDriverSelection;
		
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive once the wizard is closing are dropped.
			if (wizard == null || wizard.isFinishing()) return;
			
			// Nothing assigns driverName, so messages 11 and 14 pass either "NO_DRIVER_SELECTION"
			// or null.
			String driverName = null;
			
			// 13 shows a processing dialog, 12 updates it with the "percent" extra, 10 dismisses
			// dialogs, 15 reports an error, and 11 and 14 move on to the driver or test print
			// step.
			switch (msg.what) {
			case 13:				
				wizard.showProgress(getResources().getString(R.string.label_processing));
				break;
			case 10:
				wizard.dismissDialogs();
				break;
			case 12:
				int percent = msg.getData().getInt("percent");
				wizard.showProgressPercent(percent);
				break;
			case 15:
				wizard.dismissDialogs();
				
				// A PrintResult in obj gets the service error dialog; any other message shows the
				// text under "message" as detail.
				if (msg.obj instanceof PrintResult)
				{
					wizard.showServiceError((PrintResult)msg.obj);
				}
				else
				{
					wizard.showErrorWithDetail(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
				}
				
				break;
			case 11:
				// When noDriverSelection is true, the pushed step receives "NO_DRIVER_SELECTION"
				// as its value.
				wizard.replaceStep("driver", noDriverSelection ? "NO_DRIVER_SELECTION" : driverName);
				wizard.dismissDialogs();
				break;
			case 14:
				wizard.replaceStep("test_print", noDriverSelection ? "NO_DRIVER_SELECTION" : driverName);
				wizard.dismissDialogs();
				break;
			}
			
		}
	}
	
	protected boolean isNotCloudPrint()
	{
		return PrintHand.printServiceManager.getConnectedPrinter().getType() != 2;
	}
	
		protected void navigateBack()
		{
			// getFragmentManager returns null once the fragment is detached, and then nothing is
			// popped.
			if (getFragmentManager() != null)
				getFragmentManager().popBackStack();
		}
}
