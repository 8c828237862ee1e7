package com.torrofen.printhand.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorCheck;

public class ScanAvailability {

    /**
     * Scan is offered only when every check passes: not isSecondPartnerCampaign, no listed vendor
     * restriction, a campaign id outside the listed ones, and the "DontTellWeCanScan" preference
     * not set. A missing preference counts as not set.
     */
    public static boolean isScanAllowed(Context context) {

        boolean isHidden = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DontTellWeCanScan", false);
        return
                !PrintHand.isSecondPartnerCampaign &&
                !VendorCheck.isCloudSourceRestricted() &&
                !VendorCheck.isBlackberry() &&
                !VendorCheck.isNetworkPrintingRestricted() &&
                !PrintHand.getCampaignId().equals("eu_panasonic") &&
                !PrintHand.getCampaignId().equals("signet") &&
                !PrintHand.getCampaignId().equals("cpwm") &&
                !VendorCheck.isScanAndNetworkRestricted() &&
                !VendorCheck.isPrinterSetupRestricted() &&
                !VendorCheck.isWirelessRestricted() &&
                !VendorCheck.isPersonalSourceRestricted() &&
                !isHidden
                ;
    }

    /**
     * Unlike isScanAllowed, this ignores campaign ids and the preference.
     */
    public static boolean isUnrestricted() {
        return !VendorCheck.isScanAndNetworkRestricted() && !VendorCheck.isFeatureLimited();
    }

}
