/*
 * Builds a welcome dialog telling the user that the app can scan, and shows a banner image when
 * either partner campaign flag is set. Both buttons save the "don't show again" checkbox to
 * default preferences under DontTellWeCanScan before closing. The positive button also opens the
 * printer management activity. A static flag is set in show and cleared in onDismiss, so a second
 * show call adds no copy while one is already up.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;

public class WelcomeDialog extends DialogFragment {

	public static WelcomeDialog newInstance(Context context) {
		return new WelcomeDialog();
	}

	// Guards against showing more than one instance at a time
	private static boolean shown = false;
	private CheckBox dontAskCheckBox;
	private SharedPreferences preferences;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_welcome, null);
		dontAskCheckBox = (CheckBox) layout.findViewById(R.id.check_dontask);
		dontAskCheckBox.setText(R.string.label_check_dontshow);
		
        
        TextView message = (TextView) layout.findViewById(R.id.welcome_message);
        String appName = getString(R.string.app_name);
        String websiteName = getString(R.string.website_scanning);
        // The message template takes the app name and the scanning website name as its two format
        // arguments.
        String messageString = getResources().getString(R.string.label_canscan_message, appName, websiteName);
        message.setText(messageString);
        
        if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
        	message.setTextColor(getResources().getColor(R.color.hammermill_blue));
        	// When both campaign flags are set, the first campaign wins the choice of image.
        	String imageName = PrintHand.isPartnerCampaign ? "hammermill_color_copy_ream" : "p2h_paper";
        	Resources activityResources = activity.getResources();
        	// The drawable is looked up by name at runtime, and getIdentifier returns 0 when no
        	// drawable has that name.
        	int imageId = activityResources.getIdentifier(imageName, "drawable", activity.getPackageName());
        	ImageView imageView = (ImageView) layout.findViewById(R.id.banner_image);
        	imageView.setImageResource(imageId);

        	if (PrintHand.isPartnerCampaign) {
                // Only the first campaign renders the text as HTML, so that each
                // registered-trademark sign is shown as a superscript. This replaces the plain
                // text set above.
                message.setText(Html.fromHtml(messageString.replace("\u00ae", "<sup>\u00ae</sup>")));
        	}
        } else {
            ImageView imageView = (ImageView) layout.findViewById(R.id.banner_image);
            // Without a campaign the banner is set to GONE, so it takes no space in the layout.
            imageView.setVisibility(View.GONE);
        }

		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.label_canscan_title))
				.setView(layout);
		builder.setPositiveButton(getResources().getString(R.string.button_manage_printers), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveDontShowPreference();
				Intent intent = new Intent(activity, ActivityPrinter.class);
				activity.startActivity(intent);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.button_skip), new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveDontShowPreference();
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	@Override
	public void show(FragmentManager fm, String tag) {
		// Because the flag is static, the guard covers all instances: while any welcome dialog is
		// showing, later show calls do nothing.
		if (!shown) {
			super.show(fm, tag);
			shown = true;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the flag here lets the next show call through once this dialog is gone.
		shown = false;
		super.onDismiss(dialog);
	}
	
	private void saveDontShowPreference() {
		// The unchecked state is saved too, so skipping with the box cleared stores false and
		// overwrites an earlier true.
		boolean result = dontAskCheckBox.isChecked();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DontTellWeCanScan", result);
		editor.commit();
	}
	
}
