/*
 * Drives ConsentManager under Robolectric, either through AppActivity start-up (start) or as fresh
 * instances. System properties ump.eea and ump.offline choose the device's region and
 * connectivity, and ConsentForm.setNextAnswer queues what the next shown form answers. Assertions
 * cover both the manager's per-key consent states and what reached the three ad networks, read
 * back through networks(). Every shared static a flow touches is reset before and after each test.
 * Posted callbacks run only when a test drives the main looper, so tests place idle() wherever a
 * result must have arrived.
 */
package app.consent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ads.MediationAds;

import com.google.android.ump.ConsentForm;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nativegame.NativeGame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    /**
     * Additional-consent answer that the tests treat as a full one: with vendor position 755
     * granted it yields state 1 for keys 1 and 2, and true/true/1 at the networks.
     */
    static final String FULL = "2~2878.89~dv.";

    /**
     * Collects callback names in arrival order, so a test can assert whole sequences such as
     * loaded, notShown, loaded.
     */
    static class Recorder implements ConsentListener, ConsentFormCallback {
        final List<String> seen = new ArrayList<>();
        public void onConsentFormLoaded() { seen.add("loaded"); }
        public void onReconsentFormLoaded() { seen.add("reconsent"); }
        public void onConsentResolved() { seen.add("resolved"); }
        public void onFormNotShown() { seen.add("notShown"); }
        public void onFormDismissed() { seen.add("dismissed"); }
    }

    /**
     * Overwrites a private static field by reflection; a static field takes the null receiver, and
     * a wrong name fails with NoSuchFieldException.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs both before and after each test because the cleared values are statics: a property,
     * queued form answer, network consent or ads-init flag left by one test would change the next
     * one's flow.
     */
    @Before
    @After
    public void reset() throws Exception {
        System.clearProperty("ump.eea");
        System.clearProperty("ump.offline");
        ConsentForm.setNextAnswer(null, null, null);
        // With LevelPlay's consent null, Unity's committed values empty and Mintegral's status -1,
        // networks() reads null/null/-1, the baseline the tests compare against.
        setStatic(LevelPlay.class, "consent", null);
        Field f = MetaData.class.getDeclaredField("committedValues");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(null, -1);
        // Cleared so a later start() does not find the ads already initialized or initializing.
        setStatic(MediationAds.class, "initialized", false);
        setStatic(MediationAds.class, "initializing", false);
        NativeGame.clear();
    }

    static void idle() {
        // Robolectric's main looper runs posted tasks only when told; this runs the tasks queued
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ConsentManager start() {
        // Builds the activity through create, start and resume, then idles so the consent flow
        // begun at start-up runs its posted steps before the manager is read.
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return a.getConsentManager();
    }

    /** A vendor consent string with '1' at the given 1-based positions. */
    static String vendors(int length, int... granted) {
        char[] c = new char[length];
        Arrays.fill(c, '0');
        // Position p sets index p - 1, so vendors(5, 2, 4) is "01010"; a position of 0 or one past
        // the length throws ArrayIndexOutOfBoundsException.
        for (int p : granted) c[p - 1] = '1';
        return new String(c);
    }

    static void answer(String vendorConsents, String addtl) {
        // The TC string is "TC-" followed by the additional-consent answer, so a test can predict
        // getTcString(), as the first test does with FULL.
        ConsentForm.setNextAnswer("TC-" + addtl, vendorConsents, addtl);
    }

    /** The networks' consent: LevelPlay, Unity's gdpr.consent, Mintegral's status. */
    static String networks() {
        // Reads LevelPlay/Unity/Mintegral in that order; the tests expect null/null/-1 before any
        // answer, true/true/1 after a full one and false/false/0 after a partial one.
        return LevelPlay.getConsent() + "/" + MetaData.committed("gdpr.consent") + "/"
                + MBridgeSDKFactory.getMBridgeSDK().getConsentStatus();
    }

    @Test
    public void firstTimeFormInTheEeaGivesFullConsentToTheNetworks() {
        System.setProperty("ump.eea", "true");
        // Queued before start(), so the form shown during start-up gives this answer.
        answer(vendors(800, 755), FULL);

        ConsentManager m = start();

        assertTrue(m.isConsentObtained());
        assertEquals(1, m.getConsentState(1));
        assertEquals(1, m.getConsentState(2));
        assertTrue(m.hasFullConsent());
        assertEquals("TC-" + FULL, m.getTcString());
        assertEquals("true/true/1", networks());
    }

    @Test
    public void unansweredFirstFormIsShownOnceThenTheNewFormWaitsForTheGame() {
        System.setProperty("ump.eea", "true");
        // Nothing is queued, so the start-up form gives no answer and the networks keep their
        // reset values.
        ConsentManager m = start();

        assertTrue(m.hasLoadedForm());
        assertFalse(m.isConsentNotNeeded());
        assertEquals("null/null/-1", networks());

        answer(vendors(800, 755), FULL);
        // The form loaded after the unanswered one is shown only here, by the game's call.
        m.showLoadedConsentForm(AppActivity.sharedInstance());
        idle();
        assertEquals("true/true/1", networks());
    }

    @Test
    public void partialAnswerThenPrivacyOptionReadsTheNewAnswer() {
        System.setProperty("ump.eea", "true");
        // Same vendor positions as a full answer but a different additional-consent string, which
        // the asserts show leaves key 2 at state 2 and the networks refused.
        answer(vendors(800, 755), "2~89.3234~dv.");
        ConsentManager m = start();

        assertEquals(2, m.getConsentState(2));
        assertTrue(m.hasPartialConsent());
        assertEquals("false/false/0", networks());
        assertTrue(m.hasPendingForm());
        assertTrue(m.checkConsentReady());

        // the game's privacy option, answered in full this time: the cached 2 must not stay
        answer(vendors(800, 755), FULL);
        m.requestAndShowForm(AppActivity.sharedInstance());
        idle();
        assertEquals(1, m.getConsentState(2));
        assertTrue(m.hasFullConsent());
        assertEquals("true/true/1", networks());
    }

    @Test
    public void vendorPositionAndAdditionalConsentParsing() {
        System.setProperty("ump.eea", "true");
        answer(vendors(800, 756, 667), "2~89~2878");
        ConsentManager m = start();
        // position 755 is 1-based; a granted neighbour does not count; ids after a second '~' neither
        assertEquals(2, m.getConsentState(1));
        assertEquals(2, m.getConsentState(2));
        assertEquals(1, m.getConsentState(4));
        assertEquals(2, m.getConsentState(3));
        assertEquals(1, m.getConsentState(6));
        assertEquals(0, m.getConsentState(8));

        // a string too short for 755 gives 2; key 6's refused position is replaced by its provider
        check(vendors(700), "1~1423", new int[] {1, 2, 6, 1, 2, 2});
        // no '~': no answer for key 2
        check(vendors(800, 755), "1", new int[] {1, 1, 2, 0});
    }

    /** Reads preferences as a fresh manager (empty caches) would: key, state pairs. */
    static void check(String vendorConsents, String addtl, int[] keyStates) {
        Context app = AppActivity.sharedInstance().getApplicationContext();
        // Writes the two IAB TCF keys into the app's default preferences file (package name +
        // "_preferences"); commit() writes synchronously, so the new manager can read them at
        // once.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("IABTCF_VendorConsents", vendorConsents).putString("IABTCF_AddtlConsent", addtl).commit();
        // A new manager has no cached states, so getConsentState reads the values just written; no
        // idle() is needed before reading.
        ConsentManager m = new ConsentManager(new Recorder());
        m.requestConsentIfNeeded();
        // keyStates holds key, expected-state pairs: {1, 2, 6, 1, 2, 2} expects key 1 to give 2,
        // key 6 to give 1 and key 2 to give 2; an odd length throws at the last key.
        for (int i = 0; i < keyStates.length; i += 2)
            assertEquals("key " + keyStates[i], keyStates[i + 1], m.getConsentState(keyStates[i]));
    }

    @Test
    public void failedUpdateThenTestModeMakesTheFormRequired() {
        // Offline, the consent information update fails, so the manager reports consent as neither
        // not-needed nor not-required.
        System.setProperty("ump.offline", "true");
        answer(vendors(800, 755), FULL);
        ConsentManager m = start();
        assertFalse(m.isConsentNotNeeded());
        assertFalse(m.isConsentNotRequired());

        // Turning test mode on posts a toast, checked once the looper has run.
        m.enableTestMode("");
        idle();
        assertEquals("Test: you are enable testing! Remember disable it on release version!!!",
                ShadowToast.getTextOfLatestToast());

        // back online, the game checks again: the debug geography puts the device in the EEA
        System.clearProperty("ump.offline");
        // Answers false while it starts a new request; the answer queued before start() reaches
        // the networks only once the looper idles.
        assertFalse(m.checkConsentReady());
        idle();
        assertTrue(m.hasFullConsent());
        assertEquals("true/true/1", networks());
    }

    @Test
    public void outsideTheEeaTheFlowResolvesAndAdsStartWithStatusZero() throws Exception {
        // No ump properties are set, so the device counts as outside the EEA.
        ConsentManager m = start();
        assertTrue(m.isConsentNotRequired());
        assertTrue(m.isConsentNotNeeded());
        assertFalse(m.isConsentFlowFinished());
        // The ads start without any consent value being passed on: the networks keep their reset
        // values while the native game still receives its first ad event.
        assertEquals("anr_rate_init", NativeGame.await("jniCallbackAdEvent", 1, 10000).args[0]);
        assertEquals("null/null/-1", networks());
    }

    @Test
    public void statusBranchesAndAFormWithNoAnswer() {
        // the program's own manager stays at status 0 (offline); this one shows no form by itself
        System.setProperty("ump.offline", "true");
        start();
        System.clearProperty("ump.offline");
        System.setProperty("ump.eea", "true");
        Recorder r = new Recorder();
        // Its callbacks are recorded in r, and it does nothing until requestConsentIfNeeded.
        ConsentManager m = new ConsentManager(r);
        m.requestConsentIfNeeded();
        idle();
        // status 2: a form loads; shown with no answer it is not shown and a new one loads
        assertTrue(m.hasLoadedForm());
        assertFalse(m.isConsentNotNeeded());
        m.showLoadedConsentForm(r);
        idle();
        assertEquals(Arrays.asList("loaded", "notShown", "loaded"), r.seen);
        assertTrue(m.hasLoadedForm());
        assertFalse(m.isConsentFlowFinished());

        answer(vendors(800), FULL);
        m.showLoadedConsentForm(r);
        idle();
        // subList(3, 6) skips the three callbacks from the unanswered showing.
        assertEquals(Arrays.asList("dismissed", "resolved", "reconsent"), r.seen.subList(3, 6));
        assertTrue(m.isConsentFlowFinished());
        assertFalse(m.hasLoadedForm());

        // status 3 held from before: resolved at once, again on the update, and a form preloaded
        Recorder r3 = new Recorder();
        ConsentManager m3 = new ConsentManager(r3);
        m3.requestConsentIfNeeded();
        // Checked before idle(): this first callback comes from within requestConsentIfNeeded
        // itself.
        assertEquals(Arrays.asList("resolved"), r3.seen);
        idle();
        assertEquals(Arrays.asList("resolved", "resolved", "reconsent"), r3.seen);
        assertTrue(m3.hasPartialConsent());

        // the privacy option asked while that preload still loads: its caller hears the dismissal
        Recorder r4 = new Recorder();
        ConsentManager m4 = new ConsentManager(r4);
        m4.requestConsentIfNeeded();
        // Runs a single queued task instead of idling, leaving the rest of the flow queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        answer(vendors(800), FULL);
        m4.requestAndShowForm(r4);
        idle();
        // The dismissal arrives between the update's resolution and the preload's reconsent
        // callback.
        assertEquals(Arrays.asList("resolved", "resolved", "dismissed", "reconsent"), r4.seen);
    }
}
