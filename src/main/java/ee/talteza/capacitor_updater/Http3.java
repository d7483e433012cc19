/*
 * Routes requests tagged by markDownload either through a platform HttpEngine transport or through
 * OkHttp, keeping process-wide static state for the on/off option, the single transport instance
 * and a stall cooldown. init creates the transport at most once per process, and EngineInterceptor
 * checks shouldUseEngine on every request. When the transport throws EngineStalledException,
 * suspendAfterStall starts a cooldown, and isSuspended then makes shouldUseEngine refuse the
 * engine. setEnabled wins over restoreSavedOption whatever the call order, through the configured
 * flag guarded by OPTION_LOCK. The redirect policy and header conversion helpers here are also
 * used by the transport, so both paths apply the same rules.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.os.Build;
import android.os.ext.SdkExtensions;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP/3 (QUIC) routing for bundle downloads.
 *
 * Tagged download requests go through the platform HttpEngine when it is available and
 * enabled; everything else, and every download after an engine stall for a cooldown, stays
 * on OkHttp.
 */
final class Http3 {

    /**
     * Blocking executor for one request. It receives OkHttp's chain timeouts and the originating
     * Call (HttpEngineTransport polls that Call for cancellation), and it reports a stall by
     * throwing EngineStalledException.
     */
    interface Transport {
        Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call originCall)
            throws IOException;
    }

    /**
     * Lets the five-argument init take any creator; the production init passes
     * HttpEngineTransport::create.
     */
    interface TransportFactory {
        Transport create(Context context, Logger logger);
    }

    /**
     * A download that saw no progress for [STALL_MS] is treated as a stall and handed back to
     * OkHttp (see EngineInterceptor).
     */
    static final long STALL_MS = 500L;
    /** How long downloads stay on OkHttp after an engine stall. */
    static final long STALL_COOLDOWN_MS = 60_000L;

    /**
     * Defaults to true, so the engine is tried unless an option turns it off. Reads need no lock
     * because the field is volatile; writes happen only under OPTION_LOCK.
     */
    private static volatile boolean enabled = true;
    /**
     * Becomes true on the first setEnabled call, after which restoreSavedOption does nothing, so
     * an explicit runtime choice beats a persisted one.
     */
    private static volatile boolean configured = false;
    private static final Object OPTION_LOCK = new Object();
    /**
     * Stays null when the engine is disabled, unavailable or failed to start. EngineInterceptor
     * reads it once per request.
     */
    private static volatile Transport transport;
    /**
     * Guarded by the class monitor of the synchronized init. It is set before the availability
     * check, so an unavailable or failing engine is never tried again in this process.
     */
    private static boolean initialized;

    private Http3() {}

    /** Plugin-side opt-out. */
    static void setEnabled(boolean value) {
        synchronized (OPTION_LOCK) {
            enabled = value;
            configured = true;
        }
    }

    /** Applies a saved value unless setEnabled was already called. */
    static void restoreSavedOption(boolean value) {
        synchronized (OPTION_LOCK) {
            // Example: setEnabled(false) followed by restoreSavedOption(true) leaves enabled
            // false.
            if (!configured) {
                enabled = value;
            }
        }
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isHttpEngineAvailable(int apiLevel, int extensionVersion) {
        // Example: API 34 with any extension version passes; API 33 with extension 7 passes; API
        // 33 with extension 6 fails, and so does API 30 with any extension.
        return apiLevel >= 34 || (apiLevel >= 31 && extensionVersion >= 7);
    }

    private static int sExtensionVersion() {
        // SdkExtensions is queried only from Android R onward. Earlier devices get 0, and their
        // API level already fails both branches of isHttpEngineAvailable.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            ? 0
            : SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    /** Carrier for the request tag that routes a request through this transport. */
    static final class Download {

        /**
         * Singleton tag value; shouldUseEngine and the interceptor only test whether something is
         * stored under the Download class key.
         */
        static final Download TAG = new Download();

        private Download() {}
    }

    /** Tags a request as a bundle download. */
    static Request.Builder markDownload(Request.Builder builder) {
        // Keyed by Download.class, so tags stored under other types are left in place.
        return builder.tag(Download.class, Download.TAG);
    }

    /**
     * Decides whether a request is routed through the engine: enabled, tagged as a download,
     * a bodiless HTTPS GET, and no stall cooldown running.
     */
    static boolean shouldUseEngine(Request request) {
        // Every condition must hold. A POST, a request with a body, plain HTTP or an untagged
        // request always stays on OkHttp, even while the engine is running.
        return enabled &&
        request.tag(Download.class) != null &&
        "GET".equals(request.method()) &&
        request.body() == null &&
        request.isHttps() &&
        !isSuspended(System.nanoTime());
    }

    static Protocol protocolFor(String alpn) {
        // A null protocol maps to HTTP/1.1 because OkHttp's Response.Builder refuses to build
        // without a protocol.
        if (alpn == null) return Protocol.HTTP_1_1;
        String negotiated = alpn.toLowerCase(Locale.ROOT);
        // A prefix match covers any value starting with h3 or quic, e.g. "h3" or "h3-29", and all
        // of them are reported as OkHttp's QUIC.
        if (negotiated.startsWith("h3") || negotiated.startsWith("quic")) return Protocol.QUIC;
        if (negotiated.equals("h2")) return Protocol.HTTP_2;
        if (negotiated.equals("http/1.0")) return Protocol.HTTP_1_0;
        // Anything else, including an empty string, is reported as HTTP/1.1.
        return Protocol.HTTP_1_1;
    }

    /** Logs which protocol carried a download response, for either transport. */
    static void logProtocol(String tier, String alpn, HttpUrl url, int status) {
        Logger logger = DownloadService.logger();
        // Logging is skipped when DownloadService has no logger yet.
        if (logger == null) return;
        logger.debug(
            "Download protocol " +
                (alpn == null || alpn.isEmpty() ? "unknown" : alpn) +
                " via " +
                tier +
                " (HTTP " +
                status +
                ") " +
                url.host() +
                url.encodedPath()
        );
    }

    /**
     * Rebuilds transport headers for OkHttp. When Content-Encoding is present the body arrives
     * decoded, so the encoding and length headers are dropped then. Values are added without
     * OkHttp's ASCII check.
     */
    static Headers responseHeaders(List<Map.Entry<String, String>> headers) {
        // A first pass only detects a Content-Encoding header, case-insensitively, so the second
        // pass can drop the encoding and length headers whatever their position in the list.
        boolean decoded = false;
        for (Map.Entry<String, String> entry : headers) {
            if (
                entry.getKey() != null && entry.getKey().equalsIgnoreCase("Content-Encoding")
            ) {
                decoded = true;
                break;
            }
        }
        Headers.Builder builder = new Headers.Builder();
        for (Map.Entry<String, String> entry : headers) {
            String name = entry.getKey();
            if (name == null || entry.getValue() == null) continue;
            // Dropping Content-Length stops OkHttp from expecting the compressed byte count.
            // Example: a gzip body with Content-Length 1000 would otherwise claim 1000 bytes for a
            // longer decoded stream.
            if (
                decoded &&
                (name.equalsIgnoreCase("Content-Encoding") ||
                    name.equalsIgnoreCase("Content-Length"))
            ) continue;
            // addUnsafeNonAscii keeps server values that contain non-ASCII characters;
            // Headers.Builder.add would throw on them.
            builder.addUnsafeNonAscii(name, entry.getValue());
        }
        return builder.build();
    }

    /**
     * Checks a redirect against the download policy; returns null when it may be followed.
     */
    static IOException redirectError(String fromUrl, String toUrl) {
        // Binds the policy to DownloadService's current static options.
        return redirectError(
            fromUrl,
            toUrl,
            DownloadService.httpsOnly,
            DownloadService.isAllowHttpsToHttpRedirect()
        );
    }

    /** Same check with the policy options passed in. */
    static IOException redirectError(
        String fromUrl,
        String toUrl,
        boolean httpsOnly,
        boolean allowHttpsToHttp
    ) {
        HttpUrl target = toUrl == null ? null : HttpUrl.parse(toUrl);
        // A missing or unparseable Location is reported as an error and is not followed.
        if (target == null) return new IOException("Invalid redirect location");
        if (httpsOnly && !target.isHttps()) {
            // With httpsOnly set, any non-HTTPS target is refused, even when the redirect starts
            // from plain HTTP.
            return new IOException(CapgoUpdater.httpsOnlyMessage(toUrl));
        }
        HttpUrl from = fromUrl == null ? null : HttpUrl.parse(fromUrl);
        // Otherwise only a downgrade is checked: HTTPS to HTTP is blocked unless allowed, and HTTP
        // to HTTP passes. An unparseable from URL skips this check.
        if (from != null && from.isHttps() && !target.isHttps() && !allowHttpsToHttp) {
            return new DownloadService.BlockedRedirectException();
        }
        return null;
    }

    // --- Transport lifecycle ---

    /**
     * Starts the HttpEngine transport once.
     * Safe to call repeatedly; any failure leaves the plugin on OkHttp.
     */
    static void init(Context context, Logger logger) {
        // Fast path without the lock. The synchronized overload repeats its own checks, so a race
        // here only costs a redundant call.
        if (transport != null || !enabled) return;
        // Stays 0 when the extension version cannot be read, which still passes on API 34 and
        // above.
        int extensionVersion = 0;
        try {
            extensionVersion = sExtensionVersion();
        } catch (RuntimeException ignored) {
            // An unreadable extension version counts as none.
        }
        init(context, logger, Build.VERSION.SDK_INT, extensionVersion, HttpEngineTransport::create);
    }

    static synchronized void init(
        Context context,
        Logger logger,
        int apiLevel,
        int extensionVersion,
        TransportFactory factory
    ) {
        // When the engine is disabled, this returns before setting initialized, so a later init
        // after re-enabling can still start the engine.
        if (initialized || !enabled) return;
        initialized = true;

        if (!isHttpEngineAvailable(apiLevel, extensionVersion)) {
            debug(logger, "HttpEngine not available (API " + apiLevel + "), downloads stay on OkHttp");
            return;
        }

        try {
            // Prefers the application context, because the transport lives for the whole process;
            // it falls back to the given context when getApplicationContext returns null.
            transport =
                factory.create(
                    context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context,
                    logger
                );
            debug(logger, "HttpEngine ready, HTTP/3 enabled for bundle downloads");
        } catch (RuntimeException | LinkageError e) {
            transport = null;
            if (logger != null) {
                logger.warn("HttpEngine failed to start, downloads stay on OkHttp: " + e.getMessage());
            }
        }
    }

    static Transport transport() {
        return transport;
    }

    /** Starts the cooldown during which downloads skip the engine. */
    static void suspendAfterStall(long nowNanos) {
        // Example: a stall at time t keeps isSuspended true until t plus 60 000 ms, counted in
        // nanoseconds. A second stall restarts the window from its own time. The deadline is
        // written before stalledOnce, so a reader that sees the flag also sees the deadline.
        suspendedUntilNanos = nowNanos + TimeUnit.MILLISECONDS.toNanos(STALL_COOLDOWN_MS);
        stalledOnce = true;
    }

    static boolean isSuspended(long nowNanos) {
        // Compares by subtraction, so wrap-around of System.nanoTime values does not invert the
        // result.
        return stalledOnce && nowNanos - suspendedUntilNanos < 0;
    }

    private static volatile long suspendedUntilNanos;
    /** Whether any stall has happened yet; until then suspendedUntilNanos is unset. */
    private static volatile boolean stalledOnce;

    /** Tests only: reset the process-wide transport state. */
    static synchronized void resetForTest() {
        // suspendedUntilNanos is not cleared: with stalledOnce false, isSuspended ignores it until
        // the next stall.
        transport = null;
        initialized = false;
        stalledOnce = false;
        synchronized (OPTION_LOCK) {
            enabled = true;
            configured = false;
        }
    }

    // --- Interceptor ---

    /**
     * Tagged requests take the engine path instead of proceeding down the chain; an engine
     * stall falls back to `chain.proceed` in the same call.
     */
    static final class EngineInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Reads the volatile field once, so the null check and execute use the same instance.
            Transport current = transport;
            if (current != null && shouldUseEngine(request)) {
                try {
                    // Only EngineStalledException is caught; any other IOException from the engine
                    // reaches the caller without a retry.
                    return current.execute(
                        request,
                        chain.connectTimeoutMillis(),
                        chain.readTimeoutMillis(),
                        chain.call()
                    );
                } catch (EngineStalledException e) {
                    // Suspend the engine for a while, then recover through OkHttp in this
                    // same call.
                    suspendAfterStall(System.nanoTime());
                    Logger logger = DownloadService.logger();
                    if (logger != null) {
                        logger.warn("HttpEngine stalled, download moved to OkHttp: " + e.getMessage());
                    }
                    // chain.proceed hands the request to the next interceptor, so this interceptor
                    // is not entered again and the retry cannot loop back to the engine.
                    Response recovery = chain.proceed(request);
                    logProtocol("OkHttp", recovery.protocol().toString(), request.url(), recovery.code());
                    return recovery;
                }
            }
            Response response = chain.proceed(request);
            // Only tagged downloads are logged, which keeps other plugin requests out of the
            // protocol log.
            if (request.tag(Download.class) != null) {
                logProtocol("OkHttp", response.protocol().toString(), request.url(), response.code());
            }
            return response;
        }
    }

    /** Thrown when the engine makes no progress on a request. */
    static final class EngineStalledException extends SocketTimeoutException {

        /**
         * Because it extends SocketTimeoutException, a stall that escapes this class still looks
         * like an ordinary timeout to callers that catch that type.
         */
        EngineStalledException(String message) {
            super(message);
        }
    }

    /**
     * Lets callers pass a null logger.
     */
    private static void debug(Logger logger, String message) {
        if (logger != null) logger.debug(message);
    }
}
