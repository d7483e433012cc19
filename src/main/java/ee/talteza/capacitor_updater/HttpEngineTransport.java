/*
 * Runs a tagged download on Android's HttpEngine and returns an OkHttp Response whose body streams
 * the engine's data, so callers see the same types as on the OkHttp path. execute builds a
 * UrlRequest tied to a fresh EngineCall and blocks in awaitResponse until headers arrive. It then
 * converts the headers with Http3 helpers and wraps a BodyStream that fetches one chunk each time
 * its buffer runs dry. Callbacks run on one daemon thread and post events to a per-call queue. The
 * caller's thread polls that queue, checking OkHttp cancellation and the stall watchdog between
 * polls, and one Liveness shared by all calls lets recent progress anywhere arm the watchdog.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

/**
 * Download transport on the platform HttpEngine (QUIC and HTTP/2 enabled), used on API 34+
 * and on API 31+ with SDK extension 7. Redirects are checked against the plugin policy
 * through [Http3], and callbacks are turned into a blocking response with a stall watchdog.
 */
final class HttpEngineTransport implements Http3.Transport {

    /**
     * Subdirectory of the no-backup files directory, used as the engine's storage path.
     */
    static final String STORAGE_DIR = "capgo_httpengine";
    /**
     * Budget for the engine's disk cache. HTTP_CACHE_DISK_NO_HTTP keeps HTTP responses, and so the
     * bundles themselves, out of that cache.
     */
    private static final long STORAGE_BYTES = 1024L * 1024L;
    /**
     * Size of the single direct buffer that each BodyStream reuses for every engine read.
     */
    private static final int READ_BUFFER_BYTES = 32 * 1024;
    /**
     * Poll slice that bounds how late cancellation and stalls are noticed; with STALL_MS at 500, a
     * stall is caught between 500 and about 550 ms.
     */
    private static final long POLL_MS = 50;

    /** Hard ceiling on waiting for response headers. */
    static final long MAX_HEADER_WAIT_MS = 10 * 60 * 1000L;

    /** Time of the last engine callback, shared by all calls of this transport. */
    static final class Liveness {

        /**
         * Updated from the callback thread and read by waiting threads.
         */
        private final AtomicLong lastNanos = new AtomicLong();
        /**
         * False until the first callback, because a lastNanos of 0 is not a real nanoTime reading.
         */
        private volatile boolean seen;

        void mark() {
            // The timestamp is written before seen, so a reader that sees seen true also reads a
            // real time.
            lastNanos.set(System.nanoTime());
            seen = true;
        }

        boolean seen() {
            return seen;
        }

        long lastNanos() {
            return lastNanos.get();
        }
    }

    private final HttpEngine engine;
    private final Executor callbackExecutor;
    /**
     * One instance per transport, so callbacks for any concurrent or earlier download count as
     * engine progress for the watchdog.
     */
    private final Liveness liveness = new Liveness();

    private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
        this.engine = engine;
        this.callbackExecutor = callbackExecutor;
    }

    /** @throws IllegalStateException when the engine storage directory cannot be created. */
    static Http3.Transport create(Context context, Logger logger) {
        // getNoBackupFilesDir keeps engine state out of Android backups.
        File storage = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
        // An existing directory is reused. When mkdirs fails, the exception is caught by
        // Http3.init, and downloads stay on OkHttp.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IllegalStateException(
                "cannot create " + storage.getAbsolutePath()
            );
        }
        // QUIC and HTTP/2 are both enabled; the engine negotiates with each server, and the result
        // shows up in logProtocol.
        HttpEngine engine = new HttpEngine.Builder(context)
            .setStoragePath(storage.getAbsolutePath())
            .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
            .setEnableQuic(true)
            .setEnableHttp2(true)
            .build();
        // One daemon thread delivers every callback of every request in order and does not keep
        // the process alive.
        ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "capgo-httpengine");
            thread.setDaemon(true);
            return thread;
        });
        return new HttpEngineTransport(engine, callbackExecutor);
    }

    @Override
    public Response execute(
        Request request,
        int connectTimeoutMs,
        int readTimeoutMs,
        Call originCall
    ) throws IOException {
        // Each request gets its own EngineCall with its own event queue; only the Liveness is
        // shared across the transport.
        EngineCall engineCall = new EngineCall(
            request.url().toString(),
            originCall,
            liveness,
            Http3.STALL_MS
        );
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(
            request.url().toString(),
            callbackExecutor,
            engineCall
        );
        // Always GET, because Http3.shouldUseEngine admits only bodiless GETs.
        builder.setHttpMethod("GET");
        Headers headers = request.headers();
        // Copies every header of the request as it reached this interceptor.
        for (int i = 0; i < headers.size(); i++) {
            builder.addHeader(headers.name(i), headers.value(i));
        }
        UrlRequest urlRequest = builder.build();
        // start stores the UrlRequest before starting it, so cancel, called from the waiting
        // thread, can reach it.
        engineCall.start(urlRequest);

        UrlResponseInfo info = engineCall.awaitResponse(
            headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs)
        );

        // May be null or empty; logProtocol then prints unknown and protocolFor reports HTTP/1.1.
        String alpn = info.getNegotiatedProtocol();
        Http3.logProtocol("HttpEngine", alpn, request.url(), info.getHttpStatusCode());

        // Converted through Http3, so a decoded body loses its Content-Encoding and Content-Length
        // headers.
        Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
        String contentType = responseHeaders.get("Content-Type");
        String contentLength = responseHeaders.get("Content-Length");
        // -1 tells OkHttp the length is unknown. That is the case whenever Content-Length was
        // absent, dropped for a decoded body, or unparseable.
        long length = -1;
        if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException ignored) {
                // Length stays unknown.
            }
        }

        String statusText = info.getHttpStatusText();
        Request finalRequest = request;
        String finalUrl = info.getUrl();
        // Example: a request redirected to a CDN host ends with info.getUrl() returning the CDN
        // URL, and the Response reports that as its request. An unparseable final URL keeps the
        // original request.
        if (finalUrl != null && !finalUrl.equals(request.url().toString())) {
            // Reflect the URL reached after followed redirects.
            HttpUrl parsed = HttpUrl.parse(finalUrl);
            if (parsed != null) {
                finalRequest = request.newBuilder().url(parsed).build();
            }
        }
        // No body data is requested here; the first engine read happens when the caller first
        // reads the stream.
        InputStream body = engineCall.bodyStream(readTimeoutMs);
        return new Response.Builder()
            .request(finalRequest)
            .protocol(Http3.protocolFor(alpn))
            .code(info.getHttpStatusCode())
            .message(statusText != null ? statusText : "")
            .headers(responseHeaders)
            .body(ResponseBody.create(
                Okio.buffer(Okio.source(body)),
                contentType != null ? MediaType.parse(contentType) : null,
                length
            ))
            .build();
    }

    /** Turns engine failures into IOExceptions like OkHttp's. */
    static IOException translate(HttpException error) {
        // Only NetworkException carries an error code; other HttpException types become a plain
        // IOException with the cause attached.
        if (error instanceof NetworkException) {
            NetworkException networkError = (NetworkException) error;
            return networkError(
                networkError.getErrorCode(),
                error.getMessage(),
                error
            );
        }
        return new IOException("HttpEngine request failed: " + error.getMessage(), error);
    }

    /**
     * Maps HttpEngine's NetworkException codes onto java.net exception types.
     * Unknown codes stay IOException.
     */
    static IOException networkError(int errorCode, String message, Throwable cause) {
        // Mapped and unmapped results share this message prefix.
        String description = "HttpEngine request failed: " + message;
        final IOException mapped;
        // Mapping to java.net types lets callers that branch on OkHttp-style exception classes
        // treat engine failures the same way.
        switch (errorCode) {
            case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                mapped = new UnknownHostException(description);
                break;
            case NetworkException.ERROR_TIMED_OUT:
            case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                mapped = new SocketTimeoutException(description);
                break;
            case NetworkException.ERROR_CONNECTION_REFUSED:
                mapped = new ConnectException(description);
                break;
            case NetworkException.ERROR_INTERNET_DISCONNECTED:
            case NetworkException.ERROR_NETWORK_CHANGED:
            case NetworkException.ERROR_CONNECTION_CLOSED:
            case NetworkException.ERROR_CONNECTION_RESET:
            case NetworkException.ERROR_ADDRESS_UNREACHABLE:
            case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
                mapped = new SocketException(description);
                break;
            default:
                // Returns at once with the cause passed to the constructor, so initCause below is
                // not reached.
                return new IOException(description, cause);
        }
        // These java.net types take no cause in their constructors, so the cause is attached
        // afterwards. mapped is new, so initCause runs only once on it.
        if (cause != null) mapped.initCause(cause);
        return mapped;
    }

    /**
     * The budget for the header wait: connect plus read timeout, capped at MAX_HEADER_WAIT_MS.
     * 0 means no finite budget.
     */
    static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
        // Example: 10 000 connect plus 30 000 read gives 40 000 ms, while 400 000 plus 300 000 is
        // capped at 600 000. A timeout of 0 on either side gives 0, and next then waits without a
        // deadline. The long cast keeps two large ints from overflowing.
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) return 0;
        return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + readTimeoutMs);
    }

    /**
     * Adapts the engine's callback contract to blocking calls: callbacks post events to a
     * queue that the waiting thread polls, with cancellation and stall checks in between.
     */
    static final class EngineCall implements UrlRequest.Callback {

        /**
         * Sentinel event for onSucceeded, compared by identity in BodyStream.
         */
        private static final Object SUCCEEDED = new Object();

        private final String url;
        private final Call call;
        private final Liveness liveness;
        private final long stallNanos;
        /**
         * Unbounded, so offer never blocks the callback thread. BodyStream keeps at most one
         * engine read outstanding.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        private volatile UrlRequest request;
        /** Set when a redirect is refused, before the request is canceled. */
        private volatile IOException redirectError;
        /** The URL the request currently targets after followed redirects. */
        private volatile String currentUrl;

        /**
         * stallMs is converted once to nanoseconds, so checkStall compares nanoTime differences
         * directly.
         */
        EngineCall(String url, Call call, Liveness liveness, long stallMs) {
            this.url = url;
            this.currentUrl = url;
            this.call = call;
            this.liveness = liveness;
            this.stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
        }

        /**
         * Uses a private Liveness, so the header watchdog stays disarmed until this call's own
         * callbacks mark progress.
         */
        EngineCall(String url, Call call) {
            this(url, call, new Liveness(), Http3.STALL_MS);
        }

        void start(UrlRequest urlRequest) {
            request = urlRequest;
            urlRequest.start();
        }

        @Override
        public void onRedirectReceived(
            UrlRequest urlRequest,
            UrlResponseInfo info,
            String newLocationUrl
        ) {
            // Marks liveness before the policy check, so a redirect counts as progress even when
            // it is refused.
            liveness.mark();
            // Checked against currentUrl rather than url, so each hop of a chain is judged against
            // the hop before it.
            IOException blocked = Http3.redirectError(currentUrl, newLocationUrl);
            if (blocked != null) {
                // onCanceled reads this field to report the refusal instead of a generic Canceled
                // error.
                redirectError = blocked;
                urlRequest.cancel();
                return;
            }
            currentUrl = newLocationUrl;
            urlRequest.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest urlRequest, UrlResponseInfo info) {
            liveness.mark();
            // Normally the first event in the queue; awaitResponse consumes it.
            events.offer(new Started(info));
        }

        @Override
        public void onReadCompleted(UrlRequest urlRequest, UrlResponseInfo info, ByteBuffer byteBuffer) {
            liveness.mark();
            // The engine fills the buffer that BodyStream passed to read; BodyStream flips its own
            // reference when this event arrives.
            events.offer(new ReadDone(byteBuffer));
        }

        @Override
        public void onSucceeded(UrlRequest urlRequest, UrlResponseInfo info) {
            liveness.mark();
            events.offer(SUCCEEDED);
        }

        @Override
        public void onFailed(UrlRequest urlRequest, UrlResponseInfo info, HttpException error) {
            liveness.mark();
            // Translated on the callback thread, so the waiting thread only rethrows.
            events.offer(new Failed(HttpEngineTransport.translate(error)));
        }

        @Override
        public void onCanceled(UrlRequest urlRequest, UrlResponseInfo info) {
            // No liveness mark here, so a cancellation never counts as progress.
            IOException blocked = redirectError;
            events.offer(new Failed(blocked != null ? blocked : new IOException("Canceled")));
        }

        /**
         * One blocking slot. Wakes every POLL_MS to check OkHttp cancellation and the stall
         * watchdog; `budgetMs <= 0` has no deadline. Returns null when the budget runs out.
         */
        private Object next(long budgetMs, boolean awaitingHeaders) throws IOException {
            long startWait = System.nanoTime();
            // A budget of 0 or less gets Long.MAX_VALUE as a deadline that is never consulted.
            long deadline = budgetMs > 0
                ? startWait + TimeUnit.MILLISECONDS.toNanos(budgetMs)
                : Long.MAX_VALUE;
            try {
                while (true) {
                    // OkHttp cancellation is noticed only here, so it takes effect within one
                    // POLL_MS slice.
                    if (call != null && call.isCanceled()) {
                        cancel();
                        throw new IOException("Canceled");
                    }
                    // Runs before every poll, so a stall throws however far away the deadline is.
                    checkStall(startWait, awaitingHeaders);
                    long waitFor = POLL_MS;
                    if (budgetMs > 0) {
                        long remaining = TimeUnit.NANOSECONDS.toMillis(
                            deadline - System.nanoTime()
                        );
                        // Remaining time is truncated to whole milliseconds, so less than 1 ms
                        // left already counts as spent; the caller chooses the timeout error.
                        if (remaining <= 0) return null;
                        waitFor = Math.min(waitFor, remaining);
                    }
                    Object event = events.poll(waitFor, TimeUnit.MILLISECONDS);
                    if (event != null) return event;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and cancels the engine request before reporting
                // InterruptedIOException, the type OkHttp uses for interrupted I/O.
                Thread.currentThread().interrupt();
                cancel();
                throw new InterruptedIOException("interrupted");
            }
        }

        /**
         * While waiting for headers, the watchdog is armed only when the shared liveness mark
         * moved within stallNanos before the wait started or since; while reading the body, only
         * while the engine is suspended. Armed, it cancels after stallNanos without progress.
         */
        private void checkStall(long startWait, boolean awaitingHeaders) throws Http3.EngineStalledException {
            long now = System.nanoTime();
            boolean seen = liveness.seen();
            // Before any callback, the wait start stands in for the last progress time.
            long last = seen ? liveness.lastNanos() : startWait;
            boolean engaged;
            if (awaitingHeaders) {
                // Example with stallNanos at 500 ms: a callback 300 ms before the wait began arms
                // the watchdog; one 800 ms before does not, until a new callback arrives during
                // the wait. A first download on an idle engine is therefore not cut off while the
                // engine connects.
                engaged = seen && last - (startWait - stallNanos) >= 0;
            } else {
                // While reading the body, the watchdog acts only during a stall cooldown;
                // otherwise the read timeout alone applies.
                engaged = Http3.isSuspended(now);
            }
            // The clock runs from the later of the last callback and the wait start. Example: with
            // the last callback 200 ms before the wait, reference is startWait, and the stall
            // fires 500 ms into the wait.
            long reference = last - startWait >= 0 ? last : startWait;
            if (engaged && now - reference >= stallNanos) {
                // Cancels the engine request before throwing, so the interceptor's OkHttp retry
                // does not run alongside a live engine download.
                cancel();
                throw new Http3.EngineStalledException(
                    "HttpEngine made no progress for "
                        + TimeUnit.NANOSECONDS.toMillis(now - reference)
                        + " ms on "
                        + url
                );
            }
        }

        /** @throws SocketTimeoutException when no response begins within the budget. */
        UrlResponseInfo awaitResponse(long budgetMs) throws IOException {
            Object event = next(budgetMs, true);
            if (event instanceof Started) {
                return ((Started) event).info;
            }
            // A Failed event, including a refused redirect, surfaces its own exception.
            if (event instanceof Failed) throw ((Failed) event).error;
            // Only a spent budget reaches this point, so the request is canceled before the
            // timeout is reported.
            cancel();
            throw new SocketTimeoutException(
                "HttpEngine timeout waiting for response headers from " + url
            );
        }

        /** Returns a stream that blocks per read and ends on the callback's outcome. */
        InputStream bodyStream(int readTimeoutMs) {
            return new BodyStream(readTimeoutMs);
        }

        void cancel() {
            UrlRequest current = request;
            // A null request means start was never called; the isDone check skips requests that
            // have already finished.
            if (current != null && !current.isDone()) current.cancel();
        }

        private final class BodyStream extends InputStream {

            private final ByteBuffer buffer;
            private final int readTimeoutMs;
            private boolean closed;
            private boolean done;

            /**
             * The limit starts at zero, so the first read finds nothing remaining and asks the
             * engine for the first chunk.
             */
            BodyStream(int readTimeoutMs) {
                // Allocated once per stream and reused for every chunk; UrlRequest.read expects a
                // direct buffer.
                this.buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
                this.readTimeoutMs = readTimeoutMs;
                ((Buffer) buffer).limit(0);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                // Masks to 0..255, so a 0xFF byte is not mistaken for end of stream.
                return n == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] target, int offset, int length) throws IOException {
                if (closed) throw new IOException("closed");
                // A zero-length read returns 0 without issuing an engine read, as InputStream
                // requires.
                if (length == 0) return 0;
                // Loops so that an empty chunk leads to another engine read rather than a return
                // of 0.
                while (!buffer.hasRemaining()) {
                    // Once done is set, reads return -1 without touching the engine.
                    if (done) return -1;
                    ((Buffer) buffer).clear();
                    // Exactly one engine read is outstanding at a time; the buffer is cleared only
                    // after the previous chunk has been fully consumed.
                    request.read(buffer);
                    // Each chunk gets the full readTimeoutMs. A value of 0 or less waits without
                    // limit, like OkHttp's read timeout of 0.
                    Object event = next(readTimeoutMs, false);
                    // The flip makes the bytes the engine wrote readable, from position 0 up to
                    // where the engine stopped writing.
                    if (event instanceof ReadDone) {
                        ((Buffer) buffer).flip();
                    } else if (event == SUCCEEDED) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                    } else if (event instanceof Failed) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                        throw ((Failed) event).error;
                    } else {
                        // A null from next means the read budget ran out.
                        done = true;
                        ((Buffer) buffer).limit(0);
                        cancel();
                        throw new SocketTimeoutException("HttpEngine read timeout");
                    }
                }
                // Hands out at most what the current chunk holds. Example: a 32 KiB chunk read in
                // 8 KiB requests takes four calls before the engine is asked again.
                int count = Math.min(length, buffer.remaining());
                buffer.get(target, offset, count);
                return count;
            }

            @Override
            public int available() {
                // Reports only bytes already in the current chunk and never blocks.
                return buffer.remaining();
            }

            @Override
            public void close() {
                if (closed) return;
                closed = true;
                // Closing before the body ends cancels the engine request; after a normal end
                // there is nothing left to cancel.
                if (!done) cancel();
            }
        }

        /**
         * The event wrappers let one queue carry headers, body chunks and failures, which the
         * readers tell apart with instanceof.
         */
        private static final class ReadDone {
            final ByteBuffer buffer;

            ReadDone(ByteBuffer buffer) {
                this.buffer = buffer;
            }
        }

        /**
         * Carries the header info to awaitResponse.
         */
        private static final class Started {
            final UrlResponseInfo info;

            Started(UrlResponseInfo info) {
                this.info = info;
            }
        }

        /**
         * Carries an already translated IOException, so the readers throw it unchanged.
         */
        private static final class Failed {
            final IOException error;

            Failed(IOException error) {
                this.error = error;
            }
        }
    }
}
