package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.CertificateValidationException;
import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.ServerSettings;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The incoming server of an account. The store URI names the protocol and its security in the
 * scheme: imap or pop3, then +ssl (SSL/TLS) or +tls (STARTTLS), with a trailing + when the
 * certificate must be valid; its user info is [auth type:]user:password, URL-encoded. The
 * protocol work is the mail library's; this keeps one connection for each URI.
 */
public class MailStore {

    private static final Map<String, MailStore> stores = new HashMap<String, MailStore>();

    private final String protocol;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final Session session;
    private jakarta.mail.Store store;
    // one library folder for each name, so messages read earlier can be read again once the
    // folder is opened again
    private final Map<String, jakarta.mail.Folder> folders = new HashMap<String, jakarta.mail.Folder>();

    public static String createStoreUri(ServerSettings server) throws URISyntaxException {
        String scheme = server.type.toLowerCase();
        switch (server.connectionSecurity) {
            case STARTTLS_OPTIONAL: scheme += "+tls"; break;
            case STARTTLS_REQUIRED: scheme += "+tls+"; break;
            case SSL_TLS_OPTIONAL: scheme += "+ssl"; break;
            case SSL_TLS_REQUIRED: scheme += "+ssl+"; break;
            default: break;
        }
        String userInfo = URLEncoder.encode(server.username) + ":" + URLEncoder.encode(server.password);
        if (server.authenticationType != null) {
            userInfo = URLEncoder.encode(server.authenticationType) + ":" + userInfo;
        }
        return new URI(scheme, userInfo, server.host, server.port, null, null, null).toString();
    }

    public static synchronized MailStore getInstance(String uri) throws MessagingException {
        MailStore store = stores.get(uri);
        if (store == null) {
            URI u;
            try {
                u = new URI(uri);
            } catch (Exception e) {
                throw new MessagingException("Invalid store URI", e);
            }
            String scheme = u.getScheme() == null ? "" : u.getScheme();
            if (scheme.startsWith("imap")) {
                store = new MailStore(u, "imap");
            } else if (scheme.startsWith("pop3")) {
                store = new Pop3Store(u);
            } else {
                throw new MessagingException("Unsupported store " + scheme, true);
            }
            stores.put(uri, store);
        }
        return store;
    }

    protected MailStore(URI uri, String name) {
        String scheme = uri.getScheme();
        boolean ssl = scheme.contains("+ssl");
        boolean tls = scheme.contains("+tls");
        boolean validCertificate = scheme.endsWith("+");
        protocol = ssl ? name + "s" : name;
        host = uri.getHost();
        port = uri.getPort();
        String[] userInfo = uri.getUserInfo() == null ? new String[0] : uri.getUserInfo().split(":", -1);
        int n = userInfo.length;
        username = n >= 2 ? URLDecoder.decode(userInfo[n - 2]) : "";
        password = n >= 1 ? URLDecoder.decode(userInfo[n - 1]) : "";
        Properties properties = new Properties();
        String prefix = "mail." + protocol + ".";
        properties.put(prefix + "connectiontimeout", "30000");
        properties.put(prefix + "timeout", "30000");
        if (tls) {
            properties.put(prefix + "starttls.enable", "true");
            properties.put(prefix + "starttls.required", "true");
        }
        if ((ssl || tls) && !validCertificate) {
            properties.put(prefix + "ssl.trust", "*");
        }
        if (n == 3 && "CRAM_MD5".equalsIgnoreCase(URLDecoder.decode(userInfo[0]))) {
            properties.put(prefix + "sasl.enable", "true");
            properties.put(prefix + "sasl.mechanisms", "CRAM-MD5");
        }
        session = Session.getInstance(properties);
    }

    /**
     * Logs in on a new connection and closes it.
     */
    public void checkSettings() throws MessagingException {
        try {
            jakarta.mail.Store check = session.getStore(protocol);
            check.connect(host, port, username, password);
            check.close();
        } catch (Exception e) {
            throw translate(e);
        }
    }

    public Folder getFolder(String name) throws MessagingException {
        try {
            synchronized (this) {
                jakarta.mail.Store connected = connected();
                jakarta.mail.Folder folder = folders.get(name);
                if (folder == null) {
                    folder = connected.getFolder(name);
                    folders.put(name, folder);
                }
                return new Folder(this, folder);
            }
        } catch (Exception e) {
            throw translate(e);
        }
    }

    /**
     * The folders that hold messages. The flag asks for the whole list; the server is asked each
     * time either way.
     */
    public Folder[] listFolders(boolean forceListAll) throws MessagingException {
        try {
            List<Folder> folders = new ArrayList<Folder>();
            for (jakarta.mail.Folder folder : connected().getDefaultFolder().list("*")) {
                if ((folder.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) != 0) {
                    folders.add(new Folder(this, folder));
                }
            }
            return folders.toArray(new Folder[folders.size()]);
        } catch (Exception e) {
            throw translate(e);
        }
    }

    public boolean supportsFlags() {
        return true;
    }

    public String getUid(jakarta.mail.Folder folder, Message message) throws jakarta.mail.MessagingException {
        return Long.toString(((UIDFolder) folder).getUID(message));
    }

    public Message getMessageByUid(jakarta.mail.Folder folder, String uid) throws jakarta.mail.MessagingException {
        return ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
    }

    protected synchronized jakarta.mail.Store connected() throws jakarta.mail.MessagingException {
        if (store == null || !store.isConnected()) {
            store = session.getStore(protocol);
            store.connect(host, port, username, password);
            folders.clear();
        }
        return store;
    }

    /**
     * The library's failures as this package's: a certificate that is not valid becomes a
     * CertificateValidationException.
     */
    public static MessagingException translate(Exception e) {
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException) {
                return new CertificateValidationException(t.getMessage(), e);
            }
        }
        return new MessagingException(e.getMessage(), e);
    }

}
