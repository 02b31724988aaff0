/*
 * Robolectric tests for FirebaseConfig's fetch, its minimum fetch interval and its typed reads.
 * The remote values come from a properties file named by the remoteconfig.file system property.
 * start resets the FirebaseRemoteConfig singleton and FirebaseConfig's cached instance, clears
 * recorded native calls, writes a default file and starts AppActivity. update then drives one
 * fetch and returns the first argument of the native completion call.
 */
package Analysis.Firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import nativegame.NativeGame;
import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FirebaseConfigTest {
    private static final String DONE = "jniFirebaseConfigUpdateCompleted";
    private File file;

    @Before
    public void start() throws Exception {
        // Clears the private static instance by reflection, so a fetch time left by an earlier
        // test cannot hold this one back.
        java.lang.reflect.Field f = FirebaseRemoteConfig.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        FirebaseConfig.mFIRRemoteInstance = null;
        NativeGame.clear();
        file = File.createTempFile("remoteconfig", ".properties");
        file.deleteOnExit();
        write("ratio=1.5\ncount=42\nname=hello\non=true\nbad=abc\n");
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        System.setProperty("remoteconfig.file", file.getPath());
    }

    // the native game's update(); its answer comes on the GL thread
    private Object update(int count) throws Exception {
        FirebaseConfig.update();
        shadowOf(Looper.getMainLooper()).idle();
        // count is how many completion calls the test expects so far, because recorded calls are
        // only cleared in start; waits up to 5000 ms.
        NativeGame.Call call = NativeGame.await(DONE, count, 5000);
        assertNotNull(call);
        return call.args[0];
    }

    @Test
    public void updateThenRead() throws Exception {
        assertEquals(true, update(1));
        assertEquals(1.5, FirebaseConfig.getDoubleForKey("ratio"), 0);
        assertEquals(42, FirebaseConfig.getLongForKey("count"));
        assertEquals("hello", FirebaseConfig.getStringForKey("name"));
        assertTrue(FirebaseConfig.getBoolForKey("on"));
    }

    @Test
    public void unreadableFileAndBadKeys() throws Exception {
        System.setProperty("remoteconfig.file", file.getPath() + ".missing");
        FirebaseConfig.update();
        shadowOf(Looper.getMainLooper()).idle();
        // a failed fetch answers nothing and does not start the interval
        write("count=7\nbad=abc\n");
        assertEquals(true, update(1));
        // A second completion call within 300 ms would mean the failed fetch had answered after
        // all.
        assertNull(NativeGame.await(DONE, 2, 300));
        assertEquals(7, FirebaseConfig.getLongForKey("count"));
        // A value that is not a number reads as 0, and a missing key gives 0, an empty string or
        // false, by type.
        assertEquals(0, FirebaseConfig.getLongForKey("bad"));
        assertEquals(0, FirebaseConfig.getDoubleForKey("none"), 0);
        assertEquals(0, FirebaseConfig.getLongForKey("none"));
        assertEquals("", FirebaseConfig.getStringForKey("none"));
        assertFalse(FirebaseConfig.getBoolForKey("none"));
    }

    @Test
    public void minimumFetchInterval() throws Exception {
        assertEquals(true, update(1));
        write("count=8\n");
        // Within the interval the answer is false and the earlier 42 stays, even once the file is
        // deleted.
        assertEquals(false, update(2));
        assertEquals(42, FirebaseConfig.getLongForKey("count"));
        file.delete();
        assertEquals(false, update(3));

        // Twelve hours on the Robolectric clock is enough for the next fetch to go through and
        // apply 8.
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        write("count=8\n");
        assertEquals(true, update(4));
        assertEquals(8, FirebaseConfig.getLongForKey("count"));
    }
}
