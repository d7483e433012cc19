/*
 * The download options that Http3's routing and redirect policy read: the logger for protocol and
 * stall lines, httpsOnly, and whether an HTTPS to HTTP redirect may be followed. The code that
 * configures downloads sets them.
 */
package ee.talteza.capacitor_updater;

import java.io.IOException;

final class DownloadService {

    /** Refuses any non-HTTPS download or redirect target when true. */
    static volatile boolean httpsOnly = false;
    /** Stays null until a logger is handed in; Http3 then logs nothing. */
    private static volatile Logger logger;
    private static volatile boolean allowHttpsToHttpRedirect = false;

    private DownloadService() {}

    static Logger logger() {
        return logger;
    }

    static void setLogger(Logger value) {
        logger = value;
    }

    static boolean isAllowHttpsToHttpRedirect() {
        return allowHttpsToHttpRedirect;
    }

    static void setAllowHttpsToHttpRedirect(boolean value) {
        allowHttpsToHttpRedirect = value;
    }

    /** A redirect from HTTPS to HTTP while such redirects are not allowed. */
    static final class BlockedRedirectException extends IOException {

        BlockedRedirectException() {
            super("Blocked redirect from HTTPS to HTTP");
        }
    }
}
