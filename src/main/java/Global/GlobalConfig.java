package Global;

/**
 * The game's ids for the ad mediation, billing and analytics. The ids are placeholders; the billing
 * public key is not known, so no key is given and every purchased item is reported invalid.
 */
public class GlobalConfig {
    private static final String IRONSOURCE_APP_KEY = "game_app_key";
    private static final String IRONSOURCE_INTERSTITIAL_ID = "game_interstitial";
    private static final String IRONSOURCE_VIDEO_ID = "game_rewarded";
    private static final String IRONSOURCE_BANNER_ID = "game_banner";
    private static final String TA_APP_ID = "game_ta_app_id";
    private static final String TA_SERVER_URL = "https://analytics.invalid";

    public static String getIronSourceAppKey() {
        return IRONSOURCE_APP_KEY;
    }

    public static String getIronSourceInterstitialID() {
        return IRONSOURCE_INTERSTITIAL_ID;
    }

    public static String getIronSourceVideoID() {
        return IRONSOURCE_VIDEO_ID;
    }

    public static String getIronSourceBannerID() {
        return IRONSOURCE_BANNER_ID;
    }

    public static String getGooglePlayBillingBase64Key() {
        return null;
    }

    public static String getTAAppID() {
        return TA_APP_ID;
    }

    public static String getTAServerUrl() {
        return TA_SERVER_URL;
    }
}
