package com.torrofen.printhand.mail;

import java.util.ArrayList;

/**
 * What a fetch brings down for each message.
 */
public class FetchProfile extends ArrayList<FetchProfile.FetchItem> {

    public enum FetchItem {
        FLAGS,
        STRUCTURE,
        BODY_SANE,
        BODY
    }

}
