package au.jalrara.marine.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * Acts as a user on the windows of a program running in the same JVM: waits for a window or a
 * condition, finds components, picks list entries, types into fields, presses buttons and answers
 * file choosers, all on the event thread.
 */
public final class Gui {

    private Gui() {
    }

    /**
     * Starts a user's actions on a thread of their own, then the program's main; a failed action
     * ends the JVM with status 3.
     * @param user the user's actions
     * @param main the program's main class
     * @param args the program's arguments
     * @throws Exception when the main can't be run
     */
    public static void start(Runnable user, Class<?> main, String... args) throws Exception {
        // The user's actions run beside the program. Exiting with status 3 makes a failed action
        // show as the exit code of the child JVM.
        Thread t = new Thread(() -> {
            try {
                user.run();
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(3);
            }
        });
        // As a daemon it never keeps the JVM alive once the program's own threads end.
        t.setDaemon(true);
        t.start();
        // The cast passes the array as the single String[] argument, not spread out as varargs.
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * Waits until something is found (a value that is neither null nor false), then lets the
     * event queue run.
     * @param what what is awaited, for the failure message
     * @param seconds how long to wait
     * @param find looks for it
     * @param <T> what is found
     * @return what was found
     */
    public static <T> T waitFor(String what, int seconds, Supplier<T> find) {
        // The multiplication is in long, so a large seconds cannot overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (;;) {
            T found = find.get();
            // Boolean.FALSE counts as not found, so a Supplier<Boolean> can wait for a condition.
            if (found != null && !Boolean.FALSE.equals(found)) {
                // An empty round trip on the event thread lets events queued so far run before the
                // caller acts.
                onEdt(() -> { });
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and waiting goes on until the time limit.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Waits for a showing window by its title.
     * @param title the title
     * @param seconds how long to wait
     * @return the window
     */
    public static Window window(String title, int seconds) {
        // Only showing windows count, and the title must match exactly.
        return waitFor("window '" + title + "'", seconds, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(title(w))) {
                    return w;
                }
            }
            return null;
        });
    }

    private static String title(Window w) {
        // Other windows have no title here, so they never match.
        return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
    }

    /**
     * Finds the components of a type, in the order of the component tree.
     * @param c where to look
     * @param type the type
     * @param <T> the type
     * @return the components found
     */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, each component before its children. The n of type() counts in this order.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Presses the button (or ticks the box) with this text, without waiting for what it does.
     * @param c where to look
     * @param text the button's text
     */
    public static void press(Container c, String text) {
        // The first button with the text wins. There is no waiting, so a missing button fails at
        // once.
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                // invokeLater, not invokeAndWait: a click that opens a modal dialog would block
                // this thread until the dialog closed.
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        }
        throw new IllegalStateException("No button '" + text + "'");
    }

    /**
     * Waits until some list shows an entry with this text, then selects it.
     * @param c where to look
     * @param text the entry's text
     */
    public static void pick(Container c, String text) {
        // The search returns the selection as a Runnable, so the list and index it found travel
        // out of waitFor and are applied on the event thread.
        Runnable select = waitFor("list entry '" + text + "'", 10, () -> {
            for (JList<?> list : all(c, JList.class)) {
                ListModel<?> m = list.getModel();
                for (int i = 0; i < m.getSize(); i++) {
                    if (text.equals(String.valueOf(m.getElementAt(i)))) {
                        int index = i;
                        return () -> list.setSelectedIndex(index);
                    }
                }
            }
            return null;
        });
        onEdt(select);
    }

    /**
     * Types text into the n-th text field or area.
     * @param c where to look
     * @param n which one, counted from 0 in the component tree
     * @param text the text
     */
    public static void type(Container c, int n, String text) {
        // This does not wait; an IndexOutOfBoundsException comes when there are no more than n
        // text components.
        JTextComponent field = all(c, JTextComponent.class).get(n);
        onEdt(() -> field.setText(text));
    }

    /**
     * Waits until a text component of some showing window shows this text.
     * @param text the text sought
     * @param seconds how long to wait
     * @return the whole text of that component
     */
    public static String await(String text, int seconds) {
        return waitFor("text '" + text + "'", seconds, () -> {
            for (Window w : Window.getWindows()) {
                for (JTextComponent t : all(w, JTextComponent.class)) {
                    // The whole text is returned, so a caller can check more than the piece it
                    // waited for.
                    if (w.isShowing() && t.getText().contains(text)) {
                        return t.getText();
                    }
                }
            }
            return null;
        });
    }

    /**
     * Waits for a file chooser in a showing window, picks the file type whose description starts
     * with the filter, then chooses the files and approves; with no files, cancels.
     * @param title the title of the chooser's window, or null for any
     * @param filter the start of the file type's description, or null to leave the type
     * @param files the files to choose
     */
    public static void choose(String title, String filter, File... files) {
        // When several showing windows hold a chooser, the one found last in getWindows order
        // wins. Within a window, the first chooser is taken.
        JFileChooser chooser = waitFor("a file chooser '" + title + "'", 20, () -> {
            JFileChooser found = null;
            for (Window w : Window.getWindows()) {
                List<JFileChooser> in = w.isShowing() && (title == null || title.equals(title(w)))
                    ? all(w, JFileChooser.class) : List.of();
                found = in.isEmpty() ? found : in.get(0);
            }
            return found;
        });
        onEdt(() -> {
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                // Every filter whose description matches is set in turn, so the last match stays;
                // null leaves the current filter.
                if (filter != null && f.getDescription().startsWith(filter)) {
                    chooser.setFileFilter(f);
                }
            }
            // An empty file list stands for the user pressing cancel.
            if (files.length == 0) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFiles(files);
                chooser.approveSelection();
            }
        });
    }

    /**
     * Runs something on the event thread and waits for it.
     * @param r what to run
     */
    public static void onEdt(Runnable r) {
        try {
            // Checked exceptions are rethrown unchecked. invokeAndWait refuses to run on the event
            // thread itself, so this must be called from another thread.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
