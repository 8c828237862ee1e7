/*
 * Decides which document sources the app lists, each in its own static method. Most sources are
 * off when their "source..." key in PrintHand.getRestrictionsPrefs() is true, with a missing key
 * counting as false. Many also depend on VendorCheck restrictions, a campaign id, the Android
 * version, CloudService support or telephony. Only isCalendarAvailable() takes a Context, and only
 * it catches failures.
 */
package com.torrofen.printhand.services;

import com.torrofen.printservice.core.Printer;
import android.content.Context;

import com.torrofen.CrashReporter;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorCheck;

public class SourceAvailability {

    /**
     * Depends solely on the sourceImages preference, so it is on unless that key is set to true.
     */
    public static boolean isImagesAvailable() {
        /** Photo Library **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceImages", false);
    }
    public static boolean isFilesAvailable() {
        /** My files **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceFiles", false) && DeviceUtils.isFroyoOrLater();
    }
    public static boolean isWebAvailable() {
        /** Web Page **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceWeb", false);
    }
    /**
     * The clauses short-circuit, so the connected printer is cast to Printer only after the
     * manager and printer are known to be non-null.
     */
    public static boolean isScanAvailable() {
        /** Scan **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceScan", false) && (PrintHand.printServiceManager != null) && 
                (PrintHand.printServiceManager.getConnectedPrinter() != null) && ((Printer) PrintHand.printServiceManager
                .getConnectedPrinter()).hasSaneDevice() && !((Printer) PrintHand.printServiceManager.getConnectedPrinter())
                .isScannerMissing();
    }
    public static boolean isDriveAvailable() {
        /** Google drive **/
        return !PrintHand.getCampaignId().equals("barnesnoble") && !VendorCheck.isAccountSourceRestricted() && !PrintHand.getRestrictionsPrefs().getBoolean("sourceDrive", false);
    }
    /**
     * Excluded on the system whose os.name matches the literal, and requires
     * PrintHand.hasTelephony; isCallLogAvailable() applies the same three tests with its own
     * preference key.
     */
    public static boolean isMessagesAvailable() {
        /** Messages **/
        return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getRestrictionsPrefs().getBoolean("sourceMessages", false) && PrintHand.hasTelephony;
    }
    public static boolean isGmailAvailable() {
        /** Gmail **/
        return !PrintHand.getCampaignId().equals("barnesnoble") && !VendorCheck.isAccountSourceRestricted() && !VendorCheck.isCloudSourceRestricted() && !VendorCheck.isPersonalSourceRestricted() && !PrintHand.getRestrictionsPrefs().getBoolean("sourceGmail", false);
    }
    /**
     * Only the personal-source restriction and the sourceMail preference apply; there is no
     * version or campaign check.
     */
    public static boolean isMailAvailable() {
        /** Mail **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceMail", false) && !VendorCheck.isPersonalSourceRestricted();
    }
    public static boolean isContactsAvailable() {
        /** Contacts **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceContacts", false) && !VendorCheck.isPersonalSourceRestricted() && !VendorCheck.isAccountSourceRestricted();
    }
    public static boolean isCalendarAvailable(Context context) {
        /** Calendar **/
        try {
            // The platform restriction lookup happens only on Jelly Bean MR2 or later, and it
            // checks the "contacts" key rather than a calendar key.
            if (DeviceUtils.isJellyBeanMr2OrLater() && !DeviceUtils.isAllowedByRestrictions(context, "contacts")){
                return false;
            }

            if (VendorCheck.isPersonalSourceRestricted()){
                return false;
            }

            if (VendorCheck.isAccountSourceRestricted()){
                return false;
            }

        } catch (Throwable e){
            // A Throwable from any of these checks is logged and ignored, so evaluation goes on to
            // the campaign and preference test below instead of returning false.
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // Reached only when no early return fired; each of those returns false before this line
        // runs.
        return !PrintHand.getCampaignId().equals("barnesnoble") && !PrintHand.getRestrictionsPrefs().getBoolean("sourceCalendar", false);
    }
    public static boolean isCallLogAvailable() {
        /** Calls **/
        return !"qnx".equals(System.getProperty("os.name")) && !PrintHand.getRestrictionsPrefs().getBoolean("sourceCallLog", false) && PrintHand.hasTelephony;
    }
    /**
     * Always false, whatever the settings.
     */
    public static boolean isLegacyAvailable() {
        return false;
    }
    public static boolean isFacebookAvailable() {
        /** Facebook **/
        return DeviceUtils.isIceCreamSandwichMr1OrLater() && !VendorCheck.isPersonalSourceRestricted() && !PrintHand.getRestrictionsPrefs().getBoolean("sourceFacebook", false);
    }
    /**
     * Needs Ice Cream Sandwich or later, CloudService support for this service's key and the
     * preference, but not the cloud-source restriction.
     */
    public static boolean isBoxAvailable() {
        /** Box **/
        return DeviceUtils.isIceCreamSandwichOrLater() && CloudService.isSupported("box") && !PrintHand.getRestrictionsPrefs().getBoolean("sourceBox", false);
    }
    /**
     * The parentheses do not change the result: all four conditions must hold, evaluated left to
     * right.
     */
    public static boolean isDropboxAvailable() {
        /** Dropbox **/
        return (DeviceUtils.isIceCreamSandwichOrLater() && !PrintHand.getRestrictionsPrefs().getBoolean("sourceDropbox", false)) && CloudService.isSupported("dropbox") && !VendorCheck.isCloudSourceRestricted();
    }
    public static boolean isSugarSyncAvailable() {
        /** SugarSync **/
        return !PrintHand.getRestrictionsPrefs().getBoolean("sourceSugarSync", false) && !VendorCheck.isPersonalSourceRestricted();
    }
    public static boolean isOneDriveAvailable() {
        /** OneDrive **/
        return DeviceUtils.isIceCreamSandwichOrLater() && CloudService.isSupported("onedrive") && !PrintHand.getRestrictionsPrefs().getBoolean("sourceOneDrive", false);
    }
    public static boolean isEvernoteAvailable() {
        /** Evernote **/
        return DeviceUtils.isGingerbreadOrLater() && !PrintHand.getRestrictionsPrefs().getBoolean("sourceEvernote", false);
    }
    /**
     * Has the longest list of conditions here: not the system tested by os.name, CloudService
     * support, the preference, both the cloud-source and personal-source restrictions, and Jelly
     * Bean or later.
     */
    public static boolean isAdobeAvailable() {
        /** Adobe **/
        return (!"qnx".equals(System.getProperty("os.name"))) && CloudService.isSupported("adobe") && !PrintHand.getRestrictionsPrefs().getBoolean("sourceAdobe", false)
                && !VendorCheck.isCloudSourceRestricted() && !VendorCheck.isPersonalSourceRestricted() && DeviceUtils.isJellyBeanOrLater();
    }
    
}
