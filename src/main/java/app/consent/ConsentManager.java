/*
 * Tracks a user's privacy consent through the Google User Messaging Platform and answers per-key
 * consent queries. requestConsentUpdate refreshes ConsentInformation. onConsentStatusUpdated then
 * sets formRequired and consentChecked, preloads a first-time form (loadedForm) or a re-consent
 * form (showableForm), and notifies the ConsentListener. showLoadedConsentForm and
 * requestAndShowForm show those forms, and a dismissal without error clears the cached preference
 * values. getConsentState checks a position in the IABTCF vendor-consent string and a provider
 * list in the additional-consent string, both read from the default SharedPreferences. lock guards
 * the flow flags and loadedForm, formLock the re-consent form, and prefsLock the caches.
 */
package app.consent;

import Bigcool2D.Utility.BCSystemMessageHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class ConsentManager
    {
    /**
     * Set when consent is resolved: status 1 or 3, status 2 with no form after a successful
     * update, or a dismissal after which isConsentNotNeeded holds. No code in this class sets it
     * back to false.
     */
    private boolean consentChecked = false;
    private ConsentListener listener =
        null;

    private final Object lock =
        new Object();

    /**
     * Set by onConsentStatusUpdated when the update succeeded or a form is available. While it is
     * false, loadConsentForm does nothing and showFormWhenReady only reports the form as not
     * shown.
     */
    private boolean formRequired = false;
    /**
     * Keeps a second requestConsentUpdate from starting while one is in flight; both update
     * callbacks clear it.
     */
    private boolean infoUpdating = false;
    private ConsentInformation consentInfo =
        null;

    /**
     * Stops loadConsentForm from starting a second load before the first load's callback has run.
     */
    private boolean formLoading = false;
    /**
     * First-time form loaded while status is 2; showLoadedConsentForm shows it and clears it on
     * dismissal, and hasLoadedForm reports it.
     */
    private ConsentForm loadedForm =
        null;

    private final Object formLock =
        new Object();

    /**
     * Spans from the start of a re-consent load in showFormWhenReady to its callback;
     * checkConsentReady reads it so it does not queue a second load.
     */
    private boolean formShowing = false;
    /**
     * Set together with pendingHandler when showFormWhenReady is asked to show; the load callback
     * then passes pendingHandler to showPendingForm.
     */
    private boolean showPending = false;
    private ConsentFormCallback pendingHandler =
        null;
    /**
     * Re-consent form ready to show; hasPendingForm and checkConsentReady report it, and
     * showPendingForm clears it after dismissal.
     */
    private ConsentForm showableForm =
        null;

    private final Object prefsLock =
        new Object();

    /**
     * Cached IABTCF preference strings, null until first read; clearCache resets them.
     */
    private String tcString = null;
    private String vendorConsents = null;
    private String additionalConsent = null;
    /**
     * Provider ids parsed from the additional-consent string, reused for later keys once parsed.
     */
    private ArrayList<String> additionalVendorIds = null;
    /**
     * Per-key results of getPurposeConsent, holding 1 or 2.
     */
    private Map<Integer, Integer> purposeCache = new HashMap<>();
    /**
     * Per-key results of getAdditionalConsentState, including 0 when the string has no provider
     * list.
     */
    private Map<Integer, Integer> vendorCache = new HashMap<>();
    /**
     * Created by enableTestMode. When set, requestConsentUpdate adds its built settings to the
     * request, so enableTestMode must run before the update for the settings to take effect.
     */
    private ConsentDebugSettings.Builder debugSettings =
        null;

    public ConsentManager(
        ConsentListener listener)
        {
        this.listener = listener; }

    /**
     * Returns the cached vendor-consent string, or reads IABTCF_VendorConsents when the consent
     * status is 3. For any other status, or before ConsentInformation exists, it returns null. A
     * missing key is cached as an empty string and is not reread until clearCache. An exception
     * while reading leaves the cache unchanged.
     */
    private String getVendorConsents()
        {
        synchronized(
            prefsLock)
            {
            if (vendorConsents !=
                null)
                return vendorConsents;
            }

        if (consentInfo == null)
            return null;

        if (consentInfo.getConsentStatus()
            == 3)
            {
            try
                {
                Context context =
                    AppActivity.sharedInstance()
                        .getApplicationContext();

                // The package name plus _preferences names the default preferences file, where the
                // IAB TCF keys are read from.
                SharedPreferences preferences =
                    context.getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);

                synchronized(
                    prefsLock)
                    {
                    vendorConsents =
                        preferences.getString(
                            "IABTCF_VendorConsents",
                            ""); }
                }
            catch(
                Exception e)
                { }
            }

        return vendorConsents;
        }

    /**
     * Returns 1 when the vendor-consent string has a character other than '0' at the position
     * mapped from the key. It returns 2 when that character is '0' or the string is too short, and
     * 0 when the key has no mapping or the string is empty or unreadable. Example: key 5 maps to
     * 867, so index 866 is checked, and a 500-character string gives 2. Results 1 and 2 are cached
     * per key; 0 is not cached, so it is recomputed each call.
     */
    private int getPurposeConsent(
        int purposeId)
        {
        try
            {
            synchronized(
                prefsLock)
                {
                if (!purposeCache.isEmpty())
                    {
                    Integer cached =
                        purposeCache.get(
                            purposeId);

                    if (cached != null)
                        return cached;
                    }
                }

            int vendorId =
                getPurposeVendorId(
                    purposeId);

            if (vendorId == 0)
                return 0;

            String vendorConsents =
                getVendorConsents();

            if (!TextUtils.isEmpty(
                vendorConsents))
                {
                int state = 2;

                // Mapped positions count from 1, while charAt counts from 0.
                vendorId -=
                    1;

                 if (vendorId >= 0 &&
                    vendorId < vendorConsents.length() &&
                    vendorConsents.charAt(
                        vendorId) !=
                        '0')
                    state = 1;

                synchronized(
                    prefsLock)
                    {
                    purposeCache.put(
                        purposeId, state); }

                return state;
                }
            }
        catch(Exception e)
            { }

        return 0;
        }

    /**
     * Loads the first-time consent form when one is required and available. Success stores it in
     * loadedForm and calls onConsentFormLoaded. Failure only clears formLoading, so a later
     * requestConsentIfNeeded or a dismissal error can retry.
     */
    private void loadConsentForm()
        {
        if (!formRequired)
            return;

        if (consentInfo == null ||
            formLoading ||
            !consentInfo.isConsentFormAvailable())
            return;

        formLoading = true;

        // Clearing loadedForm first makes hasLoadedForm report false until the new load succeeds.
        synchronized(
            lock)
            {
            loadedForm = null; }

        UserMessagingPlatform.loadConsentForm(
            AppActivity.sharedInstance(),
            new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
            {
            @Override
            public void onConsentFormLoadSuccess(
                ConsentForm consentForm)
                {
                formLoading = false;

                synchronized(
                    lock)
                    {
                    loadedForm = consentForm; }

                if (listener != null)
                    listener.onConsentFormLoaded();
                }
            },
            new UserMessagingPlatform.OnConsentFormLoadFailureListener()
            {
            @Override
            public void onConsentFormLoadFailure(FormError error)
                { formLoading = false; }
            }
        );
        }

    /**
     * Loads the re-consent form into showableForm. With shouldShow, the handler is stored and the
     * load callback shows the form through showPendingForm. Without it, the form is only preloaded
     * and the listener gets onReconsentFormLoaded. When no form is required or none is available,
     * a caller that asked to show gets onFormNotShown at once.
     */
    private void showFormWhenReady(
        boolean shouldShow,
        ConsentFormCallback completionHandler)
        {
        if (!formRequired)
            {
            if (shouldShow &&
                completionHandler != null)
                completionHandler.onFormNotShown();

            return;
            }

        if (consentInfo.isConsentFormAvailable())
            {
            synchronized(
                formLock)
                {
                if (shouldShow)
                    {
                    showPending = true;
                    pendingHandler = completionHandler;
                    }

                // formShowing is true while a load started here is in flight. A later call then
                // only records showPending and its handler and returns, and the running load's
                // callback shows the form. The handler of the latest call that asked to show it
                // is notified.
                if (formShowing)
                    return;

                formShowing = true;
                }

            UserMessagingPlatform.loadConsentForm(
                AppActivity.sharedInstance(),
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
                {
                @Override
                public void onConsentFormLoadSuccess(ConsentForm consentForm)
                    {
                    synchronized(
                        formLock)
                        {
                        formShowing = false;
                        showableForm = consentForm; }

                    // A show request recorded during the load takes precedence over the preload
                    // notification.
                    if (showPending)
                        showPendingForm(
                            pendingHandler);

                    else if (listener != null)
                        listener.onReconsentFormLoaded();
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener()
                {
                @Override
                public void onConsentFormLoadFailure(FormError error)
                    {
                    synchronized(
                        formLock)
                        { formShowing = false; }

                    // On failure, the waiting handler, if any, hears onFormNotShown and the
                    // request is dropped.
                    if (showPending &&
                        pendingHandler != null)
                        pendingHandler.onFormNotShown();

                    showPending = false;
                    }
                }
            );
            }
        else if (
            shouldShow &&
            completionHandler != null)
            completionHandler.onFormNotShown();
        }

    private void onFlowDone()
        { }

    /**
     * Shows showableForm and reports the outcome to completionHandler. If no form is stored,
     * nothing is shown and the handler is not called. A dismissal without error clears the caches
     * so that consent queries reread the preferences.
     */
    private void showPendingForm(
        final ConsentFormCallback completionHandler)
        {
        showPending = false;

        ConsentForm form =
            showableForm;

        if (form != null)
            {
            form.show(
                AppActivity.sharedInstance(),
                new ConsentForm.OnConsentFormDismissedListener()
                {
                @Override
                public void onConsentFormDismissed(FormError formError)
                    {
                    if (formError ==
                        null)
                        {
                        clearCache();

                        if (completionHandler != null)
                            completionHandler.onFormDismissed();
                        }
                    else
                        {
                        if (completionHandler != null)
                            completionHandler.onFormNotShown();
                        }

                    // The shown form is discarded, and a fresh one is preloaded with
                    // showFormWhenReady(false, null) for the next request.
                    synchronized(
                        formLock)
                        { showableForm = null; }

                    showFormWhenReady(
                        false, null);
                    onFlowDone();
                    }
                });
            }
        }

    /**
     * Applies a finished info update. For status 2 it loads the form if one is available;
     * otherwise, after a successful update, it treats consent as resolved. Statuses 1 and 3 mark
     * consent resolved and notify the listener. For status 3 with a form available and key 1 or 2
     * missing, it also preloads a re-consent form. Status 0 changes nothing.
     */
    private void onConsentStatusUpdated(
        boolean failed)
        {
        if (consentInfo.getConsentStatus() ==
            2)
            {
            synchronized(
                lock)
                {
                // After a failed update, formRequired is set only if a form is available. Example:
                // a failure with no form leaves it false, so checkConsentReady later schedules
                // another update.
                if (!failed ||
                    consentInfo.isConsentFormAvailable())
                    formRequired = true;
                }

            if (consentInfo.isConsentFormAvailable())
                loadConsentForm();

            else if (!failed)
                {
                synchronized(
                    lock)
                    { consentChecked = true; }

                if (listener != null)
                    listener.onConsentResolved();
                }
            }
        else if (consentInfo.getConsentStatus() ==
            1 || consentInfo.getConsentStatus() ==
            3)
            {
            synchronized(
                lock)
                {
                if (!failed ||
                    consentInfo.isConsentFormAvailable())
                    formRequired = true;

                consentChecked = true; }

            if (listener != null)
                listener.onConsentResolved();

            if (consentInfo.getConsentStatus() ==
                3 && consentInfo.isConsentFormAvailable() &&
                hasMissingConsent())
                showFormWhenReady(
                    false, null);
            }
        }

    /**
     * Drops every cached string and per-key result, so the next queries read the current
     * preferences.
     */
    private void clearCache()
        {
        synchronized(
            prefsLock)
            {
            tcString = null;
            vendorConsents = null;
            additionalConsent = null;
            additionalVendorIds = null;
            purposeCache.clear();
            vendorCache.clear(); }
        }

    /**
     * Requests a consent info update unless one is running, creating ConsentInformation on first
     * use. After issuing the request, it checks the status ConsentInformation already holds. If
     * that status is 1 or 3, consent is marked resolved and the listener is notified at once, and
     * the update callback may notify it again.
     */
    private void requestConsentUpdate()
        {
        synchronized(
            lock)
            {
            if (infoUpdating)
                return;

            infoUpdating =
                true;
            }

        // Both parameter sets tag the user as not under the age of consent; debug settings are
        // added only after enableTestMode.
        ConsentRequestParameters params =
            (debugSettings != null ?
            new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(debugSettings.build())
                .build() :

            new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build());

        synchronized(
            lock)
            {
            if (consentInfo == null)
                consentInfo =
                    UserMessagingPlatform.getConsentInformation(
                        AppActivity.sharedInstance());
            }

        consentInfo.requestConsentInfoUpdate(
            AppActivity.sharedInstance(),
            params,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener()
            {
            @Override
            public void onConsentInfoUpdateSuccess()
                {
                synchronized(
                    lock)
                    { infoUpdating = false; }

                onConsentStatusUpdated(false);
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener()
            {
            @Override
            public void onConsentInfoUpdateFailure(
                FormError requestConsentError)
                {
                synchronized(
                    lock)
                    { infoUpdating = false; }

                onConsentStatusUpdated(true);
                }
            }
        );

        if (consentInfo.getConsentStatus() ==
            1 || consentInfo.getConsentStatus() ==
            3)
            {
            synchronized(
                lock)
                { consentChecked = true; }

            if (listener != null)
                listener.onConsentResolved();
            }
        }

    /**
     * Applies the same caching and status-3 rule as getVendorConsents to the IABTCF_AddtlConsent
     * string.
     */
    private String getAdditionalConsentString()
        {
        synchronized(
            prefsLock)
            {
            if (additionalConsent !=
                null)
                return additionalConsent;
            }

        if (consentInfo == null)
            return null;

        if (consentInfo.getConsentStatus() ==
            3)
            {

            try
                {
                Context context =
                    AppActivity.sharedInstance()
                        .getApplicationContext();

                SharedPreferences preferences =
                    context.getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);

                synchronized(
                    prefsLock)
                    {
                    additionalConsent =
                        preferences.getString(
                            "IABTCF_AddtlConsent",
                            ""); }
                }
            catch(
                Exception e)
                { }
            }

        return additionalConsent;
        }

    /**
     * Returns 1 when the provider id mapped from the key is in the additional-consent provider
     * list, and 2 when it is not. It returns 0 when the key has no mapping, the string is empty,
     * or the string has no list. Example: for 2~89.1423 the list is [89, 1423], so key 4 (provider
     * 89) gives 1 and key 2 (provider 2878) gives 2.
     */
    private int getAdditionalConsentState(
        int purposeId)
        {
        try
            {
            synchronized(
                prefsLock)
                {
                if (!vendorCache.isEmpty())
                    {
                    Integer cached =
                        vendorCache.get(
                            purposeId);

                    if (cached != null)
                        return cached;
                    }
                }

            int vendorId =
                getAdditionalVendorId(
                    purposeId);

            if (vendorId == 0)
                return 0;

            // Once the list has been parsed, later keys are answered from it without rereading the
            // string; clearCache resets it to null.
            if (additionalVendorIds !=
                null)
                {
                int state = 2;

                synchronized(
                    prefsLock)
                    {
                    if (additionalVendorIds
                        .contains(
                            Integer.toString(vendorId)))
                        state = 1;

                    vendorCache.put(
                        purposeId, state); }

                return state;
                }

            String additionalConsentString =
                getAdditionalConsentString();

            if (TextUtils.isEmpty(
                additionalConsentString))
                return 0;

            // The provider ids follow the first '~' and are separated by '.'.
            String[] parts =
                additionalConsentString.split("~");

            // A string with no '~', or nothing after it, has no provider list, and 0 is cached for
            // this key.
            if (parts != null &&
                parts.length > 1)
                {
                String[] vendorIds =
                    parts[1].split("\\.");

                int state = 2;

                synchronized(
                    prefsLock)
                    {
                    additionalVendorIds =
                        new ArrayList<>(
                            Arrays.asList(vendorIds));

                    if (additionalVendorIds
                        .contains(
                            Integer.toString(vendorId)))
                        state = 1;

                    vendorCache.put(
                        purposeId, state); }

                return state;
                }
            else
                {
                synchronized(
                    prefsLock)
                    { vendorCache.put(
                        purposeId, 0); }
                }
            }
        catch(
            Exception e)
            { }

        return 0;
        }

    /**
     * The vendor-consent result stands if it is 1; otherwise a nonzero additional-consent result
     * replaces it. Example: key 6 with '0' at index 666 gives 2, but if provider 1423 is listed
     * the result becomes 1. Keys with neither mapping return 0.
     */
    public int getConsentState(
        int purposeId)
        {
        int state =
            getPurposeConsent(
                purposeId);

        if (state != 1)
            {
            int addState =
                getAdditionalConsentState(
                    purposeId);

            if (addState != 0)
                state = addState;
            }

        return state;
        }

    /**
     * Returns IABTCF_TCString with the same caching and status-3 rule as getVendorConsents.
     */
    public String getTcString()
        {
        synchronized(
            prefsLock)
            {
            if (tcString !=
                null)
                return tcString;
            }

        if (consentInfo == null)
            return null;

        if (consentInfo.getConsentStatus() ==
            3)
            {
            try
                {
                Context context =
                    AppActivity.sharedInstance()
                        .getApplicationContext();

                SharedPreferences preferences =
                    context.getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);

                synchronized(
                    prefsLock)
                    {
                    tcString =
                        preferences.getString(
                            "IABTCF_TCString",
                            ""); }
                }
            catch(
                Exception e)
                { }
            }

        return tcString;
        }

    // Position in the IABTCF_VendorConsents string checked for the given key.
    public int getPurposeVendorId(
        int purposeId)
        {
        // Any other key returns 0, which getPurposeConsent treats as having no entry.
        switch(purposeId)
            {
            case 1:  return 755;
            case 5:  return 867;
            case 6:  return 667;
            case 7:  return 262;
            case 9:  return 333;
            default: return 0;
            }
        }

    /**
     * True only when keys 1 and 2 both give 1 from getConsentState; hasMissingConsent is its exact
     * negation.
     */
    public boolean hasPersonalizedConsent()
        {
        return (
            getConsentState( 1) == 1 &&
            getConsentState( 2) == 1);
        }

    public boolean hasMissingConsent()
        {
        return (
            getConsentState( 1) != 1 ||
            getConsentState( 2) != 1);
        }

    public boolean isConsentNotRequired()
        {
        synchronized(
            lock)
            {
            return (consentInfo != null &&
                consentInfo.getConsentStatus() ==
                    1);
            }
        }

    public boolean isConsentObtained()
        {
        synchronized(
            lock)
            {
            return (consentInfo != null &&
                consentInfo.getConsentStatus() ==
                    3);
            }
        }

    public boolean hasFullConsent()
        {
        return (
            isConsentObtained() &&
            hasPersonalizedConsent());
        }

    public boolean hasPartialConsent()
        {
        return (
            isConsentObtained() &&
            hasMissingConsent());
        }

    /**
     * Polled readiness check. It returns true only when a re-consent form is already loaded, the
     * status is 3, a form is available and key 1 or 2 is missing. Otherwise it returns false and
     * may schedule work on the UI thread. That work is an info update when no form is required or
     * available, or a form preload when none is loading.
     */
    public boolean checkConsentReady()
        {
        boolean runOnUi;

        synchronized(
            lock)
            {
            runOnUi =
                (!formRequired &&
                (consentInfo == null ||
                !consentInfo.isConsentFormAvailable()));
            }

        if (runOnUi)
            {
            synchronized(
                lock)
                {
                // Skipping while an update runs avoids queuing redundant requests.
                if (infoUpdating)
                    return false;
                }

            AppActivity.sharedInstance()
                .runOnUiThread(
                new Runnable()
                {
                @Override
                public void run()
                    {
                    requestConsentUpdate();
                    }
                });

            return false;
            }

        synchronized(
            lock)
            {
            boolean needsForm =
                (consentInfo != null &&
                consentInfo.getConsentStatus() ==
                    3 && consentInfo
                 .isConsentFormAvailable() &&
                hasMissingConsent());

            if (!needsForm)
                return false;
            }

        boolean loading;

        synchronized(
            formLock)
            {
            if (showableForm !=
                null)
                return true;

            // A load already in flight will fill showableForm, so no second load is queued.
            loading = formShowing;
            }

        if (!loading)
            AppActivity.sharedInstance()
                .runOnUiThread(
                new Runnable()
                {
                @Override
                public void run()
                    {
                    showFormWhenReady(false, null);
                    }
                });

        return false;
        }

    /**
     * True for a first-time form that is required, available and loaded while the status is still
     * 2.
     */
    public boolean hasLoadedForm()
        {
        synchronized(
            lock)
            {
            return (formRequired &&
                consentInfo != null &&
                consentInfo.getConsentStatus() ==
                    2 && consentInfo
                .isConsentFormAvailable() &&
                loadedForm != null);
            }
        }

    public boolean hasPendingForm()
        {
        synchronized(
            formLock)
            { return showableForm != null; }
        }

    /**
     * True only after consent is resolved with status 3 and a form available, the state in which
     * requestAndShowForm can proceed.
     */
    public boolean isConsentFlowFinished()
        {
        synchronized(
            lock)
            {
            if (consentChecked)
                {
                if (consentInfo == null)
                    return false;

                else if (
                    consentInfo.getConsentStatus() ==
                    1)
                    return false;

                else if (
                    consentInfo.getConsentStatus() ==
                        3 &&
                    consentInfo.isConsentFormAvailable())
                    return true;

                return false;
                }
            }

        return false;
        }

    /**
     * Returns true when consent was resolved. It also returns true when a form was required and
     * the status is now 1 or 3, or 2 with no form available. Status 0 or a missing
     * ConsentInformation gives false.
     */
    public boolean isConsentNotNeeded()
        {
        synchronized(
            lock)
            {
            if (consentChecked)
                return true;

            else if (formRequired)
                {
                if (consentInfo != null)
                    {
                    int status = consentInfo.getConsentStatus();

                    if (status == 1 ||
                        status == 3)
                        return true;

                    else if (
                        status == 2 &&
                        !consentInfo.isConsentFormAvailable())
                        return true;
                    }
                }

            return false;
            }
        }

    /**
     * When a form is required and the status is known, it loads the first-time form if the status
     * is 2 and none is loaded. Otherwise it requests an info update, whose callback continues in
     * onConsentStatusUpdated.
     */
    public void requestConsentIfNeeded()
        {
        boolean ready = false;

        if (formRequired)
            {
            if (consentInfo != null &&
                consentInfo.getConsentStatus() != 0)
                ready = true;
            }

        if (ready)
            {
            if (loadedForm == null &&
                consentInfo.getConsentStatus() == 2)
                loadConsentForm();
            }
        else
            {
            requestConsentUpdate(); }
        }

    /**
     * Shows the first-time form and clears loadedForm on dismissal. A dismissal error reports
     * onFormNotShown and starts a new load; a clean dismissal clears the caches and reports
     * onFormDismissed.
     */
    public void showLoadedConsentForm(
        final ConsentFormCallback completionHandler)
        {
        ConsentForm form =
            loadedForm;

        if (form == null)
            {
            if (completionHandler != null)
                completionHandler.onFormNotShown();

            return;
            }

        form.show(
            AppActivity.sharedInstance(),
            new ConsentForm.OnConsentFormDismissedListener()
            {
            @Override
            public void onConsentFormDismissed(FormError formError)
                {
                synchronized(
                    lock)
                    { loadedForm = null; }

                if (formError != null)
                    {
                    if (completionHandler != null)
                        completionHandler.onFormNotShown();

                    loadConsentForm();
                    }
                else
                    {
                    clearCache();

                    if (completionHandler != null)
                        completionHandler.onFormDismissed();
                    }

                // If consent no longer needs a form, it is marked resolved and the listener
                // notified, and a re-consent form is preloaded when keys are still missing.
                if (isConsentNotNeeded())
                    {
                    synchronized(
                        lock)
                        { consentChecked = true; }

                    if (listener != null)
                        listener.onConsentResolved();

                    if (consentInfo
                        .getConsentStatus() ==
                        3 && consentInfo
                        .isConsentFormAvailable() &&
                        hasMissingConsent())
                        showFormWhenReady(
                            false, null);
                    }

                onFlowDone();
                }
            });
        }

    /**
     * Works only after the flow has finished. An already loaded form is shown at once, and a
     * required form is loaded and shown through showFormWhenReady. Otherwise the handler hears
     * onFormNotShown, and an info update starts if none is running.
     */
    public void requestAndShowForm(
        final ConsentFormCallback completionHandler)
        {
        if (!isConsentFlowFinished())
            {
            if (completionHandler != null)
                completionHandler.onFormNotShown();

            return;
            }

        if (showableForm != null)
            {
            showPendingForm(completionHandler);
            return;
            }

        boolean req;
        boolean need;

        synchronized(
            lock)
            {
            req =
                formRequired;

            need =
                (!req && !infoUpdating); }

        if (req)
            showFormWhenReady(
                true, completionHandler);
        else
            {
            if (need)
                requestConsentUpdate();

            if (completionHandler != null)
                completionHandler.onFormNotShown();
            }
        }

    /**
     * Shows a reminder through BCSystemMessageHelper and fills the debug settings used by later
     * updates. Repeated calls reuse one builder, so hashed device ids accumulate; an empty id adds
     * nothing.
     */
    public void enableTestMode(
        String deviceId)
        {
        BCSystemMessageHelper.showMessage(
            "Test: you are enable testing! Remember disable it on release version!!!");

        if (debugSettings == null)
            debugSettings =
                new ConsentDebugSettings.Builder(
                    AppActivity.sharedInstance());

        // The EEA debug geography makes consent required on test devices.
        debugSettings.setDebugGeography(
            ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);

        if (!TextUtils.isEmpty(
            deviceId))
            debugSettings.addTestDeviceHashedId(
                deviceId);
        }

    public void onStart()
        { }

    // Provider id looked up in the additional consent string for the given key.
    public int getAdditionalVendorId(
        int purposeId)
        {
        // Any other key returns 0, which getAdditionalConsentState treats as having no entry.
        switch(purposeId)
            {
            case 2:  return 2878;
            case 3:  return 3234;
            case 4:  return 89;
            case 6:  return 1423;
            default: return 0;
            }
        }
    }
