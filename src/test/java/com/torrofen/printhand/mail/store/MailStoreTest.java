package com.torrofen.printhand.mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.BinaryTempFileBody;
import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.EmailAddress;
import com.torrofen.printhand.mail.Entity;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.ServerSettings;
import com.torrofen.printhand.mail.util.MessageUtils;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mail source's job, as the accounts list and the conversation screen run it, against IMAP
 * and POP3 servers on loopback.
 */
public class MailStoreTest {

    private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    private static final byte[] PDF = "%PDF-1.4 plan".getBytes();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GreenMail servers;

    @Before
    public void setUp() throws Exception {
        servers = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3") });
        servers.start();
        servers.setUser("tim@example.org", "tim", "secret").deliver(message());
        BinaryTempFileBody.setTempDirectory(temp.getRoot());
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static MimeMessage message() throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
        m.setHeader("Subject", "=?UTF-8?Q?Caf=C3=A9_menu?=");
        m.setHeader("From", "=?UTF-8?Q?Ren=C3=A9?= <rene@example.org>");
        m.setHeader("To", "tim@example.org");
        m.setSentDate(new Date());
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>Lunch</p><img src=\"cid:logo\">", "text/html; charset=UTF-8");
        mixed.addBodyPart(html);
        MimeBodyPart image = new MimeBodyPart();
        image.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(IMAGE, "image/png")));
        image.setContentID("<logo>");
        image.setDisposition("inline");
        mixed.addBodyPart(image);
        MimeBodyPart pdf = new MimeBodyPart();
        pdf.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(PDF, "application/pdf")));
        pdf.setFileName("plan.pdf");
        mixed.addBodyPart(pdf);
        m.setContent(mixed);
        m.saveChanges();
        return m;
    }

    private Account account(String type, int port, String password) throws Exception {
        Account account = new Account();
        account.setStoreUri(MailStore.createStoreUri(new ServerSettings(type, "127.0.0.1", port, ConnectionSecurity.NONE, null, "tim", password, null)));
        return account;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void listsAndOpensAnImapMessage() throws Exception {
        Account account = account("IMAP", servers.getImap().getPort(), "secret");
        account.getStore().checkSettings();
        assertEquals("INBOX", account.getStore().listFolders(true)[0].getName());

        // the list: the newest messages with flags and a sane body
        Folder folder = account.getStore().getFolder("INBOX");
        folder.open(Folder.FolderMode.READ_WRITE);
        assertEquals(1, folder.getMessageCount());
        MailMessage[] messages = folder.getMessages(1, 1, new Date(0), null);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.FetchItem.FLAGS);
        fp.add(FetchProfile.FetchItem.BODY_SANE);
        folder.fetch(messages, fp, null);
        assertEquals("Café menu", messages[0].getSubject());
        assertEquals("\"René\" <rene@example.org>", EmailAddress.join(messages[0].getFrom()));
        assertTrue(messages[0].hasAttachments());
        folder.close();

        // the conversation: the message by its uid, its inline image and its attachments
        folder = account.getStore().getFolder("INBOX");
        folder.open(Folder.FolderMode.READ_ONLY);
        MailMessage message = folder.getMessage(messages[0].getUid());
        fp.add(FetchProfile.FetchItem.STRUCTURE);
        folder.fetch(new MailMessage[] { message }, fp, null);
        List<Entity> images = MessageUtils.getInlineImages(message);
        assertEquals(1, images.size());
        folder.fetchPart(message, images.get(0), null);
        assertEquals("<p>Lunch</p><img src=\"cid:logo\">", MessageUtils.getDisplayBody(null, message).text);
        List<Entity> attachments = MessageUtils.getAttachments(message);
        assertEquals(2, attachments.size());
        assertArrayEquals(IMAGE, read(attachments.get(0).getBody().getInputStream()));
        Entity pdf = attachments.get(1);
        assertEquals("plan.pdf", MessageUtils.getHeaderParameter(MessageUtils.unfoldAndDecode(pdf.getDisposition()), "filename"));
        assertEquals("application/pdf", pdf.getMimeType());
        folder.close();

        // a tap on the attachment: the folder is opened again for the message read before
        folder = account.getStore().getFolder("INBOX");
        folder.open(Folder.FolderMode.READ_ONLY);
        folder.fetchPart(message, pdf, null);
        assertArrayEquals(PDF, read(pdf.getBody().getInputStream()));
        folder.close();
    }

    @Test
    public void opensAPop3MessageByItsUid() throws Exception {
        Account account = account("POP3", servers.getPop3().getPort(), "secret");
        assertTrue(account.getStore() instanceof Pop3Store);
        Folder folder = account.getStore().getFolder("INBOX");
        folder.open(Folder.FolderMode.READ_WRITE);
        String uid = folder.getMessages(1, 1, new Date(0), null)[0].getUid();
        folder.close();

        folder = account.getStore().getFolder("INBOX");
        folder.open(Folder.FolderMode.READ_WRITE);
        MailMessage message = folder.getMessage(uid);
        assertEquals("Café menu", message.getSubject());
        assertTrue(MessageUtils.getDisplayBody(null, message).text.startsWith("<p>Lunch</p>"));
        folder.close();
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        try {
            account("IMAP", servers.getImap().getPort(), "wrong").getStore().checkSettings();
            fail();
        } catch (MessagingException e) {
            // the setup dialog shows this message
        }
    }

}
