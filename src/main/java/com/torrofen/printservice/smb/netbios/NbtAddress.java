package com.torrofen.printservice.smb.netbios;

import java.net.UnknownHostException;

/**
 * A NetBIOS name's address; getAllByAddress asks a host for all the names it holds (node status,
 * sent by jcifs to that host only).
 **/
public class NbtAddress {

    private final jcifs.netbios.NbtAddress address;

    private NbtAddress(final jcifs.netbios.NbtAddress address) {
        this.address = address;
    }

    public static NbtAddress[] getAllByAddress(final String host) throws UnknownHostException {
        jcifs.netbios.NbtAddress[] all = jcifs.netbios.NbtAddress.getAllByAddress(host);
        NbtAddress[] result = new NbtAddress[all.length];
        for (int i = 0; i < all.length; i++) {
            result[i] = new NbtAddress(all[i]);
        }
        return result;
    }

    public String getHostAddress() {
        return this.address.getHostAddress();
    }

}
