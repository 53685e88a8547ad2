/*
 * Media3 DataSource that streams a file over SMB through the cached per-server SmbSession. open
 * resolves the URI path, reads the file size and clamps the requested range. read fetches at an
 * explicit offset in chunks of at most 1 MiB and tracks position and remaining itself. close
 * releases the file handle and reports the end of the transfer only if open succeeded. The Factory
 * creates a fresh source per request, and all sources for one server share a single session.
 */
package com.lanronia.tv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.smbj.share.File;

import java.io.IOException;

public final class SmbDataSource extends BaseDataSource {
    private final SmbSession session;
    private File file;
    private Uri uri;
    private long position;
    private long remaining;
    private boolean opened;

    private SmbDataSource(LanServer server) {
        // Marks this source as network-backed for transfer listeners.
        super(true);
        this.session = SmbSession.get(server);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Closing first releases any handle left from an earlier open on this instance.
        close();
        uri = dataSpec.uri;
        String path = uri == null ? "" : LanUtil.normalizePath(uri.getPath());
        // This is thrown before transferInitializing, so listeners see no transfer for an empty
        // path.
        if (path.isEmpty()) throw new DataSourceException(new IOException("empty SMB path"),
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        transferInitializing(dataSpec);
        try {
            file = session.open(path);
            long size = file.getFileInformation(FileStandardInformation.class).getEndOfFile();
            position = dataSpec.position;
            if (position < 0 || position > size) throw new DataSourceException(new IOException("position out of range"),
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            // For example, with size 1000 and position 400, an unset length gives 600 and a length
            // of 2000 is clamped to 600. A position equal to size is allowed and gives 0.
            long requested = dataSpec.length == C.LENGTH_UNSET ? size - position : dataSpec.length;
            remaining = Math.max(0, Math.min(requested, size - position));
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        } catch (DataSourceException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new DataSourceException(asIo(e), PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Also returns end of input if read is called before open.
        if (!opened || remaining <= 0) return C.RESULT_END_OF_INPUT;
        // The chunk is capped at 1 MiB, matching the buffer size configured in SmbSession. The
        // cast is bounded by length, so it fits in an int.
        int bounded = (int) Math.min(length, Math.min(remaining, 1024 * 1024L));
        try {
            // The read is positional, so the offset tracked here, not any file pointer, decides
            // what is read next.
            int read = file.read(buffer, position, offset, bounded);
            if (read < 0) return C.RESULT_END_OF_INPUT;
            position += read;
            remaining -= read;
            bytesTransferred(read);
            return read;
        } catch (Exception e) {
            close();
            throw new DataSourceException(asIo(e), PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
    }

    @Override public Uri getUri() { return uri; }

    @Override
    public void close() {
        // transferEnded fires at most once per successful open, so calling close repeatedly has no
        // extra effect.
        boolean wasOpen = opened;
        opened = false;
        File f = file;
        file = null;
        if (f != null) {
            try { f.close(); } catch (Exception ignored) {}
        }
        if (wasOpen) transferEnded();
    }

    private static IOException asIo(Exception error) {
        if (error instanceof IOException) return (IOException) error;
        String message = error.getMessage();
        // Non-IO errors are wrapped with their cause kept. An empty message is replaced by the
        // class name.
        return new IOException(message == null || message.isEmpty() ? error.getClass().getSimpleName() : message, error);
    }

    public static final class Factory implements DataSource.Factory {
        private final LanServer server;
        public Factory(LanServer server) { this.server = server; }
        @Override public DataSource createDataSource() { return new SmbDataSource(server); }
    }
}
