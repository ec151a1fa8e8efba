package au.jalrara.marine.echo;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60RAW0;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.util.CenteredBox;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/**
 * A little application that takes individual ES60/EK60 raw files and lets the user extract subsets of transducers.
 */
public class EKShuffle extends JPanel {

    /**
     * The main entry point. Shows the EKShuffle panel in its own frame.
     */
    static public void main(String[] args) {
        JFrame frame = new JFrame("EKShuffle");

        frame.setContentPane(new EKShuffle());
        frame.pack();
        // Closing the window does nothing, so the app can only be exited through Quit, which is
        // disabled while jobs are running.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * A dialog box that displays the progress of processing jobs.
     */
    protected class Progress extends JDialog {

        Thread thread_;

        Progress next_;

        JTextArea done_;

        JTextField current_;

        JProgressBar pctFile_;

        JProgressBar pctTotal_;

        JButton cancel_;

        JButton ok_;

        /**
         * Set up an empty progress dialog.
         */
        Progress() {
            // This assumes the panel sits directly in a JFrame's root pane, as main sets up.
            super((JFrame) EKShuffle.this.getRootPane().getParent(), "Processing progress", false);

            int size = 50;
            done_ = new JTextArea("", size, 80);
            done_.setEditable(false);
            current_ = new JTextField("");
            current_.setEditable(false);

            cancel_ = new JButton("Cancel");
            cancel_.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    if (thread_ != null) thread_.interrupt();
                    setVisible(false);
                }
            });

            pctFile_ = new JProgressBar(0, 100);
            pctTotal_ = new JProgressBar(0, 100);
            pctFile_.setStringPainted(true);
            pctTotal_.setStringPainted(true);

            ok_ = new JButton("OK");
            ok_.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    setVisible(false);
                }
            });
            ok_.setEnabled(false);

            JScrollPane scroll = new JScrollPane(done_);
            scroll.setPreferredSize(done_.getPreferredSize());

            JComponent buttonPane = new JPanel();
            buttonPane.add(cancel_);
            buttonPane.add(ok_);

            Container pane = new Box(BoxLayout.Y_AXIS);

            pane.add(scroll);
            pane.add(current_);
            pane.add(pctFile_);
            pane.add(pctTotal_);
            pane.add(buttonPane);

            setContentPane(pane);
        }

        /**
         * Specify the process to report at.
         */
        protected void setThread(final Thread thread) {
            // Only one thread is tracked per dialog. A new job started while one is still running
            // goes to the next_ dialog in the chain, which is created on demand.
            if (thread_ != null && thread_.isAlive()) {
                if (next_ == null) next_ = new Progress();
                next_.setThread(thread);
            } else {
                thread_ = thread;
                cancel_.setEnabled(true);
                ok_.setEnabled(false);
                thread.start();
                // Quit stays disabled until done() finds no live job in the chain that starts at
                // gui__.
                quit_.setEnabled(false);
                pack();
                setVisible(true);
            }
        }

        /**
         * Update the statistics
         */
        protected void update(final String message, final long pctFile, final long pctTotal, final boolean finished) {
            // Updates from a thread other than this dialog's own are forwarded along the chain.
            // Swing components are touched only through invokeLater, because this is called from
            // worker threads.
            if (thread_ != Thread.currentThread() && next_ != null) next_.update(message, pctFile, pctTotal, finished);
            else SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    if (finished) {
                        done_.append(message + "\n");
                        done_.setCaretPosition(done_.getText().length());
                    }

                    current_.setText(message);
                    pctFile_.setValue((int) pctFile);
                    // A negative pctTotal leaves the overall bar unchanged, so per-file callers
                    // can report progress without knowing the total.
                    if (pctTotal >= 0) pctTotal_.setValue((int) pctTotal);
                }
            });
        }

        /**
         * Called when the process finishes. If no other process is running, allow the program to finish.
         */
        protected void done() {
            // A call from a thread other than the owner, when a chained dialog exists, is passed
            // on to next_.
            if (thread_ == Thread.currentThread() || next_ == null) {
                cancel_.setEnabled(false);
                ok_.setEnabled(true);

                // Quit is re-enabled only when no other dialog in the chain has a live thread. The
                // walk starts at gui__, and if gui__ is never set, Quit is re-enabled right away.
                for (Progress p = gui__; p != null; p = p.next_)
                    if (p != this && p.thread_.isAlive()) return;

                quit_.setEnabled(true);
            } else next_.done();
        }
    }

    /**
     * The data model behind the right panel. Gives the number of rows and columns, and what's in each cell.
     */
    public class ChannelTableModel extends AbstractTableModel {

        public final int CHANNEL = 0;

        public final int PULSE_LENGTH = 1;

        public final int POWER = 2;

        public final String[] COLUMNS = { "Channel", "Pulse (\u00B5s)", "Power (W)" };

        /** Contains an ES60CON.Transducer for each row of the table. */
        protected ArrayList<ES60CON.Transducer> channels = new ArrayList<ES60CON.Transducer>();

        /** The ith element contains the desired pulse duration for channel[i]. */
        protected ArrayList<Integer> pulse_length;

        /** The ith element contains the desired power for channel[i]. */
        protected ArrayList<Integer> power;

        /**
         * Returns the ES60CON.Transducer in the i'th row.
         */
        public ES60CON.Transducer getTransducer(int toedit) {
            return channels.get(toedit);
        }

        /**
         * Fill the table with the specified set of transducers.
         */
        public void setChannels(ES60CON.Transducer[] channel) {
            channels.clear();
            for (ES60CON.Transducer ch : channel)
                channels.add(ch);
            fireTableDataChanged();
        }

        /**
         * Generate an array with all of the set of transducers.
         */
        public ES60CON.Transducer[] getTransducers() {
            return channels.toArray(new ES60CON.Transducer[0]);
        }

        /**
         * Generate an array containing the pulse length for each transducer.
         */
        public float[] getPulseLength() {
            // Rows with no value set yet come out as 0, which means no filter. Values are entered
            // in microseconds and converted to seconds, for example 1024 becomes 0.001024f.
            float[] retval = new float[channels.size()];
            if (pulse_length != null) {
                for (int i = 0; i < pulse_length.size(); i++)
                    retval[i] = pulse_length.get(i).intValue() * 1e-6f;
                return retval;
            }
            return retval;
        }

        /**
         * Generate an array containing the power for each transducer.
         */
        public float[] getPower() {
            float[] retval = new float[channels.size()];
            if (power != null) {
                for (int i = 0; i < power.size(); i++)
                    retval[i] = power.get(i).intValue();
                return retval;
            }
            return retval;
        }

        /**
         * Remove specified rows.
         */
        public void remove(int[] selected) {
            // Rows are removed from the end of the selection first, so lower indices stay valid.
            // This assumes the selected indices are in ascending order.
            for (int i = selected.length; i > 0; i--) {
                int remove = selected[i - 1];
                if (remove <= channels.size()) {
                    channels.remove(remove);
                    // The filter lists can be shorter than channels because they grow only when a
                    // cell is edited.
                    if (pulse_length != null && remove < pulse_length.size()) pulse_length.remove(remove);
                    if (power != null && remove < power.size()) power.remove(remove);
                }
            }
            fireTableDataChanged();
        }

        /**
         * Add a transducer to the bottom of the table.
         */
        public void addElement(ES60CON.Transducer t) {
            channels.add(t);
            fireTableDataChanged();
        }

        /**
         * Check if the table contains a specified transducer.
         */
        public boolean contains(Object t) {
            return channels.contains(t);
        }

        /**
         * Move the ith row up one (swapping with the previous row)
         */
        public void up(int tomove) {
            if (tomove < 1 || tomove > channels.size()) return;

            ES60CON.Transducer movee = channels.get(tomove);
            ES60CON.Transducer swapee = channels.set(tomove - 1, movee);
            channels.set(tomove, swapee);

            // A filter list that ends exactly at the moved row is padded with 0 so that both swap
            // positions exist. A list that ends before it is left alone, because both rows are
            // already effectively 0.
            if (pulse_length != null && pulse_length.size() >= tomove) {
                if (pulse_length.size() == tomove) pulse_length.add(0);
                Integer m = pulse_length.get(tomove);
                Integer s = pulse_length.set(tomove - 1, m);
                pulse_length.set(tomove, s);
            }

            if (power != null && power.size() >= tomove) {
                if (power.size() == tomove) power.add(0);
                Integer m = power.get(tomove);
                Integer s = power.set(tomove - 1, m);
                power.set(tomove, s);
            }
        }

        /**
         * Move the ith row down one (swapping with the next row)
         */
        public void down(int tomove) {
            // This requires a row below the one being moved, that is, tomove + 1 < size.
            if (tomove < 0 || tomove + 2 > channels.size()) return;

            ES60CON.Transducer movee = channels.get(tomove);
            ES60CON.Transducer swapee = channels.set(tomove + 1, movee);
            channels.set(tomove, swapee);

            if (pulse_length != null && pulse_length.size() > tomove) {
                // The list is padded so that the destination index exists before the swap.
                if (pulse_length.size() == tomove + 1) pulse_length.add(0);
                Integer m = pulse_length.get(tomove);
                Integer s = pulse_length.set(tomove + 1, m);
                pulse_length.set(tomove, s);
            }
            if (power != null && power.size() > tomove) {
                if (power.size() == tomove + 1) power.add(0);
                Integer m = power.get(tomove);
                Integer s = power.set(tomove + 1, m);
                power.set(tomove, s);
            }
        }

        /** Returns the number of columns in this table. */
        public int getColumnCount() {
            return COLUMNS.length;
        }

        /** Returns the number of rows in this table. */
        public int getRowCount() {
            return (channels == null) ? 0 : channels.size();
        }

        /** Returns the value at the specified cell. */
        public Object getValueAt(int row, int col) {
            if (row < 0 || row >= channels.size()) return null;

            switch (col) {
            case CHANNEL:
                return channels.get(row);
            case PULSE_LENGTH:
                // Rows beyond the edited range show 0, meaning no filter.
                if (pulse_length != null && pulse_length.size() > row) return pulse_length.get(row);
                return 0;
            case POWER:
                if (power != null && power.size() > row) return power.get(row);
                return 0;
            }
            return channels.get(row);
        }

        /** Returns the class of the specified column. */
        public Class<?> getColumnClass(int col) {
            switch (col) {
            case CHANNEL:
                return ES60CON.Transducer.class;
            case PULSE_LENGTH:
                return Integer.class;
            case POWER:
                return Integer.class;
            }
            return ES60CON.Transducer.class;
        }

        /** Name of the column */
        public String getColumnName(int col) {
            return COLUMNS[col];
        }

        /** Whether the specified cell can be edited */
        public boolean isCellEditable(int row, int col) {
            switch (col) {
            case CHANNEL:
                return false;
            case PULSE_LENGTH:
                return true;
            case POWER:
                return true;
            }
            return false;
        }

        /** Update the specified cell. */
        public void setValueAt(Object val, int row, int col) {
            switch (col) {
            case PULSE_LENGTH:
                if (pulse_length == null) pulse_length = new ArrayList<Integer>();
                // The list is padded with zeros up to the row, so edits can be made in any order.
                while (pulse_length.size() <= row)
                    pulse_length.add(0);
                pulse_length.set(row, (Integer) val);
                break;

            case POWER:
                if (power == null) power = new ArrayList<Integer>();
                while (power.size() <= row)
                    power.add(0);
                power.set(row, (Integer) val);
                break;
            }
        }
    }

    /** The reference to the progress dialog, for GUI based updates */
    protected static Progress gui__;

    ES60CON.Transducer[] outconfig = new ES60CON.Transducer[0];

    DefaultListModel inTransducers = new DefaultListModel();

    ChannelTableModel outTransducers = new ChannelTableModel();

    JList inList;

    JTable outTable;

    JFileChooser chooser;

    JFileChooser processChooser;

    JTextField outDir;

    JSpinner sizeSpinner;

    JSpinner sizeUnitSpinner;

    JSpinner timeSpinner;

    JSpinner timeUnitSpinner;

    protected static final Object[][] SIZE_UNITS = new Object[][] { {
            "  B",
            "KB",
            "MB",
            "GB" }, {
            1,
            1024,
            1024 * 1024,
            1024 * 1024 * 1024 } };

    protected static final Object[][] TIME_UNITS = new Object[][] { {
            "min",
            "hr",
            "day" }, {
            1000 * 60,
            1000 * 60 * 60,
            1000 * 60 * 60 * 24 } };

    protected JButton quit_;

    public EKShuffle() {
        FileFilter rawfilter = new FileFilter() {

            public boolean accept(File file) {
                if (file.isDirectory() || file.getName().toLowerCase().endsWith(".raw")) return true;
                return false;
            }

            public String getDescription() {
                return "ES/EK .raw file";
            }
        };

        // Make a chooser to select .raw files
        chooser = new JFileChooser();
        chooser.addChoosableFileFilter(rawfilter);
        chooser.setFileFilter(rawfilter);

        // Make a chooser to select the raw files to process
        processChooser = new JFileChooser();
        processChooser.addChoosableFileFilter(rawfilter);
        processChooser.setFileFilter(rawfilter);
        processChooser.setMultiSelectionEnabled(true);
        processChooser.setControlButtonsAreShown(false);
        // Enter in the process chooser is bound to approveSelection, because its own buttons are
        // hidden.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        processChooser.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "approveSelection");

        outDir = new JTextField("");
        outDir.setToolTipText("Directory to write new files to");

        // Lists of input transducers (left) and output transducers (right)
        inList = new JList(inTransducers);
        outTable = new JTable(outTransducers);

        JButton open = new JButton("Open");
        open.setToolTipText("Open an ES/EK .raw file and read its configuration");
        open.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                openRaw();
            }
        });

        JButton add = new JButton("->");
        add.setToolTipText("Add selected transducers to output");
        add.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                addSelected();
            }
        });

        JButton remove = new JButton("Remove");
        remove.setToolTipText("Remove selected transducers from output");
        remove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                removeSelected();
            }
        });

        JButton up = new JButton("Up");
        up.setToolTipText("Move selected transducers up");
        up.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                up();
            }
        });
        JButton down = new JButton("Down");
        down.setToolTipText("Move selected transducers down");
        down.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                down();
            }
        });

        JButton edit = new JButton("Edit");
        edit.setToolTipText("Edit transducer configuration and calibration");
        edit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                edit();
            }
        });

        JButton browse = new JButton("...");
        browse.setToolTipText("Select output directory");
        browse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                browse();
            }
        });

        JButton rewrite = new JButton("Rewrite");
        rewrite.setToolTipText("Rewrite selected raw files with new configuration");
        rewrite.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                rewrite();
            }
        });

        quit_ = new JButton("Quit");
        quit_.setToolTipText("Exit the program without any more processing");
        quit_.setMnemonic('Q');
        quit_.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                System.exit(0);
            }
        });

        // Build some spinners
        sizeSpinner = new JSpinner();
        sizeSpinner.setToolTipText("Break output files when they reach this size. "
                + "0 = one output file per input file");
        sizeUnitSpinner = new JSpinner(new SpinnerListModel(SIZE_UNITS[0]));
        timeSpinner = new JSpinner();
        timeSpinner.setToolTipText("Break output files when they reach this length. "
                + "0 = one output file per input file");
        timeUnitSpinner = new JSpinner(new SpinnerListModel(TIME_UNITS[0]));
        timeUnitSpinner.setMaximumSize(timeUnitSpinner.getPreferredSize());
        sizeUnitSpinner.setMaximumSize(timeUnitSpinner.getPreferredSize());

        // Add the buttons to the left side of the dialog
        JComponent lButtonPane = new Box(BoxLayout.PAGE_AXIS);
        lButtonPane.add(new CenteredBox(open));
        lButtonPane.add(Box.createVerticalStrut(5));
        lButtonPane.add(new CenteredBox(add));

        JComponent lBPane = new JPanel(new BorderLayout());
        lBPane.add(lButtonPane, BorderLayout.NORTH);

        JComponent leftPane = new Box(BoxLayout.LINE_AXIS);
        leftPane.add(new JScrollPane(inList));
        leftPane.add(lBPane);

        // Right side of the dialog contains the channel configuration and various buttons
        JComponent sizePane = new Box(BoxLayout.LINE_AXIS);
        sizePane.add(sizeSpinner);
        sizePane.add(sizeUnitSpinner);
        JComponent timePane = new Box(BoxLayout.LINE_AXIS);
        timePane.add(timeSpinner);
        timePane.add(timeUnitSpinner);

        JComponent rButtonPane = new Box(BoxLayout.PAGE_AXIS);
        rButtonPane.add(new CenteredBox(up));
        rButtonPane.add(Box.createVerticalStrut(5));
        rButtonPane.add(new CenteredBox(down));
        rButtonPane.add(Box.createVerticalStrut(5));
        rButtonPane.add(new CenteredBox(remove));
        rButtonPane.add(Box.createVerticalStrut(5));
        rButtonPane.add(new CenteredBox(edit));
        rButtonPane.add(Box.createGlue());

        JComponent fileSizePane = new Box(BoxLayout.PAGE_AXIS);
        fileSizePane.add(new JLabel("Max file size"));
        fileSizePane.add(sizePane);
        fileSizePane.add(Box.createVerticalStrut(5));
        fileSizePane.add(timePane);

        // Keep the button and size panes at their minimum size
        rButtonPane.setPreferredSize(rButtonPane.getMinimumSize());
        fileSizePane.setPreferredSize(fileSizePane.getMinimumSize());

        JComponent rBPane = new JPanel(new BorderLayout());
        rBPane.add(rButtonPane, BorderLayout.NORTH);
        rBPane.add(fileSizePane, BorderLayout.SOUTH);

        // Above us we put the output channel configuration table
        JComponent tablePane = new Box(BoxLayout.PAGE_AXIS);
        tablePane.add(new JScrollPane(outTable));
        tablePane.add(new JLabel("Pulse/Power: 0 - accept all; otherwise only output matching"));
        tablePane.setMinimumSize(new Dimension(0, 0));

        // Put the table in the right panel with the buttons
        JComponent rightPane = new Box(BoxLayout.LINE_AXIS);
        rightPane.add(tablePane);
        rightPane.add(rBPane);

        // Make the center panel a splitter to resize channel panels
        JComponent channelPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
        channelPane.setBorder(new TitledBorder("Channels"));

        // Put the output directory gui at the bottom
        JComponent outpane = new Box(BoxLayout.LINE_AXIS);
        outpane.setBorder(new TitledBorder("Output directory"));
        outpane.add(outDir);
        outpane.add(browse);

        JComponent processPane = new Box(BoxLayout.PAGE_AXIS);
        processChooser.setBorder(new TitledBorder("Raw files to process"));
        processPane.add(outpane);
        processPane.add(processChooser);
        processPane.add(new CenteredBox(rewrite));
        processPane.add(new CenteredBox(quit_));

        // Pull it all together
        setLayout(new BorderLayout());
        add(new CenteredBox(new JLabel("Reorder and filter EK60 raw files")), BorderLayout.NORTH);
        add(channelPane, BorderLayout.CENTER);
        add(processPane, BorderLayout.SOUTH);
    }

    /**
     * Add transducers in the selected position to the output file.<br>
     * 
     * If none were selected, add them all.
     */
    protected void addSelected() {
        Object[] toadd = inList.getSelectedValues();
        // With nothing selected, all input channels are added. Channels already in the output are
        // skipped, which also prevents duplicate rows.
        if (toadd.length == 0) toadd = inTransducers.toArray();

        for (Object t : toadd) {
            if (!outTransducers.contains(t)) outTransducers.addElement((ES60CON.Transducer) t);
        }
    }

    /**
     * Remove the selected transducers from the output file, and update the GUI.
     */
    protected void removeSelected() {
        int[] selected = outTable.getSelectedRows();
        outTransducers.remove(selected);
    }

    /**
     * Move the channel up in the list, and update the GUI.
     */
    protected void up() {
        int tomove = outTable.getSelectedRow();
        if (tomove > 0) {
            outTransducers.up(tomove);
            // The selection follows the moved row so that repeated clicks keep moving the same
            // channel.
            outTable.getSelectionModel().setSelectionInterval(tomove - 1, tomove - 1);
        }
    }

    /**
     * Move the channel down in the list, and update the GUI.
     */
    protected void down() {
        int tomove = outTable.getSelectedRow();
        if (tomove >= 0) {
            outTransducers.down(tomove);
            // This selection is set even when down() refused to move the last row.
            outTable.getSelectionModel().setSelectionInterval(tomove + 1, tomove + 1);
        }
    }

    /**
     * Edit the selected channel's configuration and update the GUI.
     */
    protected void edit() {
        int toedit = outTable.getSelectedRow();
        if (toedit >= 0) {
            ES60CON.Transducer toEdit = outTransducers.getTransducer(toedit);
            ES60CON.Transducer.Editor editor = new ES60CON.Transducer.Editor(toEdit);
            int response = JOptionPane.showConfirmDialog(this, editor, toEdit.toString(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (response == JOptionPane.OK_OPTION) {
                // The edit is applied only on OK. Cancel leaves the transducer unchanged.
                editor.get();
            }
        }
    }

    /**
     * The user selected a raw file to open. Find its channels, and add them to the GUI.
     */
    protected void openRaw() {
        // Use the choice in the "out" chooser if specified, otherwise use the ins
        File raw = processChooser.getSelectedFile();
        if (raw == null) {
            int result = chooser.showOpenDialog(this);
            if (result != JFileChooser.APPROVE_OPTION) return;
            raw = chooser.getSelectedFile();
        }

        // Try to open the file and read its initial telegram for channels
        ES60File esfile = new ES60File(raw);
        try {
            ES60Record record = esfile.read();
            // Only a configuration telegram as the first record fills the list. Any other file
            // leaves the current list unchanged.
            if (record instanceof ES60CON) {
                ES60CON.Transducer[] transducers = ((ES60CON) record).getChannels();
                inTransducers.clear();
                for (ES60CON.Transducer t : transducers) {
                    inTransducers.addElement(t);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                esfile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects an output directory for the processed files
     */
    protected void browse() {
        // Start in the directory already typed in, otherwise in the chooser's current directory
        File start = processChooser.getCurrentDirectory();
        String prev = outDir.getText().trim();
        if (prev.length() != 0) start = new File(prev);

        JFileChooser choose = new JFileChooser(start);
        choose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = choose.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) outDir.setText(choose.getSelectedFile().getPath());
    }

    /**
     * Get the requested maximum size for output files
     */
    protected long getFileSize() {
        double size = ((Number) sizeSpinner.getValue()).doubleValue();
        Object unit = sizeUnitSpinner.getValue();

        // The unit is matched by its label in SIZE_UNITS[0], and its multiplier comes from the
        // same index in SIZE_UNITS[1]. For example, 2 MB gives 2 * 1048576 = 2097152 bytes.
        for (int i = 0; i < SIZE_UNITS[0].length; i++)
            if (unit.equals(SIZE_UNITS[0][i])) return (long) (size * ((Number) SIZE_UNITS[1][i]).doubleValue());

        return 0L;
    }

    /**
     * Get the requested maximum length for output files.
     */
    protected long getFileTime() {
        double size = ((Number) timeSpinner.getValue()).doubleValue();
        Object unit = timeUnitSpinner.getValue();

        // This returns milliseconds. For example, 1.5 hr gives 1.5 * 3600000 = 5400000.
        for (int i = 0; i < TIME_UNITS[0].length; i++)
            if (unit.equals(TIME_UNITS[0][i])) return (long) (size * ((Number) TIME_UNITS[1][i]).doubleValue());

        return 0L;
    }

    /**
     * Call the rewrite method in a different thread since it takes so long. <br>
     * Also check that the user has selected sensible parameters.
     */
    protected void rewrite() {
        String outDirectory = outDir.getText();
        if (outDirectory.trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please specify output directory", "Directory missing",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        final File out = new File(outDirectory);
        if (!out.isDirectory()) {
            int response = JOptionPane.showConfirmDialog(this, "Create " + outDirectory + "?", "Directory does not exist",
                    JOptionPane.YES_NO_OPTION);
            if (response != JOptionPane.YES_OPTION) return;

            // mkdir creates only the last path element, so this fails if the parent directory does
            // not exist.
            if (!out.mkdir()) {
                JOptionPane.showMessageDialog(this, "Unable to create output directory", "Invalid Directory",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        final File[] infiles = processChooser.getSelectedFiles();
        // Don't overwrite the input
        if (infiles.length > 0) {
            // Only the first selected file's directory is compared. The per-file check in the loop
            // below covers the rest.
            if (infiles[0].getParentFile().equals(out)) {
                JOptionPane.showMessageDialog(this, "Output must go to a different directory", "Overwrite not supported",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Settings are captured here on the event thread, so later edits in the table do not
        // affect a run already in progress.
        final ES60CON.Transducer[] config = outTransducers.getTransducers();
        final float[] power = outTransducers.getPower();
        final float[] pulseLength = outTransducers.getPulseLength();

        final long maxsize = getFileSize();
        final long maxtime = getFileTime();

        final Progress progress = new Progress();
        Thread thread = new Thread(new Runnable() {

            public void run() {
                try {
                    rewrite(infiles, out, config, power, pulseLength, maxsize, maxtime, progress);
                } catch (InterruptedException ie) {
                    progress.update("Process cancelled by user", 100L, 100L, true);
                    progress.done();
                }
            }
        });

        // setThread starts the worker and shows the dialog. If another job is still running, the
        // new job is handed to a chained dialog instead.
        progress.setThread(thread);
    }

    /**
     * Loop through all of the files selected, producing output if it differs from the current
     */
    protected void rewrite(File[] infiles, File out, ES60CON.Transducer[] config, float[] power, float[] pulseLength,
            long maxsize, long maxtime, Progress progress) throws InterruptedException {
        try {
            for (int i = 0; i < infiles.length; i++) {
                // The output keeps the input's file name, placed in the output directory.
                File outfile = new File(out, infiles[i].getName());

                // Again, don't overwrite the input
                if (infiles[i].equals(outfile)) continue;

                try {
                    if (progress == null) System.err.println(i + "/" + infiles.length + ":  " + infiles[i].getName());
                    else progress.update(infiles[i].getName(), 0L, 100 * i / infiles.length, false);

                    rewrite(infiles[i], outfile, config, power, pulseLength, maxsize, maxtime, progress);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    if (progress != null) progress.update(ioe.getMessage(), 100L, 100 * i / infiles.length, true);
                }
            }
            if (progress != null) {
                progress.update("Done", 100L, 100L, true);
                progress.done();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (progress != null) {
                progress.update(e.getMessage(), 0L, 0L, true);
                progress.done();
            }
        }
    }

    /**
     * Open up a raw file, copy its configuration telegram and the following telegrams to the specified output file,
     * keeping only raw type 0 telegrams of the selected channels.
     * 
     * @param config
     *            Specifies a total ordering of channels. The final file will contain only a subset of these transducers,
     *            but will be reordered appropriately.
     * @param outfile
     *            Output file. Will be overwritten (if it exists) or created (if it doesn't)
     * @param power
     *            If an element is positive, output only telegrams whose transmit power is that value.
     * @param pulseLength
     *            If an element is positive, output only telegrams whose pulse length (in seconds) is that value.
     * @param maxsize
     *            If non-zero, its magnitude specifies a maximum size in bytes for the output file. When the size
     *            reaches this number of bytes, write a new file.
     * @param maxtime
     *            If non-zero, its magnitude specifies a maximum time span for the output file. When the time
     *            displacement reaches this many milliseconds, write a new file.
     */
    protected static void rewrite(File rawfile, File outfile, ES60CON.Transducer[] config, float[] power,
            float[] pulseLength, long maxsize, long maxtime, Progress progress) throws IOException,
            InterruptedException {
        long endtime = Long.MAX_VALUE;
        // A negative maxsize is taken by its magnitude, and zero means no size limit
        // (Long.MAX_VALUE), so only a positive limit ever splits output by size.
        long fullsize = maxsize < 0 ? -maxsize : maxsize == 0 ? Long.MAX_VALUE : maxsize;
        ES60File esFile = new ES60File(rawfile);
        ES60CON con = null;
        esFile.open();

        ES60Record record = esFile.read();
        if (record instanceof ES60CON) {
            con = (ES60CON) record;
            ES60CON.Transducer[] original = con.getChannels();

            // Map the channel number read on the disk to the channel number that will be written
            int[] map = new int[original.length + 1];

            // Channels are matched by their string form, not by identity, so a transducer from
            // another file with the same description maps to the same output slot. Channels of the
            // input file that match nothing keep map value 0 and are dropped later. If two config
            // entries print the same, the later one wins.
            for (int i = 0; i < original.length; i++)
                for (int j = 0; j < config.length; j++)
                    if (original[i].toString().equals(config[j].toString())) map[i + 1] = j + 1;

            // Power and pulse length filters indexed by the (1-based) output channel number
            float[] pwr = new float[config.length + 1];
            // Both filter arrays are shifted by one so they can be indexed directly by the 1-based
            // output channel. Entries past the end of power or pulseLength stay 0, which means
            // "accept all".
            System.arraycopy(power, 0, pwr, 1, power.length);
            float[] pls = new float[config.length + 1];
            System.arraycopy(pulseLength, 0, pls, 1, pulseLength.length);

            // Create the new file
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outfile);
            } catch (IOException ioe) {
                throw new IOException("Could not create file " + outfile.getPath());
            }
            DataOutputStream out = new DataOutputStream((new BufferedOutputStream(fos)));

            // Set the channel configuration record to the output channels
            con.setChannels(config);
            // The configuration telegram must be written before any data record, and it is written
            // with the input's byte order so the output keeps the same endianness.
            con.write(out, esFile.swap());

            String name = rawfile.getName();
            long inLength = rawfile.length();

            // Copy the rest of the file to the output, filtering the raw type 0 records
            int cnt = 0;
            // The time limit counts from the configuration telegram's time. For example, with
            // maxtime = 3600000 (1 hr) and a start of T, a new file begins after the first record
            // later than T + 3600000 ms. A negative maxtime is taken by its magnitude.
            if (maxtime > 0) endtime = con.getTime().getTime() + maxtime;
            else if (maxtime < 0) endtime = con.getTime().getTime() - maxtime;
            try {
                while (true) {
                    // The interrupt flag is checked once per record, so Cancel in the progress
                    // dialog stops the copy between records. The partly written output file is
                    // left as it is.
                    if (Thread.interrupted()) throw new InterruptedException();

                    // The loop ends only when read throws EOFException at the end of the input.
                    // Any other IOException propagates with out still open.
                    record = esFile.read();
                    cnt++;
                    if (record instanceof ES60RAW0) {
                        ES60RAW0 raw = (ES60RAW0) record;
                        int chan = map[raw.getChannel()];
                        // Records from channels that are not in the output configuration are
                        // skipped entirely.
                        if (chan == 0) continue;
                        // A filter of 0 accepts everything. Otherwise only exact float matches
                        // pass, so the pulse length must equal the value converted from
                        // microseconds in getPulseLength.
                        if (pwr[chan] > 0 && pwr[chan] != raw.getTransmitPower()) continue;
                        if (pls[chan] > 0 && pls[chan] != raw.getPulseLength()) continue;
                        // The record is renumbered to its output position before it is written.
                        // The record is also still returned as a match for the original channel
                        // data.
                        raw.setChannel(chan);
                    }
                    // Records that are not RAW0 pass through unchanged.
                    record.write(out, esFile.swap());

                    // If it has reached the maximum time or size for this file, create a new one
                    if ((record.getTime().getTime() > endtime) || (outfile.length() > fullsize)) {
                        // The record that crossed the limit stays in the file being closed. The
                        // new file starts after it.
                        out.close();

                        // Base the output file name on the time of the last record, minus the time of the raw file name
                        String base = outfile.getName();
                        // The last 20 characters of the name, roughly the timestamp and ".raw",
                        // are replaced by the new record's time. Names of 20 characters or fewer
                        // get the prefix "D" instead.
                        if (base.length() > 20) base = base.substring(0, base.length() - 20);
                        else base = "D";
                        // Times are formatted in GMT, so the generated names do not depend on the
                        // local time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-'T'HHmmss");
                        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
                        String outname = base + sdf.format(record.getTime()) + ".raw";

                        // In the special case that we have not progressed in time, but have gone over our ungrowing
                        // maxsize, increment the file name
                        if (outname.equals(outfile.getName())) outname = outname.substring(0, outname.length() - 4)
                                + "+.raw";

                        outfile = new File(outfile.getParent(), outname);
                        out = new DataOutputStream((new BufferedOutputStream(new FileOutputStream(outfile))));
                        // Each split file gets its own configuration telegram, stamped with the
                        // time of the record that triggered the split, so every output file can be
                        // read on its own.
                        con.setTime(record.getTime());
                        con.write(out, esFile.swap());
                        if (maxtime > 0) endtime = con.getTime().getTime() + maxtime;
                        else if (maxtime < 0) endtime = con.getTime().getTime() - maxtime;
                    }
                    // Progress is reported every 100 records, as bytes written relative to the
                    // input length. This can exceed 100% after a split restarts the count at a new
                    // file. A pctTotal of -1 leaves the overall bar unchanged.
                    if ((cnt % 100 == 0) && (progress != null))
                        progress.update(name, 100L * outfile.length() / inLength, -1L, false);

                }
            } catch (EOFException e) {
                // Reaching end of file is the normal way out of the copy loop.
                out.close();
                esFile.close();
                if (progress != null) progress.update(name, 100L, -1L, true);
                return;
            }
        }
        esFile.close();
        // This is reached only when the first record is not a configuration telegram. No output
        // file is created in that case.
        throw new IOException("Configuration telegram not found as first record of " + rawfile);
    }
}
