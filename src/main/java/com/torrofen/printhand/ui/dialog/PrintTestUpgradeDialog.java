/*
 * Shows an upgrade-required prompt on the print preview screen, in a print or a scan variant
 * chosen by the isScan argument. onCreateDialog reads that argument, then calls updateMessage.
 * That method uses PrintHand's page counter and page limit to fill the message text and to set
 * neutralButtonLabel and isFreeTest for the builder. The Upgrade button opens a store URI picked
 * by campaign id or shows DialogFragmentPaymentUpgrade. The neutral button either runs a test page
 * or opens the print range dialog on the host PrintPreviewActivity.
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
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.dynamixsofthui.printhandhui.R;

public class PrintTestUpgradeDialog extends DialogFragment {

    public static String TAG = "DialogFragmentPrintTest";

    /**
     * updateMessage finds the message label in this view, so it must be inflated before that call.
     */
    private View contentView;
    private boolean isFreeTest;
    private String neutralButtonLabel;
    /**
     * Re-read from the arguments each time the dialog is built; it switches the message and both
     * neutral labels to their scan forms.
     */
    boolean isScan;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be PrintPreviewActivity, because the neutral handler calls its
        // printTestPage and showPrintRangeDialog.
        final PrintPreviewActivity activity = (PrintPreviewActivity)getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        contentView = inflater.inflate(R.layout.dialog_fragment_print_test, null);
        // getArguments() must return a bundle here, so callers have to set one; a bundle without
        // the key gives false. This has to come before updateMessage, which chooses its strings by
        // isScan.
        isScan = getArguments().getBoolean("isScan", false);
        updateMessage();
        boolean isKnox = PrintHand.getCampaignId().equals("knox");

        // A null positive label for the knox campaign leaves the Upgrade button out.
        return new AlertDialog.Builder(activity)
        .setTitle(getResources().getString(R.string.dialog_upgrade_required))
        .setView(contentView)
        .setPositiveButton(isKnox?null:getResources().getString(R.string.button_upgrade), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Two campaign ids open a fixed store URI; every other campaign shows the
                    // in-app payment dialog.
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
                        // Uses this fragment's manager when present, otherwise the host activity's
                        // support manager.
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

                // With no pages charged, a test page runs with flag false; otherwise the print
                // range dialog opens instead of printing directly.
                if (isFreeTest) {
                    activity.printTestPage(false);
                } else {
                    activity.showPrintRangeDialog();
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
     * With a zero counter the scan message takes precedence over the campaign check, so knox
     * changes only the non-scan text.
     */
    private void updateMessage() {
        Activity activity = (Activity)getActivity();
        TextView messageTextView = (TextView)contentView.findViewById(R.id.label_message);
        int charged = PrintHand.getPageCounter();
        if (charged == 0) {

            if(isScan) {
                messageTextView.setText(activity.getResources().getString(R.string.dialog_upgrade_scan));
            } else {
                if (PrintHand.getCampaignId().equals("knox")) {
                    messageTextView.setText(activity.getResources().getString(R.string.dialog_upgrade_knox));
                } else {
                    messageTextView.setText(activity.getResources().getString(R.string.dialog_upgrade_test));
                }
            }
            neutralButtonLabel = activity.getResources().getString(isScan? R.string.btn_scan_preview : R.string.button_print_test);
            isFreeTest = true;

        } else {

            // maxFree stays at the page limit unless more pages than the limit are charged. With
            // limit 20 and 23 charged, 23%5 = 3, giving 2 + 23 = 25. With 20 charged against limit
            // 20, the limit is not exceeded and it stays 20.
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
            // Both templates receive maxFree then charged, in that order.
            messageTextView.setText(String.format(activity.getResources().getString(isScan? R.string.dialog_premium_trial_text_scan : R.string.dialog_premium_trial_text), maxFree, charged));
            neutralButtonLabel = activity.getResources().getString(isScan? R.string.btn_scan : R.string.button_print);
        }
    }

}
