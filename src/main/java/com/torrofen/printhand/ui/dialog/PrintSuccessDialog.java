package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printservice.Printer2;
import com.dynamixsofthui.printhandhui.R;

public class PrintSuccessDialog extends DialogFragment {

    private final static String SURVEY_URL = "http://survey.example/survey.php?app=%s&locale=%s";

    private SharedPreferences prefs;
    private CheckBox dontAskCheckBox;
    private HostActivity activity;
    private boolean scanning;
    private boolean usePremiumBanner = true;

    public static PrintSuccessDialog newInstance(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted) {

        PrintSuccessDialog instance = new PrintSuccessDialog();
        Bundle args = new Bundle();
        args.putBoolean("rateApp", rateApp);
        args.putBoolean("canceled", canceled);
        args.putInt("pagesCount", pagesCount);
        args.putInt("pagesPrinted", pagesPrinted);
        instance.setArguments(args);
        instance.scanning = false;
        return instance;
    }

    public static PrintSuccessDialog newInstanceWithScanning(boolean rateApp, boolean canceled, int pagesCount, int pagesPrinted, boolean scanning) {
        PrintSuccessDialog instance = PrintSuccessDialog.newInstance(rateApp, canceled, pagesCount, pagesPrinted);
        instance.scanning = scanning;
        instance.getArguments().putBoolean("scanning", scanning);
        return instance;
    }

    public static PrintSuccessDialog newSurveyInstance() {
        PrintSuccessDialog instance = new PrintSuccessDialog();
        Bundle args = new Bundle();
        args.putBoolean("survey", true);
        instance.setArguments(args);
        return instance;
    }    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (HostActivity) getActivity();
        Bundle args = getArguments();
        boolean rateApp = args.getBoolean("rateApp");
        boolean canceled = args.getBoolean("canceled");
        int pagesCount = args.getInt("pagesCount");
        int pagesPrinted = args.getInt("pagesPrinted");
        boolean survey = args.getBoolean("survey");
        scanning = args.getBoolean("scanning");

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_printsuccess, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        //add ad for partner builds
        if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {

            Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();

            if (usePremiumBanner && PrintHand.isPartnerCampaign) {

                if (printer != null && printer.getTitle().toLowerCase().contains("laser")) { // its a laser printer
                    int resLogo = activity.getResources().getIdentifier("hammermill_premium_ream", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, activity.getResources()));
                } else if (printer != null && printer.getTitle().toLowerCase().contains("ink")) {
                    int resLogo = activity.getResources().getIdentifier("hammermill_premium_ream2", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, activity.getResources()));
                } else {
                    int resLogo = activity.getResources().getIdentifier("hammermill_premium_ream", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, activity.getResources()));
                }
                
            } else {
                
                if (printer != null && printer.getTitle().toLowerCase().contains("laser")) { // its a laser printer
                    int resLogo = activity.getResources().getIdentifier(PrintHand.isPartnerCampaign ? "hammermill_laser_print_ream" : "p2h_paper_gray", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, getResources()));
                } else if (printer != null && printer.getTitle().toLowerCase().contains("ink")) {
                    int resLogo = activity.getResources().getIdentifier(PrintHand.isPartnerCampaign ? "hammermill_inkjet_ream" : "p2h_paper_blue", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, getResources()));
                } else {
                    int resLogo = activity.getResources().getIdentifier(PrintHand.isPartnerCampaign ? "hammermill_color_copy_ream" : "p2h_paper", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, getResources()));
                }
            }

            view.findViewById(R.id.banner_image).setVisibility(View.VISIBLE);

            TextView adText = (TextView) view.findViewById(R.id.ad_text);
            adText.setVisibility(View.VISIBLE);
            if (PrintHand.isSecondPartnerCampaign && survey) {
                adText.setText(getString(activity.getResources().getIdentifier("label_happy2print_survey_ad", "string", activity.getPackageName())));

            } else if (PrintHand.isPartnerCampaign) {
                if (usePremiumBanner) {
                    int resLogo = activity.getResources().getIdentifier("hammermill_end_2", "drawable", activity.getPackageName());
                    ((ImageView)view.findViewById(R.id.banner_image)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, activity.getResources()));
                    adText.setText(activity.getResources().getIdentifier("label_hammermill_end_2", "string", activity.getPackageName()));
                } else {
                    adText.setText(Html.fromHtml(getString(activity.getResources().getIdentifier("label_hammermill_end", "string", activity.getPackageName())).replace("\u00AE", "<sup>\u00AE</sup>")));
                }
            }

            adText.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
            adText.setPadding(10, 10, 10, 10);
        }

        if (PrintHand.isSecondPartnerCampaign && !survey) {
            view.findViewById(R.id.ad_text).setVisibility(View.GONE);
            int resLogo = activity.getResources().getIdentifier("p2h_hp_logo", "drawable", activity.getPackageName());
            ((ImageView)view.findViewById(R.id.banner_image_2)).setImageBitmap(AppState.getBitmapLoader().loadBitmap(resLogo, getResources()));
            view.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
        }

        dontAskCheckBox = (CheckBox)view.findViewById(R.id.check_dontask);
        dontAskCheckBox.setChecked(prefs.getBoolean("dontshowprintsuccess", false));
        if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
            dontAskCheckBox.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setView(view)
        .setTitle(getString(R.string.app_name))
        .setIcon(getResources().getDrawable(R.drawable.ic_launcher2));

        TextView message = (TextView) view.findViewById(R.id.printsuccess_message);
        if(survey) {
            dontAskCheckBox.setVisibility(View.GONE);
            String second = PrintHand.isPartnerCampaign ? getString(activity.getResources().getIdentifier("label_survey_hammermill", "string", activity.getPackageName())) : "";
            message.setText(PrintHand.isSecondPartnerCampaign ? getString(activity.getResources().getIdentifier("label_survey_happy2print", "string", activity.getPackageName())) : second);
            builder.setPositiveButton(getString(R.string.button_sure), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    com.c.a.a_2.a("Survey Start");
                    final String app = PrintHand.isSecondPartnerCampaign ? "h2p" : "hm";
                    String locale = activity.getResources().getConfiguration().locale.getLanguage();
                    Intent surveyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(SURVEY_URL, app, locale)));
                    startActivity(surveyIntent);
                }
            }).setNegativeButton(getString(R.string.button_no_thanks), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            com.c.a.a_2.a("Survey Show");
        } else if (canceled) {
            dontAskCheckBox.setVisibility(View.GONE);
            String msg = scanning?getString(R.string.label_scanning_canceled):getString(R.string.label_printing_canceled);
            if (pagesPrinted != 0) {
                msg = msg + " " + String.format(getString(R.string.label_printing_canceled_count), pagesPrinted, pagesCount);
            } else if (scanning) {
                msg = msg + " " + getString(R.string.label_scanning_canceled_nothing);                    
            } else {
                msg = msg + " " + getString(R.string.label_printing_canceled_nothing);
            }
            message.setText(msg);
            builder.setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            if (!rateApp) {
                builder.setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveFlag("dontshowprintsuccess");
                        dialog.cancel();
                    }
                });
                if (scanning) {
                    message.setText(getString(R.string.label_scanning_completed));
                }
            } else {
                dontAskCheckBox.setChecked(true);
                String text = scanning?getString(R.string.label_scanning_completed):getString(R.string.label_printing_completed);
                text = text + " " + String.format(getString(R.string.dialog_satisfied_message), getString(R.string.app_name));
                message.setText(text);
                builder.setNegativeButton(R.string.button_cancel, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveFlag("dontshowrate");
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.button_not_really, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveFlag("dontshowrate");
                        showContactSupportDialog();
                    }
                })
                .setPositiveButton(R.string.button_sure, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveFlag("dontshowrate");
                        showRateDialog();
                    }
                });
            }
        }

        return builder.create();

    }

    private void showContactSupportDialog() {
        new AlertDialog.Builder(activity)
        .setTitle(getString(R.string.app_name))
        .setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
        .setMessage(R.string.dialog_satisfied_contact_support_message)
        .setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                sendFeedbackEmail();
            }
        })
        .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void showRateDialog() {
        new AlertDialog.Builder(activity)
        .setTitle(getString(R.string.app_name))
        .setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
        .setMessage(R.string.dialog_satisfied_rate_message)
        .setPositiveButton(R.string.button_ok_sure, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + PrintHand.getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(goToMarket);
            }
        })
        .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public void sendFeedbackEmail() {
        try {
            String versionText = ActivityUtil.getVersionName(activity);
            String buildText = ActivityUtil.getBuildNumber(activity);
            
            //compose email text
            String app = String.format(activity.getResources().getString(R.string.app_version), versionText) + (PrintHand.isPremium() ? " Premium" : "") + (PrintHand.debugBuild ? " Dev" : "") + ", build " + buildText;
            String vendor = PrintHand.getCampaignId();
            Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
            String printerInfo = 
                    printer == null ? "" :  
                        "Printer:\n" + "\u0009" + "Name: " + printer.getTitle() + "\n" + 
                        "\u0009"  + "Description: " + printer.getDescription() + "\n" + 
                        "\u0009"  + "Driver name: " + printer.getReadableName() + "\n\n";
            
            String email_address = activity.getResources().getString(R.string.email);
            String email_subject =  String.format(activity.getResources().getString(R.string.label_email_feedback_header), activity.getResources().getString(R.string.app_name)) + " " + PrintHand.getDeviceIdentifier();
            String email_text =
                    "Application: " + app + "\n" +
                    "Vendor: " + (vendor.equals("") ? "Google Play" : vendor) + "\n" +
                    "Android: " + Build.VERSION.RELEASE + "\n" +
                    "Device: "+ Build.MODEL + "\n\n" +
                    (printer == null ? "" : printerInfo);

            String chooser_title = activity.getResources().getString(R.string.label_choose_email_app);

            //send email
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email_address, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
            intent.putExtra(Intent.EXTRA_TEXT, email_text);
            activity.startActivity(Intent.createChooser(intent, chooser_title));

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    private void saveFlag(String key) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, dontAskCheckBox.isChecked());
        editor.commit();
    }

}
