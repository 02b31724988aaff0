package adcore;

import android.app.Activity;
import android.content.Context;

/**
 * An ad source's part in the activity's life: created with it, paused and resumed with it.
 */
public interface AdPresenter {
    /** True while the ad plays sound, so the game can mute its own. */
    boolean isAudioActive();

    void onCreate(Context context);

    void onPause(Activity activity);

    void onResume(Activity activity);
}
