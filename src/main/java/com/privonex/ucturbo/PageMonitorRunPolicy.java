package com.privonex.ucturbo;

/** When a background page-check run starts where, retries, and how long it waits before a retry. */
final class PageMonitorRunPolicy {
    private PageMonitorRunPolicy() {}

    /** The unique WorkManager name of the periodic check. */
    static final String WORK = "page-monitor";
    /** Runs that asked for a retry this many times in a row end as they are. */
    static final int MAX_ATTEMPTS = 3;
    /** WorkManager's first backoff, doubled each attempt, at most five hours. */
    static final long BACKOFF_MS = 30_000L, MAX_BACKOFF_MS = 5L * 3600_000L;

    /** The saved cursor when it points inside a list of n pages, else 0. */
    static int cursor(int saved, int n) {
        return n <= 0 || saved < 0 || saved >= n ? 0 : saved;
    }

    /** A retry is asked for only after a retryable problem and before MAX_ATTEMPTS attempts. */
    static boolean retry(boolean retryable, int attempts) {
        return retryable && attempts < MAX_ATTEMPTS;
    }

    /** 30 s, 60 s, 120 s ... for attempts 0, 1, 2 ..., capped at five hours. */
    static long backoffMs(int attempts) {
        int a = Math.max(0, Math.min(attempts, 20));
        return Math.min(MAX_BACKOFF_MS, BACKOFF_MS << a);
    }

    /**
     * Problems that may pass by themselves: timeouts, failed connections, a missing network, and
     * the HTTP answers 408, 429 and 5xx. Anything else (a 404, an unreadable address) is not
     * retried.
     */
    static boolean transientError(String error) {
        if (error == null || error.isEmpty()) return false;
        if (error.matches("HTTP [0-9]{3}")) {
            int code = Integer.parseInt(error.substring(5));
            return code == 408 || code == 429 || code >= 500;
        }
        switch (error) {
            case "SocketTimeoutException": case "InterruptedIOException": case "ConnectException":
            case "SocketException": case "NoRouteToHostException": case "UnknownHostException":
            case "Network error": case "EOFException": case "StreamResetException":
                return true;
            default:
                return error.startsWith("SSL") && error.contains("Timeout");
        }
    }
}
