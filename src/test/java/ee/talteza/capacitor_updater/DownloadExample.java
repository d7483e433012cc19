/*
 * A start that does the plugin's part: it hands a Logger to DownloadService, starts Http3 and
 * downloads each URL of -Durls through one OkHttpClient with Http3.EngineInterceptor, printing one
 * line a URL. Its name keeps it out of the plain test run:
 *   mvn -q test -Dtest=DownloadExample -Durls=<url>,<url>,...
 * Under Robolectric the engine is the stand-in of stubs/.
 */
package ee.talteza.capacitor_updater;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() {
        ShadowLog.stream = System.out;
        Logger logger = new Logger("DownloadExample");
        DownloadService.setLogger(logger);
        Http3.init(RuntimeEnvironment.getApplication(), logger);
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Http3.EngineInterceptor())
            .build();
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty()) continue;
            try {
                Request request = Http3.markDownload(new Request.Builder().url(url)).build();
                try (Response response = client.newCall(request).execute()) {
                    long bytes = response.body().source().readAll(Okio.blackhole());
                    System.out.println(
                        url + " -> HTTP " + response.code() + ", " + response.protocol() + ", "
                            + response.request().url() + ", " + bytes + " bytes"
                    );
                }
            } catch (Exception e) {
                System.out.println(url + " -> " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
