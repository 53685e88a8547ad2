/*
 * Wraps HTTP data sources built by a delegate factory so that failed opens and interrupted reads
 * are retried on a fresh delegate. open tries up to retries+1 delegates, each possibly on a
 * rotated host chosen by withHost, and gives up early on non-retryable HTTP codes. read counts
 * delivered bytes and, on an IOException, reopens from the position already reached. Both paths
 * share current, spec and the byte counter, so open must run before read, and every reopen closes
 * the old delegate before creating the next.
 */
package com.lanronia.tv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 按连接重试：开流失败时切换 CDN 节点重试；读取中断则从已读位置续读（Range 续传）。
 */
public final class RetryDataSource implements HttpDataSource {

    private final DataSource.Factory factory;
    private final int retries;
    /**
     * Kept so that every delegate created on a retry gets the same listeners; registering them
     * only on the first delegate would lose transfer events after a switch.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSource current;
    /**
     * The request actually opened, including any host swap; read retries compute their resume
     * point from it.
     */
    private DataSpec spec;
    /**
     * Bytes returned by read since the last open or read reopen; reset to zero on each.
     */
    private long openedBytes;
    /**
     * Read reconnects spent since the last open; open attempts don't consume this budget, so one
     * open can be followed by up to retries read reconnects.
     */
    private int usedRetries;

    private RetryDataSource(DataSource.Factory factory, int retries) {
        this.factory = factory;
        this.retries = retries;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.spec = dataSpec;
        openedBytes = 0;
        usedRetries = 0;
        IOException last = null;
        // With retries = 2 this makes three attempts, i = 0, 1, 2, each passing its index to
        // withHost so successive attempts can land on different hosts.
        for (int i = 0; i <= retries; i++) {
            // Releases the delegate from a previous attempt or an earlier open before building a
            // new one.
            closeQuietly();
            DataSpec s = withHost(dataSpec, i);
            current = factory.createDataSource();
            for (TransferListener l : listeners) {
                current.addTransferListener(l);
            }
            try {
                long len = current.open(s);
                CctvCdn.ok(host(s.uri));
                // Stores the host-rewritten request rather than the caller's, so read retries
                // resume against the host that answered.
                spec = s;
                if (i > 0) LogStore.add("DS", "open OK " + host(s.uri) + " retry=" + i);
                return len;
            } catch (InvalidResponseCodeException e) {
                last = e;
                LogStore.add("DS", "open HTTP " + e.responseCode + " " + host(s.uri)
                        + " retry=" + i);
                // Codes such as 400 or 401 end the loop at once with the original exception; 403,
                // 404, 408, 429 and 5xx go on to the next attempt.
                if (!retryable(e.responseCode)) throw e;
            } catch (IOException e) {
                last = e;
                LogStore.add("DS", "open IO " + host(s.uri) + " " + e + " retry=" + i);
            }
        }
        // Reached only after every attempt failed with a retryable code or an IO error; the last
        // failure is reported against the caller's request.
        throw wrap(last != null ? last : new IOException("open failed"), dataSpec,
                HttpDataSourceException.TYPE_OPEN);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            int n = current.read(buffer, offset, readLength);
            if (n > 0) openedBytes += n;
            return n;
        } catch (IOException e) {
            // Fails straight through when the budget is spent or when read runs before any open
            // has set spec.
            if (usedRetries >= retries || spec == null) {
                throw wrap(e, spec, HttpDataSourceException.TYPE_READ);
            }
            usedRetries++;
            // Example: a spec at position 1000 with length 5000, after 1200 bytes read, resumes at
            // 2200 with length 3800; an unset length stays unset, and Math.max keeps the length
            // from going negative.
            long pos = spec.position + openedBytes;
            long len = spec.length == C.LENGTH_UNSET
                    ? C.LENGTH_UNSET : Math.max(0, spec.length - openedBytes);
            DataSpec s = spec.buildUpon().setPosition(pos).setLength(len).build();
            // usedRetries serves as the rotation index, so the first read retry asks withHost for
            // index 1.
            s = withHost(s, usedRetries);
            LogStore.add("DS", "read retry at " + pos + " " + e);
            closeQuietly();
            current = factory.createDataSource();
            for (TransferListener l : listeners) current.addTransferListener(l);
            // A failure of this reopen or of the following read is not retried; it reaches the
            // caller directly, wrapped like any other read failure.
            try {
                current.open(s);
                CctvCdn.ok(host(s.uri));
                spec = s;
                openedBytes = 0;
                int n = current.read(buffer, offset, readLength);
                if (n > 0) openedBytes += n;
                return n;
            } catch (IOException again) {
                throw wrap(again, s, HttpDataSourceException.TYPE_READ);
            }
        }
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public void close() throws HttpDataSourceException {
        closeQuietly();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return current instanceof HttpDataSource ? ((HttpDataSource) current).getResponseHeaders()
                : Collections.emptyMap();
    }

    @Override
    public int getResponseCode() {
        return current instanceof HttpDataSource ? ((HttpDataSource) current).getResponseCode() : 0;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        if (current instanceof HttpDataSource) ((HttpDataSource) current).setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        if (current instanceof HttpDataSource) ((HttpDataSource) current).clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        if (current instanceof HttpDataSource) ((HttpDataSource) current).clearAllRequestProperties();
    }

    /**
     * Swallows close errors so a failing old delegate can't block a retry, and nulls current so
     * getUri and the header methods report no delegate.
     */
    private void closeQuietly() {
        if (current == null) return;
        try {
            current.close();
        } catch (IOException ignored) {
        }
        current = null;
    }

    /**
     * Exceptions that are already HttpDataSourceException pass through untouched, keeping their
     * type and response code.
     */
    private static HttpDataSourceException wrap(IOException e, DataSpec spec, int type) {
        if (e instanceof HttpDataSourceException) return (HttpDataSourceException) e;
        return HttpDataSourceException.createForIOException(e, spec, type);
    }

    /**
     * Returns the spec unchanged unless the host passes both the CDN match check and the host-list
     * check; rotation starts from the sticky host when one is set, else from the current host, and
     * only the URI authority is replaced, so path and query are kept.
     */
    private static DataSpec withHost(DataSpec spec, int retry) {
        String currentHost = host(spec.uri);
        if (!CctvCdn.matches(currentHost) || !CctvLiveResolver.hosts().contains(currentHost)) return spec;
        String base = CctvCdn.sticky();
        if (base == null) base = currentHost;
        String next = CctvCdn.rotate(base, retry);
        if (next.equals(currentHost)) return spec;
        LogStore.add("DS", "切CDN " + currentHost + " -> " + next + " retry=" + retry);
        return spec.buildUpon().setUri(spec.uri.buildUpon().encodedAuthority(next).build()).build();
    }

    private static String host(Uri uri) {
        // Returns "-" for a missing URI or host so log lines and host checks never receive null.
        return uri == null || uri.getHost() == null ? "-" : uri.getHost();
    }

    private static boolean retryable(int code) {
        return code == 403 || code == 404 || code == 408 || code == 429 || code >= 500;
    }

    /**
     * Each createDataSource call yields an independent RetryDataSource with its own counters; the
     * delegate factory may create any DataSource (SMB sources too), and the HTTP header methods
     * reach only an HttpDataSource delegate.
     */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory delegate;
        private final int retries;

        public Factory(DataSource.Factory delegate, int retries) {
            this.delegate = delegate;
            this.retries = retries;
        }

        @Override
        public DataSource createDataSource() {
            return new RetryDataSource(delegate, retries);
        }
    }
}
