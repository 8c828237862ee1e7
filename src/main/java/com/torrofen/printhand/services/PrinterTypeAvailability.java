/*
 * Decides which printer connection kinds the app offers, each through a static boolean check. Most
 * checks return true only when none of their exclusions apply: a restriction preference from
 * PrintHand.getRestrictionsPrefs() read with false as the default, a set of campaign ids, and
 * VendorCheck flags. isCloudPrintAllowed() and isBusinessAllowed() build on
 * isNetworkPrintingAllowed(), while the Wi-Fi Direct and peer-to-peer checks instead require a
 * debug build. Nothing is cached, so each call evaluates its conditions afresh.
 */
package com.torrofen.printhand.services;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.HardwareUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class PrinterTypeAvailability {

    /**
     * A missing printersWiFi preference counts as false, so Wi-Fi stays allowed unless that
     * restriction is set or another exclusion holds.
     */
    public static boolean isWifiPrintingAllowed() {
        /** Wifi **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("printersWiFi", false) && !PrintHand.getCampaignId().equals("gd") &&
                !PrintHand.getCampaignId().equals("enginasion") && !VendorCheck.isPrinterSetupRestricted();
    }

    /**
     * All three conditions must hold: a debug build, support reported by HardwareUtils, and a
     * system feature list that names Wi-Fi Direct.
     */
    public static boolean isWifiDirectAvailable() {
        /** Wifi - Direct **/
        return PrintHand.debugBuild && HardwareUtils.supportsWifiDirect() && hasWifiDirect(PrintHand.getContext());
    }

    private static boolean hasWifiDirect(Context context) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
        // Entries or names that are null are skipped; the match ignores case and stops at the
        // first hit.
        for (FeatureInfo featureInfo : featureInfos) {
            if (featureInfo != null && featureInfo.name != null) {
                if (featureInfo.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isBluetoothAllowed() {
        /** Wireless or Bluetooth **/
        try {
            boolean deviceDoesntSupportBluetooth = false;
            
            // Only when os.name equals the literal tested here is the first line of
            // /etc/os.version read; on other systems deviceDoesntSupportBluetooth stays false.
            if ("qnx".equals(System.getProperty("os.name"))) {

                String osVersion = null;

                File file = new File("/etc/os.version");
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    osVersion = reader.readLine();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                
                // A negative result from compareVersions against 10.2.1 turns Bluetooth off on
                // that system.
                deviceDoesntSupportBluetooth = DeviceUtils.compareVersions(osVersion, "10.2.1") < 0;
            }

            return !deviceDoesntSupportBluetooth
                    && !PrintHand.getCampaignId().equals("knox")
                    && !PrintHand.getCampaignId().equals("denovix")
                    && !PrintHand.getCampaignId().equals("gd")
                    && !VendorCheck.isRemotePrintingRestricted()
                    && !PrintHand.getRestrictionsPrefs().getBoolean("printersBluetooth", false)
                    && !VendorCheck.isPrinterSetupRestricted()
                    && !VendorCheck.isWirelessRestricted();
        } catch (Exception e) {
            // Any exception, including a missing or unreadable version file or a failing close(),
            // is logged and then falls through to return true.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return true;
    }

    /**
     * USB is also refused on the system that the os.name test identifies and when
     * PrintHand.hasUsbHost() is false.
     */
    public static boolean isUsbAllowed() {
        /** USB **/
        return !PrintHand.getCampaignId().equals("knox") && !PrintHand.getCampaignId().equals("denovix") && !PrintHand.getCampaignId().equals("gd") &&
                !PrintHand.getCampaignId().equals("enginasion") && 
        		!PrintHand.getRestrictionsPrefs().getBoolean("printersUSB", false) && !VendorCheck.isPrinterSetupRestricted() && 
        		!("qnx".equals(System.getProperty("os.name"))) && PrintHand.hasUsbHost();
    }

    /**
     * Gated by the remote-printing restriction but, unlike Bluetooth, not by the wireless
     * restriction.
     */
    public static boolean isSmbAllowed() {
        /** Wifi / Network (SMB) **/
        return !PrintHand.getCampaignId().equals("denovix") && !PrintHand.getCampaignId().equals("gd") &&
        		!PrintHand.getRestrictionsPrefs().getBoolean("printersSMB", false) && !PrintHand.getCampaignId().equals("enginasion") &&
                !VendorCheck.isRemotePrintingRestricted() && !VendorCheck.isPrinterSetupRestricted();
    }

    /**
     * isNetworkPrintingAllowed() comes first; because && short-circuits, the campaign and
     * preference checks are read only when it passes.
     */
    public static boolean isCloudPrintAllowed() {
        /** Wifi / Cloud Print **/
        return isNetworkPrintingAllowed() && !PrintHand.getCampaignId().equals("knox") && !PrintHand.getCampaignId().equals("samsungapps") &&
                !PrintHand.getCampaignId().equals("signet") && !PrintHand.getCampaignId().equals("sonosite") &&
                !PrintHand.getCampaignId().equals("denovix") && !PrintHand.getRestrictionsPrefs().getBoolean("printersCloudprint", false)
                && !PrintHand.getCampaignId().equals("gd") && !PrintHand.getCampaignId().equals("pressureprofile") &&
                !PrintHand.getCampaignId().equals("enginasion") && !VendorCheck.isRemotePrintingRestricted() && !VendorCheck.isPrinterSetupRestricted();
    }
    /**
     * Also excluded for isPartnerCampaign and isSecondPartnerCampaign.
     */
    public static boolean isBusinessAllowed() {
        /** Wifi / Business Edition **/
        return isNetworkPrintingAllowed() && !PrintHand.isPartnerCampaign && !PrintHand.isSecondPartnerCampaign && !PrintHand.getCampaignId().equals("sonosite")
                && !PrintHand.getCampaignId().equals("denovix") && !PrintHand.getRestrictionsPrefs().getBoolean("printersBusiness", false)
                && !PrintHand.getCampaignId().equals("pressureprofile") && !PrintHand.getCampaignId().equals("enginasion")
                && !VendorCheck.isRemotePrintingRestricted() && !VendorCheck.isPrinterSetupRestricted();
    }

    // Wifi / Scan Printers
    public static boolean isScanPrintersAllowed() {
        // Unlike cloud and business printing it does not go through isNetworkPrintingAllowed(),
        // but the wireless restriction alone still makes it false.
        return !PrintHand.getCampaignId().equals("knox")
                && !PrintHand.getCampaignId().equals("samsungapps")
                && !PrintHand.getCampaignId().equals("signet")
                && !PrintHand.getCampaignId().equals("sonosite")
                && !PrintHand.getCampaignId().equals("denovix")
                && !PrintHand.getCampaignId().equals("gd")
                && !PrintHand.getRestrictionsPrefs().getBoolean("printersScan", false)
                && !PrintHand.getCampaignId().equals("enginasion")
                && !VendorCheck.isPrinterSetupRestricted() && !VendorCheck.isWirelessRestricted();
    }

    public static boolean isP2pSupported() {
        return DeviceUtils.isKitKatOrLater() && PrintHand.debugBuild;
    }

    /**
     * Matches the first clause of both isNetworkPrintingAllowed() and isDefaultPrinting().
     */
    public static boolean isNotRestricted() {
        return !VendorCheck.isPrinterSetupRestricted();
    }

    public static boolean isNetworkPrintingAllowed() {
        return !VendorCheck.isPrinterSetupRestricted() &&
                !VendorCheck.isScanAndNetworkRestricted() &&
                !VendorCheck.isNetworkPrintingRestricted() &&
                !VendorCheck.isRemotePrintingRestricted() &&
                !VendorCheck.isWirelessRestricted();
    }

    /**
     * Same as isNetworkPrintingAllowed() except that a wireless restriction does not make it
     * false.
     */
    public static boolean isDefaultPrinting() {
        return !VendorCheck.isPrinterSetupRestricted() &&
                !VendorCheck.isScanAndNetworkRestricted() &&
                !VendorCheck.isNetworkPrintingRestricted() &&
                !VendorCheck.isRemotePrintingRestricted();
    }

}
