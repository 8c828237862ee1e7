/*
 * Shows an upgrade-required prompt over a print preview, with an Upgrade button, a print button
 * and a Cancel button. onCreateDialog inflates the content view, then calls updateMessage. That
 * method reads PrintHand's page counter and page limit, fills the message text, and sets the
 * neutralButtonLabel and isFreeTest fields that the builder and the neutral click handler read
 * afterwards. The Upgrade button either opens a fixed store URI chosen by campaign id or shows
 * DialogFragmentPaymentUpgrade. The print button hands printing back to the host activity's print
 * controller.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPreviewV2;
import com.torrofen.printhand.ui.HostActivity;
import com.dynamixsofthui.printhandhui.R;

public class PreviewUpgradeDialog extends DialogFragment {

    public static String TAG = "DialogFragmentPrintTest";

    /**
     * Set in onCreateDialog before updateMessage runs, because updateMessage looks up the message
     * label inside this view.
     */
    private View contentView;
    /**
     * True only when the page counter is zero; the neutral handler then prints with flag false
     * instead of the activity's print flag.
     */
    private boolean isFreeTest;
    private String neutralButtonLabel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be ActivityPreviewV2, because the neutral handler calls its print
        // controller; any other host makes this cast throw.
        final ActivityPreviewV2 activity = (ActivityPreviewV2)getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        contentView = inflater.inflate(R.layout.dialog_fragment_print_test, null);
        // Must run before the builder below, since it sets neutralButtonLabel and isFreeTest,
        // which the neutral button's label and handler depend on.
        updateMessage();
        boolean isKnox = PrintHand.getCampaignId().equals("knox");

        // For the knox campaign the positive label is null, so the dialog shows no Upgrade button.
        return new AlertDialog.Builder(activity)
        .setTitle(getResources().getString(R.string.dialog_upgrade_required))
        .setView(contentView)
        .setPositiveButton(isKnox ? null : getResources().getString(R.string.button_upgrade), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The campaign id decides where the upgrade goes: two campaigns open a fixed
                    // store URI, and every other campaign gets the in-app payment dialog.
                    if (PrintHand.getCampaignId().equals("blackberry")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("appworld://content/33511890"));
                        startActivity(i);
                    } else if (PrintHand.getCampaignId().equals("samsungapps")) {
                           Intent i = new Intent(Intent.ACTION_VIEW);
                           i.setData(Uri.parse("samsungapps://ProductDetail/com.torrofen.printhand.premium"));
                           startActivity(i);
                    } else {
                        DialogFragmentPaymentUpgrade payment = new DialogFragmentPaymentUpgrade((HostActivity)getActivity());
                        // Prefers this fragment's manager and falls back to the host activity's
                        // support manager when it returns null.
                        if (getFragmentManager() != null) {
                            payment.show(getFragmentManager(), "DialogFragmentPayment");                            
                        } else {
                            payment.show(getActivity().getSupportFragmentManager(), "DialogFragmentPayment");
                        }
                    }
            }
        })
        .setNeutralButton(neutralButtonLabel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                // A free test always prints with flag false; otherwise the activity's own print
                // flag is passed through.
                if (isFreeTest) {
                    activity.getPrintController().print(false);
                } else {
                    activity.getPrintController().print(activity.getPrintFlag());
                }
            }
        })
        .setNegativeButton(getResources().getString(R.string.button_cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .create();

    }

    /**
     * A zero page counter means a free test: the message depends only on whether the campaign is
     * knox, and the button is labelled as a test print.
     */
    private void updateMessage() {
        Activity activity = (Activity)getActivity();
        TextView messageTextView = (TextView)contentView.findViewById(R.id.label_message);
        int charged = PrintHand.getPageCounter();
        if (charged == 0) {

                if (PrintHand.getCampaignId().equals("knox")) {
                    messageTextView.setText(activity.getResources().getString(R.string.dialog_upgrade_knox));
                } else {
                    messageTextView.setText(activity.getResources().getString(R.string.dialog_upgrade_test));
                }


            neutralButtonLabel = activity.getResources().getString(R.string.button_print_test);
            isFreeTest = true;

        } else {

            // maxFree starts as the page limit and is raised only when more pages are charged than
            // the limit allows. With limit 10 and 12 charged, 12%5 = 2, so maxFree = 3 + 12 = 15.
            // With 15 charged it stays 15, and with 7 charged it stays 10.
            int maxFree = PrintHand.getPageLimit();
            // round the charged count up to the next multiple of five
            if (maxFree < charged) {
                if (charged%5 > 0) {
                    maxFree = (5 - charged%5) + charged;
                } else {
                    maxFree = charged;
                }
            }
            isFreeTest = false;
            // The trial text is formatted with maxFree first and charged second, so its
            // placeholders must follow that order.
            messageTextView.setText(String.format(activity.getResources().getString(R.string.dialog_premium_trial_text), maxFree, charged));
            neutralButtonLabel = activity.getResources().getString(R.string.button_print);
        }
    }

    /**
     * Sets no arguments; this class reads none and derives all its state from PrintHand when the
     * dialog is built.
     */
    public static PreviewUpgradeDialog newInstance() {
        return new PreviewUpgradeDialog();
    }

}
