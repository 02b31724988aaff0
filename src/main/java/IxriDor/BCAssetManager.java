/*
 * Drives asset pack downloads through Play's AssetPackManager and reports each change to native
 * code on the game thread. A request creates or reuses a cached AssetInfo and queries the pack
 * state once if its size is not yet known, then calls fetch. After that, progress arrives through
 * a single registered state listener, which updates the cached info and decides when to notify.
 * The manager is obtained lazily from the activity's application context, and a missing manager
 * turns a request into status 4 with error code 22. Native callbacks read the info when they run,
 * not when they are posted.
 */
package IxriDor;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import threading.GameThreadRunner;
import org.cocos2dx.cpp.AppActivity;

public class BCAssetManager {
    /**
     * Keyed by pack name. The first AssetInfo stored for a name stays for the life of the process,
     * since nothing here removes entries.
     */
    private static Map<String, AssetInfo> m_assetInfoCacheDic = new HashMap<String, AssetInfo>();
    private static Object m_assetInfoCacheLock = new Object();
    private static AssetPackManager m_assetPackManager = null;
    /**
     * Prevents registering the listener twice. It is set before the registration call and never
     * cleared here.
     */
    private static boolean m_isListenerRegistered = false;
    /**
     * Checked both before posting and again on the UI thread, so only one confirmation dialog
     * request runs at a time. It is reset when the dialog task completes, when no task is
     * returned, or when showing the dialog throws.
     */
    private static boolean m_isDisplayingConfirmationAlert = false;

    /**
     * Returns null for a null name or for a name not yet cached.
     */
    public static AssetInfo getCachedAssetInfo(String packName) {
        if (packName == null) {
            return null;
        }

        AssetInfo info = null;
        synchronized (m_assetInfoCacheLock) {
            if (m_assetInfoCacheDic.containsKey(packName)) {
                info = m_assetInfoCacheDic.get(packName);
            }
        }
        return info;
    }

    /**
     * A null argument or a name that is already present leaves the map unchanged, so a second
     * AssetInfo for the same pack is dropped.
     */
    public static void cacheAssetInfo(AssetInfo assetInfo) {
        if (assetInfo == null) {
            return;
        }

        synchronized (m_assetInfoCacheLock) {
            if (!m_assetInfoCacheDic.containsKey(assetInfo.getName())) {
                m_assetInfoCacheDic.put(assetInfo.getName(), assetInfo);
            }
        }
    }

    /**
     * A null context leaves the manager unset, which later makes requests report error code 22.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }

        m_assetPackManager = AssetPackManagerFactory.getInstance(context);
    }

    /**
     * Initialises the manager for callers that arrive before init, and does nothing if the
     * activity instance is null.
     */
    public static void checkInit() {
        if (m_assetPackManager == null) {
            Context context = AppActivity.sharedInstance();
            if (context != null) {
                init(context.getApplicationContext());
            }
        }
    }

    public static void updateSilenceMode(String packName, boolean isSilent) {
        AssetInfo assetInfo = getCachedAssetInfo(packName);
        if (assetInfo != null) {
            assetInfo.setSilenced(isSilent);
        }
    }

    /**
     * Silence is updated on every call, even when the request is then skipped because the pack is
     * already in progress. Example: a first call for an unknown pack creates its info, finds the
     * size unknown and no info query running, and queries the pack state. A second call made
     * before that query finishes stops at the fetching check.
     */
    public static void requestAssetPack(String packName, boolean isSilent) {
        checkInit();

        AssetInfo assetInfo = getCachedAssetInfo(packName);
        if (assetInfo == null) {
            assetInfo = new AssetInfo(packName);
            cacheAssetInfo(assetInfo);
        }

        assetInfo.setSilenced(isSilent);

        if (assetInfo.isInProgress()) {
            return;
        }

        if (assetInfo.isSizeKnown()) {
            doRequestAssetPack(assetInfo);
        } else {
            // Only request asset info once.
            if (!assetInfo.isFetching()) {
                doRequestAssetInfo(assetInfo);
            }
        }
    }

    public static void doRequestAssetInfo(final AssetInfo assetInfo) {
        if (assetInfo == null) {
            return;
        }

        if (m_assetPackManager != null) {
            try {
                assetInfo.setFetching(true);

                // Fetching is set first so that concurrent requests skip a second query. The
                // completion listener clears it and always goes on to fetch, whether or not the
                // state could be read.
                m_assetPackManager.getPackStates(Collections.singletonList(assetInfo.getName()))
                        .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                            public void onComplete(Task<AssetPackStates> task) {
                                assetInfo.setFetching(false);
                                try {
                                    // getResult throws when the query failed, and the catch below
                                    // still goes on to fetch, so a failed query only skips the
                                    // info callback.
                                    AssetPackStates packStates = task.getResult();
                                    if (packStates != null) {
                                        Map<String, AssetPackState> states = packStates.packStates();
                                        if (states != null) {
                                            AssetPackState state = states.get(assetInfo.getName());
                                            if (state != null) {
                                                // Error code 0: no error.
                                                if (state.errorCode() == 0) {
                                                    assetInfo.updateFromState(state);

                                                    // Native code receives the total and downloaded
                                                    // bytes before the fetch starts, but only when the
                                                    // pack reported no error.
                                                    onCallbackAssetDidLoadInfo(assetInfo);
                                                }
                                            }
                                        }
                                    }
                                    doRequestAssetPack(assetInfo);
                                } catch (Exception e) {
                                    doRequestAssetPack(assetInfo);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            } catch (Exception e) {
                // If the query could not even be started, this clears the flag and goes straight
                // to fetch.
                assetInfo.setFetching(false);
                doRequestAssetPack(assetInfo);
            }
        } else {
            // Without a manager, the pack is marked failed with error code 22 and reported at
            // once.
            assetInfo.setStatus(4);
            assetInfo.setErrorCode(22);
            assetInfo.setErrorMessage("PackManager null!");

            onCallbackAssetUpdated(assetInfo);
        }
    }

    /**
     * Registers the listener first so that updates caused by this fetch reach handleStateUpdate.
     * Fetch runs even for an installed pack. Progress then comes through the listener, and this
     * method reports only failures.
     */
    public static void doRequestAssetPack(final AssetInfo assetInfo) {
        registerListener();

        // An installed pack (status 8) gets no status change from the fetch, so its completion is
        // reported here.
        if (assetInfo.getStatus() == 8) {
            onCallbackAssetUpdated(assetInfo);
        }

        if (m_assetPackManager != null) {
            try {
                Task<AssetPackStates> task = m_assetPackManager.fetch(Collections.singletonList(assetInfo.getName()));
                if (task != null) {
                    task.addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
                                public void onSuccess(AssetPackStates assetPackStates) {

                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                                public void onComplete(Task<AssetPackStates> task) {

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                public void onFailure(Exception e) {
                                    try {
                                        // A pack already at status 8 keeps its completed state,
                                        // and the failure is not reported.
                                        if (assetInfo.getStatus() != 8) {
                                            assetInfo.setStatus(4);
                                            String errorMessage = e.getMessage();

                                            // Example: the message "-6: Network error" yields the
                                            // mapped value of -6. A message with no readable code
                                            // yields 100 and is stored as 23.
                                            int errorCode = tryToParseErrorCode(errorMessage);
                                            // 100: the error code could not be parsed.
                                            if (errorCode == 100) {
                                                assetInfo.setErrorCode(23);
                                            } else {
                                                assetInfo.setErrorCode(errorCode);
                                            }

                                            if (TextUtils.isEmpty(errorMessage)) {
                                                errorMessage = "Fetch asset failed!";
                                            }

                                            assetInfo.setErrorMessage(errorMessage);

                                            onCallbackAssetUpdated(assetInfo);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                // If fetch itself throws, only the status changes, and the error code and message
                // keep whatever values they had.
                assetInfo.setStatus(4);
                onCallbackAssetUpdated(assetInfo);
            }
        } else {
            assetInfo.setStatus(4);
            assetInfo.setErrorCode(22);
            assetInfo.setErrorMessage("PackManager null!");

            onCallbackAssetUpdated(assetInfo);
        }
    }

    /**
     * Returns ErrorCodeMapper's mapping of the code found in the message, or 100 when no code can
     * be read. For "Error (-6): lost", the first form fails because "Error (-6)" is not a number,
     * and the second form then finds -6 between the parentheses. A ')' before the first '(' skips
     * the second form, and a ':' at the very start skips the first.
     */
    private static int tryToParseErrorCode(String errorMessage) {
        // Try to parse error code in format "<code>: error message".
        if (errorMessage != null && !errorMessage.isEmpty()) {
            try {
                int pos = errorMessage.indexOf(':');
                if (pos > 0) {
                    String codeText = errorMessage.substring(0, pos);
                    int internalErrorCode = Integer.parseInt(codeText);
                    return ErrorCodeMapper.mapErrorCode(internalErrorCode);
                }
            } catch (Exception e) {
            }

            // Try to parse error code in format "(<code>) error message".
            try {
                int iStart = errorMessage.indexOf('(');
                int iEnd = errorMessage.indexOf(')');
                if (iStart != -1 && iEnd > iStart) {
                    String codeText = errorMessage.substring(iStart + 1, iEnd);
                    int internalErrorCode = Integer.parseInt(codeText);
                    return ErrorCodeMapper.mapErrorCode(internalErrorCode);
                }
            } catch (Exception e) {
            }
        }
        return 100;
    }

    /**
     * Only the first call made while a manager is available registers the listener, and later
     * calls do nothing.
     */
    public static void registerListener() {
        checkInit();

        if (!m_isListenerRegistered && m_assetPackManager != null) {
            m_isListenerRegistered = true;
            m_assetPackManager.registerListener(m_listener);
        }
    }

    public static AssetPackStateListener m_listener = new AssetPackStateListener() {
        public void onStateUpdate(AssetPackState state) {
            handleStateUpdate(state);
        }

        // Updates for packs that were never requested are ignored. The old status and size flag
        // are read before the update so that a change can be detected.
        private void handleStateUpdate(AssetPackState state) {
            // Check if the update applies to a cached asset.
            AssetInfo assetInfo = getCachedAssetInfo(state.name());
            if (assetInfo == null) {
                return;
            }

            int oldStatus = assetInfo.getStatus();
            boolean isSizeKnown = assetInfo.isSizeKnown();
            assetInfo.updateFromState(state);

            // Status 7: waiting for Wi-Fi or user confirmation; show the dialog unless silenced.
            if (assetInfo.getStatus() == 7) {
                if (!assetInfo.isSilenced()) {
                    tryToShowConfirmationDialog();
                }
            }

            // A change in status or size is always reported. With no change, status 2 reports
            // progress only when the pack is not silenced, status 4 reports again on every update,
            // and other unchanged statuses send nothing.
            if (oldStatus != assetInfo.getStatus() || isSizeKnown != assetInfo.isSizeKnown()) {
                // Notify status or sizeKnown changed.
                onCallbackAssetUpdated(assetInfo);
            } else if (assetInfo.getStatus() == 2) {
                // Notify progress update unless silenced.
                if (!assetInfo.isSilenced()) {
                    onCallbackAssetUpdated(assetInfo);
                }
            } else if (assetInfo.getStatus() == 4) {
                // Notify failure.
                onCallbackAssetUpdated(assetInfo);
            }
        }
    };

    /**
     * Posted to the game thread. The byte counts passed are read when the runnable runs, so they
     * may be newer than at posting time.
     */
    public static void onCallbackAssetDidLoadInfo(final AssetInfo assetInfo) {
        GameThreadRunner.post(new Runnable() {
            public void run() {
                if (assetInfo != null) {
                    jniCallbackAssetDidLoadInfo(assetInfo.getName(), assetInfo.getTotalBytes(), assetInfo.getBytesDownloaded());
                }
            }
        });
    }

    /**
     * Status 8 goes to the completed callback with the pack's file path, which may be empty. Every
     * other status goes to the updated callback, with a null message sent as an empty string. All
     * values are read when the runnable runs.
     */
    public static void onCallbackAssetUpdated(final AssetInfo assetInfo) {
        GameThreadRunner.post(new Runnable() {
            public void run() {
                if (assetInfo != null) {
                    if (assetInfo.getStatus() == 8) {
                        String filePath = getAssetPackReadyLocation(assetInfo.getName());
                        jniCallbackAssetCompleted(assetInfo.getName(), filePath, assetInfo.getStatus(), assetInfo.getTotalBytes(), assetInfo.getBytesDownloaded());
                    } else {
                        try {
                            String errorMessage = assetInfo.getErrorMessage();
                            if (errorMessage == null) {
                                errorMessage = "";
                            }

                            jniCallbackAssetUpdated(assetInfo.getName(), assetInfo.getStatus(), assetInfo.getTotalBytes(), assetInfo.getBytesDownloaded(), assetInfo.getErrorCode(), errorMessage);
                        } catch(Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns an empty string when the manager is unavailable, when the pack has no location, or
     * when its storage method is not 0.
     */
    public static String getAssetPackReadyLocation(String packName) {
        checkInit();

        String filePath = "";
        if (m_assetPackManager != null) {
            AssetPackLocation packLocation = m_assetPackManager.getPackLocation(packName);
            if (packLocation != null) {
                // Storage method 0: the pack is stored as files.
                if (packLocation.packStorageMethod() == 0) {
                    filePath = packLocation.b();
                }
            }
        }
        return filePath;
    }

    /**
     * The outer check avoids posting when a dialog is already up. The check is repeated on the UI
     * thread because the flag may have changed in between.
     */
    public static void tryToShowConfirmationDialog() {
        if (m_isDisplayingConfirmationAlert) {
            return;
        }

        checkInit();

        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (m_assetPackManager == null ||m_isDisplayingConfirmationAlert) {
                    return;
                }

                try {
                    m_isDisplayingConfirmationAlert = true;
                    // The flag is set before showing the dialog, so another update arriving
                    // meanwhile does not post a second one. The completion listener resets the
                    // flag whatever the dialog result.
                    Task<Integer> task = m_assetPackManager.showConfirmationDialog(AppActivity.sharedInstance());
                    if (task != null) {
                        task.addOnSuccessListener(new OnSuccessListener<Integer>() {
                                    public void onSuccess(Integer result) {

                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    public void onFailure(Exception e) {

                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<Integer>() {
                                    public void onComplete(Task<Integer> task) {
                                        m_isDisplayingConfirmationAlert = false;
                                    }
                                });
                    } else {
                        m_isDisplayingConfirmationAlert = false;
                    }
                } catch (Exception e) {
                    m_isDisplayingConfirmationAlert = false;
                }
            }
        });
    }

    /**
     * Each of these is called here from a runnable posted through GameThreadRunner.
     */
    public static native void jniCallbackAssetDidLoadInfo(String packName, long totalBytes, long bytesDownloaded);
    public static native void jniCallbackAssetUpdated(String packName, int status, long totalBytes, long bytesDownloaded, int errorCode, String errorMessage);
    public static native void jniCallbackAssetCompleted(String packName, String filePath, int status, long totalBytes, long bytesDownloaded);
}
