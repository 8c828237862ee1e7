package com.torrofen.printhand.mail;

import java.util.Base64;

public class Base64Codec {

    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

}
