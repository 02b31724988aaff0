package Analysis.ThinkingAnalytics;

/**
 * Key names passed to the analytics SDK. The string values, not the identifiers, are what gets
 * recorded, so changing a value records under a different name from then on.
 */
public class TAConstant {

    /**
     * User property names all carry the "mk_" prefix.
     */
    public static final String TA_USER_PROPERTY_AB_TEST = "mk_ab_test";
    public static final String TA_USER_PROPERTY_LANGUAGE = "mk_language";
    public static final String TA_USER_PROPERTY_UNLOCK_LEVEL = "mk_unlock_level";
    public static final String TA_USER_PROPERTY_COINS = "mk_coins";
    public static final String TA_USER_PROPERTY_FIRST_PAY_TIME = "mk_first_pay_time";
    public static final String TA_USER_PROPERTY_FIRST_PAY_LEVEL = "mk_first_pay_level";
    public static final String TA_USER_PROPERTY_FIRST_PAY_PRODUCT = "mk_first_pay_product";
    public static final String TA_USER_PROPERTY_LAST_PAY_TIME = "mk_last_pay_time";
    public static final String TA_USER_PROPERTY_LAST_PAY_LEVEL = "mk_last_pay_level";
    public static final String TA_USER_PROPERTY_PAY_TIMES = "mk_pay_times";
    public static final String TA_USER_PROPERTY_PAY_TOTAL = "mk_pay_total";
    public static final String TA_USER_PROPERTY_LAST_GAME_TIME = "mk_last_game_time";
    public static final String TA_USER_PROPERTY_FIRST_GAME_TIME = "mk_first_game_time";
    public static final String TA_USER_PROPERTY_IS_PREVIOUS = "mk_is_previous";
    public static final String TA_USER_PROPERTY_CHANNEL = "mk_channel";
    public static final String TA_USER_PROPERTY_IS_VIDEO_COMPLETED = "mk_is_video_completed";

    /**
     * Event names carry the same "mk_" prefix as the user properties above.
     */
    public static final String TA_EVENT_APP_START = "mk_app_start" ;
    public static final String TA_EVENT_APP_EXCEPTION = "mk_app_exception" ;
    public static final String TA_EVENT_ASSET_ERROR = "mk_asset_error" ;
    public static final String TA_EVENT_LEVEL_START = "mk_level_start" ;
    public static final String TA_EVENT_LEVEL_END = "mk_level_end" ;
    public static final String TA_EVENT_COINS_BONUS = "mk_coins_bonus" ;
    public static final String TA_EVENT_COINS_CONSUME = "mk_coins_consume" ;
    public static final String TA_EVENT_PAY = "mk_pay" ;
    public static final String TA_EVENT_ROOM_COMPLETED = "mk_room_completed" ;
    public static final String TA_EVENT_VIDEO_COMPLETED = "mk_video_completed" ;
    public static final String TA_EVENT_DUNGEON_END = "mk_dungeon_end" ;
    public static final String TA_EVENT_COLLECT_UPGRADE = "mk_collect_upgrade" ;
    public static final String TA_EVENT_MERGE_AREA_UNLOCK = "mk_merge_area_unlock" ;
    public static final String TA_EVENT_MERGE_BUILD = "mk_merge_build" ;
    public static final String TA_EVENT_RACE_BEGIN = "mk_race_begin" ;
    public static final String TA_EVENT_RACE_END = "mk_race_end" ;
    public static final String TA_EVENT_MONEY_BONUS = "mk_money_bonus" ;
    public static final String TA_EVENT_MONEY_CONSUME = "mk_money_consume" ;

    /**
     * The "tc" level events are names of their own, not aliases of mk_level_start and
     * mk_level_end.
     */
    public static final String TA_EVENT_TC_LEVEL_START = "mk_tc_level_start" ;
    public static final String TA_EVENT_TC_LEVEL_END = "mk_tc_level_end" ;

    /**
     * These are user property names even though they sit after the events. They carry the same
     * "mk_" prefix.
     */
    public static final String TA_USER_PROPERTY_AB_TEST_EVENT = "mk_ab_test_event";
    public static final String TA_USER_PROPERTY_AB_TEST_EVENT2 = "mk_ab_test_event2";
    public static final String TA_USER_PROPERTY_AB_TEST_LEVEL = "mk_ab_test_level";
    public static final String TA_USER_PROPERTY_AB_TEST_LEVEL_STYLE = "mk_ab_test_level_style";


    /**
     * Event property names have no "mk_" prefix, unlike user properties and event names.
     */
    public static final String TA_EVENT_PROPERTY_USER_LEVEL = "user_level";
    public static final String TA_EVENT_PROPERTY_USER_COINS = "user_coins";
    public static final String TA_EVENT_PROPERTY_TODAY_COMPLETED = "today_completed";
    public static final String TA_EVENT_PROPERTY_LEVEL_ID = "level_id";
    public static final String TA_EVENT_PROPERTY_USED_MOVES = "used_moves";
    public static final String TA_EVENT_PROPERTY_END_STATUS = "end_status";
    public static final String TA_EVENT_PROPERTY_ERROR_NUM = "error_num";
    public static final String TA_EVENT_PROPERTY_STAGE = "stage";
    public static final String TA_EVENT_PROPERTY_BUILDING_ID = "building_id";
    public static final String TA_EVENT_PROPERTY_BUILDING_TYPE = "building_type";
    public static final String TA_EVENT_PROPERTY_AREA_ID = "area_id";
    public static final String TA_EVENT_PROPERTY_LAND_ID = "land_id";
    public static final String TA_EVENT_PROPERTY_ASSET_NAME = "asset_name";
    public static final String TA_EVENT_PROPERTY_ASSET_ERROR = "asset_error";
    public static final String TA_EVENT_PROPERTY_IS_RESUME = "is_resume";
    public static final String TA_EVENT_PROPERTY_LEVEL_TYPE = "level_type";
    public static final String TA_EVENT_PROPERTY_IS_FIRST_TIME = "is_first_time";
    public static final String TA_EVENT_PROPERTY_BONUS_SCENE = "bonus_scene";
    public static final String TA_EVENT_PROPERTY_BONUS_COINS = "bonus_coins";
    public static final String TA_EVENT_PROPERTY_PRODUCT_ID = "product_id";
    public static final String TA_EVENT_PROPERTY_PAY_SCENE = "pay_scene";
    public static final String TA_EVENT_PROPERTY_PAY_MONEY = "pay_money";
    public static final String TA_EVENT_PROPERTY_PAY_COINS = "pay_coins";
    public static final String TA_EVENT_PROPERTY_IS_FIRST_PAY = "is_first_pay";
    public static final String TA_EVENT_PROPERTY_DUNGEON_STATUS = "dungeon_status";
    public static final String TA_EVENT_PROPERTY_MAP_ID = "map_id";
    public static final String TA_EVENT_PROPERTY_LEVEL_NUM = "level_num";
    public static final String TA_EVENT_PROPERTY_MONEY = "money";
    public static final String TA_EVENT_PROPERTY_ROUND_ID = "round_id";
    public static final String TA_EVENT_PROPERTY_COLLECT_TYPE = "collect_type";
    public static final String TA_EVENT_PROPERTY_COUPON_TYPE = "coupon_type";
    public static final String TA_EVENT_PROPERTY_SUPER_RAINBOW = "super_rainbow";
    public static final String TA_EVENT_PROPERTY_SHUFFLE = "shuffle";
    public static final String TA_EVENT_PROPERTY_JOIN_NUM = "join_num";
    public static final String TA_EVENT_PROPERTY_RACE_TYPE = "race_type";
    /**
     * "coins" is its own key, distinct from "user_coins", "bonus_coins", "pay_coins" and
     * "use_coins".
     */
    public static final String TA_EVENT_PROPERTY_COINS = "coins";
    public static final String TA_EVENT_PROPERTY_ROOM_ID = "room_id";
    public static final String TA_EVENT_PROPERTY_PLAYON_DISPLAY = "playon_display";
    public static final String TA_EVENT_PROPERTY_PLAYON_NUM = "playon_num";
    public static final String TA_EVENT_PROPERTY_PLAYON_FREE = "playon_free";
    public static final String TA_EVENT_PROPERTY_PLAYON_FREE_DISPLAY = "playon_free_display";
    public static final String TA_EVENT_PROPERTY_SLOT_ID = "slot_id";
    public static final String TA_EVENT_PROPERTY_VIDEO_SCENE = "video_scene";
    public static final String TA_EVENT_PROPERTY_EXCEPTION_TYPE = "exception_type";
    public static final String TA_EVENT_PROPERTY_RANKING = "ranking";
    public static final String TA_EVENT_PROPERTY_RACE_STATUS = "race_status";
    public static final String TA_EVENT_PROPERTY_AB_LEVEL = "ab_level";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_1 = "use_booster_1";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_2 = "use_booster_2";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_3 = "use_booster_3";
    public static final String TA_EVENT_PROPERTY_USE_PROP_1_NUM = "use_prop_1_num";
    public static final String TA_EVENT_PROPERTY_USE_PROP_2_NUM = "use_prop_2_num";
    public static final String TA_EVENT_PROPERTY_USE_PROP_3_NUM = "use_prop_3_num";
    public static final String TA_EVENT_PROPERTY_STREAK_WIN_TYPE = "streak_win_type";
    public static final String TA_EVENT_PROPERTY_STREAK_WIN_STAGE = "streak_win_stage";
    public static final String TA_EVENT_PROPERTY_HOLIDAY_TYPE = "holiday_type";
    public static final String TA_EVENT_PROPERTY_BOOSTER_VIDEO = "booster_video";
    public static final String TA_EVENT_PROPERTY_CONSUME_SCENE = "consume_scene";
    public static final String TA_EVENT_PROPERTY_USE_COINS = "use_coins";
    /**
     * The key string is "money_bonus", without the "_scene" that the identifier ends in. The
     * consume key below follows the same pattern.
     */
    public static final String TA_EVENT_PROPERTY_MONEY_BONUS_SCENE = "money_bonus";
    public static final String TA_EVENT_PROPERTY_MONEY_CONSUME_SCENE = "money_consume";



    /**
     * Fetches the channel from native code once and caches it. Zero doubles as the "not fetched"
     * marker, so a native result of 0 is never cached and every call asks native code again.
     */
    public static int getChannel ()
    {
        if (kChannel == 0)
        {
            kChannel = jniGetChannel();
        }

        return kChannel;
    }

    /**
     * Declared below its use, but set to 0 when the class initializes, before any static method
     * can run.
     */
    private static int kChannel = 0;

    /**
     * A double, so comparing it with an int or long promotes that value to double.
     */
    public static final double TA_APP_LAUNCH_COOL_TIME = 1800000;

    public static final int TA_APP_EXCEPTION_TYPE_LIB_FAILED = 1;

    public static native int jniGetChannel ();
}
