package au.jalrara.marine.test;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets a test stop the plain threads that a program it drove in this JVM left running.
 */
public final class Threads {

    private Threads() {
    }

    /**
     * The threads alive now.
     * @return a snapshot of the live threads
     */
    public static Set<Thread> now() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Interrupts the unnamed threads (Thread-n) started since the snapshot, leaving the AWT ones.
     * @param before the snapshot taken before the program started
     */
    public static void interruptNew(Set<Thread> before) {
        for (Thread t : now()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.interrupt();
            }
        }
    }
}
