/*
 * Non-cancelable alert dialog showing a status label, optional ad text and a banner image whose
 * content depends on two partner-campaign flags in PrintHand and on the connected printer's name.
 * The constructor inflates the layout and caches the label and ad text views. applyVisibility
 * hides sections and sets the label, updateBanner picks image and ad text, and showPremiumWelcome
 * swaps in a welcome layout. Campaign resources are looked up by name at runtime with
 * getIdentifier instead of R constants.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;

public class BannerAdDialog extends AlertDialog
{

	private View dialogView;
	private TextView labelView;
	private TextView adTextView;
	/**
	 * Selects the premium image and text variants in updateBanner; it starts as true.
	 */
	private boolean premium = true;

	public BannerAdDialog(Context context) {
		super(context);
		dialogView = getLayoutInflater().inflate(R.layout.dialog_with_ad, null);
		labelView = (TextView) dialogView.findViewById(R.id.ad_label);
		adTextView = (TextView) dialogView.findViewById(R.id.ad_text);
		setIcon(R.drawable.ic_launcher2);
		setTitle(R.string.app_name);
		setView(dialogView);
		// Back cannot close this dialog, so code must dismiss it.
		setCancelable(false);
	}

	/**
	 * A false flag hides its section, while a true flag leaves visibility unchanged, so a hidden
	 * section stays hidden on later calls; the second campaign flag then re-shows the ad text and
	 * banner layout even when banner is false.
	 */
	public void applyVisibility(boolean progress, boolean text, boolean banner) {
		if (!progress) {
			dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
		
		TextView tv = adTextView;
		if (!text) {
			// The text flag hides the label; the ad text view follows the banner flag instead.
			dialogView.findViewById(R.id.ad_label).setVisibility(View.GONE);
		}
		
		if (!banner) {
			tv.setVisibility(View.GONE);
			dialogView.findViewById(R.id.banner_layout).setVisibility(View.GONE);
		}
		
		if (PrintHand.isPartnerCampaign) {
			int id = getContext().getResources().getIdentifier("hammermill_made_in_usa", "drawable", getContext().getPackageName());
			((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
		}
		
		if (PrintHand.isSecondPartnerCampaign) {
			tv.setVisibility(View.VISIBLE);
			int res = dialogView.getResources().getIdentifier("label_happy2print_dialog", "string", dialogView.getContext().getPackageName());
			tv.setText(res);
			tv.setPadding(10, 10, 10, 10);
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			dialogView.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
		}
		
		// The label gets the printer-added text even when the text flag hid it above.
		tv = labelView;
		tv.setText(R.string.label_printer_added);
		tv.setGravity(Gravity.CENTER);
	}
	
	public void updateBanner() {
		// A null printer falls through to the default image and text in every branch below.
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		
		if (premium && PrintHand.isPartnerCampaign) {
			// Names are matched case-insensitively and "laser" is tested before "ink", so "Laser
			// Ink 200" gets the laser image.
			if (printer != null && printer.getReadableName().toLowerCase().contains("laser")) {
				int id = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			} else if (printer != null && printer.getReadableName().toLowerCase().contains("ink")) {
				int id = getContext().getResources().getIdentifier("hammermill_premium_ream2", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			} else {
				int id = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			}
		} else {
			if (printer != null && printer.getReadableName().toLowerCase().contains("laser")) {
				int id = getContext().getResources().getIdentifier("hammermill_laser_print_ream", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			} else if (printer != null && printer.getReadableName().toLowerCase().contains("ink")) {
				int id = getContext().getResources().getIdentifier("hammermill_inkjet_ream", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			} else {
				int id = getContext().getResources().getIdentifier("hammermill_color_copy_ream", "drawable", getContext().getPackageName());
				((ImageView) dialogView.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			}
		}
		
		TextView tv = adTextView;
		// Premium shows one string for ink printers and another otherwise at 22sp; non-premium
		// uses a third string at 24sp. The registered mark is wrapped in sup before Html.fromHtml
		// so it renders raised.
		if (PrintHand.isPartnerCampaign) {
			if (premium) {
				if (printer != null && printer.getReadableName().toLowerCase().contains("ink")) {
					int res = dialogView.getResources().getIdentifier("label_hammermill_progress_3", "string", getContext().getPackageName());
					CharSequence hammermill = dialogView.getResources().getString(res);
					String hammermillFormat = hammermill.toString().replace("®", "<sup>®</sup>");
					tv.setText(Html.fromHtml(hammermillFormat));
				} else {
					int res = dialogView.getResources().getIdentifier("label_hammermill_progress_2", "string", getContext().getPackageName());
					CharSequence hammermill = dialogView.getResources().getString(res);
					String hammermillFormat = hammermill.toString().replace("®", "<sup>®</sup>");
					tv.setText(Html.fromHtml(hammermillFormat));
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			} else {
				int res = dialogView.getResources().getIdentifier("label_hammermill_progress", "string", getContext().getPackageName());
				CharSequence hammermill = dialogView.getResources().getString(res);
				String hammermillFormat = hammermill.toString().replace("®", "<sup>®</sup>");
				tv.setText(Html.fromHtml(hammermillFormat));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
			
			int color = dialogView.getContext().getResources().getColor(R.color.hammermill_blue);
			tv.setTextColor(color);
			tv.setPadding(10, 10, 10, 10);
			tv.setGravity(Gravity.CENTER);
		}
		
		// The second campaign hides the ad text set above and shows a second banner image instead.
		if (PrintHand.isSecondPartnerCampaign) {
			tv.setVisibility(View.GONE);
			int id = getContext().getResources().getIdentifier("p2h_hp_logo", "drawable", getContext().getPackageName());
			((ImageView) dialogView.findViewById(R.id.banner_image_2)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(id, getContext().getResources()));
			dialogView.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Replaces dialogView with a new layout, while labelView and adTextView keep referring to
	 * views of the first layout.
	 */
	public void showPremiumWelcome() {
		int id = getContext().getResources().getIdentifier("dialog_hammermill_welcome", "layout", getContext().getPackageName());
		dialogView = getLayoutInflater().inflate(id, null);
		setTitle(R.string.app_name_premium);

		int tId = getContext().getResources().getIdentifier("text_up", "id", getContext().getPackageName());
		TextView tv = (TextView) dialogView.findViewById(tId);
		String text = (String) tv.getText();
		text = text.replace("®", "<sup>®</sup>");
		tv.setText(Html.fromHtml(text));

		setView(dialogView);

	}
	
	/**
	 * Writes into the custom label instead of AlertDialog's own message area.
	 */
	@Override
	public void setMessage(CharSequence message) {
		labelView.setText(message);
	}
	
}
