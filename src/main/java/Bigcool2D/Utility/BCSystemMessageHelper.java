package Bigcool2D.Utility;

import android.widget.Toast;

import org.cocos2dx.cpp.AppActivity;

public class BCSystemMessageHelper {
    // for messages to the player: a long Toast, shown on the UI thread from any thread
    public static void showMessage(final String message) {
        final AppActivity activity = AppActivity.sharedInstance();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
