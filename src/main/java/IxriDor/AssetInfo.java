/*
 * Holds the download state of one asset pack and converts each Play asset pack state update into
 * this code's own status numbers, byte counts and error fields. updateFromState is the main
 * writer, and the setters let the manager record fetch failures and the silence and fetching flags
 * directly. Writes take the shared lock one field or one update at a time. Getters read the
 * volatile fields without the lock, so a reader can see part of an update that is still running.
 */
package IxriDor;

import com.google.android.play.core.assetpacks.AssetPackState;

/**
 * Mutable download state for one asset pack, shared between Play callbacks and the game thread.
 * Setters lock on this instance; the fields are volatile, so getters read current values.
 */
public class AssetInfo {
    /**
     * Set only by the constructor, and used as the cache key and as the pack name in every Play
     * request.
     */
    protected String assetPackName;
    protected volatile int status = 0;
    protected volatile int errorCode = 0;
    protected volatile String errorMessage = null;
    protected volatile long totalBytes = 0;
    protected volatile long bytesDownloaded = 0;
    /**
     * Becomes true the first time an update reports a positive total size, and nothing here sets
     * it back to false.
     */
    protected volatile boolean sizeKnown = false;
    protected volatile boolean fetching = false;
    protected volatile boolean silenced = false;

    protected final Object lock = new Object();

    public AssetInfo(String packName) {
        assetPackName = packName;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getName() {
        return assetPackName;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isSizeKnown() {
        return sizeKnown;
    }

    public boolean isFetching() {
        return fetching;
    }

    /**
     * Statuses 1, 2, 3 and 7 count as in progress, so the manager ignores a repeat request for a
     * pack in any of them.
     */
    public boolean isInProgress() {
        return (status == 2 ||
                status == 1 ||
                status == 3 ||
                status == 7);
    }

    public boolean isSilenced() {
        return silenced;
    }

    public void setErrorCode(int errorCode) {
        synchronized (lock) {
            this.errorCode = errorCode;
        }
    }

    public void setErrorMessage(String errorMessage) {
        synchronized (lock) {
            this.errorMessage = errorMessage;
        }
    }

    public void setFetching(boolean fetching) {
        synchronized (lock) {
            this.fetching = fetching;
        }
    }

    public void setSilenced(boolean silenced) {
        synchronized (lock) {
            this.silenced = silenced;
        }
    }

    public void setStatus(int status) {
        synchronized (lock) {
            this.status = status;
        }
    }

    /**
     * A null state changes nothing. Byte counts change only when the total is positive, or they
     * are zeroed for incoming status 1 or 6. Any incoming status other than 5 clears a previous
     * error, including one recorded after a failed fetch.
     */
    public void updateFromState(AssetPackState state) {
        if (state == null) {
            return;
        }

        synchronized (lock) {
            if (state.totalBytesToDownload() > 0) {
                // Total size is greater than zero, thus should be already known.
                totalBytes = state.totalBytesToDownload();
                bytesDownloaded = state.bytesDownloaded();

                sizeKnown = true;
            } else if (state.status() == 1 ||
                    state.status() == 6) {
                // Total size is unknown: reset the downloaded bytes.
                bytesDownloaded = 0;
            }

            if (state.status() == 5) {
                // Modify errorCode to custom errorCode instead of original errorCode.
                errorCode = ErrorCodeMapper.mapErrorCode(state.errorCode());
                errorMessage = "Download asset failed!";
            } else {
                errorCode = 0;
                errorMessage = null;
            }

            // Map the pack state status to the asset delivery status.
            switch (state.status()) {
                // Incoming values map as follows: 0 and 8 to 0, 4 to 8, 5 to 4, 6 to 5, and 7 and
                // 9 to 7, while 1, 2 and 3 stay the same. Any other value keeps the previous
                // status. For example, an incoming 4 gives status 8, which the manager treats as
                // installed.
                case 0:
                case 8:
                    status = 0;
                    break;

                case 1:
                    status = 1;
                    break;

                case 2:
                    status = 2;
                    break;

                case 3:
                    status = 3;
                    break;

                case 4:
                    status = 8;
                    break;

                case 5:
                    status = 4;
                    break;

                case 6:
                    status = 5;
                    break;

                case 7:
                case 9:
                    status = 7;
                    break;

                default:
                    break;
            }
        }
    }
}
