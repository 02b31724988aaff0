package threading;

import org.cocos2dx.cpp.AppActivity;

/**
 * Runs tasks on the game (GL) thread, where the native game takes its callbacks.
 */
public class GameThreadRunner {
    public static void post(Runnable runnable) {
        AppActivity activity = AppActivity.sharedInstance();
        // for no activity: the game is not running, so there is no game thread to run it on
        if (activity == null || runnable == null) {
            return;
        }

        activity.runOnGLThread(runnable);
    }
}
