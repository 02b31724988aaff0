/*
 * Accepts a consent value and does nothing with it.
 */
package app.ads;

public abstract class NoopConsent {
    public static void setConsent(int consentStatus) { }
}
