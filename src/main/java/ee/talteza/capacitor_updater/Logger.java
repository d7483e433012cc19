/*
 * The plugin's logger as Http3 and HttpEngineTransport use it: every message goes to
 * android.util.Log under the tag given to the constructor.
 */
package ee.talteza.capacitor_updater;

import android.util.Log;

final class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    void debug(String message) {
        Log.d(tag, message);
    }

    void warn(String message) {
        Log.w(tag, message);
    }
}
