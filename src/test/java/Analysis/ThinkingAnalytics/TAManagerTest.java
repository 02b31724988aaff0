/*
 * Robolectric tests for TAManager, TAStorage and TAConstant, run against a ThinkingAnalyticsSDK
 * that records each call's method, event and properties and keeps a user profile. start resets the
 * static state by reflection, sets channel 3 through the game.channel property, clears recorded
 * native calls and starts AppActivity, whose onResume calls TAManager.appResume. Each test calls
 * reporters, idles the main looper so queued work runs, and compares the recorded calls as JSON
 * text.
 */
package Analysis.ThinkingAnalytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Global.GlobalConfig;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import nativegame.NativeGame;
import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TAManagerTest {
    // Robolectric's clock (read by TAManager and DateUtils.isToday) is set to today's date; new Date() reads the real one
    private static final long MIN = 60000, MIDNIGHT, NOON;
    static {
        // MIDNIGHT is today's 00:00 in the default zone, with seconds and milliseconds kept from
        // now; NOON is 720 minutes later, at 12:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        MIDNIGHT = c.getTimeInMillis();
        NOON = MIDNIGHT + 720 * MIN;
    }
    private ActivityController<AppActivity> activity;

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // For a Map field, null clears the existing map instead of replacing it, so the field
        // never becomes null.
        if (value == null && f.getType() == Map.class) ((Map<?, ?>) f.get(null)).clear();
        else f.set(null, value);
    }

    /**
     * Resets TAManager's init flag, SDK and stored data, the cached channel and the SDK's
     * instances, so each test starts as a fresh app run.
     */
    @Before
    public void start() throws Exception {
        set(TAManager.class, "mIsInit", false);
        set(TAManager.class, "mTASDKInstance", null);
        set(TAManager.class, "mTAData", null);
        set(TAConstant.class, "kChannel", 0);
        set(ThinkingAnalyticsSDK.class, "sInstances", null);
        // Channel 3 is what appLaunch's setOnce reports as mk_channel.
        System.setProperty("game.channel", "3");
        NativeGame.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * The shared SDK for GlobalConfig's app id and server url; the tests read its recorded calls
     * and user profile.
     */
    private static ThinkingAnalyticsSDK sdk() {
        return ThinkingAnalyticsSDK.sharedInstance(TDConfig.getInstance(RuntimeEnvironment.getApplication(),
                GlobalConfig.getTAAppID(), GlobalConfig.getTAServerUrl()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the properties of each call of that method ("track" gives "event{...}"), in order, as JSON
    private static List<String> calls(String method) {
        List<String> out = new ArrayList<>();
        for (ThinkingAnalyticsSDK.Call c : sdk().calls()) {
            // Calls without an event, such as user_set, give only the properties, e.g.
            // {"mk_coins":150}.
            if (c.method.equals(method)) out.add((c.event == null ? "" : c.event) + c.properties);
        }
        return out;
    }

    /**
     * Lets expected JSON be written with single quotes: {'a':1} becomes {"a":1}.
     */
    private static String q(String s) {
        return s.replace('\'', '"');
    }

    /**
     * The preferences file the tests check TAStorage's values in; mode 0 is private.
     */
    private static SharedPreferences taData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TAData.xml", 0);
    }

    @Test
    public void appLaunch() throws Exception {
        TAManager.appLaunch(true, 2, 5, 100);
        idle();
        List<ThinkingAnalyticsSDK.Call> calls = sdk().calls();
        // A first launch makes three calls: user_setOnce, user_set and the mk_app_start track.
        assertEquals(3, calls.size());
        JSONObject once = calls.get(0).properties, set = calls.get(1).properties;
        assertEquals("user_setOnce", calls.get(0).method);
        // The Date values change with each run, so they are taken out before the rest is compared
        // as text.
        assertTrue(once.remove("mk_first_game_time") instanceof Date);
        assertEquals(q("{'mk_channel':3,'mk_is_previous':false}"), once.toString());
        assertEquals("user_set", calls.get(1).method);
        assertTrue(set.remove("mk_last_game_time") instanceof Date);
        assertEquals(q("{'mk_unlock_level':5,'mk_language':2,'mk_coins':100}"), set.toString());
        assertEquals(List.of(q("mk_app_start{'is_first_time':true,'is_resume':false}")), calls("track"));
        SharedPreferences p = taData();
        // Read with defaults that differ from the expected values, so each check proves the value
        // was written.
        assertFalse(p.getBoolean("mIsTAFirstLaunched", true));
        assertEquals(2, p.getInt("mTAGameLanguage", 0));
        assertEquals(5, p.getInt("mTAUnlockLevel", 0));
        assertEquals(100, p.getInt("mTACoins", 0));
        assertTrue(p.getLong("mTALastGameTime", 0) > 0);
    }

    @Test
    public void levelEnd() throws Exception {
        // Noon keeps every call of the test on the same day of the Robolectric clock.
        SystemClock.setCurrentTimeMillis(NOON);
        TAManager.appLaunch(true, 2, 5, 100);
        TAManager.levelEnd(1, 7, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -1, 0, 3, 0, 0, 80, 6, 12, 0);
        TAManager.levelEnd(1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 1, 90, 6, 0, 1);
        idle();
        List<String> sets = calls("user_set");
        // Only the first levelEnd adds a user_set, with level 6 and coins 80. The second passes
        // 90, yet the stored coins stay 80. Zero arguments are left out of each mk_level_end.
        assertEquals(q("{'mk_unlock_level':6,'mk_coins':80}"), sets.get(1));
        assertEquals(2, sets.size());
        assertEquals(q("[mk_level_end{'level_type':1,'level_id':7,'use_booster_1':2,'end_status':-1,'used_moves':12}, "
                + "mk_level_end{'level_type':1,'level_id':8,'streak_win_type':2,'streak_win_stage':3,'shuffle':1,"
                + "'ab_level':1,'super_rainbow':1}]"), calls("track").subList(1, 3).toString());
        assertEquals(6, taData().getInt("mTAUnlockLevel", 0));
        assertEquals(80, taData().getInt("mTACoins", 0));
    }

    @Test
    public void laterLaunchesSendOnlyChanges() throws Exception {
        SystemClock.setCurrentTimeMillis(NOON);
        // A launch that is not the first sends setOnce once, with mk_is_previous true. Later
        // launches set only what differs from the stored values: the repeat sends nothing, and 100
        // to 150 sends only mk_coins.
        TAManager.appLaunch(false, 2, 5, 100);
        TAManager.appLaunch(false, 2, 5, 100);
        TAManager.appLaunch(false, 2, 5, 150);
        // a language of 0 counts as not recorded: sent each time
        TAManager.appLaunch(false, 0, 5, 150);
        TAManager.appLaunch(false, 0, 5, 150);
        idle();
        assertEquals(1, calls("user_setOnce").size());
        assertTrue(calls("user_setOnce").get(0).contains(q("'mk_is_previous':true")));
        List<String> sets = calls("user_set");
        // subList skips the first launch's full user_set.
        assertEquals(q("[{'mk_coins':150}, {'mk_language':0}, {'mk_language':0}]"), sets.subList(1, sets.size()).toString());
    }

    @Test
    public void resumeFilter() throws Exception {
        // The launch is at 23:50 on the day before, ten minutes before today's midnight, so the
        // resume at 00:10 falls on a new day.
        SystemClock.setCurrentTimeMillis(MIDNIGHT - 10 * MIN);
        TAManager.appLaunch(true, 2, 5, 100);
        idle();
        // a start on an earlier day does not hold back a resume
        SystemClock.setCurrentTimeMillis(MIDNIGHT + 10 * MIN);
        activity.pause().resume();
        TAManager.appLaunch(true, 2, 5, 100);
        idle();
        // Of the resumes at 00:30, 00:41 and 00:50, after the launch at 00:10, the expected list
        // allows only one recorded start.
        for (int m : new int[] {30, 41, 50}) {
            SystemClock.setCurrentTimeMillis(MIDNIGHT + m * MIN);
            activity.pause().resume();
        }
        List<Boolean> resumes = new ArrayList<>();
        for (ThinkingAnalyticsSDK.Call c : sdk().calls()) {
            if ("mk_app_start".equals(c.event)) resumes.add(c.properties.optBoolean("is_resume"));
        }
        // The first false is the 23:50 launch, so the resume from setup in start recorded nothing.
        // Then come the 00:10 resume, the 00:10 launch and one later resume.
        assertEquals(List.of(false, true, false, true), resumes);
    }

    @Test
    public void storageKeepsLanguage() {
        TAStorage s = new TAStorage();
        // Fresh preferences read as a first launch.
        assertTrue(s.firstLaunched);
        s.firstLaunched = false;
        s.gameLanguage = 3;
        s.lastGameTime = 7;
        s.videoCompleted = true;
        s.save();
        s.gameLanguage = 0;
        // Saving a language of 0 keeps the stored 3, as the new instance shows; the other fields
        // come back as they were saved.
        s.save();
        TAStorage t = new TAStorage();
        assertFalse(t.firstLaunched);
        assertEquals(3, t.gameLanguage);
        assertEquals(7, t.lastGameTime);
        assertTrue(t.videoCompleted);
    }

    /**
     * Sends one value to all five A/B test reporters and runs the queued work.
     */
    private static void abTests(int v) {
        TAManager.abTestStart(v);
        TAManager.abTestLevel(v);
        TAManager.abTestLevelStyle(v);
        TAManager.abTestEvent(v);
        TAManager.abTestEvent2(v);
        idle();
    }

    @Test
    public void abTestSentOnChange() throws Exception {
        TAManager.init(RuntimeEnvironment.getApplication());
        abTests(1);
        // A repeated value is not sent again.
        abTests(1);
        abTests(2);
        set(TAManager.class, "mTAData", null); // as after a restart: the values come from TAData.xml
        // After the restart the stored 2 still counts, so the only user_set calls are five with 1
        // and five with 2.
        abTests(2);
        List<String> expected = new ArrayList<>();
        for (int v = 1; v <= 2; v++) {
            for (String k : new String[] {"", "_level", "_level_style", "_event", "_event2"}) {
                expected.add(q("{'mk_ab_test" + k + "':" + v + "}"));
            }
        }
        assertEquals(expected, calls("user_set"));
    }

    @Test
    public void channelIsNotCachedWhileZero() {
        System.setProperty("game.channel", "0");
        // A channel of 0 is not cached, so the next read asks the native game again; 7 is cached,
        // so the 9 is never read.
        assertEquals(0, TAConstant.getChannel());
        System.setProperty("game.channel", "7");
        assertEquals(7, TAConstant.getChannel());
        System.setProperty("game.channel", "9");
        assertEquals(7, TAConstant.getChannel());
        // Two of the three reads reached jniGetChannel.
        assertEquals(2, NativeGame.calls("jniGetChannel").size());
    }

    @Test
    public void pay() throws Exception {
        TAManager.init(RuntimeEnvironment.getApplication());
        TAManager.pay(11, true, 1.5f, 4, 0, 9, 2, 100, 50, 0, 0);
        TAManager.pay(12, true, 2.5f, 6, 1, 9, 2, 150, 0, 3, 5);
        // The third pay, passing false, adds to neither money nor times, giving a total of 1.5 +
        // 2.5 = 4.0 over 2 pays. The first-pay fields come from the first call, and
        // mk_last_pay_level 7 comes from the third.
        TAManager.pay(13, false, 0f, 7, 0, 0, 0, 150, 0, 0, 0);
        idle();
        Map<String, Object> p = sdk().userProfile();
        assertEquals(4.0, ((Number) p.get("mk_pay_total")).doubleValue(), 0);
        assertEquals(2, ((Number) p.get("mk_pay_times")).intValue());
        assertEquals(11, p.get("mk_first_pay_product"));
        assertEquals(4, p.get("mk_first_pay_level"));
        assertEquals(7, p.get("mk_last_pay_level"));
        assertEquals(150, p.get("mk_coins"));
        List<String> sets = calls("user_set");
        assertTrue(sets.get(0).contains("mk_coins"));
        // mk_coins goes out in the first user_set only, yet the profile ends at 150.
        assertFalse(sets.get(1).contains("mk_coins") || sets.get(2).contains("mk_coins"));
        List<String> pays = calls("track");
        assertEquals(q("mk_pay{'product_id':11,'is_first_pay':true,'pay_money':1.5,'user_level':4,'pay_scene':2,"
                + "'user_coins':100,'pay_coins':50,'holiday_type':0}"), pays.get(0));
        // The second pay's extra arguments add level_type, level_id and coupon_type to its mk_pay
        // event.
        assertTrue(pays.get(1).contains(q("'level_type':1,'level_id':9,")) && pays.get(1).contains("coupon_type"));
        assertEquals(150, taData().getInt("mTACoins", 0));
    }

    @Test
    public void reportersAndZeroGuards() throws Exception {
        TAManager.init(RuntimeEnvironment.getApplication());
        TAManager.levelStart(1, 2, 0, 3, 0, 0);
        TAManager.tcLevelStart(4, 5, 6, 1, 0, 0, 2);
        TAManager.tcLevelEnd(4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, 1, 0, 5, 0);
        TAManager.dungeonEnd(1, 2, 0, 0, 0f);
        TAManager.dungeonEnd(1, 2, 3, 4, 0.5f);
        TAManager.mergeBuild(1, 2, 3, 4);
        TAManager.mergeAreaUnlock(1, 2, 3, 4);
        // A first argument of 0 to roomCompleted, collectUpgraded, raceBegin or raceEnd tracks
        // nothing; only the call right after each appears.
        TAManager.roomCompleted(0, 1, 1);
        TAManager.roomCompleted(1, 2, 3);
        TAManager.collectUpgraded(0, 1, 1, 1);
        TAManager.collectUpgraded(1, 2, 3, 4);
        TAManager.raceBegin(0, 1, 1);
        TAManager.raceBegin(1, 2, 3);
        TAManager.raceEnd(0, 1, 1, 1);
        TAManager.raceEnd(1, 2, 3, 4);
        TAManager.videoAdCompleted(1, 2, 0);
        TAManager.videoAdCompleted(1, 3, 4);
        // moneyChanged and coinsChanged drop a call whose last value is 0, while a negative -10
        // still goes out.
        TAManager.moneyChanged(true, 5, 0, 0);
        TAManager.moneyChanged(true, 5, 0, 10);
        TAManager.moneyChanged(false, 0, 6, 20);
        TAManager.coinsChanged(true, 1, 0, 0);
        TAManager.coinsChanged(true, 1, 0, -10);
        TAManager.coinsChanged(false, 0, 2, 10);
        // An asset error whose second argument, error_num, is 0 is not reported.
        TAManager.assetErrorReport(1, 0, "a");
        TAManager.assetErrorReport(1, 2, "a");
        TAManager.setUserPropertyInt("p", 1);
        TAManager.setUserPropertyOnceInt("p", 2);
        idle();
        assertEquals(q("[mk_level_start{'level_type':1,'level_id':2,'use_booster_1':3}, "
                + "mk_tc_level_start{'join_num':4,'round_id':5,'level_id':6,'booster_video':1,'use_booster_3':2}, "
                + "mk_tc_level_end{'join_num':4,'round_id':5,'level_id':6,'end_status':1}, "
                + "mk_dungeon_end{'dungeon_status':1,'user_level':2}, "
                + "mk_dungeon_end{'dungeon_status':1,'user_level':2,'bonus_coins':3,'use_coins':4,'pay_money':0.5}, "
                + "mk_merge_build{'map_id':1,'land_id':2,'slot_id':3,'level_id':4}, "
                + "mk_merge_area_unlock{'map_id':1,'land_id':2,'area_id':3,'level_id':4}, "
                + "mk_room_completed{'building_type':1,'building_id':2,'room_id':3}, "
                + "mk_collect_upgrade{'collect_type':1,'join_num':2,'level_num':3,'stage':4}, "
                + "mk_race_begin{'race_type':1,'race_status':2,'round_id':3}, "
                + "mk_race_end{'race_type':1,'race_status':2,'round_id':3,'ranking':4}, "
                + "mk_video_completed{'video_scene':1,'today_completed':2}, "
                + "mk_video_completed{'video_scene':1,'today_completed':3,'level_type':4}, "
                + "mk_money_consume{'money_consume':5,'money':10}, mk_money_bonus{'money_bonus':6,'money':20}, "
                + "mk_coins_consume{'consume_scene':1,'coins':-10}, mk_coins_bonus{'bonus_scene':2,'coins':10}, "
                + "mk_asset_error{'asset_error':1,'error_num':2,'asset_name':'a'}]"), calls("track").toString());
        // videoAdCompleted sets mk_is_video_completed once. setUserPropertyOnceInt records {'p':2}
        // but leaves the profile's p at the 1 set before it.
        assertEquals(q("[{'mk_is_video_completed':true}, {'p':2}]"), calls("user_setOnce").toString());
        assertEquals(1, sdk().userProfile().get("p"));
    }
}
