/*
 * Watches directories of ES60 .raw files and, once a file has stayed unchanged for the stable
 * time, has a shared ES60LineInfo process it and then its parent directories, optionally copying
 * the topmost parent summary .inf file to extra locations. DirectoryWatcher instances call
 * fileStable, which calls register; with -F, register also starts a watcher for each new
 * subdirectory. A .raw file is skipped when its ".inf" sibling already exists, unless redo is set.
 * The shared counter lets at most two files be in li.process at once.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.data.es60.ES60LineInfo;
import au.jalrara.marine.util.dir.DirectoryAdapter;
import au.jalrara.marine.util.dir.DirectoryWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ES60Monitor extends DirectoryAdapter {
    protected ES60LineInfo li;
    /**
     * Returned by stableTime as the milliseconds a file must stay unchanged; defaults to 10
     * minutes, and -D sets it in seconds.
     */
    protected int delay = 10 * 60 * 1000;
    /**
     * Passed to each DirectoryWatcher through setDelay; defaults to one minute, and -K sets it in
     * seconds.
     */
    protected int check = 60 * 1000;
    protected boolean redo;
    protected boolean recurse;

    /**
     * Extra destinations for the summary file; an entry that is a directory receives the file
     * under its own name, and any other entry is written as the file itself.
     */
    protected File[] outdirs;

    /**
     * The number of files currently inside li.process, guarded by this object's monitor.
     */
    protected int counter = 0;

    public ES60Monitor() {
        li = new ES60LineInfo();
        outdirs = new File[0];
    }

    public void register(File file) {
        try {
        // In recursive mode a new subdirectory gets an empty .inf marker if it lacks one, plus its
        // own watcher reporting to this object; it then reaches the suffix check below.
        if ( file.isDirectory() ) {
            if ( recurse ) {
                File inf = infFile(file);
                if ( ! inf.isFile() ) {
                    FileOutputStream out = new FileOutputStream(inf);
                    out.close();
                }
                DirectoryWatcher watch = new DirectoryWatcher(file);
                watch.setDelay(check);
                watch.addNewFileListener(this);
                watch.start();
            }
        }
        if ( ! file.getName().toLowerCase().endsWith(".raw") ) {
            return;
        }
        // A .raw file whose .inf sibling exists counts as already processed unless -R set redo.
        if ( ! redo && infFile(file).isFile() ) {
            return;
        }
        // limit the number of files processed at once
        synchronized ( this ) {
            // Waits while two files are in process, so at most two run at once. wait releases the
            // lock so finishing threads can decrement; nothing calls notify, so a waiter rechecks
            // after each one-second timeout.
            while ( counter > 1 ) {
                try { wait(1000); }
                catch ( InterruptedException ie ) {return;}
            }
            ++counter;
        }
        try {
            li.process(file.getAbsolutePath(), true, false, false, false, 0, 0, null);
        }
        finally {
            // The decrement is in finally, so a process call that throws still frees its slot.
            synchronized ( this ) { --counter; }
        }
        File parent = file.getParentFile();
        li.processParents(parent);

        if ( outdirs.length > 0 ) {
            File pinf = infFile(parent);
            File result = pinf;
            // Walks upward while each ancestor's .inf exists, leaving result at the highest one in
            // the unbroken chain. Example: for /a/b/c/x.raw with /a/b/c.inf and /a/b.inf present
            // but /a.inf absent, result is /a/b.inf. If the parent's own .inf is missing, result
            // stays that missing file.
            while ( parent != null ) {
                pinf = infFile(parent);
                if ( ! pinf.isFile() ) break;
                result = pinf;
                parent = parent.getParentFile();
            }
            int len = (int) result.length();
            // A missing or empty summary has length 0, so nothing is copied.
            if ( len > 0 ) {
                byte[] text = new byte[len];
                FileInputStream in = new FileInputStream(result);
                int off = 0;
                while ( off < len && off >= 0 ) {
                    // read may return fewer bytes than asked, so it loops until the whole file is
                    // in memory.
                    off += in.read(text, off, len-off);
                }
                in.close();

                for ( File outdir : outdirs ) {
                    if ( outdir.isDirectory() ) {
                        outdir = new File(outdir, result.getName());
                    }
                    // FileOutputStream truncates, so each copy replaces the previous one at that
                    // destination.
                    FileOutputStream out = new FileOutputStream(outdir);
                    out.write(text);
                    out.close();
                }
            }
        }
        }
        catch ( OutOfMemoryError e ) {
            System.out.println("Out of memory reading " + file.getAbsolutePath());
            e.printStackTrace();
        }
        catch ( RuntimeException e ) {
            e.printStackTrace();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        catch ( InterruptedException e ) {
            return;
        }
    }

    /**
     * These setters forward text to li, which is shared by every file processed afterwards.
     */
    public void setCallsign(String callsign) {
        li.setCallsign(callsign);
    }

    public void setComment(String comment) {
        li.setComments(comment);
    }

    public void setTransect(String transect) {
        li.setTransect(transect);
    }

    public void setVoyage(String voyage) {
        li.setVoyage(voyage);
    }

    public void setVessel(String vessel) {
        li.setVessel(vessel);
    }

    /**
     * add an outdir for summary infos.
     *
     * @param path directory or file to copy the summary .inf file to
     */
    public void outTo(String path) {
        File file = new File(path);
        // The array is grown by copying, so destinations keep the order in which -O options were
        // given.
        File[] out = new File[outdirs.length+1];
        System.arraycopy(outdirs, 0, out, 0, outdirs.length);
        out[outdirs.length] = file;
        outdirs = out;
    }

    public void monitor(File path) {
        try {
            // createNewFile leaves an existing marker alone. The marker keeps this directory in
            // the unbroken .inf chain that register walks upward when choosing the summary to
            // copy.
            infFile(path).createNewFile();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        DirectoryWatcher watch = new DirectoryWatcher(path);
        watch.setDelay(check);
        watch.addNewFileListener(this);
        watch.start();
    }

    public File infFile(File file) {
        // The suffix is appended to the full path: /data/a.raw gives /data/a.raw.inf, and a
        // directory /data/log gives /data/log.inf beside it, not inside it.
        return new File(file.getAbsolutePath() + ".inf");
    }


    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //----------------------        DirectoryAdapter    ---------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    @Override
    public void fileStable(File file) {
        // Called once a watched file has stayed unchanged for stableTime.
        register(file);
    }
    @Override
    public int stableTime() {
        return delay;
    }

    public static void usage() {
        System.err.println("Usage: java " + ES60Monitor.class.getCanonicalName() + " [-V vessel] [-C callsign] [-Y voyage] [-M comment] [-D delay] [-K checkdelay] [-F] [-O output] [-R] es60log_directory...");
        System.err.println("    vessel callsign voyage and comments are text recorded in the .inf files");
        System.err.println("    delay is the time in seconds to wait after there are no changes to a file before assuming it is finished [" + 600 + "]");
        System.err.println("    checkdelay is the interval in seconds to wait between checking for new files [" + 60 + "]");
        System.err.println("    output is an additional directory to put a copy of the summary .inf file (may be used more than once)");
        System.err.println("    -F recursively monitor sub folders");
        System.err.println("    -R reprocess .raw files even if a .inf file already exists");
    }

    public static void main(String[] args) {
        int files = 0;
        ES60Monitor monitor = new ES60Monitor();
        for ( int arg = 0; arg < args.length; arg++ ) {
            String token = args[arg];
            if ( token.startsWith("-") && token.length() > 1 ) {
                char opt = token.charAt(1);
                String optarg = null;
                int used = 0;
                // A value may be attached, as in "-Vship", or taken from the next argument; in the
                // latter case used is 1, and only value-taking options add it to arg.
                if ( token.length() > 2 ) {
                    optarg = args[arg].substring(2);
                }
                else if ( arg+1 < args.length ) {
                    optarg = args[arg+1];
                    used = 1;
                }
                switch ( opt ) {
                // Unknown options are ignored and do not consume the following argument, which is
                // then read as a directory unless it starts with '-'.
                default:
                    break;
                case 'h':
                case 'H':
                case '?':
                    usage();
                    System.exit(0);
                    break;
                case 'v':
                case 'V':
                    monitor.setVessel(optarg);
                    arg += used;
                    break;
                case 'c':
                case 'C':
                    monitor.setCallsign(optarg);
                    arg += used;
                    break;
                case 't':
                case 'T':
                    monitor.setTransect(optarg);
                    arg += used;
                    break;
                case 'y':
                case 'Y':
                    monitor.setVoyage(optarg);
                    arg += used;
                    break;
                case 'm':
                case 'M':
                    monitor.setComment(optarg);
                    arg += used;
                    break;
                case 'r':
                case 'R':
                    monitor.redo = true;
                    break;
                case 'f':
                case 'F':
                    monitor.recurse = true;
                    break;
                case 'd':
                case 'D':
                    // Converts seconds to milliseconds; a bad number prints a stack trace and
                    // keeps the previous value.
                    try {monitor.delay = 1000*Integer.parseInt(optarg);}
                    catch ( Exception e ) {e.printStackTrace();}
                    arg += used;
                    break;
                case 'k':
                case 'K':
                    // check is read when monitor() starts a watcher, so -K only affects
                    // directories listed after it.
                    try {monitor.check = 1000*Integer.parseInt(optarg);}
                    catch ( Exception e ) {e.printStackTrace();}
                    arg += used;
                    break;
                case 'o':
                case 'O':
                    monitor.outTo(optarg);
                    arg += used;
                    break;
                }
            }
            else {
                files++;
                File path = new File(args[arg]);
                // A non-directory only gets a warning and is still passed to monitor.
                if ( ! path.isDirectory() ) {
                    System.err.println(">>> Not a directory: " + path.getAbsolutePath());
                }
                monitor.monitor(path);
            }
        }

        // With no directory arguments the user is asked instead; cancelling ends main with nothing
        // watched.
        if ( files == 0 ) {
            // Ask interactively
            JFileChooser choice = new JFileChooser();
            choice.setDialogTitle("Select directory containing ES60 .raw files");
            choice.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            choice.setMultiSelectionEnabled(true);

            int returnVal = choice.showOpenDialog(null);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                for ( File path : choice.getSelectedFiles() ) {
                    monitor.monitor(path);
                }
                return;
            }
        }
    }
}
