/*
 * Hosts the printer details screen on phones. Before anything is read, onCreate lets an NFC
 * payload in the launch intent override the printer type. The type extra then chooses the help
 * page, the PrinterDetailsFragment and the action bar title. The NFC path reads the first NDEF
 * record as text. When that text has the expected marker, it parses query-style key=value pairs
 * with the static helpers and sets the intent's type to bluetooth.
 */
package com.torrofen.printhand.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Parcelable;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;

public class ActivityPrinterDetails extends HostActivity {
	
	private String printerType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On tablets the activity closes at once and shows nothing; only phones build the layout
		// below.
		if (DeviceUtils.isTablet(this)) {
			finish();
		} else {
			setContentView(R.layout.activity_details);
			
			mainScreen = false;
			
			// NFC parsing failures, such as a message with no records or a parcelable of another
			// type, are logged and swallowed, so the screen still opens with whatever type extra
			// the intent already had.
			try {
				if (DeviceUtils.isGingerbreadOrLater()) {
					handleNfcIntent(getIntent());
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}
						
			// This is read after handleNfcIntent on purpose: a payload with the marker has already
			// set type to bluetooth, so helpPage becomes "setup_bluetooth_printers".
			printerType = getIntent().getStringExtra("type");
			helpPage = "setup_"+printerType+"_printers";
			
			// On recreation the fragment manager restores the fragment it already has, so adding
			// it again would stack a second copy.
			if (savedInstanceState == null) {

				PrinterDetailsFragment fragment = PrinterDetailsFragment.newInstance(printerType, false);
				fragment.setArguments(getIntent().getExtras());

				getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
			}
			
			String title = getResources().getString(ActivityUtil.printerTypeTitles.get(printerType));
			getMenuHelper().setupActionBar(title);
		}
	}
	
	
	@SuppressLint("InlinedApi")
	private void handleNfcIntent(Intent nfcIntent) {

		// Only the first record of the first NDEF message is read, decoded with the platform
		// default charset, and the marker test ignores case.
		Parcelable[] rawMsgs = nfcIntent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
		if (rawMsgs != null && rawMsgs.length > 0) {
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			String querystring = new String(msg.getRecords()[0].getPayload());
			if (querystring.toLowerCase().contains("zebra")) {
				setupFromQuery(querystring);
				nfcIntent.putExtra("type", "bluetooth");
			}
			// The payload extra is removed whether or not it matched, so later reads of this
			// intent no longer find it.
			nfcIntent.removeExtra("android.nfc.extra.NDEF_MESSAGES");
			
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * Of the three MAC keys, only mB decides anything: the type extra is set to bluetooth only
	 * when getMacParam returns a value for it.
	 */
	public void setupFromQuery(String query){
		
		Map<String, String> params = parseQuery(query);
		String bluetoothMac = getMacParam(params,"mB");
		getMacParam(params,"mW");
		getMacParam(params,"mE");

		if(bluetoothMac != null){
			getIntent().putExtra("type", "bluetooth");
			formatMacAddress(bluetoothMac);
		}
		
	}
	
	// Inserts colons into a 12-digit MAC address; other input is returned unchanged
	private static String formatMacAddress(String mac){
		String out = mac;
		if(mac.length() == 12){
			// Example: "001122AABBCC" becomes "00:11:22:AA:BB:CC", while an 11-character input
			// comes back as given.
			out = mac.substring(0,2)+":"+mac.substring(2,4)+":"+mac.substring(4,6)+":"+mac.substring(6,8)+":"+mac.substring(8,10)+":"+mac.substring(10);
		}
		return out;
	}
	
	// Returns the upper-cased value for the key, or null if missing or all zeros
	private static String getMacParam(Map<String, String> params, String key){
		if(params.containsKey(key)){
			String value = params.get(key);
			if(!value.equals("000000000000")){
				return value.toUpperCase();
			}
		}
		return null;
	}
	
	
	// Parses the key=value pairs following the '?' in the given string
	public static Map<String, String> parseQuery(String query) {
	    Map<String, String> params = new HashMap<String, String>();
	    if (query != null) {
	        // Only the text between the first and second '?' is parsed. Example:
	        // "x?mB=001122334455&flag&a=b=c" yields just mB, because "flag" and "a=b=c" do not
	        // split into exactly two parts. If a key appears twice, the later value overwrites the
	        // earlier one.
	        String[] parts = query.trim().split("\\?");
	        if (parts.length >= 2) {
		        for (String pair : parts[1].split("&")) {
		            String keyValue[] = pair.split("=");
		            if (keyValue.length == 2) {            
		                params.put(keyValue[0], keyValue[1]);
		            }
		        }
	        }
	    }
	    return params;
	}
	
}
