/*
 * Stand-in for Android's HttpEngine under Robolectric, which has no native Cronet: this shadow of
 * HttpEngine.Builder lets the builder's setters run as they are and makes build() return a
 * StandInHttpEngine. It is listed under shadows= in src/test/resources/robolectric.properties.
 */
package android.net.http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected HttpEngine build() {
        return new StandInHttpEngine();
    }
}
