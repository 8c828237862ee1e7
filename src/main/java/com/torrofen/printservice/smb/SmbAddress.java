package com.torrofen.printservice.smb;

import java.net.UnknownHostException;

import jcifs.UniAddress;

/**
 * A server's address, resolved by DNS or NetBIOS name (jcifs resolves it).
 **/
public class SmbAddress {

    private final UniAddress address;

    private SmbAddress(final UniAddress address) {
        this.address = address;
    }

    public static SmbAddress getByName(final String host) throws UnknownHostException {
        return new SmbAddress(UniAddress.getByName(host));
    }

    public String getHostAddress() {
        return this.address.getHostAddress();
    }

}
