package app.consent;

/**
 * Told by ConsentManager how a requested form show ended.
 */
public interface ConsentFormCallback {
    // for a form that was not shown, or whose show failed
    void onFormNotShown();

    // for a form the user answered and closed; the consent may have changed
    void onFormDismissed();
}
