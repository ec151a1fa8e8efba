package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Gui;

import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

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
        // Each argument is one command. The second fails because the path does not exist.
        ExecMonitor.main(new String[] {"echo first command", "ls /no/such/path"});
        Window dialog = Gui.window("", 20);
        try {
            List<InputStreamMonitor> panes = Gui.all(dialog, InputStreamMonitor.class);
            assertEquals(2, panes.size());
            // Command output arrives asynchronously, so the error pane is polled before any pane
            // is read.
            Gui.waitFor("the error shown", 2, () -> panes.get(1).getText().contains("/no/such/path"));
            assertEquals("first command\n", panes.get(0).getText());
            List<String> labels = Gui.all(dialog, JLabel.class).stream().map(JLabel::getText)
                .collect(Collectors.toList());
            // ls exits with 2 for a missing path, and the label shows how the last command ended.
            assertTrue(labels.toString(), labels.contains("Failed: 2"));
        } finally {
            dialog.dispose();
        }
    }
}
