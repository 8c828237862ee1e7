package com.torrofen.printservice.smb;

import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.smb.dcerpc.DcerpcPipe;
import com.torrofen.printservice.smb.dcerpc.shares.RawDataRequest;
import com.torrofen.printservice.smb.dcerpc.shares.RawStub;
import com.torrofen.printservice.smb.dcerpc.shares.ServerInfoReply;
import com.torrofen.printservice.smb.dcerpc.shares.ServerShareQuery;
import com.torrofen.printservice.smb.dcerpc.shares.ShareEnumTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import lombok.SneakyThrows;

/**
 * An smb:// location (root, workgroup, server, share or file) with the credentials to reach it.
 * jcifs carries the SMB session, the files and the named pipes; a server's shares are listed and a
 * printer is described by this package's own DCE/RPC calls (srvsvc, spoolss) over those pipes.
 * The system property com.torrofen.printservice.smb.port gives the port for URLs that name none.
 **/
public class SmbClient implements DiscoverNotice {

    public static final int TYPE_FILESYSTEM = SmbFile.TYPE_FILESYSTEM;
    public static final int TYPE_WORKGROUP = SmbFile.TYPE_WORKGROUP;
    public static final int TYPE_SERVER = SmbFile.TYPE_SERVER;
    public static final int TYPE_SHARE = SmbFile.TYPE_SHARE;
    public static final int TYPE_NAMED_PIPE = SmbFile.TYPE_NAMED_PIPE;
    public static final int TYPE_PRINTER = SmbFile.TYPE_PRINTER;
    public static final int TYPE_COMM = SmbFile.TYPE_COMM;

    private static final String SPOOLSS = "12345678-1234-abcd-ef00-0123456789ab:1.0";
    private static final int ERROR_ACCESS_DENIED = 5;

    private SmbFile file;
    private SmbCredentials credentials;
    private int type;

    public SmbClient(final String url) throws MalformedURLException {
        this(url, null);
    }

    /** The user info of url ("domain;user:password") gives the credentials when none are given. */
    public SmbClient(final String url, final SmbCredentials credentials) throws MalformedURLException {
        int host = url.indexOf("://") + 3;
        int end = url.indexOf('/', host);
        if (end < 0) {
            end = url.length();
        }
        int at = url.lastIndexOf('@', end);
        String server = url.substring(Math.max(host, at + 1), end);
        String port = System.getProperty("com.torrofen.printservice.smb.port");
        if (port != null && server.length() > 0 && server.indexOf(':') < 0) {
            server += ":" + port;
        }
        this.credentials = credentials != null ? credentials : new SmbCredentials(at >= host ? url.substring(host, at) : null);
        this.file = new SmbFile(url.substring(0, host) + server + url.substring(end), this.credentials.auth);
    }

    private SmbClient(final SmbFile file, final SmbCredentials credentials, final int type) {
        this.file = file;
        this.credentials = credentials;
        this.type = type;
    }

    public SmbClient[] listFiles() throws IOException {
        try {
            if (getType() == TYPE_SERVER) {
                ServerShareQuery query = new ServerShareQuery(getServer());
                try (DcerpcPipe pipe = openPipe("srvsvc", ShareEnumTypes.interfaceId())) {
                    pipe.call(query);
                }
                if (query.status == ERROR_ACCESS_DENIED) {
                    throw new SmbAuthException("access denied", null);
                } else if (query.status != 0) {
                    throw new IOException("share enumeration failed: " + query.status);
                }
                SmbEntry[] shares = query.getShares();
                SmbClient[] children = new SmbClient[shares.length];
                for (int i = 0; i < shares.length; i++) {
                    children[i] = new SmbClient(new SmbFile(getPath() + shares[i].getName() + "/", this.credentials.auth),
                            this.credentials, shares[i].getType());
                }
                return children;
            }
            SmbFile[] files = this.file.listFiles();
            SmbClient[] children = new SmbClient[files.length];
            for (int i = 0; i < files.length; i++) {
                children[i] = new SmbClient(files[i], this.credentials, 0);
            }
            return children;
        } catch (jcifs.smb.SmbAuthException e) {
            throw new SmbAuthException(e.getMessage(), e);
        }
    }

    /** Asks the print spooler for the printer's name, driver and location. */
    public String[] getPrinterInfo() throws IOException {
        try (DcerpcPipe pipe = openPipe("spoolss", SPOOLSS)) {
            RawDataRequest open = new RawDataRequest("\\\\" + getServer() + "\\" + this.file.getShare());
            pipe.call(open);
            if (open.status != 0) {
                throw new IOException("cannot open printer: " + open.status);
            }
            try {
                ServerInfoReply info = new ServerInfoReply(open.getBuffer(), 2, 0);
                pipe.call(info);
                info = new ServerInfoReply(open.getBuffer(), 2, info.flags);
                pipe.call(info);
                return new String[] { info.getPrinterName(), info.getDriverName(), info.getLocation() };
            } finally {
                pipe.call(new RawStub(open.getBuffer()));
            }
        } catch (jcifs.smb.SmbAuthException e) {
            throw new SmbAuthException(e.getMessage(), e);
        }
    }

    private DcerpcPipe openPipe(final String name, final String syntax) throws IOException {
        return new DcerpcPipe("smb://" + this.file.getURL().getAuthority() + "/IPC$/" + name, this.credentials.auth, syntax);
    }

    /** A print job on this printer share: the bytes written are spooled when the stream closes. */
    @SneakyThrows
    public OutputStream openPrintStream(final String jobName) {
        return new SmbFileOutputStream(new SmbFile(this.file, jobName));
    }

    /** jcifs keeps the session to the server and closes it when idle. */
    public void disconnect() {
    }

    public SmbCredentials getCredentials() {
        return this.credentials;
    }

    @SneakyThrows
    public void setCredentials(final SmbCredentials credentials) {
        this.credentials = credentials;
        this.file = new SmbFile(this.file.getPath(), credentials.auth);
    }

    @Override
    @SneakyThrows
    public int getType() {
        return this.type != 0 ? this.type : this.file.getType();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public String getServer() {
        return this.file.getServer();
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String getPath() {
        return this.file.getPath();
    }

    public String getCanonicalPath() {
        return this.file.getCanonicalPath();
    }

}
