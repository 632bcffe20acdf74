/*
 * Streams an HTTP response into a .part file beside the target and reports progress to the
 * listener. It renames that file onto the target only when the whole body arrived and the listener
 * never asked to stop. A stop deletes the partial file, and an error status or a rejected MIME
 * type throws before anything is written.
 */
package com.soltazo.weapon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

// Fetches a URL into a file, through a partial file that becomes the file once it is complete.
public class DownloadQueue {
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);

        // How many bytes pass between two progress reports.
        int getBufferSize();
    }

    // Where a download to the given path is written until it is complete.
    static String partialPath(String path) {
        return path + ".part";
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Keeps only the media type, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
            // missing header becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // getContentLengthLong gives -1 when the length is unknown, and that value is passed
            // on as it is.
            listener.setTotalBytes(connection.getContentLengthLong());
            int reportEvery = listener.getBufferSize();
            File partial = new File(partialPath(toFile.getPath()));
            long total = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports once at least reportEvery bytes have come in since the last report.
                    // With reportEvery 100000 and full 64 KiB reads, reports fall at 131072 and
                    // 262144 bytes, but not at 196608.
                    if (total - reported >= reportEvery) {
                        reported = total;
                        stopped = listener.onProgress(total);
                        if (stopped) {
                            break;
                        }
                    }
                }
            }
            // A final report covers a tail below the threshold; an empty body gives no report at
            // all.
            if (!stopped && reported < total) {
                stopped = listener.onProgress(total);
            }
            if (stopped) {
                partial.delete();
                return;
            }
            // The old target is removed before the rename, so a failed rename leaves only the part
            // file at that location.
            toFile.delete();
            if (!partial.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
