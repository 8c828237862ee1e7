package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

/**
 * Each check compares the campaign id with a fixed name using exact, case-sensitive equality.
 */
public class VendorCheck {

	/**
	 * Returns the campaign id unchanged.
	 */
	public static String getVendor() {
		return PrintHand.getCampaignId();
	}
	
	/**
	 * The public vendor fields are not final. Assigning one of them changes what the matching
	 * check accepts.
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
	
	private static String barnesnobleVendor = "barnesnoble";
	

    private static String winchannelVendor = "winchannel";
    public static boolean isWinchannel() {
        if (PrintHand.getCampaignId().equals(winchannelVendor)) {
            return true;
        } else {
            return false;
        }
    }
    
	
	public static boolean isThermofisher() {
		if (PrintHand.getCampaignId().equals("thermofisher")) {
			return true;
		} else {
			return false;
		}
	}

	public static String sonositeVendor = "sonosite";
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
}
