package au.jalrara.marine.echo.live;

import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * For the live loader tests: waits for what a reader thread does, and acts on the event thread.
 */
final class Live {

    private Live() {
    }

    /**
     * Waits until a condition holds.
     * @param seconds how long to wait
     * @param condition the condition
     * @return whether it came to hold in time
     * @throws Exception if waiting is interrupted
     */
    static boolean waitFor(int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
        return true;
    }

    /**
     * Runs something on the event thread and waits for it.
     * @param r what to run
     * @throws Exception if it fails
     */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
