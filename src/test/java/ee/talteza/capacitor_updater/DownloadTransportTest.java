/*
 * Drives the download transport end to end: an OkHttpClient carrying Http3.EngineInterceptor
 * fetches from a local HTTPS MockWebServer, and under Robolectric the engine it reaches is
 * StandInHttpEngine, which runs each request on its own OkHttp client. Http3 and DownloadService
 * keep static state, so setUp resets Http3 and installs the logger before each test, and tearDown
 * puts the DownloadService options back to their defaults. Most tests call Http3.init first,
 * because without it no transport exists and downloads stay on OkHttp. Results are read from the
 * response and from the Logger lines under TAG, gathered by logs().
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.StandInHttpEngine;
import android.net.http.UrlRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs of the download transport, run as the plugin joins them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTransportTest {

    /**
     * Both the Logger tag and the filter in logs(), so assertions see only the lines this class's
     * Logger wrote.
     */
    private static final String TAG = "DownloadTransportTest";
    /**
     * A single certificate for "localhost", which the server presents and both clients trust;
     * without that trust the TLS handshake with MockWebServer fails on either path.
     */
    private static final HeldCertificate LOCALHOST = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .build();
    private static final HandshakeCertificates SERVER_TLS = new HandshakeCertificates.Builder()
        .heldCertificate(LOCALHOST)
        .build();
    private static final HandshakeCertificates CLIENT_TLS = new HandshakeCertificates.Builder()
        .addTrustedCertificate(LOCALHOST.certificate())
        .build();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Logger logger = new Logger(TAG);
    private final MockWebServer server = new MockWebServer();
    /**
     * Built in setUp; the timeouts test swaps in a copy with short timeouts.
     */
    private OkHttpClient client;

    @Before
    public void setUp() throws IOException {
        // Http3 keeps its started transport, enabled flag and stall suspension across tests, so
        // each test starts from no engine.
        Http3.resetForTest();
        DownloadService.setLogger(logger);
        // HTTPS matters here: the engine path is only taken for tagged HTTPS GETs, as
        // taggedHttpsGetsGoThroughTheEngineAndTheRestThroughOkHttp shows.
        server.useHttps(SERVER_TLS.sslSocketFactory(), false);
        server.start();
        client = new OkHttpClient.Builder()
            .sslSocketFactory(CLIENT_TLS.sslSocketFactory(), CLIENT_TLS.trustManager())
            .addInterceptor(new Http3.EngineInterceptor())
            .build();
        // Engine requests run on this static client, not on the client above, so it needs the same
        // trust; newBuilder copies its settings, keeping redirects off so each hop still reaches
        // the engine's redirect callback.
        StandInHttpEngine.client = StandInHttpEngine.client.newBuilder()
            .sslSocketFactory(CLIENT_TLS.sslSocketFactory(), CLIENT_TLS.trustManager())
            .build();
    }

    @After
    public void tearDown() throws IOException {
        // Reset here because refusedRedirectsReachTheCaller sets httpsOnly, and static options
        // would otherwise leak into later tests.
        DownloadService.setLogger(null);
        DownloadService.httpsOnly = false;
        DownloadService.setAllowHttpsToHttpRedirect(false);
        server.shutdown();
    }

    /**
     * Joins the messages with newlines. Some tests compare the whole text exactly, so any extra
     * log line under TAG breaks them.
     */
    private String logs() {
        return ShadowLog.getLogsForTag(TAG).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /**
     * markDownload tags the request; untagged requests never go through the engine.
     */
    private Response download(String path) throws IOException {
        return client.newCall(Http3.markDownload(new Request.Builder().url(server.url(path))).build()).execute();
    }

    // --- Jobs ---

    @Test
    public void explicitOptionWinsAndDisabledEngineStaysOff() throws IOException {
        // The explicit setEnabled(false) wins over the saved true restored next, so the engine
        // stays off.
        Http3.setEnabled(false);
        Http3.restoreSavedOption(true);
        assertFalse(Http3.isEnabled());
        // With the engine disabled, init creates no transport and the download is logged as going
        // via OkHttp.
        Http3.init(context, logger);
        assertNull(Http3.transport());
        server.enqueue(new MockResponse().setBody("off"));
        download("/off").close();
        assertTrue(logs().contains("via OkHttp (HTTP 200) localhost/off"));

        // The reverse case: an explicit true beats a saved false, and init then starts a
        // transport.
        Http3.setEnabled(true);
        Http3.restoreSavedOption(false);
        assertTrue(Http3.isEnabled());
        Http3.init(context, logger);
        assertNotNull(Http3.transport());
    }

    @Test
    public void engineStartsOnceWithStorageUnderNoBackupDir() {
        Http3.init(context, logger);
        Http3.Transport started = Http3.transport();
        // A second init keeps the first transport, and logs() holds a single ready line, so the
        // engine started only once.
        Http3.init(context, logger);
        assertNotNull(started);
        assertEquals(started, Http3.transport());
        assertEquals("HttpEngine ready, HTTP/3 enabled for bundle downloads", logs());
        // The engine's storage directory lives under getNoBackupFilesDir().
        assertTrue(new File(context.getNoBackupFilesDir(), HttpEngineTransport.STORAGE_DIR).isDirectory());
    }

    @Test
    public void taggedHttpsGetsGoThroughTheEngineAndTheRestThroughOkHttp() throws IOException {
        Http3.init(context, logger);
        // No useHttps here, so this server speaks plain HTTP.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("plain"));
        // One response each for the bundle, the POST and the untagged request, all on the HTTPS
        // server.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("ok"));
        try {
            assertEquals("ok", download("/bundle.zip").body().string());
            Request post = Http3.markDownload(new Request.Builder().url(server.url("/post")))
                .post(RequestBody.create(new byte[0], null))
                .build();
            client.newCall(post).execute().close();
            client.newCall(new Request.Builder().url(server.url("/untagged")).build()).execute().close();
            client.newCall(Http3.markDownload(new Request.Builder().url(plain.url("/plain"))).build())
                .execute()
                .close();
        } finally {
            plain.shutdown();
        }
        // Only the tagged GET over HTTPS goes via HttpEngine. The tagged POST and the tagged
        // plain-HTTP GET are logged via OkHttp, and the untagged request logs nothing at all.
        assertEquals(
            String.join(
                "\n",
                "HttpEngine ready, HTTP/3 enabled for bundle downloads",
                "Download protocol h2 via HttpEngine (HTTP 200) localhost/bundle.zip",
                "Download protocol h2 via OkHttp (HTTP 200) localhost/post",
                "Download protocol http/1.1 via OkHttp (HTTP 200) localhost/plain"
            ),
            logs()
        );
    }

    @Test
    public void engineDownloadGivesTheDecodedBodyOfTheFinalUrl() throws IOException {
        Http3.init(context, logger);
        Buffer gzipped = new Buffer();
        // Closing the sink writes the gzip trailer, so the body is complete.
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("bundle bytes");
        }
        // A relative Location; the engine must resolve it against /start.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/final"));
        server.enqueue(new MockResponse()
            .setHeader("Content-Encoding", "gzip")
            .setHeader("Content-Type", "application/zip")
            .setHeader("X-Kept", "yes")
            .setBody(gzipped));

        try (Response response = download("/start")) {
            assertEquals(200, response.code());
            assertEquals(Protocol.HTTP_2, response.protocol());
            // The response's request URL is the final hop, not the URL that was asked for.
            assertEquals(server.url("/final"), response.request().url());
            assertEquals("yes", response.header("X-Kept"));
            // Because the engine hands back the body already decoded, Content-Encoding and
            // Content-Length are dropped, the length becomes unknown (-1), and other headers such
            // as X-Kept stay.
            assertNull(response.header("Content-Encoding"));
            assertNull(response.header("Content-Length"));
            assertEquals(-1, response.body().contentLength());
            assertEquals("application/zip", String.valueOf(response.body().contentType()));
            assertEquals("bundle bytes", response.body().string());
        }
    }

    @Test
    public void refusedRedirectsReachTheCaller() throws IOException {
        Http3.init(context, logger);
        // Port 1 is never reached, because the redirect is refused before any connection to it.
        String target = "http://localhost:1/bundle.zip";
        // Two redirects, one for each of the two downloads below.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", target));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", target));

        // With allowHttpsToHttpRedirect at its default of false, an HTTPS to HTTP hop ends in
        // BlockedRedirectException.
        assertThrows(DownloadService.BlockedRedirectException.class, () -> download("/a"));
        // With httpsOnly also set, the caller gets the httpsOnly message for the target rather
        // than the blocked-redirect error.
        DownloadService.httpsOnly = true;
        IOException refused = assertThrows(IOException.class, () -> download("/b"));
        assertEquals(CapgoUpdater.httpsOnlyMessage(target), refused.getMessage());
    }

    @Test
    public void stalledEngineFallsBackToOkHttpAndCoolsDown() throws IOException {
        Http3.init(context, logger);
        // An idle engine is not cut off while it connects; the next download arms the watchdog.
        server.enqueue(new MockResponse().setHeadersDelay(800, TimeUnit.MILLISECONDS).setBody("first"));
        // This delay outlasts the watchdog, so the engine gives up on /second. The engine request
        // consumes this queued response, and the OkHttp retry of /second gets "fallback".
        server.enqueue(new MockResponse().setHeadersDelay(1500, TimeUnit.MILLISECONDS).setBody("stalled"));
        server.enqueue(new MockResponse().setBody("fallback"));
        // Served to /third through OkHttp, since the engine is still suspended right after the
        // stall.
        server.enqueue(new MockResponse().setBody("cooldown"));

        assertEquals("first", download("/first").body().string());
        assertEquals("fallback", download("/second").body().string());
        assertTrue(Http3.isSuspended(System.nanoTime()));
        assertEquals("cooldown", download("/third").body().string());
        String logs = logs();
        assertTrue(logs, logs.contains("via HttpEngine (HTTP 200) localhost/first"));
        assertTrue(logs, logs.contains("HttpEngine stalled, download moved to OkHttp: HttpEngine made no progress"));
        assertTrue(logs, logs.contains("via OkHttp (HTTP 200) localhost/second"));
        assertTrue(logs, logs.contains("via OkHttp (HTTP 200) localhost/third"));
    }

    // --- Rules the jobs rest on ---

    @Test
    public void engineIsTriedOnlyWhereAvailableAndNeverTwice() {
        // As these cases fix it: API 34 and above always qualifies, API 31 to 33 needs extension
        // level 7 or more, and API 30 never qualifies.
        assertTrue(Http3.isHttpEngineAvailable(34, 0));
        assertTrue(Http3.isHttpEngineAvailable(31, 7));
        assertFalse(Http3.isHttpEngineAvailable(33, 6));
        assertFalse(Http3.isHttpEngineAvailable(30, 7));

        AtomicInteger starts = new AtomicInteger();
        // This overload takes the API level, the extension level and the factory, so availability
        // can be checked without a real device.
        Http3.init(context, logger, 33, 6, (c, l) -> {
            starts.incrementAndGet();
            return null;
        });
        // An unavailable engine means the factory is never called; only the "not available" line
        // is logged.
        assertEquals(0, starts.get());
        assertEquals("HttpEngine not available (API 33), downloads stay on OkHttp", logs());

        // Without this reset, the init calls below would do nothing after the one above.
        Http3.resetForTest();
        Http3.TransportFactory failing = (c, l) -> {
            starts.incrementAndGet();
            throw new IllegalStateException("no engine");
        };
        Http3.init(context, logger, 35, 0, failing);
        // A failed start is not retried: the factory runs once across both calls, and no transport
        // is left.
        Http3.init(context, logger, 35, 0, failing);
        assertEquals(1, starts.get());
        assertNull(Http3.transport());
        // endsWith, because the line from the earlier init is still in the log.
        assertTrue(logs().endsWith("HttpEngine failed to start, downloads stay on OkHttp: no engine"));
    }

    @Test
    public void cooldownSurvivesNanoTimeWrapAround() {
        assertFalse(Http3.isSuspended(System.nanoTime()));
        // The stall time sits just below Long.MAX_VALUE, so stall plus the cooldown overflows to a
        // negative number. Both checks pass only if elapsed time is taken as a difference of
        // nanoTime values, not by comparing absolute values.
        long stall = Long.MAX_VALUE - 1_000;
        Http3.suspendAfterStall(stall);
        assertTrue(Http3.isSuspended(stall + 500));
        assertFalse(Http3.isSuspended(stall + TimeUnit.MILLISECONDS.toNanos(Http3.STALL_COOLDOWN_MS)));
    }

    @Test
    public void protocolForMapsAlpnValues() {
        // Matching ignores case: values starting with h3 or quic map to QUIC, and null or empty
        // map to HTTP_1_1.
        assertEquals(Protocol.QUIC, Http3.protocolFor("h3-29"));
        assertEquals(Protocol.QUIC, Http3.protocolFor("QUIC/1"));
        assertEquals(Protocol.HTTP_2, Http3.protocolFor("H2"));
        assertEquals(Protocol.HTTP_1_0, Http3.protocolFor("http/1.0"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(null));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(""));
    }

    @Test
    public void responseHeadersDropLengthOnlyForDecodedBodies() {
        // The content-encoding entry marks the body as decoded, which drops both it and
        // content-length. The null-named status entry is skipped, and the non-ASCII value "café"
        // must still be kept.
        List<Map.Entry<String, String>> decoded = Arrays.asList(
            new AbstractMap.SimpleEntry<>("content-length", "10"),
            new AbstractMap.SimpleEntry<>("X-Name", "café"),
            new AbstractMap.SimpleEntry<>(null, "status line"),
            new AbstractMap.SimpleEntry<>("CONTENT-ENCODING", "br")
        );
        Headers headers = Http3.responseHeaders(decoded);
        assertEquals(1, headers.size());
        assertEquals("café", headers.get("X-Name"));
        // Without the encoding entry, Content-Length stays, and lookup ignores the case of the
        // name.
        Headers plain = Http3.responseHeaders(decoded.subList(0, 2));
        assertEquals("10", plain.get("Content-Length"));
    }

    @Test
    public void redirectPolicy() {
        // The arguments are from, to, httpsOnly and allowHttpsToHttpRedirect; a null result means
        // the hop may be followed.
        String https = "https://example.com/a";
        String http = "http://example.com/b";
        assertTrue(Http3.redirectError(https, "not a url", false, true).getMessage().contains("Invalid"));
        assertTrue(Http3.redirectError(https, http, false, false) instanceof DownloadService.BlockedRedirectException);
        assertNull(Http3.redirectError(https, http, false, true));
        assertNull(Http3.redirectError(http, http, false, false));
        // httpsOnly refuses an HTTP target even between two HTTP URLs, and even when HTTPS to HTTP
        // redirects are allowed; an HTTPS target passes it.
        assertEquals(CapgoUpdater.httpsOnlyMessage(http), Http3.redirectError(http, http, true, true).getMessage());
        assertNull(Http3.redirectError(http, https, true, false));
    }

    @Test
    public void engineFailuresBecomeJavaNetExceptions() throws IOException {
        // Each engine error code maps to the java.net exception OkHttp callers already handle.
        // ERROR_OTHER gives a plain IOException that keeps the cause.
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_HOSTNAME_NOT_RESOLVED, "m", null) instanceof UnknownHostException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_TIMED_OUT, "m", null) instanceof SocketTimeoutException);
        assertTrue(HttpEngineTransport.networkError(NetworkException.ERROR_CONNECTION_RESET, "m", null) instanceof SocketException);
        Exception cause = new Exception("cause");
        IOException other = HttpEngineTransport.networkError(NetworkException.ERROR_OTHER, "m", cause);
        assertEquals(IOException.class, other.getClass());
        assertEquals(cause, other.getCause());
        IOException generic = HttpEngineTransport.translate(new HttpException("quic", null));
        assertEquals("HttpEngine request failed: quic", generic.getMessage());

        Http3.init(context, logger);
        int closedPort;
        // Closing the socket frees the port, so the download below finds nothing listening there
        // and must end in ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Request request = Http3.markDownload(new Request.Builder().url("https://localhost:" + closedPort + "/")).build();
        assertThrows(ConnectException.class, () -> client.newCall(request).execute());
    }

    @Test
    public void timeouts() throws IOException {
        // The header budget is connect plus read timeout: 10000 + 30000 = 40000 ms.
        assertEquals(40_000, HttpEngineTransport.headerWaitBudgetMs(10_000, 30_000));
        // Two Integer.MAX_VALUE timeouts are capped at MAX_HEADER_WAIT_MS instead of overflowing.
        assertEquals(HttpEngineTransport.MAX_HEADER_WAIT_MS, HttpEngineTransport.headerWaitBudgetMs(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A zero connect timeout gives 0, whatever the read timeout is.
        assertEquals(0, HttpEngineTransport.headerWaitBudgetMs(0, 30_000));

        Http3.init(context, logger);
        // A 150 ms connect and 150 ms read make a 300 ms header budget, well under the 1 s delays
        // below.
        client = client.newBuilder()
            .connectTimeout(150, TimeUnit.MILLISECONDS)
            .readTimeout(150, TimeUnit.MILLISECONDS)
            .build();
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        // Headers arrive at once, but the body waits 1 s, past the 150 ms read timeout.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(1, TimeUnit.SECONDS));
        SocketTimeoutException headers = assertThrows(SocketTimeoutException.class, () -> download("/headers"));
        assertTrue(headers.getMessage(), headers.getMessage().startsWith("HttpEngine timeout waiting for response headers"));
        try (Response response = download("/body")) {
            IOException body = assertThrows(SocketTimeoutException.class, () -> response.body().string());
            assertEquals("HttpEngine read timeout", body.getMessage());
        }
    }

    @Test
    public void cancellingTheCallOrClosingTheBodyCancelsTheEngineRequest() throws Exception {
        Http3.init(context, logger);
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        okhttp3.Call call = client.newCall(Http3.markDownload(new Request.Builder().url(server.url("/slow"))).build());
        // Cancelling after 100 ms must end execute well before the 2 s header delay, so cancel has
        // to reach the engine request.
        Executors.newSingleThreadScheduledExecutor().schedule(call::cancel, 100, TimeUnit.MILLISECONDS);
        long start = System.nanoTime();
        assertThrows(IOException.class, call::execute);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));

        // 1 MiB sent 1 KiB every 50 ms takes about 51 s, so the body is still streaming when it is
        // closed.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1 << 20])).throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        String url = server.url("/large").toString();
        // Driven directly, with Runnable::run as executor, so the callbacks run on the request's
        // own I/O thread.
        HttpEngineTransport.EngineCall engineCall = new HttpEngineTransport.EngineCall(url, null);
        UrlRequest request = new StandInHttpEngine().newUrlRequestBuilder(url, Runnable::run, engineCall).build();
        engineCall.start(request);
        engineCall.awaitResponse(5_000);
        InputStream body = engineCall.bodyStream(5_000);
        body.read();
        body.close();
        // Closing the body after one byte must have ended the engine request.
        assertTrue(request.isDone());
    }
}
