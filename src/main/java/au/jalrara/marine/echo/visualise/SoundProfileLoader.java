/*
 * Loads sound speed and absorption profiles from a chosen file, keeps those with a position inside
 * the geographic bounds and the time window, and shows each one on the map as a point layer
 * coloured by its value at a chosen depth. A paired polyline layer draws the same profile against
 * depth in a separate plot. The inherited trackMap_ links each profile to its point layer, and
 * plotMap_ links that point layer to its polyline layer. Several methods lock trackMap_ while
 * reading or changing both maps. PlotDisplay listens for map layers being added and removed and
 * for data selections, places polylines into one plot region per profile type, and shows the
 * values at a clicked point. Selected profiles can also be written out as a CARIS .svp text file.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.util.Profile;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * A DataLoader for sound speed and absorption profiles.
 */
public class SoundProfileLoader extends AbstractDataLoader {
    /** A map of plot layers */
    protected Map<GeogPointDataLayer, PolylineDataLayer> plotMap_;

    /** A file chooser for saving profiles */
    protected JFileChooser saveChooser_;

    /** A text field for entering a filename */
    protected JTextField fileName_;

    /** The depth of data to colour by */
    protected DoubleSpinner depth_;

    /** Use the nearest available depth when there is no data at the selected depth */
    protected JCheckBox near_;

    /** Start of the time range of data to load */
    protected TimestampSpinner start_;

    /** End of the time range of data to load */
    protected TimestampSpinner end_;

    /**
     * Construct a dataset loader for sound profiles.
     */
    public SoundProfileLoader() {
        super();

        tabName_ = "SoundSpeed";
        tabTooltip_ = "Sound speed and aborption profiles";

        // Maps each map point layer to the polyline drawn for the same profile in the PlotDisplay
        // plot. recolour, the table model and PlotDisplay all look lines up here by point layer,
        // so every point layer made in loadDataSet has its entry added before the layer is shown.
        plotMap_ = new HashMap<GeogPointDataLayer, PolylineDataLayer>();

        fileName_ = new JTextField("");
        fileName_.setToolTipText("Name of file containing profile data");

        // An unbounded maximum width lets the vertical Box stretch the field across the pane while
        // its height stays at the preferred height.
        Dimension fndim = fileName_.getPreferredSize();
        fndim.width = Integer.MAX_VALUE;
        fileName_.setMaximumSize(fndim);

        JButton browseButton = new JButton("Browse");
        browseButton.setToolTipText("Select profile file");
        browseButton.setMnemonic('B');
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browsePressed();
            }
        });

        JComponent filePane = new Box(BoxLayout.Y_AXIS);
        filePane.setBorder(new TitledBorder("File name"));
        filePane.add(fileName_);
        filePane.add(browseButton);
        // An X alignment of 1.0 puts the button against the right edge of the vertical box, under
        // the end of the text field.
        browseButton.setAlignmentX(1.0f);

        // The spinner value is read by recolour and stored as the "depth" property, which
        // loadDataSet passes back to recolour when a file is loaded.
        depth_ = new DoubleSpinner(0, 3, "Depth of data to colour by");
        depth_.setMaximumSize(depth_.getPreferredSize());

        JLabel depthLabel = new JLabel("Depth: ");
        depthLabel.setDisplayedMnemonic('D');
        depthLabel.setLabelFor(depth_);

        Box depthPane = new Box(BoxLayout.X_AXIS);
        depthPane.add(depthLabel);
        depthPane.add(depth_);

        near_ = new JCheckBox("Use Nearest");
        near_.setToolTipText("If there is no data for this depth use the nearest available depth");
        near_.setMnemonic('N');

        JComponent colourPane = initColourPane();
        JComponent boundPane = initBoundsPane();
        boundPane.setBorder(new TitledBorder("Geographic bounds"));

        // Set times to start of today
        long today = 24 * 60 * 60 * 1000 * (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
        // today is the current epoch time cut down to a whole number of days by integer division,
        // so it is midnight UTC, not local midnight. Both spinners start equal, and
        // getUserSelection stores a time range only when start is strictly before end, so by
        // default no time filter is applied.
        start_ = new TimestampSpinner(new Date(today), 0.0, "Start of data to load");
        end_ = new TimestampSpinner(new Date(today), 0.0, "End of data to load");

        // When a colour cell is edited, the new colour is also pushed to the matching plot
        // polyline. The row is turned into a point layer by its position in trackMap_.values(), so
        // this relies on the table rows being in the same order as the map's iteration.
        TrackMapTableModel tmtModel = new TrackMapTableModel("Profile", true, true, true) {
            public void setValueAt(Object value, int rowIndex, int columnIndex) {
                super.setValueAt(value, rowIndex, columnIndex);
                if ((columnIndex == colourCol_) && (value instanceof Color)) {
                    Object dlayer = trackMap_.values().toArray()[rowIndex];
                    PolylineDataLayer line = plotMap_.get(dlayer);
                    line.setColours(new Color[] { (Color) value });
                }
            }
        };
        datasetTable_ = initDatasetTable(tmtModel);
        // On each selection change the selected rows are turned into their point layers and
        // broadcast with fireData. PlotDisplay.receive gets the DataLayer[] and highlights those
        // profiles' polylines; an empty selection sends an empty array, which clears all
        // highlighting.
        datasetTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {

                // Get the selected rows
                int[] rows = datasetTable_.getSelectedRows();

                // Get an array of the selected data layers
                DataLayer[] layers = new DataLayer[rows.length];
                // Row indices are matched to trackMap_ keys by position in the key array, the same
                // ordering that savePressed, recolourPressed and click use.
                Object[] map = trackMap_.keySet().toArray();
                for (int i = 0; i < rows.length; i++) {
                    layers[i] = (DataLayer) trackMap_.get(map[rows[i]]);
                }
                fireData(layers);
            }
        });

        JButton saveButton = new JButton("Save CARIS");
        saveButton.setToolTipText("Save selected profiles to a CARIS .svp file");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                savePressed();
            }
        });

        loadButton_ = initLoadButton();
        removeDatasetButton_ = initRemoveDatasetButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();
        recolourAllButton_ = initRecolourAllButton();
        recolourButton_ = initRecolourButton();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(filePane);
        add(boundPane);
        add(start_);
        add(end_);
        add(depthPane);
        add(near_);
        add(colourPane);
        add(new JPanel(new BorderLayout()));
        add(new JScrollPane(datasetTable_));
        add(new CenteredBox(loadButton_));
        add(new CenteredBox(saveButton));
        add(new CenteredBox(cancelButton_));
        add(new CenteredBox(removeDatasetButton_));
        add(new CenteredBox(removeAllButton_));
        add(new CenteredBox(recolourButton_));
        add(new CenteredBox(recolourAllButton_));

        // A preferred width of 200 stops a long path in the field from widening the whole pane,
        // while the maximum width set earlier still lets it stretch.
        Dimension p = fileName_.getPreferredSize();
        p.setSize(200, p.getHeight());
        fileName_.setPreferredSize(p);
    }

    /**
     * Callback that brings up a file browser to select a profile file.
     */
    protected void browsePressed() {
        // The chooser starts from the current field text. An empty field falls back to the
        // "mountpoint" system property; if that is unset, JFileChooser opens at its default
        // directory. A path that is not a directory is replaced by its parent folder.
        String dir = fileName_.getText();
        if ("".equals(dir)) {
            dir = System.getProperty("mountpoint");
        } else {
            File d = new File(dir);
            if (!d.isDirectory()) {
                dir = d.getParent();
            }
        }

        JFileChooser chooser = new JFileChooser(dir);
        chooser.setDialogTitle("Select CTD file");
        chooser.setMultiSelectionEnabled(true);
        // Each filter accepts directories so the user can still navigate, and compares the last
        // five characters of the lower-cased name. For example "Cast1.ASAP" becomes "cast1.asap"
        // and ends in ".asap". Names shorter than five characters are rejected before substring
        // could go out of range.
        chooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return "Sound absorption file *.asap";
            }

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String name = f.getName().toLowerCase();
                int len = name.length();
                if (len < 5) {
                    return false;
                }
                String suffix = name.substring(len - 5, len);
                if (".asap".equals(suffix)) {
                    return true;
                }

                return false;
            }
        });
        chooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return "Sound velocity file *.asvp";
            }

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String name = f.getName().toLowerCase();
                int len = name.length();
                if (len < 5) {
                    return false;
                }
                String suffix = name.substring(len - 5, len);
                if (".asvp".equals(suffix)) {
                    return true;
                }

                return false;
            }
        });

        chooser.setApproveButtonText("Load");
        chooser.setApproveButtonToolTipText("Load profiels from selected file");

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Each chosen file is written into the field in turn and a load is started for it.
            // Several selected files therefore load one after another, each through the same field
            // that getUserSelection reads.
            File[] files = chooser.getSelectedFiles();
            for (int i = 0; i < files.length; i++) {
                fileName_.setText(files[i].getPath());

                loadPressed();
            }
        }
    }

    /**
     * Callback that saves the selected profiles, or all profiles if none are selected, to a
     * CARIS file.
     */
    protected void savePressed() {

        // Get the selected rows
        int[] rows = datasetTable_.getSelectedRows();

        // Get an array of the selected profiles
        Object[] profiles = trackMap_.keySet().toArray();
        // With no rows selected every profile is saved, in trackMap_ key order. Otherwise each
        // selected row is swapped for the key at that position.
        if (rows.length > 0) {
            Object[] selected = new Object[rows.length];
            for (int i = 0; i < rows.length; i++) {
                selected[i] = profiles[rows[i]];
            }
            profiles = selected;
        }

        // Save
        JFileChooser choice = getSaveChooser();
        // saveCaris writes only when the dialog is approved; cancelling writes nothing.
        if (choice.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            saveCaris(profiles, choice.getSelectedFile());
        }
    }

    /**
     * Save a set of profiles to a CARIS .svp file
     * 
     * @param profiles
     *            The profiles to save
     * @param selectedFile
     *            The file to save them to
     */
    protected void saveCaris(Object[] profiles, File selectedFile) {

        // yyyy-DDD gives the year and the day of the year, so 2 February is written as day 033.
        // The trailing space in the pattern separates the time from the latitude on the Section
        // line.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-DDD HH:mm:ss ");
        // The pattern has a literal leading space and at most two decimals with no padding, so
        // 1500.5 is written as " 1500.5" and 10 as " 10". That leading space is the only separator
        // between the two numbers on each bin line.
        NumberFormat nformat = new DecimalFormat(" #####.##");

        // Construct the file
        try {
            // The file starts with a version line and then its own path, followed by one Section
            // block for each profile.
            PrintWriter out = new PrintWriter(new FileWriter(selectedFile));
            out.println("[SVP_VERSION_2]");
            out.println(selectedFile.getPath());

            for (Object profile : profiles) {
                // Entries that are not SoundProfile instances are skipped silently.
                if (profile instanceof SoundProfile) {
                    SoundProfile sp = (SoundProfile) profile;

                    // Section line
                    out.print("Section ");
                    if (sp.getTime() != null) {
                        out.print(dformat.format(sp.getTime()));
                    }
                    // Latitude and longitude are split into degrees, minutes and seconds by taking
                    // whole parts and multiplying the remainder by 60, truncating each time. For
                    // example -33.75 gives the sign "-", then 33, then 0.75×60 = 45, then 0×60 =
                    // 0, and is written "-33:45:0". Seconds are truncated rather than rounded, and
                    // nothing is zero-padded.
                    double lat = sp.getLatitude();
                    String slat = "";
                    if (lat < 0) {
                        slat = "-";
                        lat = -lat;
                    }
                    int latd = (int) lat;
                    lat = (lat - latd) * 60;
                    int latm = (int) lat;
                    lat = (lat - latm) * 60;
                    int lats = (int) lat;

                    double lon = sp.getLongitude();
                    String slon = "";
                    if (lon < 0) {
                        slon = "-";
                        lon = -lon;
                    }
                    int lond = (int) lon;
                    lon = (lon - lond) * 60;
                    int lonm = (int) lon;
                    lon = (lon - lonm) * 60;
                    int lons = (int) lon;

                    out.print(slat);
                    out.print(latd);
                    out.print(':');
                    out.print(latm);
                    out.print(':');
                    out.print(lats);
                    out.print(' ');
                    out.print(slon);
                    out.print(lond);
                    out.print(':');
                    out.print(lonm);
                    out.print(':');
                    out.println(lons);

                    // Bins
                    GeoPolyline prof = sp.getPolyline();

                    // In PlotDisplay the polylines are drawn with depthAxis_ as the vertical axis,
                    // so ypoints hold depths and xpoints hold data values. Each bin line is
                    // therefore " depth value", with depth first.
                    for (int p = 0; p < prof.npoints; p++) {
                        out.print(nformat.format(prof.ypoints[p]));
                        out.println(nformat.format(prof.xpoints[p]));
                    }
                }
            }

            out.close();

        } catch (IOException e) {
            // A failure to open or write the file is shown to the user and logged. Nothing is
            // retried.
            JOptionPane.showMessageDialog(this, "Unable to create " + selectedFile.getPath() + "\n" + e,
                    "I/O error", JOptionPane.ERROR_MESSAGE);
            log_.log(Level.WARNING, "Unable to create " + selectedFile.getPath(), e);
        }
    }

    /**
     * Retrieve the save chooser.
     * 
     * @return the save chooser.
     */
    protected JFileChooser getSaveChooser() {
        // The chooser is created the first time it is needed and then reused, so later saves open
        // in the directory used last.
        if (saveChooser_ == null) {
            saveChooser_ = new JFileChooser();
        }
        return saveChooser_;
    }

    /**
     * Callback run when the recolour button is pressed.
     */
    @Override
    protected void recolourPressed() {
        // The colour table is rebuilt from the current colour controls each time, so a change to
        // the range or scale only takes effect on the next recolour.
        ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedItem().toString());
        table.enableDataRange(autoRange_.isSelected());
        table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());

        double depth = depth_.getValue();
        boolean near = near_.isSelected();

        // Selected rows are matched to point layers by key position in trackMap_, the same row
        // ordering the selection listener uses.
        int[] rows = datasetTable_.getSelectedRows();
        Object[] keys = trackMap_.keySet().toArray();
        for (int i = 0; i < rows.length; i++) {
            recolour((GeogPointDataLayer) trackMap_.get(keys[rows[i]]), depth, near, table);
        }
    }

    /**
     * Callback run when the recolour all button is pressed.
     */
    @Override
    protected void recolourAllPressed() {
        ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedItem().toString());
        table.enableDataRange(autoRange_.isSelected());
        table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());

        double depth = depth_.getValue();
        boolean near = near_.isSelected();

        // Iteration locks trackMap_ because loadDataSet puts entries under the same lock. Without
        // it, a load running at the same time could change the map during the loop and break the
        // iterator.
        synchronized (trackMap_) {

            Iterator<DataLayer> i = trackMap_.values().iterator();
            while (i.hasNext()) {
                recolour((GeogPointDataLayer) i.next(), depth, near, table);
            }
        }
    }

    /**
     * The callback run when the recolour button is pressed. This method colours a Data layer
     * using the ScaledColourTable that is given.
     * 
     * @param dlayer
     *            The layer to colour
     * @param depth
     *            The depth
     * @param near
     *            Use nearest value
     * @param colour
     *            The colour table to use to recolour
     */
    protected void recolour(GeogPointDataLayer dlayer, double depth, boolean near, ScaledColourTable colour) {

        // A layer has one point set per entry. Index {i, 0} fetches the first point of set i,
        // which loadDataSet makes the SoundProfile itself. Its value at the bin for the chosen
        // depth becomes that set's colour value.
        double[] data = new double[dlayer.getNumberSets()];
        for (int i = 0; i < data.length; i++) {
            int[] index = new int[2];
            index[0] = i;
            SoundProfile profile = (SoundProfile) dlayer.getPointByIndex(index);
            int bin = profile.getBin(depth);
            data[i] = profile.getData(bin);
        }

        // The colour table turns the per-set values into one colour per set. The same array then
        // colours both the map symbols and the plot polyline, so the two views match.
        Color[] colours = colour.getColourArray(data, false);
        dlayer.setColours(colours);

        // Update the plot
        PolylineDataLayer pdlayer = plotMap_.get(dlayer);
        // The polyline is missing when the layer has not yet been registered in plotMap_; in that
        // case only the map symbols are recoloured.
        if (pdlayer != null) {
            pdlayer.setColours(colours);
        }

    }

    /**
     * Get the current user selection.
     */
    @Override
    protected Properties getUserSelection() {

        // If the field does not name an existing file, the browser is opened and the field is read
        // again afterwards.
        File file = new File(fileName_.getText());
        if (!file.isFile()) {
            browsePressed();
            file = new File(fileName_.getText());
        }

        // Add the properties
        Properties retval = new Properties();
        // The file name is the dataset key. For example /data/cast1.asvp gives dataset
        // "cast1.asvp" and keys such as "<ident_>.cast1.asvp.path". loadDataSet reads the same
        // keys back with the same prefix.
        String dataset = file.getName();
        String prefix = ident_ + "." + dataset + ".";
        // The datasets list always holds just this one name, so one selection describes one file.
        retval.setProperty(ident_ + ".datasets", dataset);
        retval.setProperty(prefix + "path", file.getAbsolutePath());
        retval.setProperty(prefix + "depth", depth_.getValue() + "");
        retval.setProperty(prefix + "near", near_.isSelected() + "");

        getBoundsSelection(retval, prefix);
        getColourTableSelection(retval, prefix);

        Date end = end_.getDate();
        Date start = start_.getDate();
        // Start and end are stored only when both exist and start is strictly before end.
        // Otherwise loadDataSet finds no time keys and applies no time filter.
        if ((start != null) && (end != null) && start.before(end)) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            retval.setProperty(prefix + "start", timeFormat.format(start));
            retval.setProperty(prefix + "end", timeFormat.format(end));
        }

        return retval;
    }

    /**
     * Load a dataset from file.
     * 
     * @param selection
     *            The parameters required to load the data set
     * @param dataset
     *            The dataset to load
     * @return A data layer for the dataset
     */
    @Override
    protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException {
        String prefix = ident_ + "." + dataset + ".";

        String path = getPath(selection, prefix + "path");
        double depth = getDouble(selection, prefix + "depth", 0);
        boolean near = getBoolean(selection, prefix + "near", false);
        ScaledColourTable colour = getColourTable(selection, prefix);
        GeoBounds bounds = getBounds(selection, prefix);

        Date start = null;
        Date end = null;

        // A parse failure leaves that bound, and any bound not yet parsed, null. A null bound puts
        // no limit on that side.
        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startP = getString(selection, prefix + "start");
            if (startP != null) {
                start = timeFormat.parse(startP);
            }

            String endP = getString(selection, prefix + "end");
            if (endP != null) {
                end = timeFormat.parse(endP);
            }
        } catch (ParseException e) {
            // Do nothing
        }

        // Profiles are read until read returns null or the file raises EOFException; both end the
        // loop normally.
        SoundProfileFile file = new SoundProfileFile(path);
        Vector<SoundProfile> profiles = new Vector<SoundProfile>();
        try {
            file.open();

            while (true) {
                // Thread.interrupted also clears the interrupt flag. An interrupted load returns
                // null and drops the profiles read so far, and the finally block still closes the
                // file.
                if (Thread.interrupted()) {
                    return null;
                }

                SoundProfile profile = null;

                profile = file.read();

                if (profile == null) {
                    break;
                }

                // A profile at exactly 0,0 is treated as having no position and is skipped.
                if ((0. != profile.getLatitude()) || (0. != profile.getLongitude())) {
                    // GeoBounds.includes takes longitude then latitude. A null bounds keeps every
                    // located profile.
                    if ((bounds == null) || bounds.includes(profile.getLongitude(), profile.getLatitude())) {

                        // Add a data set
                        if ((profile.getTime() == null) || ((start == null) || start.before(profile.getTime()))
                                && ((end == null) || (end.after(profile.getTime())))) {
                            // Because && binds tighter than ||, a profile with no time always
                            // passes. A timed profile must be strictly after start and strictly
                            // before end, so one exactly at either bound is dropped.
                            profiles.add(profile);
                        }
                    }
                }

            }
        } catch (EOFException e) {
            // End of file reached; all profiles loaded
        } catch (IOException ioe) {
            // Any other I/O error prints the stack trace and returns null, dropping the profiles
            // read so far.
            ioe.printStackTrace();
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
            }
        }

        GeogPointDataLayer retval = null;
        for (int i = 0; i < profiles.size(); i++) {
            // The first profile takes the dataset name and later ones get a numeric suffix. For
            // example three profiles from "cast1.asvp" are named "cast1.asvp", "cast1.asvp 1" and
            // "cast1.asvp 2".
            String dset = i == 0 ? dataset : (dataset + " " + i);
            SoundProfile profile = profiles.elementAt(i);
            profile.setName(dset);

            removeDataSet(profile);
            addDataSet(dset);

            // Each profile becomes a one-point set in its own layer. It is drawn with the
            // sample-site symbol and starts black until recolour sets its real colour.
            final GeoPointSet[] points = { new GeoPointSet(profile) };
            Symbol[] symbls = { SampleSymbols.CTD };
            final GeogPointDataLayer dataLayer = new GeogPointDataLayer(points, new Color[] { Color.BLACK },
                    null, symbls);

            recolour(dataLayer, depth, near, colour);
            // The polyline layer is built after recolour, so it takes the point layer's colours.
            PolylineDataLayer plotLayer = new PolylineDataLayer(new GeoPolylineSet[] { new GeoPolylineSet(
                    profile.getPolyline()) }, dataLayer.getColours(), null, null);

            // Both maps are filled under one lock, so code that locks trackMap_ sees a profile's
            // point layer and its polyline together.
            synchronized (trackMap_) {
                plotMap_.put(dataLayer, plotLayer);
                trackMap_.put(profile, dataLayer);
            }
            // The first layer is returned to the caller. Later layers are added to the map on the
            // Swing event thread through invokeLater, and PlotDisplay.dataLayerAdded picks each
            // one up because plotMap_ already holds its polyline.
            if (i == 0) {
                retval = dataLayer;
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addDataLayer(dataLayer);
                    }
                });
            }
        }

        return retval;
    }

    /**
     * Retrieve a set of display components for viewing data.
     * 
     * @return A set of display components
     */
    @Override
    public JComponent getDisplay() {
        // Each call builds a new display. It is registered with the plot region, when one exists,
        // to hear about layers being added and removed, and as a data listener to receive
        // selections from fireData.
        PlotDisplay display = new PlotDisplay();
        if (region_ != null) {
            region_.addPlotRegionListener(display);
        }
        addDataListener(display);
        return display;
    }

    /**
     * Retrieve a set of display components for viewing data.
     * 
     * @return A set of display components
     */
    @Override
    public JComponent getDisplayPane() {
        return getDisplay();
    }

    /**
     * A display component that allows profiles to be examined
     */
    public class PlotDisplay extends JPanel implements DataListener, PlotRegionListener {

        /**
         * The profile whose details fill the text fields. plotProfiles changes the polylines of
         * this profile only.
         */
        protected SoundProfile displayed_;

        /** A panel that displays plots */
        protected PlotPanel plot_;
        /**
         * Set while showProfile updates the check boxes; while it is true plotProfiles does
         * nothing.
         */
        protected boolean isDrawing_;

        /** The axes for this plot */
        protected PlotAxis[] axes_;

        /** The depth axis */
        protected PlotAxis depthAxis_;

        /** The regions container this plot */
        protected PlotRegion[] regions_;

        protected JTextField nameField_;
        protected JTextField latField_;
        protected JTextField lonField_;
        protected JTextField dateField_;
        protected JTextField commentField_;
        protected JTextField depthField_;
        protected JTextField dataField_;
        protected JTextField meanField_;

        protected JCheckBox plotProfile_;
        protected JCheckBox plotMeanProfile_;

        /**
         * Construct a display for viewing sound profiles.
         */
        public PlotDisplay() {
            super();

            // A single plot panel holds every region. The regions_ and axes_ arrays start empty
            // and are grown by addLayer, indexed by profile type.
            plot_ = new PlotPanel();
            PlotPanelGroup group = new PlotPanelGroup(plot_);
            axes_ = new PlotAxis[0];
            regions_ = new PlotRegion[0];

            // Clicks on the plot drawing area go to click, which finds the nearest profile line.
            plot_.getDrawingComponent().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    click(me);
                }
            });

            nameField_ = new JTextField(" ");
            nameField_.setEditable(false);
            nameField_.setToolTipText("Profile file name");
            latField_ = new JTextField(" ");
            latField_.setEditable(false);
            latField_.setToolTipText("Latitude of profile");
            lonField_ = new JTextField(" ");
            lonField_.setEditable(false);
            lonField_.setToolTipText("Longitude of profile");
            dateField_ = new JTextField(" ");
            dateField_.setEditable(false);
            dateField_.setToolTipText("Time of profile");
            commentField_ = new JTextField(" ");
            commentField_.setEditable(false);
            commentField_.setToolTipText("Header line from profile file");
            depthField_ = new JTextField(" ");
            depthField_.setEditable(false);
            depthField_.setToolTipText("Depth of bin nearest mouse click");
            dataField_ = new JTextField(" ");
            dataField_.setEditable(false);
            dataField_.setToolTipText("Data value nearest mouse click");
            meanField_ = new JTextField(" ");
            meanField_.setEditable(false);
            meanField_.setToolTipText("Mean data value from surface to mouse click");

            // Toggling either box rebuilds the displayed profile's plotted lines from both boxes'
            // current state.
            plotProfile_ = new JCheckBox("Include plot of this profile");
            plotProfile_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    plotProfiles();
                }
            });

            plotMeanProfile_ = new JCheckBox("Include plot of mean value");
            plotMeanProfile_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    plotProfiles();
                }
            });

            // Labels and values are added in pairs to two single-column grids, so each label lines
            // up with its field row by row.
            JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
            JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
            dataLabelPane.add(new JLabel("Profile: "));
            dataValuePane.add(nameField_);
            dataLabelPane.add(new JLabel("Latitude: "));
            dataValuePane.add(latField_);
            dataLabelPane.add(new JLabel("Longitude: "));
            dataValuePane.add(lonField_);
            dataLabelPane.add(new JLabel("Date: "));
            dataValuePane.add(dateField_);
            dataLabelPane.add(new JLabel("header: "));
            dataValuePane.add(commentField_);
            dataLabelPane.add(new JLabel("Depth: "));
            dataValuePane.add(depthField_);
            dataLabelPane.add(new JLabel("Value: "));
            dataValuePane.add(dataField_);
            dataLabelPane.add(new JLabel("Mean: "));
            dataValuePane.add(meanField_);

            Box top = new Box(BoxLayout.LINE_AXIS);
            top.add(dataLabelPane);
            top.add(dataValuePane);

            Box north = new Box(BoxLayout.PAGE_AXIS);
            north.add(top);
            north.add(plotProfile_);
            north.add(plotMeanProfile_);

            // Add the plot group
            setLayout(new BorderLayout());
            add(north, BorderLayout.NORTH);
            add(group, BorderLayout.CENTER);
        }

        /**
         * Receive changes to the data selection.
         * 
         * @param o
         *            The changed data selection
         */
        public void receive(Object o) {
            // A SoundProfile highlights its polyline and fills the fields. A DataLayer[], as sent
            // by the table selection listener, only changes the highlighting.
            if (o instanceof SoundProfile) {
                DataLayer layer = (DataLayer) trackMap_.get(o);
                select(new DataLayer[] { layer });
                showProfile((SoundProfile) o);
            }

            if (o instanceof DataLayer[]) {
                select((DataLayer[]) o);
            }
        }

        /**
         * Display a profile.
         * 
         * @param profile
         *            The profile to display
         */
        protected void showProfile(SoundProfile profile) {
            displayed_ = profile;
            // A null profile clears the check boxes and the descriptive fields.
            if (profile == null) {
                plotProfile_.setSelected(false);
                plotMeanProfile_.setSelected(false);
                nameField_.setText("");
                latField_.setText("");
                lonField_.setText("");
                dateField_.setText(" ");
                commentField_.setText("");
            } else {
                nameField_.setText(profile.toString());
                latField_.setText(profile.getLatitude() + "");
                lonField_.setText(profile.getLongitude() + "");

                Date time = profile.getTime();
                if (time == null) {
                    dateField_.setText(" ");
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    dateField_.setText(format.format(profile.getTime()));
                }
                commentField_.setText(profile.getComment());

                // The check boxes are set from what is plotted now. Two lines means both are shown
                // and none means neither. A single line is the profile's own line only if it is
                // the very same polyline object; otherwise it is taken to be the mean line.
                isDrawing_ = true;
                PolylineDataLayer plotLayer;
                synchronized (trackMap_) {
                    plotLayer = plotMap_.get(trackMap_.get(profile));
                }
                GeoPolyline[] line = plotLayer.getPolylineSet(0).toArray();
                if (line.length == 2) {
                    plotProfile_.setSelected(true);
                    plotMeanProfile_.setSelected(true);
                } else if (line.length == 0) {
                    plotProfile_.setSelected(false);
                    plotMeanProfile_.setSelected(false);
                } else if (line[0] == profile.getPolyline()) {
                    plotProfile_.setSelected(true);
                    plotMeanProfile_.setSelected(false);
                } else {
                    plotProfile_.setSelected(false);
                    plotMeanProfile_.setSelected(true);
                }

            }
            // The depth, value and mean fields belong to a click point, so they are cleared
            // whenever a different profile is shown.
            isDrawing_ = false;

            depthField_.setText(" ");
            dataField_.setText(" ");
            meanField_.setText(" ");
        }

        /**
         * Select a profile.
         * 
         * @param profiles
         *            The profiles to select.
         */
        public void select(DataLayer[] profiles) {
            // Each polyline whose point layer is in the given array gets the block symbol, and
            // every other polyline loses its symbols. An empty array clears all highlighting.
            synchronized (trackMap_) {
                for (Map.Entry<GeogPointDataLayer, PolylineDataLayer> plot : plotMap_.entrySet()) {
                    boolean match = false;
                    PolylineDataLayer dlayer = plot.getValue();
                    for (DataLayer layer : profiles) {
                        if (layer.equals(plot.getKey())) {
                            dlayer.setSymbols(new Symbol[] { SampleSymbols.BLOCK });
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        dlayer.setSymbols(null);
                    }
                }
            }
        }

        /**
         * Update the plotted lines of the displayed profile from the check boxes.
         */
        protected void plotProfiles() {
            // Polyline set 0 of the profile's plot layer is replaced with the lines currently
            // checked. With neither box checked it becomes empty, which showProfile later reads as
            // nothing plotted.
            if (!isDrawing_ && (displayed_ != null)) {
                GeoPolylineSet set = new GeoPolylineSet();
                if (plotProfile_.isSelected()) {
                    set.add(displayed_.getPolyline());
                }
                if (plotMeanProfile_.isSelected()) {
                    set.add(displayed_.getMeanPolyline());
                }
                synchronized (trackMap_) {
                    plotMap_.get(trackMap_.get(displayed_)).setPolylineSet(0, set);
                }
            }
        }

        /**
         * A callback that responds when the display is clicked.
         * 
         * @param me
         *            The mouse click event
         */
        protected void click(MouseEvent me) {
            // The click is converted to logical coordinates and then into each region's data
            // coordinates, so its y value is a depth on the shared depth axis.
            Point click = me.getPoint();
            GeoPoint gp = Screen.toLogical(click);

            double min = Double.MAX_VALUE;
            double depth = Double.NaN;
            Object near = null;
            for (PlotRegion region : regions_) {
                if (region != null) {
                    GeoPoint point = region.fromScreen(gp);

                    DataLayerIterator layers = region.getDataLayerIterator();
                    while (layers.hasNext()) {
                        DataLayerInterface dlayer = layers.nextDataLayer();

                        if (dlayer instanceof PolylineDataLayer) {
                            PolylineDataLayer pdlayer = (PolylineDataLayer) dlayer;
                            int[] which = pdlayer.findNearestLine(click, 500);

                            if (which == null) {
                                continue;
                            }

                            GeoPolyline line = pdlayer.getPolylineByIndex(which);
                            if (line == null) {
                                continue;
                            }
                            // The nearest line across every region and polyline layer is kept,
                            // together with the click's depth in that region.
                            double dist = line.distanceFromLine(point);
                            if (dist < min) {
                                min = dist;
                                near = line;
                                depth = point.y;
                            }
                        }
                    }
                }
            }

            // A click away from every line clears the highlighting but leaves the fields
            // unchanged.
            if (near == null) {
                select(new DataLayer[0]);
            } else if (near instanceof SoundProfile.DataProfile) {
                SoundProfile profile = ((SoundProfile.DataProfile) near).getProfile();
                showProfile(profile);
                // The table row is found by the profile's position among the trackMap_ keys, and
                // setting the selection also fires the table's selection listener.
                Object[] map = trackMap_.keySet().toArray();
                for (int i = 0; i < map.length; i++) {
                    if (map[i].equals(profile)) {
                        datasetTable_.setRowSelectionInterval(i, i);
                        break;
                    }
                }

                // Display Data
                int bin = profile.getBin(depth);
                depthField_.setText(profile.getDepth(bin) + "");
                dataField_.setText(profile.getData(bin) + "");
                meanField_.setText((0.01 * (int) (profile.getMean(depth) * 100)) + " @ " + ((int) depth));

            } else if (near instanceof Profile) {
                log_.log(Level.INFO, "Unexpected - Profile is nearest", near);
            }
        }

        /**
         * Add a new plot to this display.
         * 
         * @param gpdl
         *            The plot layer to add.
         */
        protected void addLayer(GeogPointDataLayer gpdl) {

            // new int[2] is index {0, 0}, the single point of the first set, which loadDataSet
            // makes the SoundProfile itself. Its type chooses the plot region, and a negative type
            // is not plotted.
            GeoPoint point = gpdl.getPointByIndex(new int[2]);
            SoundProfile profile = (SoundProfile) point;
            int type = profile.getType();
            if (type < 0) {
                return;
            }

            // Make the arrays-of-plot-groups big enough
            if (type >= regions_.length) {
                PlotRegion[] oldregions = regions_;
                PlotAxis[] oldaxes = axes_;
                regions_ = new PlotRegion[type + 1];
                axes_ = new PlotAxis[type + 1];
                System.arraycopy(oldregions, 0, regions_, 0, oldregions.length);
                System.arraycopy(oldaxes, 0, axes_, 0, oldaxes.length);
            }

            // Make sure the required plot group exists
            if (regions_[type] == null) {
                PlotPanel plot = plot_;

                boolean addDepthView = false;
                StandardAxisView depthView = null;

                // One depth axis from 0 to 12000 m, inverted so depth grows downward, is shared by
                // every region, and its view is added only once. Each type gets its own value
                // axis.
                if (depthAxis_ == null) {
                    depthAxis_ = new PlotAxis(0, 12000, true);
                    depthAxis_.setInverted(true);
                    depthView = new StandardAxisView(plot, depthAxis_, 3, 1);
                    depthView.setTitle("Depth");
                    depthView.setUnits("m");

                    addDepthView = true;
                }

                axes_[type] = new PlotAxis(0, 1, true);
                StandardAxisView view = new StandardAxisView(plot, axes_[type], 2, 3);
                regions_[type] = new PlotRegion(axes_[type], depthAxis_);

                try {
                    plot_.addPlotRegion(regions_[type]);
                    plot_.addPlotAxisView(view, 2);
                    if (addDepthView) {
                        plot_.addPlotAxisView(depthView, 0);
                    }
                } catch (PlotException pe) {
                    log_.log(Level.WARNING, "Unable to build plot", pe);
                }
            }

            // The polyline takes the point layer's colours again, so it matches any recolouring
            // done before the display saw the layer.
            PolylineDataLayer plotLayer = plotMap_.get(gpdl);
            plotLayer.setColours(gpdl.getColours());

            try {
                regions_[type].addDataLayer(plotLayer);
            } catch (PlotException pe) {
                log_.log(Level.WARNING, "Unable to add plot layer", pe);
            }
        }

        /**
         * Alerts this interface that a data layer has been added.
         */
        public void dataLayerAdded(PlotRegionEvent e) {
            // Only point layers that have a polyline in plotMap_ are plotted; other layers added
            // to the map are ignored.
            DataLayerInterface dlayer = e.getDataLayer();
            DataLayer plotLayer = plotMap_.get(dlayer);
            if (plotLayer != null) {
                addLayer((GeogPointDataLayer) dlayer);
            }
        }

        /**
         * Alerts this interface that a data layer has been updated.
         */
        public void dataLayerEvent(PlotRegionEvent e) {
            // Not used
        }

        /**
         * Alerts this interface that a data layer has been moved down.
         */
        public void dataLayerLowered(PlotRegionEvent e) {
            // Not used
        }

        /**
         * Alerts this interface that a data layer has been moved up.
         */
        public void dataLayerRaised(PlotRegionEvent e) {
            // Not used
        }

        /**
         * Alerts this interface that a data layer has been removed.
         */
        public void dataLayerRemoved(PlotRegionEvent e) {
            // The removed layer's polyline is taken out of the first region that holds it; each
            // polyline is placed in exactly one region by addLayer.
            DataLayerInterface dlayer = e.getDataLayer();
            DataLayer plotLayer = plotMap_.get(dlayer);
            if (plotLayer != null) {
                for (PlotRegion region : regions_) {
                    if ((region != null) && region.contains(plotLayer)) {
                        region.removeDataLayer(plotLayer);
                        break;
                    }
                }

            }
        }

        /**
         * Alerts this interface that the extent of the plotted region has changed. Not used.
         */
        public void extentChanged(PlotRegionEvent e) {
            // Not used
        }

        /**
         * Alerts this interface that plotregions have has been made editable or non-editable. Not
         * used.
         */
        public void plotRegionEditable(PlotRegionEvent e) {
            // Not used
        }
    }
}
