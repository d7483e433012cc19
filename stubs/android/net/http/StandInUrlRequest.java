/*
 * Stand-in for Android's HttpEngine under Robolectric: one UrlRequest of StandInHttpEngine. Its
 * blocking I/O runs through OkHttp on a thread of its own, and every callback goes through the
 * executor it was given, in order. Redirects wait for followRedirect; a gzip body is handed back
 * decoded while the headers stay as the server sent them, as the real engine does. Members that
 * HttpEngineTransport does not call throw UnsupportedOperationException.
 */
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

final class StandInUrlRequest extends UrlRequest {

    private final Executor executor;
    private final Callback callback;
    private final String method;
    private final Headers headers;
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-url-request");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean done = new AtomicBoolean();
    /** The URL that send requests next: the first URL, then the last redirect target reported. */
    private volatile String url;
    private volatile Call call;
    private volatile Response response;
    private volatile UrlResponseInfo info;

    private StandInUrlRequest(Builder builder) {
        this.executor = builder.executor;
        this.callback = builder.callback;
        this.method = builder.method;
        this.headers = builder.headers.build();
        this.url = builder.url;
    }

    @Override
    public void start() {
        io.execute(this::send);
    }

    @Override
    public void followRedirect() {
        io.execute(this::send);
    }

    @Override
    public void read(ByteBuffer buffer) {
        io.execute(() -> {
            if (done.get()) return;
            try {
                if (response.body().source().read(buffer) == -1) {
                    finish(() -> callback.onSucceeded(this, info));
                } else {
                    deliver(() -> callback.onReadCompleted(this, info, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        // Ended first, so a hop that send starts from now on sees it and stops.
        finish(() -> callback.onCanceled(this, info));
        Call current = call;
        if (current != null) current.cancel();
    }

    @Override
    public boolean isDone() {
        return done.get();
    }

    /** Sends the current hop and reports a redirect or the start of the final response. */
    private void send() {
        if (done.get()) return;
        try {
            call = StandInHttpEngine.client.newCall(
                new Request.Builder().url(url).headers(headers).method(method, null).build()
            );
            if (done.get()) return;
            Response received = call.execute();
            info = new Info(received);
            String location = received.header("Location");
            if (received.isRedirect() && location != null) {
                received.close();
                HttpUrl target = received.request().url().resolve(location);
                String next = target != null ? target.toString() : location;
                url = next;
                deliver(() -> callback.onRedirectReceived(this, info, next));
                return;
            }
            response = received;
            deliver(() -> callback.onResponseStarted(this, info));
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        int code = e instanceof UnknownHostException ? NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
            : e instanceof SocketTimeoutException ? NetworkException.ERROR_TIMED_OUT
            : e instanceof ConnectException ? NetworkException.ERROR_CONNECTION_REFUSED
            : NetworkException.ERROR_OTHER;
        finish(() -> callback.onFailed(this, info, new Failure(e, code)));
    }

    /** Delivers the request's one final callback, unless it has already ended. */
    private void finish(Step step) {
        if (!done.compareAndSet(false, true)) return;
        Response current = response;
        if (current != null) current.close();
        io.shutdown();
        deliver(step);
    }

    private void deliver(Step step) {
        executor.execute(() -> {
            try {
                step.run();
            } catch (Exception e) {
                // A callback that throws becomes an IllegalStateException on the executor's
                // thread; HttpEngine instead ends the request through onFailed with a
                // CallbackException.
                throw new IllegalStateException(e);
            }
        });
    }

    private interface Step {
        void run() throws Exception;
    }

    /** A failed request, with the NetworkException code of its kind of error. */
    private static final class Failure extends NetworkException {

        private final int code;

        Failure(IOException cause, int code) {
            super(cause.toString(), cause);
            this.code = code;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public boolean isImmediatelyRetryable() {
            // Always false in this stub; HttpEngine's NetworkException answers this from the kind
            // of error.
            return false;
        }
    }

    /** What one hop received, with the headers as the server sent them. */
    private static final class Info extends UrlResponseInfo {

        private final String url;
        private final int code;
        private final String message;
        private final String protocol;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();

        Info(Response response) {
            url = response.request().url().toString();
            code = response.code();
            message = response.message();
            protocol = response.protocol().toString();
            // The network response keeps the Content-Encoding and Content-Length that OkHttp
            // drops when it decodes a gzip body.
            Headers sent = response.networkResponse().headers();
            for (int i = 0; i < sent.size(); i++) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(sent.name(i), sent.value(i)));
            }
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public int getHttpStatusCode() {
            return code;
        }

        @Override
        public String getHttpStatusText() {
            return message;
        }

        @Override
        public String getNegotiatedProtocol() {
            return protocol;
        }

        @Override
        public HeaderBlock getHeaders() {
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    return headers;
                }

                @Override
                public Map<String, List<String>> getAsMap() {
                    // HttpEngine's HeaderBlock also gives a map of names to values; this stub only
                    // supports getAsList.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public List<String> getUrlChain() {
            // HttpEngine returns the URLs of the redirect chain here; this stub throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    static final class Builder extends UrlRequest.Builder {

        private final String url;
        private final Executor executor;
        private final Callback callback;
        private final Headers.Builder headers = new Headers.Builder();
        private String method = "GET";

        Builder(String url, Executor executor, Callback callback) {
            this.url = url;
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public Builder setHttpMethod(String value) {
            method = value;
            return this;
        }

        @Override
        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        @Override
        public UrlRequest build() {
            return new StandInUrlRequest(this);
        }

        /**
         * Unlike HttpEngine's builder, which stores these settings, each setter from here to the
         * end of Builder throws.
         */
        @Override
        public Builder setCacheDisabled(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder setPriority(int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            // No upload provider can be set, and send builds every hop with a null body, so unlike
            // HttpEngine no request body is ever sent.
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder setDirectExecutorAllowed(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder bindToNetwork(android.net.Network network) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder setTrafficStatsTag(int tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder setTrafficStatsUid(int uid) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public String getHttpMethod() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HeaderBlock getHeaders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCacheDisabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectExecutorAllowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPriority() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getStatus(StatusListener listener) {
        throw new UnsupportedOperationException();
    }
}
