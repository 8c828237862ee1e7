package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.util.MessageUtils;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message of a folder, read through the mail library's message. The getters a list row uses
 * answer null, false or nothing when the server cannot be read.
 */
public class MailMessage implements Container {

    public enum RecipientType {
        TO,
        CC,
        BCC
    }

    private Message message;
    private final String uid;
    // the leaf parts, in the order they appear, made on first use
    private List<MailPart> parts;

    public MailMessage(Message message, String uid) {
        this.message = message;
        this.uid = uid;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Reads on from a copy held here: a POP3 message forgets what was read once its folder closes.
     */
    void detach() throws jakarta.mail.MessagingException {
        message = new MimeMessage((MimeMessage) message);
        parts = null;
    }

    public String getUid() {
        return uid;
    }

    public String getSubject() {
        try {
            return MessageUtils.unfoldAndDecode(message.getHeader("Subject") == null ? null : message.getHeader("Subject")[0]);
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public boolean isSet(MailFlag flag) {
        try {
            return message.isSet(flag == MailFlag.SEEN ? Flags.Flag.SEEN : Flags.Flag.FLAGGED);
        } catch (jakarta.mail.MessagingException e) {
            return false;
        }
    }

    public EmailAddress[] getFrom() {
        try {
            return toEmailAddresses(message.getFrom());
        } catch (jakarta.mail.MessagingException e) {
            return EmailAddress.parse(null);
        }
    }

    public EmailAddress[] getRecipients(RecipientType type) {
        try {
            return toEmailAddresses(message.getRecipients(type == RecipientType.TO ? Message.RecipientType.TO
                    : type == RecipientType.CC ? Message.RecipientType.CC : Message.RecipientType.BCC));
        } catch (jakarta.mail.MessagingException e) {
            return EmailAddress.parse(null);
        }
    }

    private static EmailAddress[] toEmailAddresses(jakarta.mail.Address[] addresses) {
        return EmailAddress.parse(addresses == null ? null : InternetAddress.toString(addresses));
    }

    public Date getSentDate() {
        try {
            return message.getSentDate();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public boolean hasAttachments() {
        try {
            return !MessageUtils.getAttachments(this).isEmpty();
        } catch (MessagingException e) {
            return false;
        }
    }

    /**
     * The whole message body, decoded.
     */
    public Body getBody() {
        return new Body() {
            @Override
            public InputStream getInputStream() throws MessagingException {
                try {
                    return message.getInputStream();
                } catch (Exception e) {
                    throw MailStore.translate(e);
                }
            }
        };
    }

    public List<MailPart> getParts() throws MessagingException {
        if (parts == null) {
            List<MailPart> list = new ArrayList<MailPart>();
            try {
                collectParts(message, list);
            } catch (Exception e) {
                throw MailStore.translate(e);
            }
            parts = list;
        }
        return parts;
    }

    private void collectParts(Part part, List<MailPart> list) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), list);
            }
        } else {
            MailPart leaf = new MailPart(part);
            leaf.setParent(this);
            list.add(leaf);
        }
    }

}
