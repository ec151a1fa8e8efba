/*
 * Copies length-prefixed telegram records from one or more .ek5 files into new files, keeping only
 * the telegram types whose checkboxes are ticked and renumbering the channel digit of
 * single-letter telegrams through the spinner table. The constructor builds the Swing panel and
 * starts a thread that loops in monitor() to display the counters. "Select Files" snapshots the
 * choices, then runs filter(File[], ...) on a fresh thread; that method derives each output path
 * and calls filter(File, File, ...) for each file. The count arrays are shared between these
 * threads without locking: the filter thread writes them and the monitor thread only reads them
 * for display.
 */
package au.jalrara.marine.echo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Filter a EK .ek5 file.
 * Copies selected types of telegram from the input to the output file.
 *
 * channel numbers start from 1.
 * 0 is used to mean no channel.
 */
public class EKFilter extends JComponent {

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //----------------------    Constants and Types     ---------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    // telegram name, help/description
    public static final String TELE_TYPE[][] = {
        {"CS", "comment string"},
        {"GL", "geographical location"},
        {"LL", "list layer"},
        {"MS", "motion sensor"},
        {"PE", "parameter entered"},
        {"PR", "parameter request"},
        {"ST", "status"},
        {"SV", "sound velocity profile"},
        {"VL", "vessel log"},
        {"ZLD", "unknown"},

        {"$GP", "EK60 raw NMEA string"},

        {"sd", "SonarData echolog header"},

        {"A","integration output table"},
        {"B","angular positions"},
        {"D","detected bottom depth"},
        {"E", "echotrace telegrams"},
        {"H", "TS distribution table"},
        {"P", "sample TS"},
        {"Q", "echogram telegrams"},
        {"S", "mean Sv per ping"},
        {"V", "sample Sv"},
        {"W", "sample power"},
    };
    /**
     * TYPES is also the index of the extra "unrecognised" slot in every per-type array, since
     * those arrays are sized TYPES+1. filter tries the entries in table order, and every
     * multi-letter code comes before the single letters, so "ST" is matched before "S" is tried.
     */
    public static final int TYPES = TELE_TYPE.length;

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //----------------------          Fields            ---------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    protected int records_[];
    /**
     * inRecords_ counts every record read per type in the current file and records_ counts those
     * written; filter(File, File, ...) resets both at the start of each file, while totalRecords_
     * counts written records across all files and runs and is not reset anywhere.
     */
    protected int inRecords_[];
    protected int totalRecords_[];
    protected int files_;
    /**
     * At 0 nothing extra is printed; above 0 each input/output pair is printed; above 2 each
     * record's length, first three bytes and matched type are printed too; main raises it once per
     * -v or -V.
     */
    protected int verbose_ = 0;

    /**
     * Indexed like TELE_TYPE, with slot TYPES holding the box for telegrams that match no entry.
     */
    protected JCheckBox[] accept_;

    protected JTextField prefix_;

    protected JLabel currentFile_;
    protected JLabel[] recordsLabel_;
    protected JLabel[] inRecordsLabel_;
    protected JLabel[] totalRecordsLabel_;
    /**
     * The spinner at index j holds the incoming channel number that is rewritten to channel j+1; a
     * value of 0 means no incoming channel maps to that output channel.
     */
    protected JSpinner[] translate_;

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //----------------------           Logic            ---------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    /**
     * Constructor.
     */
    public EKFilter() {
        // Each per-type array gets one slot past TYPES for records that match no entry in
        // TELE_TYPE.
        records_ = new int[TYPES+1];
        inRecords_ = new int[TYPES+1];
        totalRecords_ = new int[TYPES+1];
        accept_ = new JCheckBox[TYPES+1];
        recordsLabel_ = new JLabel[TYPES+1];
        inRecordsLabel_ = new JLabel[TYPES+1];
        totalRecordsLabel_ = new JLabel[TYPES+1];

        currentFile_ = new JLabel("   ");
        currentFile_.setHorizontalAlignment(SwingConstants.CENTER);

        // Four single-column grids sit side by side, and each gets one header row followed by
        // TYPES+1 rows, so a checkbox and its Read, Written and Total labels share the same row.
        JComponent acceptPane    = new JPanel(new GridLayout(0,1));
        JComponent inCountPane     = new JPanel(new GridLayout(0,1));
        JComponent countPane     = new JPanel(new GridLayout(0,1));
        JComponent totalPane     = new JPanel(new GridLayout(0,1));
        acceptPane.add(new JLabel("Telegrams to copy"));
        JLabel inCountLabel = new JLabel("    Read");
        inCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        inCountPane.add(inCountLabel);
        JLabel countLabel = new JLabel(" Written");
        countLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        countPane.add(countLabel);
        JLabel totalLabel = new JLabel("   Total");
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        totalPane.add(totalLabel);
        for ( int i = 0; i < TYPES; i++ ) {
            accept_[i] = new JCheckBox(TELE_TYPE[i][0] + " - " + TELE_TYPE[i][1]);
            accept_[i].setToolTipText("Include $" + TELE_TYPE[i][0] + " telegrams");
            accept_[i].setSelected(true);
            acceptPane.add(accept_[i]);
        }
        // The unrecognised box starts unticked, so only known telegram types are copied unless the
        // user asks for the rest.
        accept_[TYPES] = new JCheckBox("Unrecognised telegrams");
        accept_[TYPES].setToolTipText("Include telegrams which do not match any of the recognised types");
        accept_[TYPES].setSelected(false);
        acceptPane.add(accept_[TYPES]);
        for ( int i = 0; i <= TYPES; i++ ) {
            recordsLabel_[i] = new JLabel("      ");
            recordsLabel_[i].setHorizontalAlignment(SwingConstants.RIGHT);
            countPane.add(recordsLabel_[i]);
            inRecordsLabel_[i] = new JLabel("      ");
            inRecordsLabel_[i].setHorizontalAlignment(SwingConstants.RIGHT);
            inCountPane.add(inRecordsLabel_[i]);
            totalRecordsLabel_[i] = new JLabel("        ");
            totalRecordsLabel_[i].setHorizontalAlignment(SwingConstants.RIGHT);
            totalPane.add(totalRecordsLabel_[i]);
        }

        JComponent telePane    = new Box(BoxLayout.X_AXIS);
        telePane.add(acceptPane);
        telePane.add(inCountPane);
        telePane.add(countPane);
        telePane.add(totalPane);

        // highlights spinners that translate to the same channel
        ChangeListener checkTrans = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                // Every spinner is reset to black, then each nonzero value is compared with all
                // later spinners and both members of an equal pair turn orange. Zero is skipped
                // because several rows may legitimately have no incoming channel. Example: if the
                // first and third spinners both hold 2, both turn orange, because filter would
                // rewrite incoming channel 2 only to the later row's channel 3.
                Integer zero = new Integer(0);
                for ( int i = 0; i < translate_.length; i++ ) {
                    ((JSpinner.DefaultEditor) translate_[i].getEditor()).getTextField().setForeground(Color.BLACK);
                }
                for ( int i = 0; i < translate_.length; i++ ) {
                    Object val = translate_[i].getValue();
                    if ( ! zero.equals(val) ) {
                        for ( int j = i + 1; j < translate_.length; j++ ) {
                            if ( val.equals(translate_[j].getValue()) ) {
                                ((JSpinner.DefaultEditor) translate_[i].getEditor()).getTextField().setForeground(Color.ORANGE);
                                ((JSpinner.DefaultEditor) translate_[j].getEditor()).getTextField().setForeground(Color.ORANGE);
                            }
                        }
                    }
                }

            }
        };
        // The listener above reads translate_ only when a spinner changes, so creating it before
        // this array is built is fine.
        translate_ = new JSpinner[9];
        for ( int i = 0; i < translate_.length; i++ ) {
            // The default value 1+i makes the table an identity mapping at start-up; the range
            // 0..9 matches the single digit the filter rewrites.
            translate_[i] = new JSpinner(new SpinnerNumberModel(1+i, 0, 9, 1));
            translate_[i].setToolTipText("Translate this channel to channel number " + (i+1) + " (0 for no incoming channel)");
            // Pinning the size to the minimum keeps each spinner from stretching across its
            // horizontal Box row.
            translate_[i].setPreferredSize(translate_[i].getMinimumSize());
            translate_[i].setMaximumSize(translate_[i].getMinimumSize());

            translate_[i].addChangeListener(checkTrans);
        }
        JComponent translatePane = new JPanel(new GridLayout(0,1));
        for ( int i = 0; i < translate_.length; i++ ) {
            JComponent trans = new Box(BoxLayout.X_AXIS);
            trans.add(new JLabel("Translate channel "));
            trans.add(translate_[i]);
            trans.add(new JLabel(" to channel " + (i+1)));
            trans.add(Box.createGlue());
            translatePane.add(trans);
        }

        // This default prefix has no parent directory, so filter resolves it beside each input
        // file and prepends it to the input's name.
        prefix_ = new JTextField("filtered_");

        JButton browseButton = new JButton("Browse");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                browsePressed();
            }
        });

        JComponent prefixPane = new Box(BoxLayout.X_AXIS);
        prefixPane.add(new JLabel("Output prefix: "));
        prefixPane.add(prefix_);
        prefixPane.add(browseButton);

        JButton clear = new JButton("Clear All");
        clear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                for ( int i = 0; i <= TYPES; i++ ) {
                    accept_[i].setSelected(false);
                }
            }
        });

        JButton set = new JButton("Set All");
        set.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                for ( int i = 0; i <= TYPES; i++ ) {
                    accept_[i].setSelected(true);
                }
            }
        });

        JButton start = new JButton("Select Files");
        start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                startPressed();
            }
        });

        // The counter display runs on its own thread and refreshes every 200 ms outside the Swing
        // event thread; it stops only if that thread is interrupted.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                monitor();
            }
        });
        t.start();

        JComponent buttonPane = new JPanel();
        buttonPane.add(clear);
        buttonPane.add(set);
        buttonPane.add(new JLabel("               "));
        buttonPane.add(start);

        JComponent southPane  = new JPanel(new GridLayout(0,1));
        southPane.add(prefixPane);
        southPane.add(currentFile_);
        southPane.add(buttonPane);

        setLayout(new BorderLayout());
        add(telePane, BorderLayout.NORTH);
        add(translatePane, BorderLayout.CENTER);
        add(southPane, BorderLayout.SOUTH);

        setBorder(new TitledBorder("Filter EK500 file"));
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //-------------------------  Action Handlers  ---------------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    /*
     * Thread that periodically displays the record counter arrays.
     */
    protected void monitor() {
        try {
        while ( true ) {
            // This is not in any way synchronised with the thread
            // running the action - it merely displays the current state
            for ( int i = 0; i <= TYPES; i++ ) {
                inRecordsLabel_[i].setText("" + inRecords_[i]);
                recordsLabel_[i].setText("" + records_[i]);
                totalRecordsLabel_[i].setText("" + totalRecords_[i]);
            }
            // The sleep sets the refresh rate; an interrupt during it ends the loop silently
            // through the catch below.
            Thread.sleep(200);
        }
        }
        catch ( InterruptedException e ) {
        }
    }

    // actionPerformed -- Button pressed
    protected void browsePressed() {
        // The chooser opens at the current prefix text. On approval the prefix becomes a directory
        // path, so filter writes each output into that directory under the input's own name.
        JFileChooser chooser = new JFileChooser(prefix_.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog(this);
        // Cancelling leaves the prefix unchanged.
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        prefix_.setText(chooser.getSelectedFile().getPath());
    }

    // actionPerformed -- Button pressed
    protected void startPressed() {
        // Checkbox and spinner states are copied on the event thread, so the filter thread works
        // from fixed arrays rather than live components.
        final boolean[] telegrams = new boolean[TYPES+1];
        for ( int i = 0; i <= TYPES; i++ ) {
            telegrams[i] = accept_[i].isSelected();
        }

        final int[] translate = new int[translate_.length];
        for ( int i = 0; i < translate.length; i ++ ) {
            // SpinnerNumberModel values come back as Number objects, so intValue gives the
            // channel.
            translate[i] = ((Number) translate_[i].getValue()).intValue();
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate; the ".ek5" suffix test is
                // case-sensitive.
                if ( f.isDirectory() || f.getName().endsWith(".ek5") ) {
                    return true;
                }
                return false;
            }
            @Override
            public String getDescription() {return "*.ek5 files";}
        });
        int returnVal = chooser.showOpenDialog(this);
        // Cancelling starts nothing.
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final String prefix = prefix_.getText();
        final File[] files = chooser.getSelectedFiles();

        // Running the copy on its own thread keeps the window responsive and lets monitor() show
        // progress during long files.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                filter(files, prefix, telegrams, translate);
            }
        });
        t.start();
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    //------------------------  Filter Operations  --------------------------
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    protected void filter(File[] files, String outPrefix, boolean[] telegrams, int translate[]) {
        for ( int i = 0; i < files.length; i++ ) {
            // Example: prefix "filtered_" and input /data/a.ek5 give /data/filtered_, which is not
            // a directory, so the output is /data/filtered_a.ek5; a prefix naming an existing
            // directory /out gives /out/a.ek5.
            File out = new File(outPrefix);
            System.out.println(out.getPath());
            // A prefix with no parent component is resolved against the input file's own directory
            // rather than the working directory.
            if ( out.getParentFile() == null ) {
                out = new File(files[i].getParentFile(), outPrefix);
            }
            if ( out.isDirectory() ) {
                out = new File(out, files[i].getName());
            }
            else {
                // Plain string concatenation, so the prefix is glued onto the file name with no
                // separator added.
                out = new File(out.getPath() + files[i].getName());
            }
            filter(files[i], out, telegrams, translate);
        }
        // This is set once the loop ends, including when some files stopped with an error dialog.
        currentFile_.setText("FINISHED");
    }

    /**
     * Errors for one file are reported in a dialog and the method returns normally, so the caller
     * moves on to the next file.
     */
    protected void filter(File inFile, File outFile, boolean[] telegrams, int translate[]) {
        int len;
        // The buffer starts at 1000 bytes and is replaced by a larger one when a record needs it;
        // it is not shrunk during the file. A two-byte length allows at most 65535 bytes.
        byte[] buffer = new byte[1000];

        if ( verbose_ > 0 ) {
            System.out.println(inFile + " -> " + outFile);
        }
        currentFile_.setText("" + inFile);
        // Only the per-file counters are cleared; totalRecords_ keeps accumulating.
        for ( int i = 0; i <= TYPES; i++ ) {
            records_[i] = 0;
            inRecords_[i] = 0;
        }

        try {
        // File.equals compares pathnames, so this catches, for example, browsing the prefix to the
        // input file's own directory, which would otherwise overwrite the input while it is being
        // read.
        if ( inFile.equals(outFile) ) {
            throw new IOException("Input file and output file are the same! Set output prefix.");
        }
        InputStream in = new FileInputStream(inFile);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
        while ( true ) {
            // A missing low byte is the clean end of file. Anything cut short after it throws
            // EOFException, which is caught below and also ends the file, so a truncated final
            // record is not written.
            int lenlow = in.read();
            if ( lenlow < 0 ) break;
            int lenhi = in.read();
            if ( lenhi < 0 ) throw new EOFException();
            // Little-endian length: the bytes 0x10 then 0x02 give 0x0210 = 528.
            len = ((lenhi&0xff)<<8) | (lenlow&0xff);
            if ( len > buffer.length ) buffer = new byte[len];
            int got = 0;
            // read may return fewer bytes than asked, so it is repeated until the whole record
            // body is in the buffer.
            while ( got < len ) {
                int n = in.read(buffer, got, len - got);
                if ( n < 0 ) throw new EOFException();
                got += n;
            }
            if ( 2 < verbose_ ) {
                System.out.println(len + ": " + new String(buffer,0,3));
            }
            // i is declared outside the loop because after the loop it is the index of the matched
            // type, or TYPES.
            int i = 0;
            boolean found = false;
            for ( ; i < TYPES; i++ ) {
                if ( buffer[0] == TELE_TYPE[i][0].charAt(0) ) {
                    if ( TELE_TYPE[i][0].length() == 1 ) {
                        // single letter telegrams carry a channel digit which is translated
                        if ( 48 < buffer[1] && 57 >= buffer[1] ) {
                            byte digit = buffer[1];
                            // Each row j whose spinner equals the incoming digit rewrites it to
                            // '1'+j. Comparisons use the saved digit, so with duplicates the last
                            // row wins: with spinners {1,2,2,...}, incoming '2' becomes '2' at j=1
                            // and then '3' at j=2. A digit that no spinner holds leaves found
                            // false.
                            for ( int j = 0; j < translate.length; j++ ) {
                                if ( digit == 48+translate[j] ) {
                                    buffer[1] = (byte) (49+j);
                                    found = true;
                                }
                            }
                            // The loop stops after a single-letter match with a channel digit,
                            // whether or not it was mapped, so an unmapped channel counts as
                            // unrecognised instead of matching a later entry.
                            break;
                        }
                    }
                    else if ( buffer[1] == TELE_TYPE[i][0].charAt(1) ) {
                        found = true;
                    }
                }
                if ( found ) break;
            }
            if ( ! found ) {
                // Records that match nothing use the extra slot, so the unrecognised checkbox
                // decides whether they are copied.
                i = TYPES;
            }
            else if ( 2 < verbose_ ) {
                System.out.println(TELE_TYPE[i][0]);
            }
            // Every record is counted as read, whether or not it is written.
            inRecords_[i]++;
            // The output keeps the input framing with the low length byte first. The body may
            // carry a rewritten channel digit, because translation happens during matching, before
            // this check.
            if ( telegrams[i] ) {
                out.write( (byte) (len&0xff) );
                out.write( (byte) ((len>>8)&0xff) );
                out.write(buffer, 0, len);
                records_[i]++;
                totalRecords_[i]++;
            }
        }
        }
        catch ( EOFException eof ) {
            // Expected end of file indicator
        }
        // The streams are closed after a clean end or an EOFException; other I/O errors jump
        // straight to the catch below.
        in.close();
        out.close();
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(this, inFile + " -> " + outFile + ":\n " + ioe,
                "I/O Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each -v or -V raises verbosity by one before the window is shown; other arguments are
     * ignored.
     */
    public static void main(String[] args) {
        EKFilter filter = new EKFilter();
        for ( int i = 0; i < args.length; i++ ) {
            if ( "-v".equals(args[i]) || "-V".equals(args[i]) ) {
                filter.verbose_++;
            }
        }
        JFrame frame = new JFrame("EK Filter");
        Container content = frame.getContentPane();
        content.add(filter);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
