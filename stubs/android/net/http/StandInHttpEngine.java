/*
 * Stand-in for Android's HttpEngine under Robolectric: the device's network stack is not there, so
 * each UrlRequest hands its HTTP work to OkHttp. Only newUrlRequestBuilder does work; the other
 * members throw UnsupportedOperationException.
 */
package android.net.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

public final class StandInHttpEngine extends HttpEngine {

    /**
     * The client every request runs on. It follows no redirect itself, so each hop reaches
     * onRedirectReceived, and it trusts what the JVM trusts; a test may replace it, for example to
     * trust a loopback TLS server.
     */
    public static volatile OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build();

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
        return new StandInUrlRequest.Builder(url, executor, callback);
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLConnection openConnection(URL url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BidirectionalStream.Builder newBidirectionalStreamBuilder(
        String url,
        Executor executor,
        BidirectionalStream.Callback callback
    ) {
        throw new UnsupportedOperationException();
    }
}
