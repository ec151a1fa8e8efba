package au.jalrara.marine.util.dir;

import java.io.File;
import java.util.EventListener;

/**
 * Receives events from DirectoryWatcher on its watch thread. fileStable arrives on a separate
 * thread for each file.
 */
public interface DirectoryListener extends EventListener
{
    public void fileAdded(File file);
    public void fileRemoved(File file);
    public void fileChanged(File file);
    /** Called once a new file has stopped changing size. */
    public void fileStable(File file);
    /** If > 0, new files are polled at this period until stable. */
    public int stableTime();
}
