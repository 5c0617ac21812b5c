package com.mivorio.dev241078.app883936;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader: opening the connection, checking its content type and saving
 * the body to a file with progress reports.
 */
public final class DownloadUtil {

    /** Told the size, then the progress, of a download; it may cancel it. */
    interface DownloadCallback {
        void setTotalBytes(long total);

        int getChunkSize();

        /** @return true when the download is cancelled and must stop */
        boolean publishProgress(long downloaded);
    }

    private DownloadUtil() {
    }

    /**
     * Connects to an http or https url and checks that the answer is a success.
     *
     * @param headers extra request headers, or null
     * @throws IOException for another scheme, a failed connection or an error status
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http url: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** True when the answer's content type, without its parameters, is one of mimeTypes. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        contentType = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the body to a ".part" file beside the target, reporting progress after each chunk and
     * at the end, then renames it to the target. A cancel removes the part file and returns.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        boolean cancelled = false;
        try {
            callback.setTotalBytes(contentLength(connection));
            int chunkSize = callback.getChunkSize();
            long downloaded = 0;
            long reported = 0;
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                // Reads stop at each chunk's end, so progress is reported at whole chunks.
                for (int count; !cancelled && (count = in.read(buffer, 0,
                        (int) Math.min(buffer.length, reported + chunkSize - downloaded))) != -1; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded - reported >= chunkSize) {
                        reported = downloaded;
                        cancelled = callback.publishProgress(downloaded);
                    }
                }
            }
            if (!cancelled && reported != downloaded) {
                cancelled = callback.publishProgress(downloaded);
            }
            if (!cancelled && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }

    /** The Content-Length header, or 0 when it is missing or not a number. */
    private static long contentLength(URLConnection connection) {
        try {
            return Math.max(0, Long.parseLong(connection.getHeaderField("Content-Length")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
