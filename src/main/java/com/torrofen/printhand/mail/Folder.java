package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.store.MailStore;

import jakarta.mail.Message;
import jakarta.mail.UIDFolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * A folder of a store, opened and read through the mail library's folder. The listener
 * parameters are for progress; none of the callers passes one.
 */
public class Folder {

    public enum FolderMode {
        READ_ONLY,
        READ_WRITE
    }

    private final MailStore store;
    private final jakarta.mail.Folder folder;

    public Folder(MailStore store, jakarta.mail.Folder folder) {
        this.store = store;
        this.folder = folder;
    }

    public String getName() {
        return folder.getFullName();
    }

    public void open(FolderMode mode) throws MessagingException {
        try {
            if (!folder.isOpen()) {
                folder.open(mode == FolderMode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
            }
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
    }

    public void close() {
        try {
            if (folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception e) {
        }
    }

    public int getMessageCount() throws MessagingException {
        try {
            return folder.getMessageCount();
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
    }

    /**
     * Messages start to end, numbered from 1, leaving out those sent before earliestDate.
     */
    public MailMessage[] getMessages(int start, int end, Date earliestDate, Object listener) throws MessagingException {
        try {
            Message[] messages = folder.getMessages(start, end);
            jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
            folder.fetch(messages, fp);
            List<MailMessage> result = new ArrayList<MailMessage>();
            for (Message message : messages) {
                Date sent = message.getSentDate();
                if (earliestDate == null || sent == null || !sent.before(earliestDate)) {
                    result.add(new MailMessage(message, store.getUid(folder, message)));
                }
            }
            return result.toArray(new MailMessage[result.size()]);
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
    }

    public MailMessage getMessage(String uid) throws MessagingException {
        try {
            Message message = store.getMessageByUid(folder, uid);
            if (message == null) {
                throw new MessagingException("No message " + uid);
            }
            return new MailMessage(message, uid);
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
    }

    public boolean supportsFlags() {
        return store.supportsFlags();
    }

    public void fetch(MailMessage[] messages, FetchProfile fp, Object listener) throws MessagingException {
        jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
        profile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
        profile.add("Subject");
        if (fp.contains(FetchProfile.FetchItem.FLAGS)) {
            profile.add(jakarta.mail.FetchProfile.Item.FLAGS);
        }
        if (fp.contains(FetchProfile.FetchItem.STRUCTURE) || fp.contains(FetchProfile.FetchItem.BODY_SANE)
                || fp.contains(FetchProfile.FetchItem.BODY)) {
            profile.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
        }
        Message[] m = new Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            m[i] = messages[i].getMessage();
        }
        try {
            folder.fetch(m, profile);
            if (folder instanceof POP3Folder && profile.contains(jakarta.mail.FetchProfile.Item.CONTENT_INFO)) {
                for (MailMessage message : messages) {
                    message.detach();
                }
            }
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
        // the parts are read here, off the thread that shows them
        if (profile.contains(jakarta.mail.FetchProfile.Item.CONTENT_INFO)) {
            for (MailMessage message : messages) {
                message.getParts();
            }
        }
    }

    /**
     * Downloads one part, decoded, into a temporary file that becomes the part's body.
     */
    public void fetchPart(MailMessage message, Entity part, Object listener) throws MessagingException {
        BinaryTempFileBody body = new BinaryTempFileBody();
        try {
            InputStream in = ((MailPart) part).getPart().getInputStream();
            OutputStream out = body.createTempOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            throw MailStore.translate(e);
        }
        ((MailPart) part).setBody(body);
    }

}
