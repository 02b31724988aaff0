/*
 * Robolectric tests of the asset pack manager, which fetches packs through a fake AssetPackManager
 * whose packs are folders under the assetpacks.dir property. It reports to the native game through
 * jniCallbackAssetDidLoadInfo, jniCallbackAssetUpdated and jniCallbackAssetCompleted.
 * BCAssetManager holds its cache and its listener and alert flags in static fields, so setUp
 * replaces them by reflection before each activity starts. Callbacks pass through the main looper
 * and then the game thread, so tests step both with runUntil, syncGL and settle before reading the
 * recorded native calls.
 */
package IxriDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import nativegame.NativeGame;
import org.cocos2dx.cpp.AppActivity;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BCAssetManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File packs;

    @Before public void setUp() throws Exception {
        packs = tmp.newFolder();
        // Each test gets its own empty pack folder. Clearing mobileData makes every test start off
        // mobile data unless it sets the property itself.
        System.setProperty("assetpacks.dir", packs.getPath());
        System.clearProperty("assetpacks.mobileData");
        set("m_assetInfoCacheDic", new HashMap<String, AssetInfo>());
        set("m_isListenerRegistered", false);
        set("m_isDisplayingConfirmationAlert", false);
        // The activity is built after the static state is reset, and the native log is cleared
        // afterwards, so startup calls are not counted.
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeGame.clear();
    }

    static void set(String field, Object value) throws Exception {
        Field f = BCAssetManager.class.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because every field set here is static.
        f.set(null, value);
    }

    long pack(String name, int... sizes) throws Exception {
        File dir = new File(packs, name);
        dir.mkdirs();
        // Files f0, f1, … hold sizes[i] zero bytes each, and the returned sum is the pack total
        // that reports should show.
        for (int i = 0; i < sizes.length; i++) Files.write(new File(dir, "f" + i).toPath(), new byte[sizes[i]]);
        return Arrays.stream(sizes).sum();
    }

    // Runs the main looper one task at a time, letting the game thread take each callback.
    static void runUntil(String call, int count) throws Exception {
        // The loop fails after 5000 rounds. When the looper is idle it sleeps 2 ms so background
        // work can post more tasks.
        for (int i = 0; NativeGame.calls(call).size() < count; i++) {
            assertTrue(call, i < 5000);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else { shadowOf(Looper.getMainLooper()).runOneTask(); syncGL(); }
        }
    }

    static void syncGL() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A marker task queued on the game thread counts down the latch, so waiting up to 5
        // seconds lets tasks queued before it take their turn.
        AppActivity.sharedInstance().runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void settle() throws Exception {
        // Used where no callback count is awaited: it drains every ready main-looper task and then
        // the game thread.
        shadowOf(Looper.getMainLooper()).idle();
        syncGL();
    }

    // "status:bytes" of each jniCallbackAssetUpdated
    static String updates() {
        StringBuilder s = new StringBuilder();
        // args[3] is the running byte count, so level2 reads 2:8000 after f0 and f1.
        for (NativeGame.Call c : NativeGame.calls("jniCallbackAssetUpdated")) s.append(c.args[1]).append(':').append(c.args[3]).append(' ');
        return s.toString().trim();
    }

    @Test public void fetchesPackForTheGame() throws Exception {
        // The three files add up to a total of 15000 bytes.
        long total = pack("level2", 3000, 5000, 7000);
        BCAssetManager.requestAssetPack("level2", false);
        runUntil("jniCallbackAssetCompleted", 1);
        assertArrayEquals(new Object[] {"level2", total, 0L}, NativeGame.calls("jniCallbackAssetDidLoadInfo").get(0).args);
        // The pack gets one report at 0 bytes and one per file with the running sum 3000, 8000 and
        // 15000, then a final one at 15000 with status 3.
        assertEquals("1:0 2:3000 2:8000 2:15000 3:15000", updates());
        Object[] done = NativeGame.calls("jniCallbackAssetCompleted").get(0).args;
        // The completed call carries status 8 and the total twice. args[1] is the install folder,
        // which holds f2 with its 7000 bytes.
        assertEquals(Arrays.asList(8, total, total), Arrays.asList(done).subList(2, 5));
        assertEquals(7000, new File((String) done[1], "f2").length());
        assertEquals(done[1], BCAssetManager.getAssetPackReadyLocation("level2"));

        // Asked for at the next start, the installed pack is reported completed again.
        set("m_assetInfoCacheDic", new HashMap<String, AssetInfo>());
        // The installed pack completes again without any new update call, since updates() still
        // lists only the first five.
        BCAssetManager.requestAssetPack("level2", false);
        runUntil("jniCallbackAssetCompleted", 2);
        assertEquals("1:0 2:3000 2:8000 2:15000 3:15000", updates());

        // A late failure (the pack is gone) leaves the completed pack as it is.
        for (File f : new File(packs, "level2").listFiles()) f.delete();
        new File(packs, "level2").delete();
        BCAssetManager.requestAssetPack("level2", false);
        settle();
        // No update call is added and the cached status stays 8.
        assertEquals(5, NativeGame.calls("jniCallbackAssetUpdated").size());
        assertEquals(8, BCAssetManager.getCachedAssetInfo("level2").getStatus());

        BCAssetManager.requestAssetPack("nope", false);
        // An unknown pack gives a sixth update with status 4, zero sizes and code 12.
        runUntil("jniCallbackAssetUpdated", 6);
        assertEquals(Arrays.asList("nope", 4, 0L, 0L, 12), Arrays.asList(NativeGame.calls("jniCallbackAssetUpdated").get(5).args).subList(0, 5));
    }

    @Test public void mobileDataAsksOnceThenCompletes() throws Exception {
        System.setProperty("assetpacks.mobileData", "true");
        pack("p", 10, 20);
        BCAssetManager.requestAssetPack("p", false);
        // The second update carries status 7 and comes with one confirmation dialog.
        runUntil("jniCallbackAssetUpdated", 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil("jniCallbackAssetCompleted", 1);
        assertEquals("1:0 7:0 2:10 2:30 3:30", updates());
        // The dialog count stays at one, so the confirmation is not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void silentPackInProgressIsNotFetchedTwice() throws Exception {
        System.setProperty("assetpacks.mobileData", "true");
        pack("p", 10, 20, 30);
        BCAssetManager.requestAssetPack("p", true);
        runUntil("jniCallbackAssetUpdated", 2);
        // Repeating the silent request while the pack waits at status 7 sends no report and starts
        // no second fetch.
        BCAssetManager.requestAssetPack("p", true);
        settle();
        assertEquals("1:0 7:0", updates());
        // No dialog was shown for either silent request.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        System.clearProperty("assetpacks.mobileData"); // back on Wi-Fi
        runUntil("jniCallbackAssetCompleted", 1);
        // Once off mobile data the fetch resumes by itself, reporting after f0 at 10 and
        // completing at 60.
        assertEquals("1:0 7:0 2:10 3:60", updates());
    }

    @Test public void errorCodes() throws Exception {
        // Pairs of raw code and expected mapped code, read two at a time.
        int[] map = {0, 0, -1, 4, -2, 12, -3, 9, -4, 6, -5, 2, -6, 10, -7, 1, -10, 7, -13, 3, -14, 5, -15, 14, -100, 8, -8, 100};
        for (int i = 0; i < map.length; i += 2) assertEquals(map[i + 1], ErrorCodeMapper.mapErrorCode(map[i]));

        String[] msgs = {"-6: x", "failed (-7) x", "code -7: (-3)", ")-3(", "(-8)", null};
        // Each message is thrown as the fetch failure. "code -7: (-3)" gives 9, the mapping of -3
        // rather than -7. "(-8)" gives 23 even though mapErrorCode(-8) is 100, and null also gives
        // 23.
        int[] codes = {10, 1, 9, 23, 23, 23};
        for (int i = 0; i < msgs.length; i++) {
            String msg = msgs[i];
            set("m_assetPackManager", new AssetPackManager(AppActivity.sharedInstance()) {
                @Override public Task<AssetPackStates> fetch(List<String> names) {
                    return Tasks.forException(new Exception(msg));
                }
            });
            AssetInfo info = new AssetInfo("e" + i);
            BCAssetManager.doRequestAssetPack(info);
            settle();
            assertEquals(msg, codes[i], info.getErrorCode());
            assertEquals(4, info.getStatus());
            // A null message is replaced by the default failure text.
            assertEquals(msg == null ? "Fetch asset failed!" : msg, info.getErrorMessage());
        }
    }

    @Test public void updateFromStateMapsStatusAndSizes() {
        // mapped[s] is the status for raw state s. Only state 5 sets error code 1 and the download
        // failure text; the raw error -7 never shows. Because info is reused, state 6 proves that
        // both are cleared again.
        int[] mapped = {0, 1, 2, 3, 8, 4, 5, 7, 0, 7};
        AssetInfo info = new AssetInfo("p");
        for (int s = 0; s < 10; s++) {
            info.updateFromState(new AssetPackState("p", s, -7, 5, 0));
            assertEquals(mapped[s], info.getStatus());
            assertEquals(s == 5 ? 1 : 0, info.getErrorCode());
            assertEquals(s == 5 ? "Download asset failed!" : null, info.getErrorMessage());
        }
        // Unknown state 42 falls back to 7, as states 6 and 9 do.
        info.updateFromState(new AssetPackState("p", 42, 0, 0, 0));
        assertEquals(7, info.getStatus());

        info.updateFromState(new AssetPackState("p", 2, 0, 40, 100));
        assertTrue(info.isSizeKnown());
        // A later total of 0 updates neither size: the total stays 100 and the downloaded bytes
        // stay 40 instead of 70.
        info.updateFromState(new AssetPackState("p", 2, 0, 70, 0));
        assertEquals(100, info.getTotalBytes());
        assertEquals(40, info.getBytesDownloaded());
        // State 6 resets the downloaded bytes to 0 but keeps the total.
        info.updateFromState(new AssetPackState("p", 6, 0, 70, 0));
        assertEquals(0, info.getBytesDownloaded());
        assertEquals(100, info.getTotalBytes());
    }

    @Test public void listenerReportsChangesProgressAndFailures() throws Exception {
        AssetInfo info = new AssetInfo("p");
        // The listener only reports packs it finds in the cache.
        BCAssetManager.cacheAssetInfo(info);
        CountDownLatch gate = new CountDownLatch(1); // holds the game thread
        // Blocks the game thread until the gate opens or 5 seconds pass.
        AppActivity.sharedInstance().runOnGLThread(() -> { try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        BCAssetManager.m_listener.onStateUpdate(new AssetPackState("p", 1, 0, 0, 0));
        Thread.sleep(50);
        assertTrue(NativeGame.calls("jniCallbackAssetUpdated").isEmpty()); // it waits for the game thread
        gate.countDown();
        // pack, status, total, silenced -> reports so far
        String[] steps = {"q 2 0 0", "p 3 0 0", "p 3 100 0", "p 3 100 0", "p 2 100 1", "p 2 100 0", "p 2 100 1", "p 5 100 1", "p 5 100 1"};
        // Uncached pack q is dropped, and identical repeats are dropped (steps 3 and 6) except in
        // state 5 (step 8). A silenced update is still told when its status changes (step 4), and
        // unsilencing an unchanged state reports it (step 5).
        int[] reported = {1, 2, 3, 3, 4, 5, 5, 6, 7};
        for (int i = 0; i < steps.length; i++) {
            String[] s = steps[i].split(" ");
            info.setSilenced(s[3].equals("1"));
            BCAssetManager.m_listener.onStateUpdate(new AssetPackState(s[0], Integer.parseInt(s[1]), 0, 1, Long.parseLong(s[2])));
            settle();
            assertEquals(steps[i], reported[i], NativeGame.calls("jniCallbackAssetUpdated").size());
        }
        info.setSilenced(true);
        // A silenced state 7 shows no dialog, while an unsilenced state 9 shows one.
        BCAssetManager.m_listener.onStateUpdate(new AssetPackState("p", 7, 0, 1, 100));
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        info.setSilenced(false);
        BCAssetManager.m_listener.onStateUpdate(new AssetPackState("p", 9, 0, 1, 100));
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
