/*
 * Implements every DirectoryListener callback as a no-op so subclasses override only what they
 * need; stableTime returns the wait given to the constructor, 0 by default, which turns off
 * stability polling.
 */
package au.jalrara.marine.util.dir;

import java.io.File;

public class DirectoryAdapter implements DirectoryListener
{
    int wait = 0;

    public DirectoryAdapter()
    {
    }
    
    public DirectoryAdapter(int wait)
    {
        this.wait = wait;
    }
    
    public void fileAdded(File file)
    {
    }

    public void fileChanged(File file)
    {
    }

    public void fileRemoved(File file)
    {
    }

    public void fileStable(File file)
    {
    }

    public int stableTime()
    {
        return wait;
    }
}
