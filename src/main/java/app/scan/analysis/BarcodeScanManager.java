/*
 * Shared scan state: a single-thread executor per instance and two static volatile flags that the
 * still-image decode listeners set and clear.
 */
package app.scan.analysis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanManager {

    public static BarcodeScanManager instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile static boolean scanning;
    public volatile static boolean resultPending;
}
