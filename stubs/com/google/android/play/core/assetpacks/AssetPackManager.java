// Stand-in for Play Asset Delivery's AssetPackManager (Play Core): a small working replacement that
// delivers packs from a local folder instead of the store.
//
// Settings (Java system properties, read at each call):
//   assetpacks.dir         the folder holding the packs: each folder in it is a pack, named like the
//                          folder, whose files (sub-folders included) are the pack's content.
//   assetpacks.mobileData  "true": the device is on mobile data. A download then waits for Wi-Fi
//                          (status 7) until the player agrees in the confirmation dialog
//                          (showConfirmationDialog, a real AlertDialog: OK allows mobile data).
//
// fetch copies a pack into <files dir>/assetpacks/<name> on one download thread and reports each state
// to the registered listeners on the main looper: PENDING, WAITING_FOR_WIFI when needed, DOWNLOADING
// after each file with the bytes so far, TRANSFERRING, then COMPLETED (or FAILED, error -100, when
// copying fails). A pack already in app storage is not downloaded again: fetch reports it COMPLETED.
// A pack that is not in the folder fails the task (getPackStates too) with "-2: ..." (pack unavailable).
// getPackStates gives a pack's size (the sum of its files) and state: the last one reported, else
// COMPLETED when it is in app storage, else NOT_INSTALLED.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetPackManager {
    // Pack statuses.
    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int TRANSFERRING = 3;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int WAITING_FOR_WIFI = 7;
    private static final int NOT_INSTALLED = 8;

    // Error codes.
    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;

    private final File storageDir;
    private final List<AssetPackStateListener> listeners = new CopyOnWriteArrayList<>();
    // The last state reported for each pack fetched by this manager.
    private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AssetPackDownloads");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object wifiLock = new Object();
    private boolean mobileDataAllowed = false;

    public AssetPackManager(Context context) {
        storageDir = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateListener listener) {
        listeners.add(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String name : packNames) {
            File source = sourceOf(name);
            if (source == null) {
                return Tasks.forException(unavailable(name));
            }

            AssetPackState state = states.get(name);
            if (state == null) {
                long total = sizeOf(source);
                boolean installed = new File(storageDir, name).isDirectory();
                state = new AssetPackState(name, installed ? COMPLETED : NOT_INSTALLED, 0, installed ? total : 0, total);
            }
            result.put(name, state);
        }
        return Tasks.forResult(new AssetPackStates(result));
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        List<File> sources = new ArrayList<>();
        for (String name : packNames) {
            File source = sourceOf(name);
            if (source == null) {
                return Tasks.forException(unavailable(name));
            }
            sources.add(source);
        }

        Map<String, AssetPackState> result = new HashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            final String name = packNames.get(i);
            final File source = sources.get(i);
            final long total = sizeOf(source);
            if (new File(storageDir, name).isDirectory()) {
                result.put(name, report(name, COMPLETED, 0, total, total));
                continue;
            }
            result.put(name, report(name, PENDING, 0, 0, total));
            downloads.execute(() -> download(name, source, total));
        }
        return Tasks.forResult(new AssetPackStates(result));
    }

    public AssetPackLocation getPackLocation(String packName) {
        File dest = new File(storageDir, packName);
        return dest.isDirectory() ? new AssetPackLocation(0, dest.getPath()) : null;
    }

    /**
     * Asks the player whether packs may be downloaded over mobile data. The task gives
     * Activity.RESULT_OK when they agree (waiting downloads then go on), RESULT_CANCELED otherwise.
     */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        final TaskCompletionSource<Integer> answer = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the game's data over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    synchronized (wifiLock) {
                        mobileDataAllowed = true;
                        wifiLock.notifyAll();
                    }
                    answer.trySetResult(Activity.RESULT_OK);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> answer.trySetResult(Activity.RESULT_CANCELED))
                .setOnDismissListener(dialog -> answer.trySetResult(Activity.RESULT_CANCELED))
                .show();
        return answer.getTask();
    }

    // Runs on the download thread.
    private void download(String name, File source, long total) {
        File part = new File(storageDir, "." + name + ".part");
        File dest = new File(storageDir, name);
        long done = 0;
        try {
            waitForWifi(name, total);

            deleteTree(part);
            for (String path : filesOf(source)) {
                File to = new File(part, path);
                to.getParentFile().mkdirs();
                Files.copy(new File(source, path).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                done += to.length();
                report(name, DOWNLOADING, 0, done, total);
            }
            part.mkdirs();

            report(name, TRANSFERRING, 0, done, total);
            deleteTree(dest);
            if (!part.renameTo(dest)) {
                throw new IOException("cannot move " + part + " to " + dest);
            }
            report(name, COMPLETED, 0, done, total);
        } catch (IOException | InterruptedException e) {
            report(name, FAILED, INTERNAL_ERROR, done, total);
        }
    }

    private void waitForWifi(String name, long total) throws InterruptedException {
        synchronized (wifiLock) {
            if (!onMobileData() || mobileDataAllowed) {
                return;
            }
        }

        report(name, WAITING_FOR_WIFI, 0, 0, total);
        synchronized (wifiLock) {
            // Also goes on when the device is back on Wi-Fi (the setting is cleared).
            while (onMobileData() && !mobileDataAllowed) {
                wifiLock.wait(100);
            }
        }
    }

    private static boolean onMobileData() {
        return Boolean.getBoolean("assetpacks.mobileData");
    }

    private AssetPackState report(String name, int status, int errorCode, long done, long total) {
        AssetPackState state = new AssetPackState(name, status, errorCode, done, total);
        states.put(name, state);
        mainHandler.post(() -> {
            for (AssetPackStateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
        return state;
    }

    // The pack's folder under assetpacks.dir, or null when there is no such pack.
    private static File sourceOf(String name) {
        String dir = System.getProperty("assetpacks.dir");
        if (dir == null || name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            return null;
        }
        File source = new File(dir, name);
        return source.isDirectory() ? source : null;
    }

    private static Exception unavailable(String name) {
        return new Exception(PACK_UNAVAILABLE + ": The requested pack is not available: " + name);
    }

    private static long sizeOf(File source) {
        long size = 0;
        for (String path : filesOf(source)) {
            size += new File(source, path).length();
        }
        return size;
    }

    // The pack's files as paths relative to its folder, in name order.
    private static List<String> filesOf(File dir) {
        List<String> paths = new ArrayList<>();
        String[] names = dir.list();
        if (names == null) {
            return paths;
        }
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                for (String path : filesOf(file)) {
                    paths.add(name + "/" + path);
                }
            } else {
                paths.add(name);
            }
        }
        return paths;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
