package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;

import jakarta.mail.Message;

import java.net.URI;

import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * A POP3 server: one folder, INBOX, no flags, message ids from UIDL.
 */
public class Pop3Store extends MailStore {

    Pop3Store(URI uri) {
        super(uri, "pop3");
    }

    @Override
    public Folder[] listFolders(boolean forceListAll) throws MessagingException {
        return new Folder[] { getFolder("INBOX") };
    }

    @Override
    public boolean supportsFlags() {
        return false;
    }

    @Override
    public String getUid(jakarta.mail.Folder folder, Message message) throws jakarta.mail.MessagingException {
        return ((POP3Folder) folder).getUID(message);
    }

    @Override
    public Message getMessageByUid(jakarta.mail.Folder folder, String uid) throws jakarta.mail.MessagingException {
        for (Message message : folder.getMessages()) {
            if (uid.equals(((POP3Folder) folder).getUID(message))) {
                return message;
            }
        }
        return null;
    }

}
