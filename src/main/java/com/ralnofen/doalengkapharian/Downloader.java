/*
 * Streams an HTTP response into a temporary part file and moves that file onto the target once the
 * transfer is complete. download checks the status and the content type before reading anything,
 * then tells the callback the expected size. It copies the body in chunks of the callback's buffer
 * size and asks the callback after each chunk whether to stop.
 */
package com.ralnofen.doalengkapharian;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with HTTP GET, reporting progress to a callback that can stop it.
 */
public final class Downloader {

    /**
     * getBufferSize sets the chunk size, setTotalBytes gets the content length (-1 when unknown)
     * and onProgress the bytes written so far after each chunk; returning true stops the download.
     */
    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Writes to a ".part" file beside the target, which replaces the target once complete. A
     * stopped download deletes the part file and leaves the target as it was.
     *
     * @throws IOException on an HTTP error status, an unacceptable content type or a failed
     * transfer
     */
    public static void download(final String url, final File to, final String accept,
            final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int code = connection.getResponseCode();
            // Only codes of 400 and above are treated as errors here.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP error " + code + " for " + url);
            }
            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters after the first ';' are dropped, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg". The lookup in the collection is case-sensitive.
                final String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // getContentLength is -1 when the server sends no length, and also when the length is
            // beyond int range.
            callback.setTotalBytes(connection.getContentLength());

            final File part = new File(to.getPath() + ".part");
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                // The callback must return a positive size: with an empty buffer, read returns 0
                // and never reaches -1.
                final byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // progress is cumulative; for example, three 8192-byte chunks report 8192,
                    // 16384 and 24576.
                    if (callback.onProgress(progress)) {
                        stopped = true;
                        break;
                    }
                }
            } finally {
                // Both streams are closed before the part file is deleted or renamed.
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(to) && !(to.delete() && part.renameTo(to))) {
                throw new IOException("Unable to write " + to);
            }
        } finally {
            // The connection is released on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
