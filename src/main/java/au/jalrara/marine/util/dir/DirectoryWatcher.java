/*
 * Polls one directory on a background thread, compares each listing with the previous one and
 * reports added, changed and removed entries to the registered listeners. watch() runs the loop
 * until stop() clears keepGoing; diff() sorts the entries and the fire methods call each listener
 * in registration order. For a listener whose stableTime() is positive, each new regular file gets
 * its own thread running stabilise(), which calls fileStable() once the size stops changing, while
 * a new directory is reported stable at once. start() can succeed only once, because it starts the
 * same Thread object each time.
 */
package au.jalrara.marine.util.dir;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches directories and notifies any listeners when something changes.
 */
public class DirectoryWatcher
{

    public static final String VERSION = "$Id: DirectoryWatcher.java 332 2010-08-04 03:37:21Z user01 $";
    
    /**
     * The loop checks this only between passes, so events may still arrive for up to one pass and
     * sleep after stop().
     */
    boolean keepGoing = true;

    File directory;

    Thread watcher;

    ArrayList<DirectoryListener> listeners;

    Logger log;

    /**
     * Milliseconds between scans; a value from setDelay takes effect at the next sleep.
     */
    int delay = 1000;

    public DirectoryWatcher()
    {
        this(null);
    }

    /**
     * Constructor
     */
    public DirectoryWatcher(File dir)
    {
        // A path that is not an existing directory leaves directory null, and watch() then never
        // lists anything, so no events fire.
        if (dir != null && dir.isDirectory())
        {
            directory = dir;
        }
        log = Logger.getLogger(this.getClass().getCanonicalName());
        listeners = new ArrayList<DirectoryListener>();
        // The thread name captures the directory at construction; setDirectory does not rename it.
        watcher = new Thread(new Runnable()
        {
            public void run()
            {
                watch();
            }
        }, "Watch " + directory);
    }

    /** Start sending notifications. */
    public void start()
    {
        keepGoing = true;
        watcher.start();
    }

    /** Stop sending notifications. */
    public void stop()
    {
        keepGoing = false;
    }

    /**
     * Add a new listener to listen for new files
     * 
     * @param dl
     *            the listener to add
     */
    public void addNewFileListener(DirectoryListener dl)
    {
        listeners.add(dl);
    }

    /**
     * @return the directory
     */
    File getDirectory()
    {
        return directory;
    }

    /**
     * @param directory
     *            the directory to set
     */
    void setDirectory(File directory)
    {
        this.directory = directory;
    }

    /**
     * @return the delay
     */
    public int getDelay()
    {
        return delay;
    }

    /**
     * @param delay
     *            the delay to set
     */
    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    /**
     * since is when the previous scan began, or 0 on the first pass. Example: a file in both
     * listings modified at 1500 with since 1000 is reported changed; one only in now is added; one
     * only in old is deleted.
     */
    void diff(File[] old, File[] now, long since)
    {
        Vector<File> removed = new Vector<File>(old.length);
        for (File f : old)
        {
            removed.add(f);
        }
        for (File f : now)
        {
            // Vector.remove matches by File.equals, a path comparison, so each surviving entry is
            // taken out and whatever remains after this loop was deleted.
            if (removed.remove(f))
            {
                if (since < f.lastModified())
                {
                    fireChanged(f);
                }
            } else
            {
                fireAdded(f);
                // A short pause after each new file, longer on the first pass, when every existing
                // file counts as new; an interrupt just ends the pause.
                int sleepTime = since == 0 ? 100 : 10;
                try
                {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e)
                {
                }
            }
        }
        for (File f : removed)
        {
            fireDeleted(f);
        }
    }

    void fireAdded(File file)
    {
        log.log(Level.INFO, "New file found " + file.getAbsolutePath());
        // Listeners are served one after another on the watcher thread; stability polling runs on
        // separate threads, leaving this loop free to continue.
        for (final DirectoryListener dl : listeners)
        {
            dl.fileAdded(file);
            final int wait = dl.stableTime();
            if (wait > 0 && file.isFile())
            {
                // need to monitor the file to wait for it to stabilise
                final DirectoryListener listen = dl;
                // Thread creation failing with OutOfMemoryError is retried after a one-minute
                // sleep; an interrupt during that sleep gives up stability polling for this file
                // and listener.
                while (true)
                {
                    try
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                stabilise(file, listen, wait);
                            }
                        }, file.getAbsolutePath() + " stabilising " + wait)
                            .start();
                        break;
                    } catch (OutOfMemoryError e)
                    {
                        log.log(Level.WARNING,
                            "Out of Threads monitoring "
                                + file.getAbsolutePath()
                                + " sleeping 1 minute to clear backlog");
                        try
                        {
                            Thread.sleep(60000);
                        } catch (InterruptedException e1)
                        {
                            break;
                        }
                    }
                }
            } else if (wait > 0 && file.isDirectory())
            {
                // just a directory, so we don't need to monitor.
                dl.fileStable(file);
            }
        }
    }

    /**
     * Wait until the file stops changing size. The listener gets called when
     * it goes stable (or gone)
     */
    void stabilise(File file, DirectoryListener listen, int period)
    {
        // Sleeps period ms between size reads and stops when two reads agree, for example sizes 0,
        // 500, 800, 800 end after the third sleep. A deleted file reads as 0 bytes, and fileStable
        // runs on this polling thread.
        long size = file.length();
        long oldsize = -1;
        while (size != oldsize)
        {
            oldsize = size;
            try
            {
                Thread.sleep(period);
            } catch (InterruptedException e)
            {
            }
            size = file.length();
        }
        listen.fileStable(file);
    }

    void fireDeleted(File file)
    {
        log.log(Level.INFO, "File gone " + file.getAbsolutePath());
        for (DirectoryListener dl : listeners)
        {
            dl.fileRemoved(file);
        }
    }

    void fireChanged(File file)
    {
        log.log(Level.INFO, "File changed " + file.getAbsolutePath());
        for (DirectoryListener dl : listeners)
        {
            dl.fileChanged(file);
        }
    }

    void watch()
    {
        File[] files = new File[0];
        long since = 0;
        try
        {
            log.log(Level.INFO, "STARTING watching " + directory);
            while (keepGoing)
            {
                // With no directory the previous, empty listing is reused; a null from listFiles,
                // as for a vanished or unreadable directory, counts as empty, so all earlier
                // entries are reported removed.
                File[] list = directory == null ? files : directory
                    .listFiles();
                if (list == null)
                {
                    list = new File[0];
                }

                // Taken before diff, whose per-file pauses can take a while, and kept as the next
                // since, so changes made during this pass still show as changes next time.
                long time = System.currentTimeMillis();
                diff(files, list, since);
                files = list;
                since = time;
                try
                {
                    Thread.sleep(delay);
                } catch (InterruptedException e)
                {
                }
            }
        } finally
        {
            log.log(Level.INFO, "QUITTING watching " + directory);
        }
    }

    public String toString()
    {
        return getClass().getCanonicalName() + " {" + directory + "} "
            + VERSION;
    }

}
