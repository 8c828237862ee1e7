package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.licensing.LicenseChecker;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.ProgressListener;

import java.util.List;

/**
 * Splash screen that runs the premium/license check, initializes the print service and then
 * finishes. Result 96 carries the init PrintResult under "result". Result 97 marks a quick
 * discovery ("QuickDiscover") and names the printer only when exactly one was found.
 */
public class ActivitySplash extends BaseActivity {

	private boolean allowFallback = false;

	private long startTime;

	private ProgressListener printServiceListener = new ProgressListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress(int percent) {
		}

		@Override
		public void onFinished(PrintResult result) {
			Message message = handler.obtainMessage();
			message.obj = result;
			// With no known printers and no current printer, this runs discovery (10), unless
			// fallback is allowed and the campaign is not "gd". Otherwise the splash finishes with
			// 13.
			if (PrintHand.printServiceManager.getRecentPrinters().size() <= 0
					&& PrintHand.printServiceManager.getConnectedPrinter() == null) {
				if (allowFallback && !PrintHand.getCampaignId().equals("gd")) {
					message.what = 13;
				} else {
					message.what = 10;
				}
			} else {
				// Keeps the splash up at least 500 ms after onCreate. It sleeps on whichever
				// thread calls onFinish.
				enforceMinimumDelay();
				message.what = 13;
			}
			handler.sendMessage(message);
		}
	};

	protected PrinterCallback printerListener = new PrinterCallback() {

		private List<Printer2> quickDiscoverPrinters;

		@Override
		public void onStart() {
		}

		@Override
		public void onPrintersUpdated(List<Printer2> list) {
			quickDiscoverPrinters = list;
		}

		@Override
		public void onFinished(PrintResult result) {
			// Stays null when onPrintersUpdated never ran, which ends with 13. That message has no
			// obj, so the "result" extra is null.
			if (quickDiscoverPrinters != null) {
				// Zero or several printers send 11 without a name, so the caller only gets the
				// flag.
				if (quickDiscoverPrinters.size() == 1) {
					Message message = new Message();
					message.what = 11;
					message.obj = quickDiscoverPrinters.get(0).getTitle();
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(11);
				}
			} else {
				handler.sendEmptyMessage(13);
			}
		}
	};

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every licensing outcome except 30 continues with 12, so the print service is
			// initialized whether premium was granted or not. 30 only clears premium.
			switch (msg.what) {
			case 0:
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(PrintHand.getContext())
						.edit();
				editor.putString("dynamixsofware", "dynamixsofware");
				// commit() writes synchronously, so the value is stored before init starts.
				editor.commit();
                PrintHand.setPremium(true);
				handler.sendEmptyMessage(12);
				break;
			case 1:
				handler.sendEmptyMessage(12);
				break;
			case 10:
				if (!PrintHand.printServiceManager
						.discoverPrinters(printerListener)) {
					// Finishing without setResult returns RESULT_CANCELED to the caller.
					finish();
				}
				break;
			// Quick discover result
			case 11:
				Intent data = new Intent();
				data.putExtra("QuickDiscover", true);
				if (msg.obj != null) {
					data.putExtra("QuickDiscoverPrinterName", (String) msg.obj);
				}
				setResult(97, data);
				finish();
				break;
			// Initialize print service
			case 12:
				PrintHand.printServiceManager
						.refreshPrinters(printServiceListener);
				break;
			case 13:
				Intent result = new Intent();
				result.putExtra("result", (PrintResult) msg.obj);
				setResult(96, result);
				finish();
				break;
			// Premium check (success)
			case 20:
				SharedPreferences.Editor editor2 = PreferenceManager
						.getDefaultSharedPreferences(PrintHand.getContext())
						.edit();
				// substring(4, 19) throws if the package name is shorter than 19 characters.
				editor2.putString(PrintHand.getContext().getPackageName()
						.substring(4, 19), "dynamixsofware");
				editor2.commit();
				PrintHand.setPremium(true);
				handler.sendEmptyMessage(12);
				break;
			// Premium check (error)
			case 21:
				PrintHand.setPremium(false);
				handler.sendEmptyMessage(12);
				break;
			case 30:
				PrintHand.setPremium(false);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView or Android throws.
		if (VendorCheck.isFullscreenVendor()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		int theme = PrintHand.theme == 1 ? R.style.Theme_SplashBlack
				: R.style.Theme_Splash;
		setTheme(theme);

		setContentView(R.layout.activity_splash);
		
		TextView sloganTextView = (TextView) findViewById(R.id.text_slogan);
		String applicationname = getString(R.string.app_name);
		String slogan = getString(R.string.label_slogan, applicationname);
		sloganTextView.setText(slogan);
		applyBoldMarkup(sloganTextView);

		if (PrintHand.isSecondPartnerCampaign || PrintHand.isPartnerCampaign
				|| VendorCheck.isUnbrandedVendor() || VendorCheck.isRestrictedVendor()){
			sloganTextView.setVisibility(View.GONE);
		}
		
		startTime = System.currentTimeMillis();
		
		String licenseKey = PrintHand.debugBuild ? "DEBUG_LICENSE_KEY_PLACEHOLDER"
				: VendorCheck.usesAlternateKey() ? "VENDOR_LICENSE_KEY_PLACEHOLDER" : "LICENSE_KEY_PLACEHOLDER";
		PrintHand.printServiceManager.checkLicense(licenseKey, null);

		// The license check runs only while imageCache is still null. Once it is set, later
		// launches go straight to init (12).
		if (PrintHand.imageCache == null) {
			PrintHand.imageCache = new AppState(getApplicationContext());

			if ((!getPackageName().endsWith(".premium") && !PrintHand.isPremium())
					&& !PrintHand.debugBuild) {
				if(VendorCheck.usesLicenseServer()){
					LicenseChecker checker = new LicenseChecker(this, handler);
					checker.startCheck();
				}else{
					String tId = PrintHand.getTransactionId();
					if(tId != null){
						checkLicenseKey(tId);
					}else{
						handler.sendEmptyMessage(12);
					}
				}
			} else if (getPackageName().endsWith(".premium")
					&& !PrintHand.isPremium()) {
				LicenseChecker checker = new LicenseChecker(this, handler);
				checker.startCheck();
			} else {
				handler.sendEmptyMessage(12);
			}

		} else {
			handler.sendEmptyMessage(12);
		}
		
		// The device check runs off the main thread and reports only through message 30, so it
		// never blocks or restarts init.
		if("dummy".equals(PrintHand.getCampaignId())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(ActivityUtil.isUnlicensedDevice(ActivitySplash.this)) {
						handler.sendEmptyMessage(30);
					}
				}
			}).start();
		}

    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int theme = PrintHand.theme == 1 ? R.style.Theme_SplashBlack
				: R.style.Theme_Splash;
		setTheme(theme);

		setContentView(R.layout.activity_splash);
		
		TextView sloganTextView = (TextView) findViewById(R.id.text_slogan);
		String applicationname = getString(R.string.app_name);
		String slogan = getString(R.string.label_slogan, applicationname);
		sloganTextView.setText(slogan);
		applyBoldMarkup(sloganTextView);
	}

	private void enforceMinimumDelay() {
		// These two lines turn startTime into elapsed milliseconds. Started at 1000 and now 1300
		// gives -300, then 300, so it sleeps 200. Afterwards startTime no longer holds the start
		// time.
		startTime -= System.currentTimeMillis();
		startTime = -startTime;
		if (startTime < 500) {
			try {
				Thread.sleep(500 - startTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    private void applyBoldMarkup(TextView textView) {
        CharSequence sloganText = ActivityUtil.setSpanBetweenTokens(textView.getText(), "[b]", new StyleSpan(Typeface.BOLD));
        textView.setText(sloganText, TextView.BufferType.SPANNABLE);
    }

    private void checkLicenseKey(String licenceKey) {
        new AppState.LicenseChecker(licenceKey, null, handler).start();
    }

	
}
