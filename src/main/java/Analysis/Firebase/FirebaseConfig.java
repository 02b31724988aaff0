package Analysis.Firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.cocos2dx.cpp.AppActivity;

/**
 * Static holder for the Remote Config instance. Every getter calls init lazily and falls back to a
 * fixed default instead of throwing.
 */
public class FirebaseConfig {

    public static FirebaseRemoteConfig mFIRRemoteInstance = null;
    private static final Object mFIRConfigLock = new Object();

    /**
     * Exceptions are swallowed, so the instance can stay null and init is tried again on the next
     * access. If only the settings call throws, the instance is kept without those settings.
     */
    public static void init ()
    {
        if (mFIRRemoteInstance == null)
        {
            synchronized (mFIRConfigLock)
            {
                try {
                    mFIRRemoteInstance = FirebaseRemoteConfig.getInstance();

                    // minimum fetch interval of 12 hours
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(43200L).build();
                    mFIRRemoteInstance.setConfigSettingsAsync(configSettings);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static void update ()
    {
        // The work is posted to the UI thread. The native callback is then posted to the GL
        // thread, so the native side never receives it on the thread the listener runs on.
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFIRRemoteInstance == null)
                {
                    init();
                }


                if (mFIRRemoteInstance != null)
                {
                    try {
                        mFIRRemoteInstance.h().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                try {

                                    // Only a successful task reaches native code. On failure or
                                    // any exception the native side gets no callback at all.
                                    if (task.isSuccessful())
                                    {
                                        // The result is read here because the Runnable runs later,
                                        // on another thread.
                                        boolean result = task.getResult();
                                        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                jniFirebaseConfigUpdateCompleted(result);
                                            }
                                        });
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when the instance cannot be created or the lookup throws, so callers cannot tell
     * either case from a stored 0.
     */
    public static double getDoubleForKey(String key)
    {
        if (mFIRRemoteInstance == null)
        {
            init();
        }

        if (mFIRRemoteInstance == null)
            return 0;

        try {
            return mFIRRemoteInstance.getDouble(key);

        } catch (Exception e) {
            return 0;
        }

    }

    public static long getLongForKey(String key)
    {
        if (mFIRRemoteInstance == null)
        {
            init();
        }

        if (mFIRRemoteInstance == null)
            return 0;

        try {
            return mFIRRemoteInstance.getLong(key);

        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Returns "" on the same failures, so a missing instance looks like an empty value.
     */
    public static String getStringForKey(String key)
    {
        if (mFIRRemoteInstance == null)
        {
            init();
        }

        if (mFIRRemoteInstance == null)
            return "";

        try {
            return mFIRRemoteInstance.getString(key);

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Returns false on the same failures, so a missing instance looks like a stored false.
     */
    public static boolean getBoolForKey(String key)
    {
        if (mFIRRemoteInstance == null)
        {
            init();
        }

        if (mFIRRemoteInstance == null)
            return false;

        try {
            return mFIRRemoteInstance.getBoolean(key);

        } catch (Exception e) {
            return false;
        }

    }

    public static native void jniFirebaseConfigUpdateCompleted(boolean cfgInfoUpdated);
}
