/*
 * Static feature switches that combine campaign id checks, VendorCheck restrictions and Android
 * version tests; three of them always return true. isAnyPrinterEnabled() and
 * isScanPrintingAllowed() delegate to PrinterTypeAvailability, so its rules and its exception
 * handling carry over here.
 */
package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorCheck;

public class ServiceFeatureFlags {

    public static boolean isAlwaysAllowed () {
        return true;
    }

    public static boolean isPrinterSupported () {
        return  !PrintHand.getCampaignId().equals("sonosite") &&
                !PrintHand.getCampaignId().equals(VendorCheck.restrictedCampaign) &&
                !VendorCheck.isRemotePrintingRestricted();
    }

    public static boolean isIntegrationAllowed () {
        return  !PrintHand.getCampaignId().equals("knox") &&
                !PrintHand.getCampaignId().equals("altarix") &&
                !PrintHand.getCampaignId().equals("sonosite") &&
                !VendorCheck.isPrinterSetupRestricted();
    }

    /**
     * Same as isPrinterSupported() plus one more excluded campaign id.
     */
    public static boolean isCloudPrintSupported () {
        return  !PrintHand.getCampaignId().equals("sonosite") &&
                !PrintHand.getCampaignId().equals(VendorCheck.restrictedCampaign) &&
                !PrintHand.getCampaignId().equals("gd") &&
                !VendorCheck.isRemotePrintingRestricted();
    }

    public static boolean isEnabledAlways () {
        return true;
    }

    /**
     * Either isPartnerCampaign or isSecondPartnerCampaign is enough to exclude.
     */
    public static boolean isStandardEdition () {
        return !PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign && !PrintHand.getCampaignId().equals("gd");
    }

    public static boolean isStandardCampaign () {
        return !PrintHand.getCampaignId().equals("gd");
    }

    public static boolean isAlwaysVisible () {
        return true;
    }

    public static boolean isFileSystemAvailable() {
        return DeviceUtils.isFroyoOrLater();
    }
    
    /**
     * Identical to isFileSystemAvailable(): both test only DeviceUtils.isFroyoOrLater().
     */
    public static boolean isFileSystemReady() {
        return DeviceUtils.isFroyoOrLater();
    }
    
    /**
     * Considers only these five connection kinds, not cloud, business or scan printing.
     * isBluetoothAllowed() returns true when its own check throws, so such a failure also makes
     * this result true.
     */
    public static boolean isAnyPrinterEnabled() {
        return PrinterTypeAvailability.isBluetoothAllowed() ||
                PrinterTypeAvailability.isSmbAllowed() ||
                PrinterTypeAvailability.isUsbAllowed() ||
                PrinterTypeAvailability.isWifiPrintingAllowed() ||
                PrinterTypeAvailability.isWifiDirectAvailable();
    }

    public static boolean isScanPrintingAllowed() {
        return PrinterTypeAvailability.isScanPrintersAllowed();
    }

}
