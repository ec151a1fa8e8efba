package au.jalrara.marine.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Acts as a user on the windows of a program running in the same JVM: waits for a window, picks
 * list entries, types into fields and presses buttons, all on the event thread.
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
        Thread t = new Thread(() -> {
            try {
                user.run();
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(3);
            }
        });
        t.setDaemon(true);
        t.start();
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * Waits for a showing window by its title.
     * @param title the title
     * @param seconds how long to wait
     * @return the window
     */
    public static Window window(String title, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Frame ? ((Frame) w).getTitle()
                    : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) {
                    return w;
                }
            }
            pause();
        }
        throw new IllegalStateException("No window '" + title + "'");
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
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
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
        for (int tries = 0; tries < 100; tries++) {
            for (JList<?> list : all(c, JList.class)) {
                ListModel<?> m = list.getModel();
                for (int i = 0; i < m.getSize(); i++) {
                    if (text.equals(String.valueOf(m.getElementAt(i)))) {
                        int index = i;
                        onEdt(() -> list.setSelectedIndex(index));
                        return;
                    }
                }
            }
            pause();
        }
        throw new IllegalStateException("No list entry '" + text + "'");
    }

    /**
     * Types text into the n-th text field or area.
     * @param c where to look
     * @param n which one, counted from 0 in the component tree
     * @param text the text
     */
    public static void type(Container c, int n, String text) {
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
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                for (JTextComponent t : all(w, JTextComponent.class)) {
                    if (w.isShowing() && t.getText().contains(text)) {
                        return t.getText();
                    }
                }
            }
            pause();
        }
        StringBuilder shown = new StringBuilder();
        for (Window w : Window.getWindows()) {
            for (JTextComponent t : all(w, JTextComponent.class)) {
                shown.append(w.isShowing() ? "\n" + t.getText() : "");
            }
        }
        throw new IllegalStateException("No text '" + text + "' in" + shown);
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
