/*
 * Decodes RFC 2047 encoded words of the form "=?charset?Q-or-B?text?=" inside header text.
 * decodeText finds each word, and decodeEncodedWord splits out its charset, encoding and text and
 * chooses a quoted-printable or Base64 decoder. Both decoders read through MessageUtils.readText,
 * with the charset resolved by MessageUtils.resolveCharset. A word that fails to decode is kept
 * verbatim, and whitespace between two decoded words is dropped.
 */
package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.util.MessageUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EncodedWordDecoder {

    /**
     * Returns null if reading fails, and the caller then keeps the raw word.
     */
    private static String decodeBase64Word(String word, String charset) {
        byte[] bytes;
        try {
            bytes = word.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e1) {
            return null;
        }

        org.apache.james.mime4j.codec.Base64InputStream in = new org.apache.james.mime4j.codec.Base64InputStream(
                new ByteArrayInputStream(bytes));
        String result = null;
        try {
            result = MessageUtils.readText(in, charset);
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    private static String decodeQuotedWord(String word, String charset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // In Q encoding an underscore means a space. Rewriting it as "=20" lets the
            // quoted-printable stream decode it, so "Hello_World" becomes "Hello World".
            if (c == '_') {
                sb.append("=20");
            } else {
                sb.append(c);
            }
        }
        byte[] bytes;
        try {
            bytes = sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e1) {
            return null;
        }
        org.apache.james.mime4j.codec.QuotedPrintableInputStream in = new org.apache.james.mime4j.codec.QuotedPrintableInputStream(
                new ByteArrayInputStream(bytes));

        String result = null;
        try {
            result = MessageUtils.readText(in, charset);
        } catch (IOException e1) {
            result = null;
        }

        return result;
    }

    public static String decodeText(String body, MailMessage message) {
        // Text with no "=?" is returned untouched.
        if (body.indexOf("=?") == -1)
            return body;

        StringBuilder sb = new StringBuilder();
        int end = 0;
        boolean prevWasEncoded = false;
        for (;;) {
            // With "=?UTF-8?Q?a?= =?UTF-8?Q?b?=", the first pass decodes "a" and sets end to 13.
            // The second pass finds the separator " " between two decoded words and drops it,
            // which gives "ab".
            int start = body.indexOf("=?", end);
            int q1 = start + 2;
            if (start != -1) {
                // skip past the charset and encoding fields of the encoded word
                int textStart = body.indexOf('?', body.indexOf('?', q1 + 2) + 1);
                if (textStart != -1) {
                    q1 = textStart + 1;
                }
            }
            int q2 = start == -1 ? -1 : body.indexOf("?=", q1);
            // No complete word is left, so the tail is appended. If no word was ever found, end is
            // 0 and body is returned as is.
            if (q2 == -1) {
                if (end != 0) {
                    sb.append(body.substring(end));
                    body = sb.toString();
                }
                break;
            }
            q2 += 2;
            String sep = body.substring(end, start);
            String decoded = decodeEncodedWord(body, start, q2, message);
            // An undecodable word is copied unchanged, together with the text before it.
            if (decoded == null) {
                sb.append(sep);
                sb.append(body.substring(start, q2));
            } else {
                if (!prevWasEncoded || !org.apache.james.mime4j.util.CharsetUtil.isWhitespace(sep))
                    sb.append(sep);
                sb.append(decoded);
            }
            prevWasEncoded = decoded != null;
            end = q2;
        }
        return body;
    }

    private static String decodeEncodedWord(String body, int start, int end, MailMessage message) {
        // A '?' found at the closing "?=" means a field is missing, so the word is rejected.
        int separator1 = body.indexOf('?', start + 2);
        if (separator1 == end - 2)
            return null;
        int separator2 = body.indexOf('?', separator1 + 1);
        if (separator2 == end - 2)
            return null;
        // "=?ISO-8859-1?B?SGk=?=" gives charset "ISO-8859-1", encoding "B" and text "SGk=", which
        // decodes to "Hi".
        String mimeCharset = body.substring(start + 2, separator1);
        String encoding = body.substring(separator1 + 1, separator2);
        String encodedText = body.substring(separator2 + 1, end - 2);

        String charset;
        try {
            // A charset that cannot be resolved returns null, and the word is then kept raw.
            charset = MessageUtils.resolveCharset(mimeCharset, message);
        } catch (MessagingException e) {
            return null;
        }
        String decoded = null;
        // Empty encoded text also returns null.
        if (encodedText.length() == 0) {
            return null;
        } else if (encoding.equalsIgnoreCase("Q")) {
            decoded = decodeQuotedWord(encodedText, charset);
        } else if (encoding.equalsIgnoreCase("B")) {
            decoded = decodeBase64Word(encodedText, charset);
        } else {
            return null;
        }
        return decoded;
    }

}
