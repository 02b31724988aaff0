/*
 * Forwards game events and player-profile changes to the ThinkingAnalytics SDK. Named events go
 * through track, and user properties go through user_set, user_setOnce and user_add. All methods
 * are static and share one SDK instance, created by init, and one TAStorage object. TAStorage
 * keeps the last reported profile values so that several of them are only resent when they change,
 * and it is passed to save() after a change. appLaunch should run first: it initialises the SDK if
 * needed and sets the cool-down state that appResume reads. Most reporters post their work with
 * runOnUiThread, and every SDK call sits in a try block whose exceptions are swallowed, so a
 * failed report is dropped without notice.
 */
package Analysis.ThinkingAnalytics;

import Global.GlobalConfig;

import android.content.Context;
import android.text.format.DateUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.util.Date;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class TAManager
{
    /**
     * Stays null until init builds it. Every reporter checks it for null first, so calls made
     * before init, or after an init whose SDK creation threw, send nothing.
     */
    private static ThinkingAnalyticsSDK mTASDKInstance = null;
    /**
     * Set as soon as init starts, before the SDK is created. Any later init call returns
     * immediately, even if creation threw and mTASDKInstance is still null.
     */
    private static boolean mIsInit = false;
    /**
     * Cached profile values and launch bookkeeping shared by all reporters. It is created by init
     * and recreated by any reporter that finds it null, so no reporter dereferences a null
     * storage.
     */
    private static TAStorage mTAData = null;

    public static void init(Context context)
    {
        if(mIsInit)
            return;
        // Set before the try so the body runs at most once. If getInstance or sharedInstance
        // throws, the exception is swallowed and, since mIsInit is never cleared, the SDK stays
        // null for every later call.
        mIsInit = true;
        mTAData = new TAStorage();
        try
        {
            // The app ID and server URL are read from GlobalConfig at this point. sharedInstance
            // then hands back the SDK object that all reporters share through mTASDKInstance.
            TDConfig config = TDConfig.getInstance(context, GlobalConfig.getTAAppID(), GlobalConfig.getTAServerUrl());
            mTASDKInstance = ThinkingAnalyticsSDK.sharedInstance(config);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * True once init has been entered, even if SDK creation failed. A true result therefore does
     * not mean that events will be sent.
     */
    public static boolean isInit()
    {
        return mIsInit;
    }

    /**
     * Returns the SDK's distinct ID, or the empty string when the SDK was never created or the
     * call throws.
     */
    public static String getDistinctId()
    {
        String ret = "";
        try
        {
            if(null == mTASDKInstance)
                return ret;
            ret = mTASDKInstance.getDistinctId();
        }
        catch (Exception e)
        {
        }

        return ret;
    }


    /**
     * Unlike most reporters, this sends directly on the calling thread and reads no stored state,
     * so it only needs init to have run. Without an SDK it does nothing.
     */
    public static void reportLoadNativeLibFailed()
    {
        if(null != mTASDKInstance)
        {
            try
            {
                JSONObject properties = new JSONObject();
                properties.put("exception_type", TAConstant.TA_APP_EXCEPTION_TYPE_LIB_FAILED);
                mTASDKInstance.track("mk_app_exception", properties);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reports an app start and refreshes the cached profile. isFirstTime comes from the caller,
     * while taStorage.firstLaunched is the storage's own record that no launch has been handled
     * yet; the two can disagree. runOnUiThread posts the work unless the caller is already on the
     * UI thread, in which case it runs at once.
     */
    public static void appLaunch(final boolean isFirstTime, final int language, final int unlockLevel, final int coins)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // appLaunch is the only reporter that initialises the SDK itself, using the
                // application context. The other reporters send nothing until init has run.
                if(!isInit())
                    init(AppActivity.sharedInstance().getApplicationContext());

                if(null != mTASDKInstance)
                {
                    // init normally creates mTAData, but it is created here if still null so the
                    // launch logic below never reads a null storage.
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    // One timestamp serves every date property in this launch, so on the first run
                    // mk_first_game_time and mk_last_game_time carry the same moment.
                    Date dateNow = new Date();
                    boolean needSave = false;

                    // Runs only on the first launch this storage has seen. user_setOnce leaves any
                    // of these properties that the profile already has untouched.
                    if(taStorage.firstLaunched)
                    {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_channel", TAConstant.getChannel());
                            // mk_is_previous is the inverse of isFirstTime. A caller reporting
                            // isFirstTime false on the storage's first launch records true.
                            if(!isFirstTime)
                                properties.put("mk_is_previous", true);
                            else
                                properties.put("mk_is_previous", false);
                            properties.put("mk_first_game_time", dateNow);
                            mTASDKInstance.user_setOnce(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        // needSave is set even if the setOnce call threw, so the first-launch
                        // state still reaches save() at the end.
                        needSave = true;
                    }

                    try
                    {
                        JSONObject properties = new JSONObject();
                        // skipUserSet starts from the unlock-level check, and any later changed
                        // field clears it, so user_set is sent only when at least one of the four
                        // cached values differs. Example: stored level 5, language 2, coins 100
                        // and lastGameTime today; a call with 5, 2 and 120 leaves the level out,
                        // clears skipUserSet at the coins check, and sends only mk_coins = 120.
                        boolean skipUserSet;
                        // On the first launch the level is included even when it equals the stored
                        // value.
                        if(!taStorage.firstLaunched && taStorage.unlockLevel == unlockLevel)
                        {
                            skipUserSet = true;
                        }
                        else
                        {
                            properties.put("mk_unlock_level", unlockLevel);
                            taStorage.unlockLevel = unlockLevel;
                            skipUserSet = false;
                            needSave = true;
                        }

                        // A stored language of 0 is treated as never reported, so a language of 0
                        // is put into the properties on every launch.
                        if(taStorage.firstLaunched || 0 == taStorage.gameLanguage || taStorage.gameLanguage != language)
                        {
                            properties.put("mk_language", language);
                            taStorage.gameLanguage = language;
                            skipUserSet = false;
                            needSave = true;
                        }

                        if(taStorage.firstLaunched || taStorage.coins != coins)
                        {
                            properties.put("mk_coins", coins);
                            taStorage.coins = coins;
                            skipUserSet = false;
                            needSave = true;
                        }

                        // mk_last_game_time is refreshed at most once per local calendar day. A
                        // value of 0 means never recorded, and DateUtils.isToday compares against
                        // the device's current day. For example, a value stored at 23:50 yesterday
                        // is sent again by a launch at 00:10 today.
                        if(taStorage.firstLaunched || 0 == taStorage.lastGameTime || !DateUtils.isToday(taStorage.lastGameTime))
                        {
                            properties.put("mk_last_game_time", dateNow);
                            taStorage.lastGameTime = dateNow.getTime();
                            skipUserSet = false;
                            needSave = true;
                        }
                        // The properties object holds only changed values, so unchanged profile
                        // properties keep what they last received.
                        if(!skipUserSet)
                            mTASDKInstance.user_set(properties);
                    }
                    catch (Exception e)
                    {
                    }

                    // The start event is tracked on every launch, whether or not any profile value
                    // changed.
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("is_first_time", isFirstTime);
                        properties.put("is_resume", false);
                        mTASDKInstance.track("mk_app_start", properties);
                    }
                    catch (Exception e)
                    {
                    }

                    // These prepare appResume: isCoolingDown lets it report, and lastLaunchTime
                    // opens its cool-down window.
                    taStorage.isCoolingDown = true;
                    taStorage.lastLaunchTime = System.currentTimeMillis();
                    // Cleared only after both profile blocks, so they all see the first-launch
                    // state. save() runs only if something changed, and on a first launch needSave
                    // is always true, so save() runs after the flag is cleared.
                    taStorage.firstLaunched = false;
                    if(needSave)
                        taStorage.save();
                }
            }
        });
    }

    /**
     * Reports a return to the foreground as mk_app_start with is_resume true. Unlike the other
     * reporters it runs directly on the calling thread. It returns while isCoolingDown is false,
     * and appLaunch is the shown code that sets that flag.
     */
    public static void appResume()
    {
        if(null != mTASDKInstance)
        {
            if(mTAData == null)
                mTAData = new TAStorage();
            if(!mTAData.isCoolingDown)
                return;
            // One timestamp serves the cool-down test, the cached lastGameTime and the new
            // lastLaunchTime.
            long ts = System.currentTimeMillis();
            // a resume within 30 minutes of the last start on the same day is not reported
            if(mTAData.lastLaunchTime > 0 && DateUtils.isToday(mTAData.lastLaunchTime))
                if(ts - mTAData.lastLaunchTime < TAConstant.TA_APP_LAUNCH_COOL_TIME)
                    return;

            try
            {
                // Same once-per-day rule as in appLaunch. Here the stored value is saved at once,
                // since this method has no needSave step.
                if(mTAData.lastGameTime == 0 || !DateUtils.isToday(mTAData.lastGameTime))
                {
                    JSONObject properties = new JSONObject();
                    properties.put("mk_last_game_time", new Date());
                    mTASDKInstance.user_set(properties);
                    mTAData.lastGameTime = ts;
                    mTAData.save();
                }
            }
            catch (Exception e)
            {
            }

            // Tracked whenever the cool-down test passes, even when lastGameTime was already
            // today.
            try
            {
                JSONObject properties = new JSONObject();
                properties.put("is_first_time", false);
                properties.put("is_resume", true);
                mTASDKInstance.track("mk_app_start", properties);
            }
            catch (Exception e)
            {
            }

            // Updated in memory after the save above and not followed by save() here, so this
            // start time becomes the base of the next cool-down window.
            mTAData.lastLaunchTime = ts;
        }
    }

    /**
     * Reports a purchase. The profile gets cumulative spend counters, first-pay properties,
     * last-pay properties and the coin balance, then an mk_pay event carries the raw arguments.
     */
    public static void pay(final int productId, final boolean isFirstPay, final float payMoney, final int userLevel, final int levelType, final int levelId,
                           final int payScene, final int userCoins, final int payCoins, final int holidayType, final int couponType)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    boolean needSave = false;
                    // Balance after the purchase is the pre-purchase coins plus the coins bought.
                    // For example, userCoins 500 and payCoins 1000 give 1500, which is compared
                    // with the cached balance below.
                    int after = userCoins + payCoins;

                    // user_add adds to the profile's numeric totals, so each call with a positive
                    // payMoney raises mk_pay_total by payMoney and mk_pay_times by one. A payMoney
                    // of zero or less skips both.
                    if(payMoney > 0)
                    {
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_pay_total", payMoney);
                            properties.put("mk_pay_times", 1);
                            mTASDKInstance.user_add(properties);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    Date dateNow = new Date();
                    // isFirstPay is taken from the caller as given. Because user_setOnce keeps
                    // existing values, a second call with true does not overwrite the first-pay
                    // properties.
                    if(isFirstPay)
                    {
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_first_pay_level", userLevel);
                            properties.put("mk_first_pay_time", dateNow);
                            properties.put("mk_first_pay_product", productId);
                            mTASDKInstance.user_setOnce(properties);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // Unlike the other profile blocks, this user_set goes out on every purchase
                    // because it always carries the last-pay level and time. mk_coins is added
                    // only when the new balance differs from the cache.
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("mk_last_pay_level", userLevel);
                        properties.put("mk_last_pay_time", dateNow);
                        if(after != taStorage.coins)
                        {
                            properties.put("mk_coins", after);
                            taStorage.coins = after;
                            needSave = true;
                        }
                        mTASDKInstance.user_set(properties);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("product_id", productId);
                        properties.put("is_first_pay", isFirstPay);
                        properties.put("pay_money", payMoney);
                        properties.put("user_level", userLevel);
                        // A zero levelType leaves out both level fields, levelId included.
                        // coupon_type is dropped the same way when it is zero.
                        if(0 != levelType)
                        {
                            properties.put("level_type", levelType);
                            properties.put("level_id", levelId);
                        }
                        properties.put("pay_scene", payScene);
                        properties.put("user_coins", userCoins);
                        properties.put("pay_coins", payCoins);
                        properties.put("holiday_type", holidayType);
                        if(0 != couponType)
                            properties.put("coupon_type", couponType);
                        mTASDKInstance.track("mk_pay", properties);
                    }
                    catch (Exception e)
                    {
                    }

                    // Here needSave is set only by a change in the coin balance.
                    if(needSave)
                        taStorage.save();
                }
            }
        });
    }

    /**
     * Tracks mk_level_start with the level and drops each booster count that is zero. No profile
     * property or cached value is touched.
     */
    public static void levelStart(final int levelType, final int levelId, final int boosterVideo, final int useBooster1,
                                  final int useBooster2, final int useBooster3)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("level_type", levelType);
                        properties.put("level_id", levelId);
                        if(0 != boosterVideo)
                            properties.put("booster_video", boosterVideo);
                        if(0 != useBooster1)
                            properties.put("use_booster_1", useBooster1);
                        if(0 != useBooster2)
                            properties.put("use_booster_2", useBooster2);
                        if(0 != useBooster3)
                            properties.put("use_booster_3", useBooster3);
                        mTASDKInstance.track("mk_level_start", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Reports a finished level. The profile is updated only when the unlock level changed; coins
     * and the daily last-game time ride along with that update and are not sent on their own from
     * here. The event then lists the level's counters, each dropped when it carries no value.
     */
    public static void levelEnd(final int levelType, final int levelId, final int boosterVideo, final int useBooster1,
                                final int useBooster2, final int useBooster3, final int useProp1Num, final int useProp2Num,
                                final int useProp3Num, final int playonNum, final int playonFree, final int playonDisplay,
                                final int playonFreeDisplay, final int useCoins, final int endStatus, final int streakWinType,
                                final int streakWinStage, final int shuffle, final int abLevel, final int coins,
                                final int unlockLevel, final int usedMoves, final int superRainbow)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    boolean needSave = false;

                    // needSave is set before the try, so save() runs even if building or sending
                    // the properties throws.
                    if(taStorage.unlockLevel != unlockLevel)
                    {
                        needSave = true;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_unlock_level", unlockLevel);
                            // The coin comparison happens only inside the unlock-level branch, so
                            // a balance change on an unchanged level leaves the cached coins as
                            // they were.
                            if(taStorage.coins != coins)
                            {
                                properties.put("mk_coins", coins);
                                taStorage.coins = coins;
                            }
                            if(0 == taStorage.lastGameTime || !DateUtils.isToday(taStorage.lastGameTime))
                            {
                                properties.put("mk_last_game_time", new Date());
                                taStorage.lastGameTime = System.currentTimeMillis();
                            }
                            // The cache is updated before user_set. A send that throws still
                            // counts as done and is not repeated on the next level end.
                            taStorage.unlockLevel = unlockLevel;
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("level_type", levelType);
                        properties.put("level_id", levelId);
                        // Most counters are left out when zero. use_coins, shuffle, ab_level,
                        // used_moves and super_rainbow are sent only when positive, so negative
                        // values of those five are dropped as well.
                        if(0 != boosterVideo)
                            properties.put("booster_video", boosterVideo);
                        if(0 != useBooster1)
                            properties.put("use_booster_1", useBooster1);
                        if(0 != useBooster2)
                            properties.put("use_booster_2", useBooster2);
                        if(0 != useBooster3)
                            properties.put("use_booster_3", useBooster3);
                        if(0 != useProp1Num)
                            properties.put("use_prop_1_num", useProp1Num);
                        if(0 != useProp2Num)
                            properties.put("use_prop_2_num", useProp2Num);
                        if(0 != useProp3Num)
                            properties.put("use_prop_3_num", useProp3Num);
                        if(0 != playonNum)
                            properties.put("playon_num", playonNum);
                        if(0 != playonFree)
                            properties.put("playon_free", playonFree);
                        if(0 != playonDisplay)
                            properties.put("playon_display", playonDisplay);
                        if(0 != playonFreeDisplay)
                            properties.put("playon_free_display", playonFreeDisplay);
                        if(useCoins > 0)
                            properties.put("use_coins", useCoins);
                        if(0 != endStatus)
                            properties.put("end_status", endStatus);
                        // The stage is sent only together with a non-zero streak type, even when
                        // the stage itself is zero.
                        if(0 != streakWinType)
                        {
                            properties.put("streak_win_type", streakWinType);
                            properties.put("streak_win_stage", streakWinStage);
                        }
                        if(shuffle > 0)
                            properties.put("shuffle", shuffle);
                        if(abLevel > 0)
                            properties.put("ab_level", abLevel);
                        if(usedMoves > 0)
                            properties.put("used_moves", usedMoves);
                        if(superRainbow > 0)
                            properties.put("super_rainbow", superRainbow);
                        mTASDKInstance.track("mk_level_end", properties);
                    }
                    catch (Exception e)
                    {
                    }

                    if(needSave)
                        taStorage.save();
                }
            }
        });
    }

    /**
     * Tracks mk_dungeon_end. Status and user level are always present, while the bonus, spent
     * coins and payment appear only when positive; no cached state is used.
     */
    public static void dungeonEnd(final int dungeonStatus, final int userLevel, final int bonusCoins, final int useCoins, final float payMoney)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("dungeon_status", dungeonStatus);
                        properties.put("user_level", userLevel);
                        if(bonusCoins > 0)
                            properties.put("bonus_coins", bonusCoins);
                        if(useCoins > 0)
                            properties.put("use_coins", useCoins);
                        if(payMoney > 0)
                            properties.put("pay_money", payMoney);
                        mTASDKInstance.track("mk_dungeon_end", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_merge_build with all four IDs as given, zeros included, and touches no cached
     * state.
     */
    public static void mergeBuild(final int mapId, final int landId, final int slotId, final int levelId)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("map_id", mapId);
                        properties.put("land_id", landId);
                        properties.put("slot_id", slotId);
                        properties.put("level_id", levelId);
                        mTASDKInstance.track("mk_merge_build", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Same shape as mergeBuild but with an area ID in place of the slot, tracked as
     * mk_merge_area_unlock.
     */
    public static void mergeAreaUnlock(final int mapId, final int landId, final int areaId, final int levelId)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("map_id", mapId);
                        properties.put("land_id", landId);
                        properties.put("area_id", areaId);
                        properties.put("level_id", levelId);
                        mTASDKInstance.track("mk_merge_area_unlock", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Reports a completed video ad. The first completion this storage sees also marks
     * mk_is_video_completed on the profile; later ones only track the event.
     */
    public static void videoAdCompleted(final int videoScene, final int todayCompleted, final int levelType)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    boolean needSave = false;
                    // videoCompleted is set only after user_setOnce returns normally. If the send
                    // throws, the flag stays false and the mark is tried again on the next
                    // completion.
                    if(!taStorage.videoCompleted)
                    {
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_is_video_completed", true);
                            mTASDKInstance.user_setOnce(properties);
                            taStorage.videoCompleted = true;
                            needSave = true;
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("video_scene", videoScene);
                        properties.put("today_completed", todayCompleted);
                        // levelType is optional and is left out when zero.
                        if(0 != levelType)
                            properties.put("level_type", levelType);
                        mTASDKInstance.track("mk_video_completed", properties);
                    }
                    catch (Exception e)
                    {
                    }

                    if(needSave)
                        taStorage.save();
                }
            }
        });
    }

    /**
     * Tracks a money change as mk_money_consume or mk_money_bonus. isConsume picks the event and
     * whether moneyConsume or moneyBonus is sent, and the other amount is ignored. A money value
     * of zero sends nothing.
     */
    public static void moneyChanged(final boolean isConsume, final int moneyConsume, final int moneyBonus, final int money)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(money != 0 && null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();

                    try
                    {
                        JSONObject properties = new JSONObject();
                        if(isConsume)
                            properties.put("money_consume", moneyConsume);
                        else
                            properties.put("money_bonus", moneyBonus);
                        properties.put("money", money);
                        if(isConsume)
                            mTASDKInstance.track("mk_money_consume", properties);
                        else
                            mTASDKInstance.track("mk_money_bonus", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Same pattern for coins: isConsume picks the scene field and the event name, and zero coins
     * sends nothing. For example, isConsume true, consumeScene 3 and coins 50 track
     * mk_coins_consume with consume_scene 3 and coins 50.
     */
    public static void coinsChanged(final boolean isConsume, final int consumeScene, final int bonusScene, final int coins)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(coins != 0 && null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();

                    try
                    {
                        JSONObject properties = new JSONObject();
                        if(isConsume)
                            properties.put("consume_scene", consumeScene);
                        else
                            properties.put("bonus_scene", bonusScene);
                        properties.put("coins", coins);
                        if(isConsume)
                            mTASDKInstance.track("mk_coins_consume", properties);
                        else
                            mTASDKInstance.track("mk_coins_bonus", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_asset_error unless errorNum is zero. With org.json, putting a null assetName
     * removes the key instead of storing null, so the event then has no asset_name.
     */
    public static void assetErrorReport(final int assetError, final int errorNum, final String assetName)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(errorNum != 0 && null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("asset_error", assetError);
                        properties.put("error_num", errorNum);
                        properties.put("asset_name", assetName);
                        mTASDKInstance.track("mk_asset_error", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Sets any integer user property by name, overwriting its previous value. No cache is kept, so
     * the same value is resent on every call, and a null name makes JSONObject.put throw, which
     * the catch absorbs.
     */
    public static void setUserPropertyInt(final String property, final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put(property, value);
                        mTASDKInstance.user_set(properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Like setUserPropertyInt but through user_setOnce, so a property the profile already has
     * keeps its first value.
     */
    public static void setUserPropertyOnceInt(final String property, final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put(property, value);
                        mTASDKInstance.user_setOnce(properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_room_completed. A buildingType of zero suppresses the event, while zero building
     * or room IDs are still sent.
     */
    public static void roomCompleted(final int buildingType, final int buildingId, final int roomId)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(buildingType != 0 && null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("building_type", buildingType);
                        properties.put("building_id", buildingId);
                        properties.put("room_id", roomId);
                        mTASDKInstance.track("mk_room_completed", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_collect_upgrade only for a non-zero collectType. The other three values are sent
     * as given.
     */
    public static void collectUpgraded(final int collectType, final int joinNum, final int levelNum, final int stage)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(collectType != 0 && null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("collect_type", collectType);
                        properties.put("join_num", joinNum);
                        properties.put("level_num", levelNum);
                        properties.put("stage", stage);
                        mTASDKInstance.track("mk_collect_upgrade", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_race_begin only for a non-zero raceType. Status and round are sent as given.
     */
    public static void raceBegin(final int raceType, final int raceStatus, final int roundId)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(raceType != 0 && null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("race_type", raceType);
                        properties.put("race_status", raceStatus);
                        properties.put("round_id", roundId);
                        mTASDKInstance.track("mk_race_begin", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Tracks mk_race_end with the final ranking, behind the same non-zero raceType gate as
     * raceBegin.
     */
    public static void raceEnd(final int raceType, final int raceStatus, final int roundId, final int ranking)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(raceType != 0 && null != mTASDKInstance)
                {
                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("race_type", raceType);
                        properties.put("race_status", raceStatus);
                        properties.put("round_id", roundId);
                        properties.put("ranking", ranking);
                        mTASDKInstance.track("mk_race_end", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Level-end reporter keyed by join number and round instead of level type. Unlike levelEnd it
     * takes no unlock level, so coins and the daily last-game time are checked on every call.
     */
    public static void tcLevelEnd(final int joinNum, final int roundId, final int levelId, final int boosterVideo,
                                  final int useBooster1, final int useBooster2, final int useBooster3, final int useProp1Num,
                                  final int useProp2Num, final int useProp3Num, final int playonNum, final int playonFree,
                                  final int playonDisplay, final int playonFreeDisplay, final int useCoins, final int endStatus,
                                  final int streakWinType, final int streakWinStage, final int coins)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    // needSave doubles as the send flag. It is true only when coins or the
                    // last-game time changed, so user_set never goes out empty. Example: cached
                    // coins 300 and lastGameTime today; a call with 300 sends no user_set, while
                    // 280 sends mk_coins 280 and saves.
                    boolean needSave = false;
                    try
                    {
                        JSONObject properties = new JSONObject();
                        if(taStorage.coins != coins)
                        {
                            properties.put("mk_coins", coins);
                            taStorage.coins = coins;
                            needSave = true;
                        }
                        if(0 == taStorage.lastGameTime || !DateUtils.isToday(taStorage.lastGameTime))
                        {
                            properties.put("mk_last_game_time", new Date());
                            taStorage.lastGameTime = System.currentTimeMillis();
                            needSave = true;
                        }
                        if(needSave)
                            mTASDKInstance.user_set(properties);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("join_num", joinNum);
                        properties.put("round_id", roundId);
                        properties.put("level_id", levelId);
                        // Counter rules match levelEnd: most are dropped when zero and use_coins
                        // only when positive. This event has no shuffle, ab_level, used_moves or
                        // super_rainbow fields.
                        if(0 != boosterVideo)
                            properties.put("booster_video", boosterVideo);
                        if(0 != useBooster1)
                            properties.put("use_booster_1", useBooster1);
                        if(0 != useBooster2)
                            properties.put("use_booster_2", useBooster2);
                        if(0 != useBooster3)
                            properties.put("use_booster_3", useBooster3);
                        if(0 != useProp1Num)
                            properties.put("use_prop_1_num", useProp1Num);
                        if(0 != useProp2Num)
                            properties.put("use_prop_2_num", useProp2Num);
                        if(0 != useProp3Num)
                            properties.put("use_prop_3_num", useProp3Num);
                        if(0 != playonNum)
                            properties.put("playon_num", playonNum);
                        if(0 != playonFree)
                            properties.put("playon_free", playonFree);
                        if(0 != playonDisplay)
                            properties.put("playon_display", playonDisplay);
                        if(0 != playonFreeDisplay)
                            properties.put("playon_free_display", playonFreeDisplay);
                        if(useCoins > 0)
                            properties.put("use_coins", useCoins);
                        if(0 != endStatus)
                            properties.put("end_status", endStatus);
                        if(0 != streakWinType)
                        {
                            properties.put("streak_win_type", streakWinType);
                            properties.put("streak_win_stage", streakWinStage);
                        }
                        mTASDKInstance.track("mk_tc_level_end", properties);
                    }
                    catch (Exception e)
                    {
                    }

                    if(needSave)
                        taStorage.save();
                }
            }
        });
    }

    /**
     * Start counterpart of tcLevelEnd. It tracks mk_tc_level_start with zero booster counts left
     * out and makes no profile change.
     */
    public static void tcLevelStart(final int joinNum, final int roundId, final int levelId, final int boosterVideo,
                                    final int useBooster1, final int useBooster2, final int useBooster3)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();

                    try
                    {
                        JSONObject properties = new JSONObject();
                        properties.put("join_num", joinNum);
                        properties.put("round_id", roundId);
                        properties.put("level_id", levelId);
                        if(0 != boosterVideo)
                            properties.put("booster_video", boosterVideo);
                        if(0 != useBooster1)
                            properties.put("use_booster_1", useBooster1);
                        if(0 != useBooster2)
                            properties.put("use_booster_2", useBooster2);
                        if(0 != useBooster3)
                            properties.put("use_booster_3", useBooster3);
                        mTASDKInstance.track("mk_tc_level_start", properties);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Records the AB-test tag on the profile only when it differs from the cached one, so repeated
     * calls with the same value send nothing.
     */
    public static void abTestStart(final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    if(taStorage.abTestTag != value)
                    {
                        // The cache is updated and saved even if user_set throws, so a failed send
                        // is not repeated for that value.
                        taStorage.abTestTag = value;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_ab_test", value);
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        taStorage.save();
                    }
                }
            }
        });
    }

    /**
     * Same change-only pattern as abTestStart, for mk_ab_test_level and the cached abTestLevel.
     */
    public static void abTestLevel(final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    if(taStorage.abTestLevel != value)
                    {
                        taStorage.abTestLevel = value;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_ab_test_level", value);
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        taStorage.save();
                    }
                }
            }
        });
    }

    /**
     * Same change-only pattern, for mk_ab_test_level_style and the cached abTestLevelStyle.
     */
    public static void abTestLevelStyle(final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    if(taStorage.abTestLevelStyle != value)
                    {
                        taStorage.abTestLevelStyle = value;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_ab_test_level_style", value);
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        taStorage.save();
                    }
                }
            }
        });
    }

    /**
     * Same change-only pattern, for mk_ab_test_event and the cached abTestEvent.
     */
    public static void abTestEvent(final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    if(taStorage.abTestEvent != value)
                    {
                        taStorage.abTestEvent = value;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_ab_test_event", value);
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        taStorage.save();
                    }
                }
            }
        });
    }

    /**
     * Same change-only pattern, for mk_ab_test_event2, which is cached apart from abTestEvent so
     * each value is compared on its own.
     */
    public static void abTestEvent2(final int value)
    {
        AppActivity.sharedInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mTASDKInstance)
                {
                    if(mTAData == null)
                        mTAData = new TAStorage();
                    TAStorage taStorage = mTAData;

                    if(taStorage.abTestEvent2 != value)
                    {
                        taStorage.abTestEvent2 = value;
                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put("mk_ab_test_event2", value);
                            mTASDKInstance.user_set(properties);
                        }
                        catch (Exception e)
                        {
                        }
                        taStorage.save();
                    }
                }
            }
        });
    }
}
