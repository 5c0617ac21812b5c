package com.mivorio.dev241078.app883936;

/** Why a live stream's status could not be had: {@link #getError()} says what went wrong. */
public final class InvalidStreamException extends Exception {

    /** What went wrong, with the code that {@link StreamInfoTask.DownloadListener#onError} reports. */
    public enum ErrorType {
        /** The page came but is not a status page. */
        INVALID_RESPONSE(-1),
        /** The server could not be reached or the connection broke. */
        CONNECTION_FAILED(-2),
        /** The server answers, but gives no status page. */
        UNSUPPORTED_SERVER(-3),
        /** The server did not answer in time. */
        SOCKET_TIMEOUT(-4),
        /** The stream URL is not a URL. */
        INVALID_URL(-5),
        /** The server answered with an error (HTTP 5xx). */
        SERVER_ERROR(-6),
        /** The stream URL names no host. */
        NO_CONNECTION_INFO(-7);

        final int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    private final ErrorType error;
    private final String detail;

    /** @param detail what the failure showed: the cause's message, the server's answer, the URL */
    InvalidStreamException(ErrorType error, String detail) {
        super(error + ": " + detail);
        this.error = error;
        this.detail = detail;
    }

    public ErrorType getError() {
        return error;
    }

    public String getDetail() {
        return detail;
    }
}
