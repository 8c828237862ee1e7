package com.torrofen.printhand.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.mail.EncodedWordDecoder;
import com.torrofen.printhand.mail.Entity;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MailPart;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the parts of a message: its text, its attachments, and the header values that name
 * them.
 */
public class MessageUtils {

    private static final Pattern PARAMETER = Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*)");

    public static class DisplayBody {
        public final String text;

        DisplayBody(String text) {
            this.text = text;
        }
    }

    public static String readText(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString(charset);
    }

    /**
     * A charset Java can decode for the given MIME charset name: the name itself, else the
     * message's own charset, else ISO-8859-1, which decodes every byte.
     */
    public static String resolveCharset(String mimeCharset, MailMessage message) throws MessagingException {
        String name = mimeCharset == null ? "" : mimeCharset.trim().replace("\"", "");
        if (name.length() > 0 && Charset.isSupported(name)) {
            return name;
        }
        if (message != null) {
            try {
                String own = getHeaderParameter(message.getMessage().getContentType(), "charset");
                if (own != null && Charset.isSupported(own)) {
                    return own;
                }
            } catch (jakarta.mail.MessagingException e) {
                throw MailStore.translate(e);
            }
        }
        return "ISO-8859-1";
    }

    /**
     * Every leaf part but the text that is shown as the body: parts sent as attachments, parts
     * with a file name, and parts that are not plain text or HTML.
     */
    public static List<Entity> getAttachments(MailMessage message) throws MessagingException {
        List<Entity> result = new ArrayList<Entity>();
        for (MailPart part : message.getParts()) {
            if (isAttachment(part)) {
                result.add(part);
            }
        }
        return result;
    }

    /**
     * The images that the HTML body refers to by content id.
     */
    public static List<Entity> getInlineImages(MailMessage message) throws MessagingException {
        List<Entity> result = new ArrayList<Entity>();
        for (MailPart part : message.getParts()) {
            if (part.getMimeType().startsWith("image/") && part.getContentId() != null) {
                result.add(part);
            }
        }
        return result;
    }

    /**
     * The body as HTML: the first HTML part, else the first plain text part, escaped, with its
     * line breaks kept.
     */
    public static DisplayBody getDisplayBody(Context context, MailMessage message) throws MessagingException {
        MailPart html = null;
        MailPart plain = null;
        for (MailPart part : message.getParts()) {
            if (!isAttachment(part)) {
                if (html == null && "text/html".equals(part.getMimeType())) {
                    html = part;
                } else if (plain == null && "text/plain".equals(part.getMimeType())) {
                    plain = part;
                }
            }
        }
        MailPart body = html != null ? html : plain;
        if (body == null) {
            return new DisplayBody("");
        }
        try {
            String charset = resolveCharset(getHeaderParameter(body.getContentType(), "charset"), message);
            InputStream in = body.getPart().getInputStream();
            String text;
            try {
                text = readText(in, charset);
            } finally {
                in.close();
            }
            return new DisplayBody(body == html ? text : TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>"));
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
    }

    private static boolean isAttachment(MailPart part) {
        String mimeType = part.getMimeType();
        String disposition = part.getDisposition();
        return (disposition != null && "attachment".equalsIgnoreCase(getHeaderParameter(disposition, null)))
                || getHeaderParameter(disposition, "filename") != null
                || getHeaderParameter(part.getContentType(), "name") != null
                || !("text/plain".equals(mimeType) || "text/html".equals(mimeType));
    }

    /**
     * A header value with its folding removed and its encoded words decoded.
     */
    public static String unfoldAndDecode(String text) {
        if (text == null) {
            return null;
        }
        return EncodedWordDecoder.decodeText(text.replaceAll("\r?\n(?=[ \t])", ""), null);
    }

    /**
     * The named parameter of a header such as Content-Type, unquoted; for a null name, the value
     * before the parameters.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        if (name == null) {
            int semicolon = header.indexOf(';');
            return (semicolon == -1 ? header : header.substring(0, semicolon)).trim();
        }
        Matcher m = PARAMETER.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String value = m.group(2).trim();
                if (value.startsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
                }
                return value;
            }
        }
        return null;
    }

    public static String decodeFileName(String name, MailMessage message) {
        return EncodedWordDecoder.decodeText(name, message);
    }

    public static String getExtensionByMimeType(String contentType) {
        String mimeType = getHeaderParameter(contentType, null);
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase());
    }

    /**
     * The given type, unless it is missing or generic and the file name's extension tells more.
     */
    public static String resolveMimeType(String mimeType, String name) {
        if (mimeType == null || "application/octet-stream".equalsIgnoreCase(mimeType)) {
            int dot = name == null ? -1 : name.lastIndexOf('.');
            String byName = dot == -1 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (byName != null) {
                return byName;
            }
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

}
