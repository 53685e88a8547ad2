/*
 * Caches one SMB client, connection, session and disk share per server id, building the chain
 * lazily and rebuilding it after a failure. Every failure but a server's answer to a listing or
 * open (such as access denied) calls close, so the next ensureConnected starts from nothing. Instance methods are synchronized, so listing and every
 * SmbDataSource for that server are serialized on one object. test checks a server with an
 * uncached probe. friendlyError turns exception text into user-facing advice.
 */
package com.lanronia.tv;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** One cached, reusable SMB session per server id. */
public final class SmbSession {
    /**
     * Guarded by the class lock, because all static methods that touch it are synchronized.
     */
    private static final Map<String, SmbSession> CACHE = new HashMap<>();
    private final LanServer server;
    private SMBClient client;
    private Connection connection;
    private Session session;
    private DiskShare share;

    private SmbSession(LanServer server) { this.server = server; }

    /**
     * The lookup is keyed only by id. A later call with changed server settings gets the existing
     * session, with its old settings, until close(id) evicts it.
     */
    public static synchronized SmbSession get(LanServer server) {
        SmbSession existing = CACHE.get(server.id);
        if (existing == null) {
            existing = new SmbSession(server);
            CACHE.put(server.id, existing);
        }
        return existing;
    }

    public static synchronized void close(String serverId) {
        if (serverId == null) return;
        SmbSession session = CACHE.remove(serverId);
        // Holders of the evicted instance can still call ensureConnected on it, which reconnects
        // it outside the cache.
        if (session != null) session.close();
    }

    public static synchronized void closeAll() {
        // The values are copied before closing, and then the map is cleared.
        for (SmbSession session : new ArrayList<>(CACHE.values())) session.close();
        CACHE.clear();
    }

    public synchronized boolean isConnected() {
        return share != null && share.isConnected() && connection != null && connection.isConnected();
    }

    public synchronized void ensureConnected() throws IOException {
        if (isConnected()) return;
        // Discards any half-open chain before rebuilding. Port 0 or a negative port falls back to
        // 445.
        close();
        try {
            SmbConfig config = SmbConfig.builder()
                    .withBufferSize(1024 * 1024)
                    .withTimeout(20, TimeUnit.SECONDS)
                    .withSoTimeout(30, TimeUnit.SECONDS)
                    .build();
            client = new SMBClient(config);
            connection = client.connect(server.host, server.port > 0 ? server.port : 445);
            String user = server.user == null ? "" : server.user.trim();
            String domain = server.domain == null ? "" : server.domain.trim();
            int slash = user.indexOf('\\');
            // A user written as "WORK\tv" becomes domain WORK and user tv, replacing the
            // configured domain. A leading backslash is not split.
            if (slash > 0) { domain = user.substring(0, slash); user = user.substring(slash + 1); }
            // An empty user logs in as guest, with an empty password if none is set.
            if (user.isEmpty()) user = "guest";
            AuthenticationContext auth = new AuthenticationContext(user, server.password == null ? new char[0] : server.password.toCharArray(), domain);
            session = connection.authenticate(auth);
            if (session == null) throw new IOException("SMB 登录失败");
            // A share that is not a disk share fails the cast, which is caught and converted like
            // any other error.
            share = (DiskShare) session.connectShare(server.share);
        } catch (Exception e) {
            close();
            throw asIo(e);
        }
    }

    /**
     * A listing error closes the whole chain, so the next call reconnects, unless the server
     * answered it (such as access denied), which leaves the chain to files still open on it.
     */
    public synchronized List<LanFile> list(String path) throws IOException {
        ensureConnected();
        String smbPath = toSmbPath(path);
        try {
            List<FileIdBothDirectoryInformation> entries;
            try {
                entries = share.list(smbPath);
            } catch (Exception first) {
                // An empty root path falls back to a single backslash.
                if (smbPath.isEmpty()) entries = share.list("\\"); else throw first;
            }
            List<LanFile> files = new ArrayList<>(entries.size());
            for (FileIdBothDirectoryInformation entry : entries) {
                String name = entry.getFileName();
                // The "." and ".." entries, hidden entries and system entries are skipped.
                if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) continue;
                long attrs = entry.getFileAttributes();
                boolean directory = (attrs & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
                if ((attrs & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0) continue;
                if ((attrs & FileAttributes.FILE_ATTRIBUTE_SYSTEM.getValue()) != 0) continue;
                // Directories get size -1. A missing write time becomes 0.
                files.add(new LanFile(name, LanUtil.child(path, name), directory, directory ? -1 : entry.getEndOfFile(), entry.getLastWriteTime() == null ? 0 : entry.getLastWriteTime().toEpochMillis()));
            }
            // Directories sort before files, and names within each group use natural order.
            Collections.sort(files, (a, b) -> a.directory != b.directory ? (a.directory ? -1 : 1) : LanUtil.NATURAL.compare(a.name, b.name));
            return files;
        } catch (Exception e) {
            if (!(e instanceof SMBApiException)) close();
            throw asIo(e);
        }
    }

    public synchronized File open(String path) throws IOException {
        ensureConnected();
        try {
            // Opens existing files only, read-only, with full sharing so other clients are not
            // blocked. The caller owns the returned File and must close it.
            return share.openFile(toSmbPath(path), EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
        } catch (Exception e) {
            // As in list, a server's answer such as access denied leaves the chain open.
            if (!(e instanceof SMBApiException)) close();
            throw asIo(e);
        }
    }

    /**
     * Releases the parts innermost first, ignoring errors, and nulls them so isConnected reports
     * false.
     */
    public synchronized void close() {
        closeQuietly(share); share = null;
        closeQuietly(session); session = null;
        closeQuietly(connection); connection = null;
        closeQuietly(client); client = null;
    }

    private static String toSmbPath(String path) { return LanUtil.normalizePath(path).replace('/', '\\'); }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    private static IOException asIo(Exception error) {
        if (error instanceof IOException) return (IOException) error;
        String message = error.getMessage();
        return new IOException(message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message, error);
    }

    /** Full connection test; it returns only after listing the base path. */
    public static void test(LanServer server) throws IOException {
        // The probe is never cached, so a test cannot disturb live sessions, and it is always
        // closed.
        SmbSession probe = new SmbSession(server);
        try {
            probe.ensureConnected();
            probe.list(server.basePath);
        } finally {
            probe.close();
        }
    }

    /** Translate SMB error names and messages to readable Chinese. */
    public static String friendlyError(Throwable error) {
        if (error == null) return "连接失败";
        // The class name and the message are matched together in lowercase. Checks run in order
        // and the first match wins, so "connect timed out" yields the timeout advice rather than
        // the generic connect advice, which is checked last.
        String raw = (error.getClass().getSimpleName() + " " + (error.getMessage() == null ? "" : error.getMessage())).toLowerCase(Locale.US);
        if (raw.contains("timeout") || raw.contains("timed out")) return "连接超时：请检查电视和电脑是否在同一局域网，以及 Windows 防火墙是否放行 445 端口";
        if (raw.contains("dialect") || raw.contains("smb1") || raw.contains("smb 1")) return "电脑只支持 SMB1：本应用使用更安全的 SMB2/3。请在这台 Windows 上启用 SMB2，或换一台设备";
        if (raw.contains("resolve") || raw.contains("unknownhost") || raw.contains("unknown host")) return "找不到电脑地址：请确认 IP 正确，且电视能 ping 通这台电脑";
        if (raw.contains("logon failure") || raw.contains("authentication") || raw.contains("status_logon") || raw.contains("access_denied") || raw.contains("status_access_denied")) return "登录失败：请检查用户名、密码和共享权限";
        if (raw.contains("bad_network_name") || raw.contains("object_name_not_found") || raw.contains("path_not_found") || raw.contains("not_found")) return "共享名或目录不存在：请检查共享名和起始目录";
        if (raw.contains("encrypt") || raw.contains("signing")) return "SMB 加密/签名协商失败：请在这台 Windows 上暂时关闭「要求加密」，或改用 SMB2";
        if (raw.contains("connection refused") || raw.contains("connect")) return "无法连接到电脑：请确认电脑已开机、共享已开启、IP 地址正确";
        String detail = error.getMessage();
        // Unmatched errors show their raw message, or the class name if the message is blank.
        return detail == null || detail.trim().isEmpty() ? "连接失败（" + error.getClass().getSimpleName() + "）" : detail;
    }
}
