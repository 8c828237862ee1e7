package com.torrofen.printservice.smb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

/**
 * Debian's smbd on 127.0.0.1 at a free port, from a private configuration in a temporary folder:
 * printer share "smbtest" (its print command copies each spooled job into out/), guest file share
 * "files", share "private" for the user running the tests, whose samba password is PASSWORD, and
 * SHARES more.
 * SmbClient is pointed at the port by its setting.
 */
public final class SambaServer {

    public static final String PASSWORD = "secret";
    /** Extra disk shares beside smbtest, files, private and IPC$. */
    public static final int SHARES = 100;
    public final String user = System.getProperty("user.name");
    public final File dir;
    public final File out;
    public final int port;
    private final Process smbd;

    public SambaServer() throws Exception {
        dir = Files.createTempDirectory("samba").toFile();
        out = new File(dir, "out");
        Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        for (String name : new String[] {"spool", "files", "out", "priv", "lock", "state", "cache", "pid", "log", "rpc"}) {
            new File(dir, name).mkdir();
        }
        for (String name : new String[] {"spool", "out"}) {
            Files.setPosixFilePermissions(new File(dir, name).toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        }
        Files.write(new File(dir, "files/readme.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "printcap").toPath(), "smbtest:\n".getBytes(StandardCharsets.UTF_8));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String d = dir.getAbsolutePath();
        String conf = "[global]\n netbios name = SMBTEST\n workgroup = TESTGRP\n server role = standalone server\n"
                + " smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n disable netbios = yes\n"
                + " server min protocol = NT1\n ntlm auth = yes\n map to guest = bad user\n guest account = nobody\n"
                + " private dir = " + d + "/priv\n lock directory = " + d + "/lock\n state directory = " + d + "/state\n"
                + " cache directory = " + d + "/cache\n pid directory = " + d + "/pid\n ncalrpc dir = " + d + "/rpc\n"
                + " log file = " + d + "/log/%m.log\n passdb backend = tdbsam:" + d + "/priv/passdb.tdb\n"
                + " load printers = no\n printing = bsd\n printcap name = " + d + "/printcap\n"
                + " lpq command = /bin/true\n lprm command = /bin/true\n"
                + "[smbtest]\n path = " + d + "/spool\n printable = yes\n guest ok = yes\n"
                + " print command = cp %s " + d + "/out/; rm %s\n"
                + "[files]\n path = " + d + "/files\n guest ok = yes\n read only = yes\n"
                + "[private]\n path = " + d + "/files\n valid users = " + user + "\n read only = yes\n";
        for (int i = 0; i < SHARES; i++) {
            conf += "[volume" + i + "]\n path = " + d + "/files\n comment = one of many, so that the share list spans fragments\n";
        }
        File config = new File(dir, "smb.conf");
        Files.write(config.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Process pdbedit = new ProcessBuilder("pdbedit", "-s", config.getPath(), "-a", "-t", "-u", user)
                .redirectErrorStream(true).redirectOutput(new File(dir, "pdbedit.out")).start();
        try (OutputStream in = pdbedit.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        pdbedit.waitFor(20, TimeUnit.SECONDS);
        smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !smbd.isAlive()) {
                    stop();
                    throw new IllegalStateException("smbd did not start", e);
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("com.torrofen.printservice.smb.port", String.valueOf(port));
        jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
        jcifs.Config.setProperty("jcifs.netbios.baddr", "127.0.0.1");
        jcifs.Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
        jcifs.Config.setProperty("jcifs.smb.client.connTimeout", "5000");
        jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
        jcifs.Config.setProperty("jcifs.smb.client.soTimeout", "5000");
    }

    /** Waits (5 s at most) for the first job samba has printed and returns its bytes. */
    public byte[] awaitJob() throws Exception {
        for (int i = 0; i < 50; i++) {
            File[] jobs = out.listFiles();
            if (jobs != null && jobs.length > 0 && jobs[0].length() > 0) {
                return Files.readAllBytes(jobs[0].toPath());
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Stops smbd and the RPC helpers it started. */
    public void stop() throws Exception {
        for (String helper : new String[] {"samba-dcerpcd", "samba-bgqd"}) {
            File pid = new File(dir, "pid/" + helper + ".pid");
            if (pid.exists()) {
                ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim()))
                        .ifPresent(ProcessHandle::destroy);
            }
        }
        smbd.destroy();
        smbd.waitFor(10, TimeUnit.SECONDS);
    }

}
