package au.jalrara.marine.test;

import au.jalrara.marine.dataview.DataView;

import java.awt.Window;

/**
 * Starts DataView in the test's JVM as a user starts it, and passes its opening scene chooser.
 */
public final class DataViews {

    private DataViews() {
    }

    /**
     * Runs DataView's main, waits for its window and cancels the scene chooser it opens. A program
     * (-Dprogram=file) of an earlier start in this JVM is forgotten first.
     * @param args the program's arguments (options and scene files)
     * @return the DataView window
     * @throws Exception when DataView can't be started
     */
    public static Window start(String... args) throws Exception {
        System.clearProperty("DataView_program");
        DataView.main(args);
        Window frame = Gui.window("DataView", 60);
        Gui.press(Gui.window("Load scene", 60), "Cancel");
        return frame;
    }
}
