package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * ExecMonitor, started as a program with two commands, shows what each printed and how the last
 * one ended.
 */
public class ExecMonitorTest {

    /**
     * Standard output and standard error go to their own panes; a failing command is reported.
     * @throws Exception on failure
     */
    @Test
    public void showsOutputErrorsAndResult() throws Exception {
        ExecMonitor.main(new String[] {"echo first command", "ls /no/such/path"});
        SwingUtilities.invokeAndWait(() -> { });
        JDialog dialog = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) {
                dialog = (JDialog) w;
            }
        }
        try {
            List<Component> all = new ArrayList<>();
            collect(dialog, all);
            List<InputStreamMonitor> panes = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Component c : all) {
                if (c instanceof InputStreamMonitor) {
                    panes.add((InputStreamMonitor) c);
                } else if (c instanceof JLabel) {
                    labels.add(((JLabel) c).getText());
                }
            }
            assertEquals(2, panes.size());
            for (int i = 0; i < 40 && !panes.get(1).getText().contains("/no/such/path"); i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("first command\n", panes.get(0).getText());
            assertTrue(panes.get(1).getText(), panes.get(1).getText().contains("/no/such/path"));
            assertTrue(labels.toString(), labels.contains("Failed: 2"));
        } finally {
            dialog.dispose();
        }
    }

    private static void collect(Container c, List<Component> all) {
        for (Component k : c.getComponents()) {
            all.add(k);
            if (k instanceof Container) {
                collect((Container) k, all);
            }
        }
    }
}
