/*
 * Reads records in sequence from a raw multibeam file, or from standard input when no file is
 * given, and keeps summary state as it goes: the earliest and latest plausible record times, the
 * first sound speed profile and, optionally, lists of record offsets by kind. Byte order is
 * guessed once in open() from the first length word and applies to every record read. When
 * indexing is on, each read appends an offset, and getIndex() freezes the lists into arrays and
 * also indexes a paired water column file if one was set. Indexed offsets can then be revisited
 * with read(long) or readWCD(long).
 */
package au.jalrara.marine.echo.data.em;

import au.jalrara.marine.util.CenteredBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class EMFile implements Comparable<EMFile> {
    /**
     * Bounds about 100 years either side of class loading, ignoring leap days; record times
     * outside them count as bad.
     */
    public static Date MAXIMUM_SENSIBLE = new Date(System.currentTimeMillis() + 100l * 365l * 24l * 60l * 60l * 1000l);
    public static Date MINIMUM_SENSIBLE = new Date(System.currentTimeMillis() - 100l * 365l * 24l * 60l * 60l * 1000l);

    /**
     * Channel numbers of the offset index; the list array is sized as 4 directly, matching
     * NO_INDICES.
     */
    public static final int POSITION = 0;
    public static final int CENTER_ECHOGRAM = 1;
    public static final int DEPTH = 2;
    public static final int RUNTIME = 3;
    public static final int NO_INDICES = 4;


    protected File file_;
    protected boolean swap_;
    protected String survey_;
    protected DataInputStream stream_;
    protected RandomAccessFile raFile_;
    /**
     * Input used for reading: the RandomAccessFile for a file, or the buffered stream for standard
     * input.
     */
    protected DataInput in_;

    // Long object index
    protected List<Long>[] indices_;
    /**
     * Offsets frozen by getIndex(), one array per channel; a non-null value means indexing has
     * finished.
     */
    protected long[][] index_;

    protected Date start_;
    protected Date end_;
    protected EMSoundSpeedProfile profile_;

    /**
     * Paired water column file whose center echogram offsets replace this file's own.
     */
    protected EMFile wcd_;

    /**
     * File chosen in the viewer that main opens.
     */
    protected static EMFile mainFile__;

    public EMFile(File rawFile) {
        this(rawFile, null);
    }

    public EMFile(File rawFile, String survey) {
        file_ = rawFile;
        // With no survey name, the name of the parent directory is used.
        if((survey == null || "".equals(survey)) && rawFile != null) {
            File parent = new File(rawFile.getAbsolutePath()).getParentFile();
            if(parent != null)
                survey = parent.getName();
        }
        survey_ = survey;
    }

    public void open() throws IOException {
        if(file_ == null) {
            BufferedInputStream buf = new BufferedInputStream(System.in);
            stream_ = new DataInputStream(buf);
            in_ = stream_;
            // Standard input cannot seek, so the first four bytes are marked and reset, which
            // leaves them for the first record.
            buf.mark(10);
            int len = in_.readInt();
            int swaplen = EMRecord.swap(len);
            // The data counts as byte-swapped when the length reads negative, or when swapping
            // gives a non-negative value no larger: a little-endian 100 reads as 1677721600 and
            // swaps to 100, so swap is set.
            swap_ = len < 0 || (swaplen >= 0 && len >= swaplen);
            buf.reset();
        }
        else {
            raFile_ = new RandomAccessFile(file_, "r");
            in_ = raFile_;
            int len = in_.readInt();
            int swaplen = EMRecord.swap(len);
            swap_ = len < 0 || (swaplen >= 0 && len >= swaplen);
            // Rewinds so the first record read starts at the length word.
            raFile_.seek(0);
        }
    }

    public void open(boolean index) throws IOException {
        open();
        if(index) {
            // One list for each channel from POSITION to RUNTIME.
            indices_ = new List[4];
            for(int i = 0; i < indices_.length; i++)
                indices_[i] = new ArrayList<Long>();
        }
    }

    public void close() throws IOException {
        if(stream_ != null) {
            stream_.close();
            stream_ = null;
        }

        if(raFile_ != null) {
            raFile_.close();
            raFile_ = null;
        }
    }

    public void setWCD(File wcdFile) throws IOException {
        EMFile wcd = new EMFile(wcdFile);
        // If this file is already indexed, the water column file is read through now and its
        // echogram offsets take over; otherwise getIndex() does this later.
        if(index_ != null) {
            wcd.open(true);
            for(EMRecord record = wcd.read(true); record != null; 
                                          record = wcd.read(true));
            index_[CENTER_ECHOGRAM] = wcd.getIndex(CENTER_ECHOGRAM);
        }
        wcd_ = wcd;
    }

    public EMRecord read() throws IOException {
        return read(false);
    }

    public EMRecord read(boolean posOnly) throws IOException {
        // The input opens lazily on the first read.
        if(in_ == null)
            open();
        EMRecord retval = EMRecord.read(in_, this, posOnly);
        if(retval != null) {
            Date time = retval.getTime();
            // Only times inside the sensible window widen start and end; any other time is
            // reported on standard error, except for type 'I' records.
            if(time != null && 
                    time.after(MINIMUM_SENSIBLE) && 
                                time.before(MAXIMUM_SENSIBLE)) {
                if(start_ == null || time.before(start_)) start_ = time;
                if(end_ == null || time.after(end_)) end_ = time;
            }
            else {
                switch(retval.getType()) {
                    case 'I': break;

                    default:
                    System.err.println("EMrecord " + retval.getType() + 
                                    " timestamp " + time + " (" + 
                                   MINIMUM_SENSIBLE + " - " + 
                                   MAXIMUM_SENSIBLE + ")");
                    break;
                }
            }

            // While indexing is on, offsets are filed by record type; types not listed here are
            // not indexed.
            if(indices_ != null) {
                switch(retval.getType()) {
                    case 0x50 : // POSITION
                        indices_[POSITION].add(new Long(retval.getFilePointer()));
                    break;

                    case 0x4b : // CENTER_ECHOGRAM
                    case 0x6b : // CENTER_ECHOGRAM
                        indices_[CENTER_ECHOGRAM].add(new Long(retval.getFilePointer()));
                    break;

                    case -31 :
                    case -29 :
                    case -27 :
                    case   68 : // DEPTH
                    case   88 : // DEPTH
                        indices_[DEPTH].add(new Long(retval.getFilePointer()));
                    break;

                    case 82 : // RUNTIME
                        indices_[RUNTIME].add(new Long(retval.getFilePointer()));
                    break;
                }
            }
            // Only the first sound speed profile is kept.
            if(retval instanceof EMSoundSpeedProfile && profile_ == null)
                profile_ = (EMSoundSpeedProfile) retval;
        }

        return retval;
    }

    /**
     * The seek and the read run under the object lock so two positioned reads on this instance
     * cannot interleave; standard input has no file to seek, so null is returned.
     */
    public synchronized EMRecord read(long pos) throws IOException {
        if(raFile_ == null) open();
        if(raFile_ == null) return null;

        raFile_.seek(pos);
        return read(false);
    }

    public EMRecord readWCD(long pos) throws IOException {
        // Falls back to this file when no water column file is paired.
        if(wcd_ == null) return read(pos);
        return wcd_.read(pos);
    }

    /**
     * Reads forward to the next position record, returning null at the end of input or on an I/O
     * error.
     */
    public EMPosition readPoint() {
        try {
            for(;;) {
                EMRecord dr = read(true);
                if(dr == null) throw new EOFException();
                if(dr instanceof EMPosition) return (EMPosition) dr;
            }
        }
        catch(EOFException eof) {
            // Convert index when last block has been read.
            if(indices_ != null) getIndex(POSITION);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    public boolean swap() { return swap_; }

    public String getSurvey() { return survey_; }
    public void setSurvey(String survey) { survey_ = survey; }

    public File getFile() { return file_; }
    public String toString() {
        if(file_ == null) return null;
        return file_.getName();
    }

    public boolean equals(Object o) {
        if(file_ == null) return false;

        if(o instanceof EMFile) {
            EMFile f = (EMFile) o;
            return file_.equals(f.file_);
        }
        return false;
    }

    public boolean hasIndex() {
        if(index_ != null) return true;
        return false;
    }

    public boolean isIndexing() {
        if(indices_ != null) return true;
        return false;
    }

    /**
     * Converts indices into an array of offsets.
     */
    public long[] getIndex(int channel) {
        // The lists are converted only once; clearing them ends indexing, so later reads add no
        // offsets and hasIndex() returns true.
        if(indices_ != null) {
            index_ = new long[indices_.length][];
            for(int i = 0; i < indices_.length; i++) {
                int count = indices_[i].size();
                index_[i] = new long[count];
                for(int j = 0; j < count; j++)
                    index_[i][j] = indices_[i].get(j).longValue();
            }

            indices_ = null;

            // The water column file is read through with indexing on and its echogram offsets
            // replace this file's; a read error is reported and the offsets gathered so far are
            // still used.
            if(wcd_ != null) {
                try {
                    wcd_.open(true);
                    for(EMRecord record = wcd_.read(true); record != null; 
                                                  record = wcd_.read(true));
                }
                catch(IOException ioe) {
                    System.err.println(ioe + " reading water column data file " + wcd_);
                }
                index_[CENTER_ECHOGRAM] = wcd_.getIndex(CENTER_ECHOGRAM);
            }
        }

        // Null when indexing was never started.
        if(index_ == null) return null;
        return index_[channel];
    }

    public Date getStart() { return start_; }
    public Date getEnd() { return end_; }

    /**
     * Orders by absolute path; a null file here or a null argument gives -1.
     */
    public int compareTo(EMFile o) {
        if(file_ == null) return -1;

        if(o == null) return -1;

        if(o instanceof EMFile)
            return file_.getAbsolutePath().compareTo(o.file_.getAbsolutePath());
        return -2;
    }

    public static void main(String[] args) {
        // With arguments, each file's records are printed in order until read returns null or the
        // file ends.
        if(args.length != 0) {
            for(String arg : args) {
                System.out.println(arg);
                try {
                    EMFile file = new EMFile(new File(arg));
                    for(;;) {
                        EMRecord record = file.read();
                        if(record == null)
                            break;
                        System.out.println("" + record);
                    }
                }
                catch(EOFException e) {
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            return;
        }
        // Without arguments a small viewer opens: browse picks a file, and next reads and shows
        // its next record.
        final EMRecord.Display display = new EMRecord.Display();
        final JTextField name = new JTextField(" ");
        name.setEditable(false);
        final JButton nextButton = new JButton("next");
        nextButton.setEnabled(false);
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    // The chosen file opens on its first read; an I/O error disables the button.
                    EMRecord rec = EMFile.mainFile__.read();
                    display.display(rec);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    nextButton.setEnabled(false);
                }
            }
        });
        JButton browseButton = new JButton("browse");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                int choice = chooser.showOpenDialog(display);
                if (choice == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    name.setText(file.getPath());
                    EMFile.mainFile__ = new EMFile(file);
                    nextButton.setEnabled(true);
                }
            }
        });
        JComponent pane = new Box(BoxLayout.PAGE_AXIS);
        pane.add(new CenteredBox(browseButton));
        pane.add(new CenteredBox(nextButton));
        pane.add(new CenteredBox(name));
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(new JSplitPane(JSplitPane.VERTICAL_SPLIT, pane, display));
        frame.pack();
        frame.setVisible(true);
    }
}
