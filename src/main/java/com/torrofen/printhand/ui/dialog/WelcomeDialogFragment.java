/*
 * Builds the welcome dialog that offers printer setup, with message and buttons set by whether
 * printers were quickly discovered and by partner-campaign flags. newInstance stores the discovery
 * flag and optional printer name in arguments, and onCreateDialog reads them back. Every button
 * first saves the "don't ask" checkbox to default shared preferences, then opens the printers
 * screen or the wizard, or just closes.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

public class WelcomeDialogFragment extends DialogFragment {

	private SharedPreferences prefs;
	private CheckBox checkDontAsk;
	
	public static WelcomeDialogFragment newInstance(boolean wifiDiscovered, String printerName) {
		WelcomeDialogFragment fragment = new WelcomeDialogFragment();

		Bundle args = new Bundle();
		args.putBoolean("quick_discovered", wifiDiscovered);
		// A null name is left out, so getString later returns null and the several-printers text
		// and select-printer button are chosen.
		if (printerName != null) {
			args.putString("printer_name", printerName);
		}
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final boolean quickDiscovered = args.getBoolean("quick_discovered");
		final String printerName = args.getString("printer_name");

		final Activity activity = getActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_welcome, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		checkDontAsk = (CheckBox) view.findViewById(R.id.check_dontask);

		TextView tv = (TextView) view.findViewById(R.id.welcome_message);
		String text = getResources().getString(R.string.dialog_ask_setup_printer_text);
		// Not discovered gives the generic text; discovered with a name formats the name into the
		// found-printer text; discovered without one gives the several-printers text.
		if (quickDiscovered) {
			if (printerName != null) {
				text = String.format(getResources().getString(R.string.dialog_ask_setup_found_printer_text), printerName);
			} else {
				text = getResources().getString(R.string.dialog_ask_setup_found_several_printer_text);
			}
		}
		tv.setText(text);
		
		// Campaign builds hide the checkbox, yet the buttons still save whatever state the hidden
		// box holds; the campaign message replaces the text chosen above.
		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
			tv.setTextColor(getResources().getColor(R.color.hammermill_blue));
			checkDontAsk.setVisibility(View.GONE);

			if (PrintHand.isPartnerCampaign) {
				int messageId = getResources().getIdentifier("dialog_welcome_hammermill", "string", getActivity().getPackageName());
				String message = getResources().getString(messageId);
				int id = activity.getResources().getIdentifier("hammermill_color_copy_ream", "drawable", activity.getPackageName());
				((ImageView) view.findViewById(R.id.banner_image)).setImageResource(id);
				// The registered mark is wrapped in sup so Html.fromHtml renders it raised.
				tv.setText(Html.fromHtml(message.replace("®", "<sup>®</sup>")));
			} else {
				int id = activity.getResources().getIdentifier("p2h_paper", "drawable", activity.getPackageName());
				((ImageView) view.findViewById(R.id.banner_image)).setImageResource(id);
				int res = activity.getResources().getIdentifier("dialog_welcome_happy2print", "string", activity.getPackageName());
				tv.setText(res);
			}
			
			
		} else {
			view.findViewById(R.id.banner_image).setVisibility(View.GONE);
		}
		
		text = String.format(getResources().getString(R.string.label_welcome), getResources().getString(R.string.app_name));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(text).setView(view);

		// Without discovery there are two routes, printer management and the wizard; with
		// discovery one button opens the wizard.
		if (!quickDiscovered) {
			builder.setPositiveButton(getResources().getString(R.string.button_manage_printers), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveDontAskPreference();

					Intent i = new Intent(activity, ActivityPrinter.class);
					activity.startActivity(i);
					dialog.cancel();
				}
			}).setNeutralButton(getResources().getString(R.string.button_printer_setup_wizard), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveDontAskPreference();

					Intent i = new Intent(activity, ActivityWizard.class);
					activity.startActivity(i);
					dialog.cancel();
				}
			});
		} else {
			// Label is "select printer" when several were found and "complete setup" when a single
			// named printer was found.
			builder.setPositiveButton(getResources().getString(printerName == null ? R.string.button_select_printer : R.string.button_complete_setup), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveDontAskPreference();

					Intent i = new Intent(activity, ActivityWizard.class);
					// quickDiscovered is always true in this branch.
					i.putExtra("QuickDiscover", quickDiscovered);
					activity.startActivity(i);
					dialog.cancel();
				}
			});
		}
		
		// Skip also records the checkbox before closing.
		builder.setNegativeButton(getResources().getString(R.string.button_skip), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveDontAskPreference();
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/**
	 * Writes the checkbox state under "DontAskSetupPrinter", overwriting any earlier value (false
	 * when unchecked); commit writes synchronously.
	 */
	private void saveDontAskPreference() {
		boolean checkDontAskPref = checkDontAsk.isChecked();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DontAskSetupPrinter", checkDontAskPref);
		editor.commit();
	}

}
