package app.consent;

/**
 * Told by ConsentManager how the consent flow goes.
 */
public interface ConsentListener {
    // for the first-time form: it has loaded and can be shown with showLoadedConsentForm
    void onConsentFormLoaded();

    // for the form that changes consent: it is preloaded and requestAndShowForm shows it at once
    void onReconsentFormLoaded();

    // for the flow: no more consent is needed now, and the status can be read
    void onConsentResolved();
}
