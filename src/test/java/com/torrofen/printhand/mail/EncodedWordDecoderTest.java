package com.torrofen.printhand.mail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodedWordDecoderTest {

    @Test
    public void decodesQuotedAndBase64Words() {
        assertEquals("Keld Jørn Simonsen", EncodedWordDecoder.decodeText("=?ISO-8859-1?Q?Keld_J=F8rn_Simonsen?=", null));
        assertEquals("André Pirard", EncodedWordDecoder.decodeText("=?ISO-8859-1?Q?Andr=E9?= Pirard", null));
        assertEquals("If you can read this you understand the example.", EncodedWordDecoder.decodeText(
                "=?ISO-8859-1?B?SWYgeW91IGNhbiByZWFkIHRoaXMgeW8=?= =?ISO-8859-2?B?dSB1bmRlcnN0YW5kIHRoZSBleGFtcGxlLg==?=", null));
    }

    @Test
    public void joinsOnlyWordsSeparatedByWhitespace() {
        assertEquals("(ab)", EncodedWordDecoder.decodeText("(=?ISO-8859-1?Q?a?=  =?ISO-8859-1?Q?b?=)", null));
        assertEquals("(a b)", EncodedWordDecoder.decodeText("(=?ISO-8859-1?Q?a?= b)", null));
    }

    @Test
    public void leavesWhatItCannotDecode() {
        assertEquals("plain text", EncodedWordDecoder.decodeText("plain text", null));
        assertEquals("=?ISO-8859-1?X?abc?= x", EncodedWordDecoder.decodeText("=?ISO-8859-1?X?abc?= x", null));
        assertEquals("=?ISO-8859-1?Q?abc", EncodedWordDecoder.decodeText("=?ISO-8859-1?Q?abc", null));
        // an unknown charset falls back to one that decodes every byte
        assertEquals("abc", EncodedWordDecoder.decodeText("=?x-unknown?Q?abc?=", null));
    }

}
