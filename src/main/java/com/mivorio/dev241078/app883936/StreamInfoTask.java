package com.mivorio.dev241078.app883936;

import com.mivorio.dev241078.app883936.InvalidStreamException.ErrorType;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's station status: executed with the stream URL, it reads
 * {@code http://host:port/7.html} of that URL's server and parses the Shoutcast v1 status page
 * {@code <html><body>current,status,peak,max,unique,bitrate,title</body></html>}.
 */
public final class StreamInfoTask extends TrackInfoTask<StationInfo> {

    /** Hears, on the main thread, how a station lookup ended. */
    public interface DownloadListener {

        /** The station's status; null when the lookup failed (after {@link #onError}). */
        void onStationInfo(StationInfo info);

        /**
         * The lookup failed. Then {@link #onStationInfo} follows with null.
         *
         * @param url the requested stream URL
         * @param code -1 the server's answer is no status page, -3 the server has no status page
         *     (see {@link InvalidStreamException.ErrorType} for the other codes)
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    /** A status page is short; a longer answer (a stream, a site) is not one. */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String url;
    private InvalidStreamException failure;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(Object... params) {
        url = (String) params[0];
        try {
            return fetch(url);
        } catch (InvalidStreamException e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (failure != null) {
            listener.onError(url, failure.getError().code);
        }
        listener.onStationInfo(info);
    }

    /** Reads the status page of the server of {@code streamUrl}. */
    static StationInfo fetch(String streamUrl) throws InvalidStreamException {
        URL stream;
        try {
            stream = new URL(streamUrl);
        } catch (MalformedURLException e) {
            throw new InvalidStreamException(ErrorType.INVALID_URL, streamUrl);
        }
        if (stream.getHost().isEmpty()) {
            throw new InvalidStreamException(ErrorType.NO_CONNECTION_INFO, streamUrl);
        }
        if (!stream.getProtocol().equals("http") && !stream.getProtocol().equals("https")) {
            throw new InvalidStreamException(ErrorType.UNSUPPORTED_SERVER, streamUrl);
        }
        HttpURLConnection connection = null;
        try {
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 sends the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; station status)");
            int code = connection.getResponseCode();
            if (code >= 500) {
                throw new InvalidStreamException(ErrorType.SERVER_ERROR, code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK || (type != null && !type.startsWith("text/"))) {
                throw new InvalidStreamException(ErrorType.UNSUPPORTED_SERVER, code + " " + type);
            }
            return parse(read(connection.getInputStream()));
        } catch (SocketTimeoutException e) {
            throw new InvalidStreamException(ErrorType.SOCKET_TIMEOUT, e.getMessage());
        } catch (IOException e) {
            throw new InvalidStreamException(ErrorType.CONNECTION_FAILED, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** At most {@link #MAX_PAGE_BYTES} of the answer. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            return page.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

    /**
     * Parses a status page: the body's text holds six numbers and the song title, comma-separated;
     * the title may hold commas itself.
     */
    static StationInfo parse(String page) throws InvalidStreamException {
        Matcher body = BODY.matcher(page);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new InvalidStreamException(ErrorType.INVALID_RESPONSE, page);
        }
        try {
            return new StationInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            throw new InvalidStreamException(ErrorType.INVALID_RESPONSE, page);
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
