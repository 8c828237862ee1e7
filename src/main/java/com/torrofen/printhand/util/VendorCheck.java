/*
 * Tells which campaign build is running by comparing PrintHand.getCampaignId() against fixed ids
 * with exact, case-sensitive equals. Every id is distinct, so at most one of the named checks can
 * be true at a time, and getVendor returns the raw id. Every named check calls equals on the
 * campaign id, so that id must never be null. The closing group of checks returns false without
 * looking at the campaign at all.
 */
package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

public class VendorCheck {

	/**
	 * The other helpers in this document compare this same value, for example ActionBarHelper
	 * checking it directly for one campaign.
	 */
	public static String getVendor() {
		return PrintHand.getCampaignId();
	}
	
	/**
	 * Public non-final id fields like this one can be reassigned at run time, which changes what
	 * the matching check compares against. Private fields and the inline literals further down
	 * cannot be changed that way.
	 */
	public static String altarixVendor = "altarix";
	public static boolean isAltarix() {
	    if (PrintHand.getCampaignId().equals(altarixVendor)) {
	        return true;
	    } else {
	        return false;
	    }		
	}
	
	public static String aselsanVendor = "aselsan";
	public static boolean isAselsan() {
	    if (PrintHand.getCampaignId().equals(aselsanVendor)) {
	        return true;
	    } else {
	        return false;
	    }		
	}
	
	public static String alipayVendor = "alipay";
	public static boolean isAlipay() {
	    if (PrintHand.getCampaignId().equals(alipayVendor)) {
	        return true;
	    } else {
	        return false;
	    }		
	}

	public static String avirVendor = "avir";
	public static boolean isAvir() {
	    if (PrintHand.getCampaignId().equals(avirVendor)) {
	        return true;
	    } else {
	        return false;
	    }		
	}
	
	private static String tclVendor = "tcl";
	public static boolean isTcl() {
	    if (PrintHand.getCampaignId().equals(tclVendor)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	private static String fortumoVendor = "fortumo";
    public static boolean isFortumo() {
        if (PrintHand.getCampaignId().equals(fortumoVendor)) {
            return true;
        } else {
            return false;
        }	    
	}
	
	public static String denovixVendor = "denovix";
	public static boolean isDenovix() {
		if (PrintHand.getCampaignId().equals(denovixVendor)){
			return true;
		}else{
			return false;
		}
	}
	
	private static String usstVendor = "usst";
	/**
	 * ActionBarHelper relies on this check to skip the logo layout, leave the title blank, omit
	 * the overflow button and let the logo close even the main screen.
	 */
	public static boolean isUsst() {
		if (PrintHand.getCampaignId().equals(usstVendor)) {
			return true;
		} else {
			return false;
		}
	}
	
	private static String gdVendor = "gd";
	public static boolean isGd() {
		if (PrintHand.getCampaignId().equals(gdVendor)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * A private id, like tclVendor and the others marked private, readable only inside this class.
	 */
	private static String barnesnobleVendor = "barnesnoble";
	

    private static String winchannelVendor = "winchannel";
    public static boolean isWinchannel() {
        if (PrintHand.getCampaignId().equals(winchannelVendor)) {
            return true;
        } else {
            return false;
        }
    }
    
	
	/**
	 * This and the benq, kodys and enginasion checks compare against inline literals, so no field
	 * exposes their ids.
	 */
	public static boolean isThermofisher() {
		if (PrintHand.getCampaignId().equals("thermofisher")) {
			return true;
		} else {
			return false;
		}
	}

	public static String sonositeVendor = "sonosite";
	/**
	 * Same exact-match rule as the checks above, written as an early return.
	 */
	public static boolean isSonosite() {
		if(PrintHand.getCampaignId().equals(sonositeVendor))
			return true;
		return false;
	}
	
	public static String hearttestlabsVendor = "hearttestlabs";
    public static boolean isHearttestlabs() {
        if(PrintHand.getCampaignId().equals(hearttestlabsVendor))
            return true;
        return false;
    }
    
    public static String sintelVendor = "sintel";
	public static boolean isSintel() {
		if(PrintHand.getCampaignId().equals(sintelVendor))
			return true;
		return false;
	}
	
	public static String blackberryVendor = "blackberry";
	public static boolean isBlackberry() {
		if(PrintHand.getCampaignId().equals(blackberryVendor))
			return true;
		return false;
	}
	
	public static String novateqniVendor = "novateqni";
	public static boolean isNovateqni() {
		if (PrintHand.getCampaignId().equals(novateqniVendor)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBenq() {
		if(PrintHand.getCampaignId().equals("benq")){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isKodys() {
		if(PrintHand.getCampaignId().equals("kodys")){
			return true;
		}else{
			return false;
		}
	}

	public static boolean isEnginasion() {
		if(PrintHand.getCampaignId().equals("enginasion")){
			return true;
		}else{
			return false;
		}
	}

	/*
	 * The checks and keys below are what the app asks for by what a campaign changes; no
	 * campaign is named for them, so no campaign id matches them: every build behaves as
	 * one without a campaign.
	 */
	public static String restrictedCampaign = "restricted_campaign";
	/**
	 * Public non-final key strings. Each value is its field name, without a trailing Key, in lower
	 * snake case; for example deviceRangeVendorKey holds device_range_vendor.
	 */
	public static String primaryOfflineVendorKey = "primary_offline_vendor";
	public static String secondaryOfflineVendorKey = "secondary_offline_vendor";
	public static String deviceRangeVendorKey = "device_range_vendor";
	public static String primaryActivationKey = "primary_activation";
	public static String secondaryActivationKey = "secondary_activation";
	/**
	 * Each method from here on returns the literal false without calling getCampaignId, so its
	 * result never depends on the campaign id.
	 */
	public static boolean hidesPrinterSetupPrompt() { return false; }
	public static boolean ignoresEthernetWarning() { return false; }
	public static boolean isAccountSourceRestricted() { return false; }
	public static boolean isCampaignReportingDisabled() { return false; }
	public static boolean isCenteredEdition() { return false; }
	public static boolean isCloudSourceRestricted() { return false; }
	public static boolean isCustomBuild() { return false; }
	public static boolean isDeviceRangeVendor() { return false; }
	public static boolean isExitMenuVendor() { return false; }
	public static boolean isFeatureLimited() { return false; }
	public static boolean isFitPageEdition() { return false; }
	public static boolean isFullscreenBuild() { return false; }
	public static boolean isFullscreenVendor() { return false; }
	public static boolean isMinimalMenuPartner() { return false; }
	public static boolean isMinimalMenuVendor() { return false; }
	public static boolean isNetworkPrintingRestricted() { return false; }
	public static boolean isOemBuild() { return false; }
	public static boolean isPersonalSourceRestricted() { return false; }
	public static boolean isPrimaryOfflineVendor() { return false; }
	public static boolean isPrinterSetupRestricted() { return false; }
	public static boolean isRemotePrintingRestricted() { return false; }
	public static boolean isRestrictedPartner() { return false; }
	public static boolean isRestrictedVendor() { return false; }
	public static boolean isScanAndNetworkRestricted() { return false; }
	public static boolean isSecondaryOfflineVendor() { return false; }
	public static boolean isSetupPromptForced() { return false; }
	public static boolean isUnbrandedVendor() { return false; }
	public static boolean isVendorBuild() { return false; }
	public static boolean isVendorEdition() { return false; }
	public static boolean isVendorVariant() { return false; }
	public static boolean isWifiOnlyBuild() { return false; }
	public static boolean isWirelessRestricted() { return false; }
	public static boolean requiresManualRestart() { return false; }
	public static boolean showsPreviewTitle() { return false; }
	public static boolean skipsEthernetWarning() { return false; }
	public static boolean skipsPrinterSetupPrompt() { return false; }
	public static boolean skipsWelcomeScreen() { return false; }
	public static boolean useCompactNoConnectionDialog() { return false; }
	public static boolean usePlainPermissionMode() { return false; }
	public static boolean usesAlternateApiKey() { return false; }
	public static boolean usesAlternateKey() { return false; }
	public static boolean usesLicenseServer() { return false; }
	public static boolean usesSecondaryActivation() { return false; }
	public static boolean usesSerialPremium() { return false; }
}
