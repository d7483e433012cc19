/*
 * The updater's messages that the download transport shares.
 */
package ee.talteza.capacitor_updater;

final class CapgoUpdater {

    private CapgoUpdater() {}

    /** The error text when httpsOnly refuses a non-HTTPS URL. */
    static String httpsOnlyMessage(String url) {
        return "Only HTTPS URLs are allowed when httpsOnly is set: " + url;
    }
}
