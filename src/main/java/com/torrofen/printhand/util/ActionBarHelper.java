/*
 * Builds and keeps up to date a hand-made action bar inside the HostActivity's
 * R.id.actionbar_compat view group. setupActionBar appends a logo or back button with a title, an
 * optional printer button and setup button, and an overflow button, and refreshActionBar clears
 * the bar and rebuilds it from the stored title. The printer button opens a chooser of recent
 * printers plus an extra "set up printer" row. Choosing a real printer calls selectPrinter with a
 * PrintEventHandler built on the handler field, whose message codes dismiss progress, show errors,
 * or refresh the bar through updatePrinterInfo. printerButton and setupButton are only assigned by
 * setupActionBar, so updatePrinterInfo must not run before it has built the printer bar.
 */
package com.torrofen.printhand.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XPrinter;
import com.torrofen.printhand.ui.ActivityAbout;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivitySettings;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printhand.ui.dialog.ActionBarChoiceDialog;
import com.torrofen.printhand.ui.dialog.ActionBarDialog;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.ShareDialog;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintResult;

import java.util.List;

/**
 * Helper class for emulating the Action Bar pattern.
 */
public class ActionBarHelper {

    /**
     * The activity using the helper
     */
    protected HostActivity activity;
    
    /**
     * A Handler made with no Looper binds to the Looper of the thread that builds the helper, so
     * the helper must be created on a thread that has one, normally the UI thread. Every message
     * is dropped once the activity is null or finishing, so late print-service replies never touch
     * a closing window. Code 10 only dismisses dialogs, 11 adds a library-not-found error, 0
     * re-runs onResume, and 12 and 13 show determinate and indeterminate progress. Code 14 marks a
     * finished printer setup and 15 a failed one.
     */
    protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (activity == null) return;
			if (activity.isFinishing()) return;
			switch (msg.what) {
				case 10:
					activity.dismissDialogs();
					break;
					
				case 11:
					activity.dismissDialogs();
					activity.showErrorById(R.string.error_library_not_found);
					break;

				case 0:
					activity.onResume();
					break;
					
				case 12:
					// The percentage travels in the message's data bundle under "percent"; if the
					// key is absent, getInt yields 0.
					int progress = msg.getData().getInt("percent");
					activity.showProgressPercent(progress);
					break;
					
				case 13:					
					activity.showProgress(activity.getResources().getString(R.string.label_processing));
					break;
					
				case 14:					
					// The order is: refresh the preview (only on ActivityOptionsV2), run the
					// subclass hook, redraw the printer button, then drop the progress dialog and
					// re-run onResume so the screen reloads with the newly selected printer.
					if( activity instanceof ActivityOptionsV2 ) ((ActivityOptionsV2) activity).refreshPreview();					
					onSetupChanged();
					updatePrinterInfo();
					activity.dismissDialogs();
					activity.onResume();
					break;
					
				case 15:
					activity.dismissDialogs();
					// A PrintResult carried in obj gets the activity's service-error display;
					// otherwise the "message" string from the data bundle becomes the detail of a
					// generic driver setup error.
					if (msg.obj instanceof PrintResult) {
						activity.showServiceError((PrintResult) msg.obj);
					} else {
						activity.showErrorWithDetail(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
					}
					break;
			}
		};
	};
	
	/**
	 * Print event callback
	 */
	private PrintEventHandler jobCallback;
    
    /**
     * Views created by addActionBarItem during setupActionBar; each stays null until then, and
     * again if the bar view cannot be found. refreshActionBar replaces them with the new views.
     */
    ViewGroup printerButton;
    ViewGroup setupButton;
    ViewGroup moreButton;    
    /**
     * Filled from the actionbar_compat_height dimension at the end of setupActionBar; stays 0 if
     * the bar view was never found.
     */
    protected int actionBarHeight;
    
    /**
     * The title that setupActionBar last stored in its back-button layout, kept so
     * refreshActionBar can rebuild the same bar; it stays null while the logo layout is in use.
     */
    String title;

    public static ActionBarHelper create(HostActivity activity) {
        return new ActionBarHelper(activity);
    }

    /**
     * The helper keeps this reference for its whole life; the handler and getActionBarView test it
     * for null and for finishing before using it.
     */
    protected ActionBarHelper(HostActivity activity) {
        this.activity = activity;
    }

    /**
     * The menu is inflated only while activity.menuDisabled is false. The result is false in both
     * cases, so it cannot tell the caller whether anything was inflated.
     */
    public boolean createOptionsMenu(Menu menu) {
    	if (!activity.menuDisabled) {
    		activity.getMenuInflater().inflate(R.menu.menu, menu);
    	}
        return false;
    }
    
    public boolean handleMenuItem(MenuItem item) {
    	boolean selected = true;
    	// The ids are resolved by resource name on every call through getIdentifier, which returns
    	// 0 for a name missing from the package's resources, so an absent entry simply never
    	// matches a real item.
    	int menu_about = activity.getResources().getIdentifier("menu_about", "id", activity.getPackageName());
    	int menu_help = activity.getResources().getIdentifier("menu_help", "id", activity.getPackageName());
    	int menu_send_feedback = activity.getResources().getIdentifier("menu_send_feedback", "id", activity.getPackageName());
		int menu_tell_others = activity.getResources().getIdentifier("menu_tell_others", "id", activity.getPackageName());
		int menu_survey = activity.getResources().getIdentifier("menu_survey", "id", activity.getPackageName());
    	int menu_exit = activity.getResources().getIdentifier("menu_exit", "id", activity.getPackageName());
        if (item.getItemId() == menu_about) {
            openAbout();
        } else
        if (item.getItemId() == menu_help) {
            openHelp();
        } else
        if (item.getItemId() == menu_send_feedback) {
            sendFeedback();
        } else
        if (item.getItemId() == menu_tell_others) {
            tellOthers();
        } else
        if (item.getItemId() == menu_survey) {
            // The survey item reuses the print-success dialog, created through its survey factory
            // method.
            showPrintSuccess();
        } else
        if (item.getItemId() == menu_exit) {
            goHome();            
        } else {
        	selected = false;
        }
        // True only when one of the six named ids matched, so the caller can pass any other item
        // on to its own handling.
        return selected;
    }

    /**
     * Builds an ACTION_SEND intent addressed to the app's email resource, with an empty body. The
     * subject is label_email_feedback_header formatted with the app name. Wrapping it in a chooser
     * makes the user pick the sending app each time instead of a stored default.
     */
    public void sendFeedback()  {
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { activity.getResources().getString(R.string.email) });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(activity.getResources().getString(R.string.label_email_feedback_header), activity.getResources().getString(R.string.app_name)));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.send_feedback)));     	
    }    
    
    public void openAbout() {
		// show about screen
		Intent intent = new Intent(activity, ActivityAbout.class);
		activity.startActivity(intent);
    }
    
    public void openHelp() {
		// show help screen
		Intent intent = new Intent(activity, ActivityHelp.class);
		// ActivityHelp receives the calling screen's helpPage under "help_page" to decide which
		// page to open.
		intent.putExtra("help_page", activity.helpPage);
		activity.startActivity(intent);    	
    }
    
    public void openSettings() {
    	Intent intent = new Intent(activity, ActivitySettings.class);
		// Passes the caller's context type so the settings screen can adapt to the screen it was
		// opened from.
		intent.putExtra("context_type", activity.getContextType());
        activity.startActivity(intent);
    }
    
    public void tellOthers() {
    	new ShareDialog().show(activity.getSupportFragmentManager(), "DialogFragmentTellOthers");
    }
    
    public void showPrintSuccess() {
    	PrintSuccessDialog.newSurveyInstance().show(activity.getSupportFragmentManager(), "DialogFragmentPrintSuccess");
    }
    
    /**
     * Starts the launcher's home screen in a new task. No activity of this app is finished, so the
     * app only moves to the background.
     */
    public void goHome() {        
    	Intent startMain = new Intent(Intent.ACTION_MAIN);
    	startMain.addCategory(Intent.CATEGORY_HOME);
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	activity.startActivity(startMain);
    }
    
    /**
     * Returns null when there is no activity, when it is finishing, or when its layout has no
     * actionbar_compat view. Every builder below then quietly does nothing.
     */
    public ViewGroup getActionBarView() {
        if( activity == null || activity.isFinishing() )
            return null;

        return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }

    /**
     * Views are appended to whatever the bar already holds and nothing is removed, so calling this
     * twice without clearing duplicates the buttons; refreshActionBar clears the bar first. Left
     * to right it adds the logo or back button and title, then the printer and setup buttons, then
     * the overflow button.
     */
    public void setupActionBar(CharSequence title) {
        final ViewGroup actionBar = getActionBarView();
        if (actionBar != null) {
            // Zero width with weight 1 makes a view take all leftover width, which pushes every
            // button added after it to the right edge.
            LinearLayout.LayoutParams lpLayoutParameters =
            		new LinearLayout.LayoutParams(
            				0,
            				LinearLayout.LayoutParams.FILL_PARENT);
            lpLayoutParameters.weight = 1;

            View.OnClickListener onLogoClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLogoClicked();
				}
			};

			View.OnClickListener onPrinterClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrinterChooser((ViewGroup) v, true);
				}
			};

			View.OnClickListener onSetupClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSettings();
				}
			};

			View.OnClickListener onMoreClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSetupPopup((ViewGroup) v);
				}
			};

			TextView text;

            //add logo
			if (title == null && !VendorCheck.isUsst()) {
	            // The logo layout is used only when no title is given and isUsst is false. Any
	            // other case, including a null title under isUsst, takes the back-button-and-title
	            // branch.
	            ImageButton logoButton = new ImageButton(
	                    activity,
	                    null,
	                    R.attr.actionbarCompatLogoStyle);
	            logoButton.setOnClickListener(onLogoClicked);
	            actionBar.addView(logoButton);

	            // In partner campaigns a label_menu text follows the logo, sharing the leftover
	            // width with the filler added below.
	            if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
					text = new TextView(
		                    activity,
		                    null,
		                    R.attr.actionbarCompatTextStyle);
		            text.setLayoutParams(lpLayoutParameters);
		            text.setText(activity.getResources().getString(R.string.label_menu));
		            actionBar.addView(text);
	            }

	            if(PrintHand.isPremium())
	                logoButton.setImageResource(R.drawable.ic_logo_premium);

	            // An empty view with weight 1 fills the gap between the logo and the right-hand
	            // buttons.
	            View expandingFillerSeparator = new View(activity);
	            expandingFillerSeparator.setLayoutParams(lpLayoutParameters);
	            actionBar.addView(expandingFillerSeparator);
			} else {
				// A title equal to the add-printers label is stored as the setup-printer label
				// instead, and refreshActionBar later rebuilds with the swapped text. Any other
				// title, including null, is kept as given.
				this.title = activity.getResources().getString(R.string.label_add_printers).equals(title) ? activity.getResources().getString(R.string.label_setup_printer) : (String) title;

				//add logo
	            addActionBarButton(
	            		PrintHand.isPremium() ? R.drawable.ic_logo_back_premium : R.drawable.ic_logo_back,
	                    R.string.app_name,
	                    onLogoClicked,
	                    true);

				//add title
				text = new TextView(
	                    activity,
	                    null,
	                    R.attr.actionbarCompatTextStyle);
	            // The title takes the weight-1 share, so it stretches between the back button and
	            // the right-hand buttons.
	            text.setLayoutParams(lpLayoutParameters);
	            // Under isUsst the title view is still added, just left empty, so it keeps pushing
	            // the buttons to the right.
	            if (!VendorCheck.isUsst()) {
	            	text.setText(this.title);
	            }
	            actionBar.addView(text);
			}

            if (activity.printerBarEnabled){
            	// get selected printer
            	Printer2 printer = null;
            	if (PrintHand.printServiceManager != null)
            		printer = PrintHand.printServiceManager.getConnectedPrinter();
            	// The printer counts as unavailable when there is no service manager, no connected
            	// printer, or a printer without a title.
            	boolean printerUnavailable = printer == null || printer.getTitle() == null;
            	
            	// create buttons
            	if (printerUnavailable) {
            		// Icon 0 means addActionBarItem sets no image, so this button shows only the
            		// setup or add label. Its factor of 2.6 matters only as being above 0, which
            		// selects wrap-content width.
            		printerButton = addActionBarItem(0,activity.getResources().getString(
									!PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign
											? R.string.label_setup_printer
											: R.string.label_add_printers),
									onPrinterClicked, 2.6F);
            	} else {
            		String printerName = printer.getTitle();
            		// A non-empty owner is appended after the owner label. For example, title
            		// "Lobby" and owner "Desk2" give "Lobby", the label_at_printer_owner text and
            		// "Desk2", joined by spaces.
            		if (printer.getOwnerName() != null && printer.getOwnerName().length() > 0)
            			printerName += " " + activity.getResources().getString(R.string.label_at_printer_owner)+" "+printer.getOwnerName();
            		
            		// icon by printer type
            		int icon = 0;
            		// Types 0, 6, 7 and 12 show the wifi icon, 1 bluetooth and 11 pdf. Any other
            		// type leaves icon at 0, so the button is built without an image.
            		switch (printer.getType()) {
	                	case 0:
	                	case 6:
	                	case 7:
		                    icon = R.drawable.ic_ab_wifi;
		                    break;
	
		                case 1:
		                    icon = R.drawable.ic_ab_bluetooth;
		                    break;

		                case 11:
		                    icon = R.drawable.ic_ab_pdf;
		                    break;

		                case 12:
		                    icon = R.drawable.ic_ab_wifi;
		                    break;

						default:
							break;
            		}

            		printerButton = addActionBarItem(icon, printerName, onPrinterClicked, 0.5F);
            	}

            	// With no label, the text view is hidden and the button gets the fixed button
            	// width. The campaign check that follows hides it permanently, and
            	// updatePrinterInfo skips its visibility for that campaign.
            	setupButton = addActionBarItem(R.drawable.ic_ab_setup, null, onSetupClicked, 0F);
					if (PrintHand.getCampaignId().equals("denovix")) {
						setupButton.setVisibility(View.GONE);
					}
            }

            // The overflow button is added only when the menu is enabled, the device is Honeycomb
            // or later, and isUsst is false.
            if (!activity.menuDisabled && DeviceUtils.isHoneycombOrLater() && !VendorCheck.isUsst()) {
                moreButton = addActionBarItem(R.drawable.ic_ab_more, null, onMoreClicked, 0);
			}

            actionBarHeight = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height);
        }
    }
    
    public int getActionBarHeight() {
    	return actionBarHeight;
    }

    /**
     * Adds an ImageButton that is exactly the bar's height, together with a 1-pixel separator.
     * Normally the separator goes before the button, but with isSetupButton it goes after, which
     * is how the back logo gets its divider. Returns null when the bar view is missing.
     */
    private View addActionBarButton(int drawableId, int contentDescId, View.OnClickListener onClickListener, boolean isSetupButton) {
    	ImageButton button = null;
        ViewGroup actionBar = getActionBarView();
        if (actionBar != null) {
        	View separator = new View(activity, null, R.attr.actionbarCompatSeparatorStyle);
        	separator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));

            button = new ImageButton(
                    activity,
                    null,
                    R.attr.actionbarCompatButtonStyle);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height)));
            button.setImageResource(drawableId);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setContentDescription(activity.getResources().getString(contentDescId));
            button.setOnClickListener(onClickListener);

            if (!isSetupButton)
            	actionBar.addView(separator);

            actionBar.addView(button);

            if (isSetupButton)
            	actionBar.addView(separator);
        }
        
        return button;
    }
    
    /**
     * The button layout is inflated with no parent, so any layout params on its root are not
     * applied; that is why params are always set explicitly below. The inflated layout must
     * contain item_text and item_icon. A label is capped at 40% of the screen width: on a
     * 1080-pixel screen that is (int)(1080 × 0.4) = 432.
     */
    private ViewGroup addActionBarItem(int drawableId, String label, View.OnClickListener onClickListener, float buttonWidthFactor) {
    	ViewGroup button = null;
        ViewGroup actionBar = getActionBarView();
        if (actionBar != null) {
        	button = (ViewGroup) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_compat_button, null);

        	if (label != null) {
        		TextView text = (TextView) button.findViewById(R.id.item_text);
        		text.setText(label);
        		text.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity) * 0.4));
        		// A label equal to add-printers gets a bordered background and coloured text.
        		// Otherwise, partner campaigns get a coloured background with white text.
        		if (label.equals(activity.getResources().getString(R.string.label_add_printers))) {
        			button.setBackgroundResource(R.drawable.border_actionbar_hammermill);
        			text.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
        		} else
        		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
        			// Restyles the item being built.
        			button.setBackgroundResource(R.color.hammermill_actionbar);
        			text.setTextColor(activity.getResources().getColor(R.color.solid_white));
        		}
            } else 
        		((TextView) button.findViewById(R.id.item_text)).setVisibility(View.GONE);
        	
        	// Resource 0 is skipped, so such a button keeps whatever icon the layout defines.
        	if (drawableId != 0) ((ImageView) button.findViewById(R.id.item_icon)).setImageResource(drawableId);

            LinearLayout.LayoutParams lpLayoutParameters;
        	// A labelled item with factor above 0 wraps its content and takes weight 0.1 of any
        	// leftover space. For example, a printer name with factor 0.5 wraps, while the setup
        	// button (factor 0, no label) gets the fixed actionbar_compat_button_width with weight
        	// 0.
        	if (buttonWidthFactor > 0 && label != null) {
        		lpLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        		lpLayoutParameters.weight = 0.1F;
        	} else {
        		int buttonWidth = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_button_width);
        		lpLayoutParameters = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.FILL_PARENT);
        		lpLayoutParameters.weight = 0F;
        	}
        	button.setLayoutParams(lpLayoutParameters);
        	
            actionBar.addView(button);

            button.setOnClickListener(onClickListener);        
        }
        return button;
    }

    /**
     * These two no-op hooks do nothing here; subclasses may override them.
     */
    public void onActionBarReady() {}

    public void onProgressFinished() {}

    /**
     * The logo closes the current screen, except on ActivityMain where it does nothing; under
     * isUsst even ActivityMain is finished.
     */
    public void onLogoClicked() {
        if (!(activity instanceof ActivityMain) || VendorCheck.isUsst()) 
        	activity.finish();
    }
    
    /**
     * Updates the existing printerButton in place instead of rebuilding the bar. It needs
     * setupActionBar to have already built the printer bar. Unlike setupActionBar, it shows only
     * the printer title with no owner suffix, and it takes the icon from iconByType.
     */
    public void updatePrinterInfo() {
		Printer2 printer = null;
		TextView text;
		ImageView icon;
        if (activity!=null&&!activity.isFinishing()&&activity.printerBarEnabled) {
			// get selected printer
			if (PrintHand.printServiceManager != null)
				printer = PrintHand.printServiceManager.getConnectedPrinter();
			boolean printerUnavailable = printer == null
					|| printer.getTitle() == null;

			if (printerUnavailable) {
				text = (TextView) printerButton.findViewById(R.id.item_text);
				text.setText(activity.getResources().getString(
						!PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign
								? R.string.label_setup_printer
								: R.string.label_add_printers));
				// Clearing the icon with resource 0 and resetting the label returns the button to
				// the same look setupActionBar gives an unavailable printer.
				text.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity) * 0.4));
				((ImageView) printerButton.findViewById(R.id.item_icon))
						.setImageResource(0);
			} else {
				text = (TextView) printerButton.findViewById(R.id.item_text);
				text.setText(printer.getTitle());
				text.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity) * 0.4));

				int printerType = printer.getType();
	        	// SparseIntArray.get returns 0 for a type missing from the table, and
	        	// setImageResource(0) then clears the icon.
	        	int icon_res = iconByType.get(printerType);
	        	
	        	icon = (ImageView) printerButton.findViewById(R.id.item_icon);
				icon.setImageResource(icon_res);
			
				if (text.getText().equals(activity.getResources().getString(R.string.label_add_printers))) {
        			printerButton.setBackgroundResource(R.drawable.border_actionbar_hammermill);
        			text.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
				} else
	    		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
	    			printerButton.setBackgroundResource(R.color.hammermill_actionbar);
	    			text.setTextColor(activity.getResources().getColor(R.color.solid_white));
	    		}		
				
				// In this branch printerUnavailable is false, so the setup button is made visible.
				// The campaign whose setup button stays hidden is skipped.
				if (!PrintHand.getCampaignId().equals("denovix"))
					setupButton.setVisibility(printerUnavailable ? View.GONE : View.VISIBLE);
			}

        }
    }    
    
    /**
     * Opens the type-0 action bar dialog just below the anchor's left edge, with the bar's width.
     * Any exception is logged rather than rethrown, such as a null bar view or a fragment shown
     * after the activity saved its state.
     */
    public void showSetupPopup(ViewGroup anchor) {
    	try {
			ActionBarDialog.newInstance(0, anchor.getLeft(), anchor.getBottom(), getActionBarView().getWidth())
					.show(activity.getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}  
    }
    
    /**
     * First marks PrintPreviewActivity's static pending flags so the preview reloads, re-lays out
     * or re-applies options when the user returns. With no recent printers and no connected
     * printer, it goes straight to ActivityPrinter. Otherwise it appends a setup row with type 99,
     * shows a dropdown when an anchor is given and an AlertDialog when it is null, and routes each
     * choice by title.
     */
    public void showPrinterChooser(ViewGroup anchor, final boolean canSetup) {
    	if (activity instanceof PrintPreviewActivity) {
    		PrintPreviewActivity.reloadPending = true;
    		PrintPreviewActivity.layoutPending = true;
    		PrintPreviewActivity.defaultsPending = true;
    	}
    	
    	if (activity instanceof ActivityPreviewImages)
    		PrintPreviewActivity.optionsChanged = true;
    	
    	// The extra setup row is added to the list object returned here, and both click listeners
    	// index into that same list by position.
    	final List<Printer2> printers = PrintHand.printServiceManager.getRecentPrinters();
    	if (printers.size() == 0 && 
    		PrintHand.printServiceManager.getConnectedPrinter() == null) {
    		activity.startActivity(new Intent(activity, ActivityPrinter.class));
    	} else {
	    	printers.add(new XPrinter(
					activity.getResources()
							.getString(
									(!PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign)
											? R.string.label_setup_printer
											: R.string.label_add_printers),
					99));
	    	
	    	PrinterListAdapter adapter = new PrinterListAdapter(activity, printers, true, canSetup, false);
	    	
	    	if (anchor!=null) {
	    		// The cast relies on newInstance with type 1 producing an ActionBarChoiceDialog.
	    		ActionBarChoiceDialog df = (ActionBarChoiceDialog) ActionBarDialog.newInstance(1, anchor.getLeft(), anchor.getBottom(), getActionBarView().getWidth()); 
		        df.setAdapter(adapter);
		        df.show(activity.getSupportFragmentManager(), "dialog");
		        df.setItemListener(new ActionBarChoiceDialog.OnItemChosenListener() {
		            @Override
		            public void onItemChosen(int position) {	            	
		            	Printer2 printer = printers.get(position);
		                // The row is recognised by its title matching the current setup/add label,
		                // and that choice opens ActivityPrinter instead of selecting a printer.
		                if (activity.getResources().getString(
										!PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign
												? R.string.label_setup_printer
												: R.string.label_add_printers)
		                		.equals(printer.getTitle())) {
		                    activity.startActivity(new Intent(activity, ActivityPrinter.class));
		                } else {
		            		activity.showProgress(activity.getResources().getString(R.string.label_processing));
		            		// One callback is created lazily and reused for every selection made
		            		// through this helper; the AlertDialog path below builds a fresh one
		            		// per click instead.
		            		if (jobCallback == null) jobCallback = new PrintEventHandler(handler);
		            		PrintHand.printServiceManager.selectPrinter(printer, true, jobCallback);	            		
			            }
		            }
		        });
	    	} else {
	    		AlertDialog.Builder builder = 
	    				new AlertDialog.Builder(activity)
	    				.setTitle(activity.getResources().getString(R.string.label_choose_printer));	    	
	    		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				// The chooser is dismissed before the progress dialog appears, so it does
	    				// not remain on top of it.
	    				dialog.dismiss();
	    	            Printer2 printer = printers.get(which);
	    	            if (activity.getResources().getString(
										!PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign
												? R.string.label_setup_printer
												: R.string.label_add_printers)
	    	            		.equals(printer.getTitle())) {
	    	                activity.startActivity(new Intent(activity, ActivityPrinter.class));
	    	        	} else {
	    	        		activity.showProgress(activity.getResources().getString(R.string.label_processing));
	    	        		final PrintEventHandler jobCallback = new PrintEventHandler(handler);
	    	        		PrintHand.printServiceManager.selectPrinter(printer, true, jobCallback);	    	        		
	    	            }
	    			}
	    		});
	    		builder.show();
	    	}
    	}
    }
    
    // printer type -> action bar icon
    private static SparseIntArray iconByType = new SparseIntArray();
    static {
    	// This table covers more types than the switch in setupActionBar, including scan,
    	// multifunction, cloud, smb, usb and business icons. Types 0, 6, 7 and 12 share the wifi
    	// icon.
    	iconByType.put(0, R.drawable.ic_ab_wifi);
    	iconByType.put(9, R.drawable.ic_ab_scan);
    	iconByType.put(10, R.drawable.ic_ab_mfp);
    	iconByType.put(6, R.drawable.ic_ab_wifi);
    	iconByType.put(7, R.drawable.ic_ab_wifi);
    	iconByType.put(1, R.drawable.ic_ab_bluetooth);
    	iconByType.put(12, R.drawable.ic_ab_wifi);
    	iconByType.put(2, R.drawable.ic_ab_cloud);
    	iconByType.put(3, R.drawable.ic_ab_smb);
    	iconByType.put(4, R.drawable.ic_ab_usb);
    	iconByType.put(5, R.drawable.ic_ab_ph);
    	iconByType.put(8, R.drawable.ic_ab_business);
    	iconByType.put(11, R.drawable.ic_ab_pdf);
    }
    
    /**
     * An empty hook for subclasses, run from message code 14 after the preview refresh and before
     * updatePrinterInfo.
     */
    protected void onSetupChanged() {}
    
    /**
     * Removes every child and rebuilds with the stored title, which reassigns printerButton,
     * setupButton and moreButton to the new views. It does nothing if the bar view is missing.
     */
    public void refreshActionBar() {
        ViewGroup actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.removeAllViews();
            setupActionBar(title);
        }
    }

}
