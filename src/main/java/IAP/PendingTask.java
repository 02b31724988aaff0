package IAP;

/**
 * Callbacks that wait for the connection attempt in progress: onSuccess runs when setup finishes
 * OK, onFailure when it fails. Either may be null.
 */
public class PendingTask {
    public Runnable onSuccess;
    public Runnable onFailure;
}
