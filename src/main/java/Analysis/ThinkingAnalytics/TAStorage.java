package Analysis.ThinkingAnalytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.cpp.AppActivity;

/**
 * Analytics state kept in the private "TAData.xml" preferences file. isCoolingDown and
 * lastLaunchTime are neither loaded nor saved, so they reset with every new instance.
 */
public class TAStorage {

    public boolean isCoolingDown = false;
    public long lastLaunchTime = 0;
    public boolean firstLaunched = true;
    public int gameLanguage = 0;
    public int unlockLevel = 0;
    public int coins = 0;
    public long lastGameTime = 0;
    public boolean videoCompleted = false;

    public int abTestTag = 0;

    public int abTestLevel = 0;

    public int abTestEvent = 0;
    public int abTestEvent2 = 0;
    public int abTestLevelStyle = 0;

    /**
     * Each read uses the field's initial value as its default, so a missing key leaves the field
     * unchanged. If a read throws, earlier fields keep their loaded values and the rest keep their
     * initial ones.
     */
    public TAStorage ()
    {
        try {
            SharedPreferences preferences = AppActivity.sharedInstance().getSharedPreferences("TAData.xml", Context.MODE_PRIVATE);
            if (preferences != null) {
                firstLaunched = preferences.getBoolean("mIsTAFirstLaunched", true);
                gameLanguage = preferences.getInt("mTAGameLanguage", 0);
                unlockLevel = preferences.getInt("mTAUnlockLevel", 0);

                coins = preferences.getInt("mTACoins", 0);
                lastGameTime = preferences.getLong("mTALastGameTime", 0);

                videoCompleted = preferences.getBoolean("mTAVideoCompleted", false);

                abTestTag = preferences.getInt("mABTestTag", 0);

                abTestLevel = preferences.getInt("mABTestLevel", 0);

                abTestEvent = preferences.getInt("mABTestEvent", 0);
                abTestEvent2 = preferences.getInt("mABTestEvent2", 0);
                abTestLevelStyle = preferences.getInt("mABTestLevelStyle", 0);
            }
        }
        catch (Exception e){

        }
    }

    public void save ()
    {
        try {
            SharedPreferences preferences = AppActivity.sharedInstance().getSharedPreferences("TAData.xml", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("mIsTAFirstLaunched", firstLaunched);

                // a language of 0 means none was set
                if (gameLanguage != 0) {
                    // Skipping the write keeps any language saved earlier, so setting the field
                    // back to 0 never clears it.
                    editor.putInt("mTAGameLanguage", gameLanguage);
                }

                editor.putInt("mTAUnlockLevel", unlockLevel);

                editor.putInt("mTACoins", coins);
                editor.putLong("mTALastGameTime", lastGameTime);

                editor.putBoolean("mTAVideoCompleted", videoCompleted);

                editor.putInt("mABTestTag", abTestTag);

                editor.putInt("mABTestLevel", abTestLevel);

                editor.putInt("mABTestEvent", abTestEvent);
                editor.putInt("mABTestEvent2", abTestEvent2);

                editor.putInt("mABTestLevelStyle", abTestLevelStyle);

                // apply() writes to disk asynchronously and reports no error, so save returns
                // before the data is persisted.
                editor.apply();
            }
        }
        catch (Exception e){
        }
    }

}
