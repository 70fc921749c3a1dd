/*
 * Runs one blocking download, so it must be called off the main thread. It sends the request,
 * checks the status and content type, and streams the body to the file. The callback is called at
 * chunk intervals and once at the end, and the file is deleted if the callback asks to stop.
 */
package com.dralavex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, reporting progress to a callback that can stop it.
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** The content length, 0 where the server gives none. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download; the partial file is then removed. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * An answer that is not 2xx, or whose content type is unacceptable, is an IOException that
     * says which.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" gives audio/mpeg. No content type gives "", which is also
            // checked against the set.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
            }
            // getContentLength gives -1 when the length is unknown, and max turns that into 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));

            boolean stopped = false;
            long progress = 0;
            // With a chunk of 100000, the first report comes at the read that reaches 100000
            // bytes, and the next at least 100000 bytes past that. A chunk of 0 or less reports
            // after every read.
            long nextReport = callback.getChunkSize();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        nextReport = progress + callback.getChunkSize();
                        stopped = callback.onProgress(progress);
                    }
                }
                // The loop can end at end of stream without reporting the last bytes, so one final
                // report gives the total. It may repeat the last number.
                if (!stopped) {
                    stopped = callback.onProgress(progress);
                }
            }
            // The streams are already closed here, so the file is no longer open when it is
            // deleted.
            if (stopped) {
                to.delete();
            }
        } finally {
            // Runs whether the download finished or threw, releasing the connection either way.
            connection.disconnect();
        }
    }
}
