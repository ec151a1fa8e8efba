package au.jalrara.marine.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program's main in a JVM of its own, on the tests' class path, as README says to start
 * it, and gives what it printed.
 */
public final class Mains {

    private Mains() {
    }

    /** What a run printed, and how it ended. */
    public static final class Result {
        /** Standard output. */
        public String out;
        /** Standard error. */
        public String err;
        /** Exit code, or -1 when it was stopped at its time limit. */
        public int code;
    }

    /**
     * Runs a main class and waits for it.
     * @param dir the working folder
     * @param input standard input, or null for none
     * @param seconds time limit, after which the program is stopped
     * @param mainClass the main class
     * @param args the program's arguments
     * @return what it printed
     */
    public static Result run(File dir, String input, int seconds, String mainClass, String... args) {
        // No environment variables are added to those inherited.
        return run(dir, input, seconds, Map.of(), mainClass, args);
    }

    /**
     * Runs a main class with more environment variables and waits for it.
     * @param dir the working folder
     * @param input standard input, or null for none
     * @param seconds time limit, after which the program is stopped
     * @param env the environment variables to set
     * @param mainClass the main class, or the first of the JVM options (-D...) that come before it
     * @param args the rest of the JVM options, the main class and the program's arguments
     * @return what it printed
     */
    public static Result run(File dir, String input, int seconds, Map<String, String> env, String mainClass,
        String... args) {
        // This uses the java of the running JVM and the same class path, so the child sees the
        // test classes. mainClass sits right after the class path, so it may be a JVM option.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        // The given variables are added to the inherited environment, replacing any of the same
        // name.
        pb.environment().putAll(env);
        try {
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Both streams are drained on threads before input is written or the wait starts. A
            // child that fills a pipe would otherwise block.
            Thread t1 = copy(p.getInputStream(), out);
            Thread t2 = copy(p.getErrorStream(), err);
            // Standard input is always closed, even with no input, so a program reading it sees
            // the end instead of waiting.
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            Result r = new Result();
            if (p.waitFor(seconds, TimeUnit.SECONDS)) {
                r.code = p.exitValue();
            } else {
                // A program still running at the limit is killed and waited for, and its code is
                // -1.
                p.destroyForcibly().waitFor();
                r.code = -1;
            }
            // Each join is bounded, so a stream left open cannot hang the test; the output may
            // then be partial.
            t1.join(2000);
            t2.join(2000);
            r.out = out.toString(StandardCharsets.UTF_8);
            r.err = err.toString(StandardCharsets.UTF_8);
            return r;
        } catch (Exception e) {
            // The command is part of the message, to show what failed to start.
            throw new IllegalStateException("Can't run " + cmd, e);
        }
    }

    private static Thread copy(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                // Copying ends at the end of the stream; an error when the process dies is
                // ignored.
                in.transferTo(out);
            } catch (Exception e) {
                // the process ended
            }
        });
        t.start();
        return t;
    }
}
