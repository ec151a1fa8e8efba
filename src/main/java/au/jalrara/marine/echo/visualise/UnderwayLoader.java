/*
 * Builds a Swing panel where the user picks an underway attribute, a symbol, a time window,
 * geographic bounds and a colour table, and loads matching Underway records onto a map region as
 * coloured points. getUserSelection turns the choices into Properties keyed by ident_, the field
 * name and a setting. load queues a thread that waits for earlier load threads and then calls
 * loadData with those Properties. loadDataSet queries the database, or reuses the points of a
 * track already loaded, and stores the resulting layer in trackMap_ under the field name.
 * enableBounds locks the time and bounds inputs while anything is loading or loaded, and a small
 * main method runs the panel as a demo.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Sample user interface component allowing loading of underway data.
 */
public class UnderwayLoader extends AbstractDataLoader {
    
    /**
     * Attribute names shown in attributes_; a name's index is the value passed to
     * Underway.getField, and setConnection replaces the array with the names the database reports.
     */
    protected String [] fields_;

    /**
     * Single-selection lists; together with the colour table combo they decide which buttons are
     * enabled.
     */
    protected JList attributes_;
    protected JList symbols_;
    /**
     * Bounds of the time window; they are only sent on when start is strictly before end.
     */
    protected TimestampSpinner start_;
    protected TimestampSpinner end_;
    /**
     * Create a new <code>UnderwayLoader</code> object.
     *
     * @param region The plot region to draw data into.
     */
    public UnderwayLoader(ProjectionPlotRegion region) {
        // Chains to the no-argument constructor so the controls exist before the region is stored.
        this();
        setRegion(region);
    }

    public UnderwayLoader() {
        fields_ = Underway.FIELDS;
        tabName_="Underway";
        tabTooltip_="underway data from ship's sensors";

        // Shared by both lists: loading needs a colour table, an attribute and a symbol, removing
        // needs only an attribute, and recolouring needs an attribute and a colour table. It runs
        // only on list selection changes, not when the colour table changes.
        ListSelectionListener loadButtonCheck = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                loadButton_.setEnabled(
                        null != colourTables_.getSelectedItem() &&
                        null != attributes_.getSelectedValue() &&
                        null != symbols_.getSelectedValue()
                        );
                removeButton_.setEnabled(null != attributes_.getSelectedValue());
                recolourButton_.setEnabled(
                        null != attributes_.getSelectedValue() &&
                        null != colourTables_.getSelectedItem()
                        );
            }
        };

        attributes_=new JList(fields_);
        attributes_.setToolTipText("Selected an attribute to use for colouring");
        attributes_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributes_.addListSelectionListener(loadButtonCheck);
        // Shows every attribute without scrolling; setConnection resizes this again when fields_
        // changes.
        attributes_.setVisibleRowCount(fields_.length);
        JLabel attributeLabel = new JLabel("Attribute:");
        attributeLabel.setLabelFor(attributes_);
        attributeLabel.setDisplayedMnemonic('A');

        symbols_ = new JList(SampleSymbols.SYMBOLS);
        symbols_.setToolTipText("Select a symbol to use to display this attribute");
        symbols_.setVisibleRowCount(4);
        symbols_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The symbol is preselected before the listener is attached, so this does not run
        // loadButtonCheck, which reads loadButton_ and the other buttons set up further down.
        symbols_.setSelectedIndex(1);
        symbols_.setCellRenderer(new SymbolRenderer());
        symbols_.addListSelectionListener(loadButtonCheck);
        JLabel symbolLabel = new JLabel("Symbol:");
        symbolLabel.setLabelFor(symbols_);
        symbolLabel.setDisplayedMnemonic('Y');

        // Truncates the current time to a whole number of days since the epoch, e.g. 90,000,000 ms
        // becomes 86,400,000 ms. Both spinners start equal, so by default no time range is sent.
        long today = 86400000L * (System.currentTimeMillis() / 86400000L);
        start_ = new TimestampSpinner (
            new Date(today),
                0.0,
                "Start of data to load");

        end_ = new TimestampSpinner (
                new Date(today),
                0.0,
                "End of data to load");

        JComponent boundPane = initBoundsPane();
        boundPane.setBorder(new TitledBorder("Geographic bounds"));

        initLoadButton();
        // Stays disabled until a list selection satisfies loadButtonCheck.
        loadButton_.setEnabled(false);
        initRemoveButton();
        removeButton_.setEnabled(false);
        initRemoveAllButton();
        initCancelButton();
        initRecolourButton();
        JComponent colourPane = initColourPane();

        // Stacks the controls vertically in the order they are added below.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(attributeLabel);
        add(new JScrollPane(attributes_));
        add(symbolLabel);
        add(new JScrollPane(symbols_));
        add(boundPane);
        add(start_);
        add(end_);
        add(colourPane);
        add(loadButton_);
        add(cancelButton_);
        add(removeButton_);
        add(removeAllButton_);
        add(recolourButton_);
    }

    /**
     * Return the dataset name selected by the user.
     *
     * {@inheritDoc}
     */
    protected Properties getUserSelection () {
        Properties retval = new Properties();
        Object attrib = attributes_.getSelectedValue();
        Object symb = symbols_.getSelectedValue();

        // With no attribute or symbol, an empty Properties is returned and nothing is requested.
        if (null == attrib || null == symb) {
            return retval;
        }

        String field = attrib.toString();
        String symbol = symb.toString();
        Date start = start_.getDate();
        Date end = end_.getDate();

        // For example, if ident_ were "uw" and the field "Depth", the keys become
        // "uw.Depth.symbol", "uw.Depth.start" and so on. loadDataSet builds the same prefix to
        // read them back.
        String prefix = ident_ + "." + field + ".";

        retval.setProperty(ident_ + ".datasets", field);
        retval.setProperty(prefix + "symbol", symbol);
        // Equal or reversed times leave out both keys, so loadDataSet passes null start and end to
        // Underway.getScores.
        if (start.before(end)) {
            // Must match the pattern loadDataSet parses with, or the times are dropped there.
            SimpleDateFormat timeFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            retval.setProperty(prefix + "start", timeFormat.format(start));
            retval.setProperty(prefix + "end", timeFormat.format(end));
        }

        getBoundsSelection(retval, prefix);
        getColourTableSelection(retval, prefix);

        return retval;
    }

    /**
     * Show data per the user's specifications.
     *
     * {@inheritDoc}
     */
    public void load(final Properties selection) {
        // The threads are copied before the new one is added, so the new thread joins only earlier
        // loads and loads run one after another. An interrupt during a join skips loadData for
        // this selection.
        final Thread [] waitFor = (Thread[]) loadThreads_.
                toArray(new Thread [0]);

        Thread t = new Thread (
                new Runnable() {
                    public void run() {
                        try {
                            for (int i = 0; i < waitFor.length; i++) {
                                waitFor[i].join();
                            }
                            loadData(selection);
                        } catch (InterruptedException e) {}
                    }
                });
        // The thread is registered before enableBounds runs, so the time and bounds inputs are
        // disabled while it is pending.
        loadThreads_.add(t);
        fireLoadEvent(new LoadEvent(this, 1));
        cancelButton_.setEnabled(true);
        enableBounds();
        t.start();
    }

    public void enableBounds () {
        // Inputs are editable only when nothing is loading and no track is loaded, because
        // loadDataSet reuses the points of an existing track, so a changed window or bounds would
        // have no effect.
        boolean enable = loadThreads_.isEmpty() && trackMap_.isEmpty();
        start_.setEnabled(enable);
        end_.setEnabled(enable);
        north_.setEnabled(enable);
        south_.setEnabled(enable);
        east_.setEnabled(enable);
        west_.setEnabled(enable);
    }

    protected void recolourPressed () {
        // The table takes its name from the combo, and its range from the auto-range, min, max and
        // log controls. The button is enabled only when a colour table is selected.
        ScaledColourTable table = new ScaledColourTable (
                colourTables_.getSelectedItem().toString());
        table.enableDataRange(autoRange_.isSelected());
        table.setRange(rangeMin_.getValue(), rangeMax_.getValue(),
                logRange_.isSelected());

        Object o = attributes_.getSelectedValue();
        if (null != o) {
            // Get colour data from the selected track
            String field = o.toString();
            // The symbol may be null, in which case recolour keeps the layer's current symbols.
            recolour (field, table, (Symbol) symbols_.getSelectedValue());
        }
    }
    protected void removePressed () {
        super.removePressed();
        // After a removal the inputs reopen once no track or load remains.
        enableBounds();
    }

    protected void removeAllPressed () {
        removeAllDatasets();
        enableBounds();
    }

    protected void cancelPressed () {
        // Iterates over a copy of the list, so the threads are interrupted while loadThreads_
        // itself may change. A thread still waiting in join leaves run without loading.
        Iterator i = java.util.Arrays.asList(loadThreads_.toArray()).iterator();
        while (i.hasNext()) {
            ((Thread) i.next()).interrupt();
        }
        // Gives interrupted threads a chance to run before the list size is checked; the cancel
        // button is disabled only if the list is already empty.
        Thread.yield();
        if (loadThreads_.size() == 0) {
            cancelButton_.setEnabled(false);
        }
        enableBounds();
    }

    /**
     * Recolour an existing data set.
     *
     * @param key  Data set to recolour.
     * @param table Colours for new data set.
     * @param symbol Symbol used to show observations.
     */
    protected void recolour (Object key, ScaledColourTable table, Symbol symbol)
    {

        if (null == key) {
            return;
        }

        // Finds the first field name that the key starts with; e.g. with fields {"Depth","Temp"}
        // and key "Temp" the index is 1. A key matching no field, or with no stored layer, changes
        // nothing.
        int field = 0;
        while (field < fields_.length &&
                !(key.toString().startsWith(fields_[field]))) {
            field ++;
        }

        if (field >= fields_.length) {
            return;
        }

        PointDataLayer dlayer = (PointDataLayer) trackMap_.get(key);
        if (null == dlayer) {
            return;
        }

        GeoPointSet [] datapoints = dlayer.getPointSets();
        double [] data = new double [datapoints.length];
        for (int i = 0; i < datapoints.length; i++) {
            // Reads the chosen field from the first point of each point set, giving one colour per
            // set.
            data [i] = ((Underway) datapoints[i].getPoint(0)).getField(field);
        }

        dlayer.setColours(table.getColourArray (data, false));
        if (null != symbol) {
            // The layer is given a one-element symbol array.
            dlayer.setSymbols (new Symbol[] { symbol });
        }
    }

    /**
     * Click handler to show track.
     *
     * @param selection List of parameters describing the desired data layer.
     * @param fieldName Name of the field to load.
     * @throws InterruptedException
     * @return Layer drawing all points in the data set.
     *
     * {@inheritDoc}
     */
    protected DataLayer loadDataSet (Properties selection, String fieldName)
        throws InterruptedException{

        // Same prefix layout as getUserSelection writes.
        String prefix = ident_ + "." + fieldName + ".";

        if (conn_ == null) {
            // The connection is opened lazily on the first load if setConnection has not supplied
            // one.
            conn_ = SelectConnection.getConnection(tabName_);
        }

        // Removing and then re-adding the dataset means loading an already loaded field replaces
        // it.
        removeDataSet(fieldName);
        addDataSet (fieldName);
        // An exact, case-insensitive match, unlike the prefix match in recolour. If no name
        // matches, field ends equal to fields_.length and is still passed to getField.
        int field = 0;
        while (field < fields_.length &&
                !(fields_[field].equalsIgnoreCase(fieldName))) {
            field ++;
        }

        Symbol symbol = null;
        Date start = null;
        Date end = null;

        ScaledColourTable colour = getColourTable(selection, prefix);

        // Retrieve the symbol selected by the user
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String symbolP = getString(selection, prefix + "symbol");

        // The symbol is matched by its toString text; if none matches, symbol stays null.
        for (int i = 0; i < SampleSymbols.SYMBOLS.length; i++) {
            if (SampleSymbols.SYMBOLS[i].toString().equals(symbolP)) {
                symbol = SampleSymbols.SYMBOLS[i];
                break;
            }
        }

        // A malformed time leaves that value null, and a failure on start skips parsing end as
        // well.
        try {
            String startP = getString(selection, prefix + "start");
            if (startP != null) {
                start = timeFormat.parse(startP);
            }
            String endP = getString(selection, prefix + "end");
            if (endP != null) {
                end = timeFormat.parse(endP);
            }
        } catch (ParseException e) {}

        GeoBounds bounds = getBounds(selection, prefix);

        GeoPointSet [] points;
        double [] values;
        // When any track is loaded, the point sets of one existing layer are reused and only the
        // values for this field are recomputed, with no database query.
        if (!trackMap_.isEmpty()) {
            points =
                ((GeogPointDataLayer) trackMap_.values().toArray()[0]).
                getPointSets();
            values = new double[points.length];
            for (int i = 0; i < points.length; i++) {
                values[i] = ((Underway) points[i].getPoint(0)).getField(field);
            }
        } else {
            Underway [] data=null;
            try {
                if (bounds != null) {
                    // Bounds come in the order north, south, east, west; with no bounds, zeros are
                    // passed for all four.
                    data = Underway.getScores(
                            conn_,
                            start,
                            end,
                            bounds.getNorth(),
                            bounds.getSouth(),
                            bounds.getEast(),
                            bounds.getWest());
                } else {
                    data = Underway.getScores(
                            conn_,
                            start,
                            end,
                            0.0,
                            0.0,
                            0.0,
                            0.0);
                }
            }
            catch (OutOfMemoryError oome) {
                System.gc();
                System.err.println("Out of Memory Error loading underway data");
                JOptionPane.showMessageDialog(
                        this,
                        "Out of Memory Error loading underway data\n" +
                        "try a more restrictive region or" +
                        "rerun the program with a higher value for -Xmx",
                        "Out of memory",
                        JOptionPane.ERROR_MESSAGE,
                        null);
            }

            if (data != null) {
                // Each record becomes its own point set, paired with its value for the chosen
                // field.
                points = new GeoPointSet [data.length];
                values = new double [data.length];
                for (int i = 0; i < data.length; i++) {
                    points[i] = new GeoPointSet(data[i]);
                    values[i] = data[i].getField(field);
                }
            } else {
                points = null;
                values = null;
            }
        }

        GeogPointDataLayer dataLayer;
        if (null == points) {
            dataLayer = null;
        } else {
            // One colour per point set, taken from the value at the same index.
            Color [] colours = colour.getColourArray(values, false);

            Symbol [] symbols = { symbol };

            dataLayer = new GeogPointDataLayer (points, colours, null,
                    symbols);
            dataLayer.addDataSelectionListener(this);
            // Runs on a load thread, so the map update is made under the trackMap_ lock.
            synchronized (trackMap_) {
                trackMap_.put(fieldName, dataLayer);
            }

            // enableBounds touches Swing components, so it is queued on the event thread instead
            // of being called from this load thread.
            SwingUtilities.invokeLater(new Runnable () {
                        public void run() {
                            enableBounds();
                        }
                    });
        }

        // Null when no data was obtained; viewLayer ignores null.
        return dataLayer;
    }

    /**
     * Add the specified display layer to the plot.
     *
     * @param d Layer to add to plot.
     */
    protected void viewLayer(DataLayer d) {
        if (d != null) {
            try {
                // A layer the plot rejects is only logged and is not shown.
                region_.addDataLayer(d);
            } catch (PlotException pe) {
                pe.printStackTrace();
            }
        }
    }

    /**
     * Set the database connection. This will typically be called via a
     * ConnectionListener.
     *
     * @param conn Database connection.
     */
    public void setConnection (Connection conn) {
        // A null connection keeps the current one, but the list is still refreshed from the result
        // of getFields.
        if (conn != null) {
            conn_ = conn;
        }
        // Repopulate the fields list based on the available datasets.
        fields_ = Underway.getFields(conn);
        attributes_.setListData(fields_);
        // Keeps every attribute visible after the list changes length.
        attributes_.setVisibleRowCount(fields_.length);
    }


    /**
     * Set the region to draw data into.
     *
     * @param region The plot region to draw data into
     */
    public void setRegion (ProjectionPlotRegion region) {
        // viewLayer draws into this region.
        region_ = region;
    }

    /**
     * Get a <code>JComponent</code> allowing the display of detail for
     * data selected in areas associated with this object.
     *
     * @return <code>JPanel</code> displaying details of observation.
     */
    public JComponent getDisplay () {
        Underway.Display display = new Underway.Display();
        // The display is registered as a data listener so it can show the detail of selected
        // observations.
        addDataListener(display);
        return display;
    }

    /**
     * Test/demo application.
     */
    public static void main(String [] args) {

        Config.loadDefaults();
        final UnderwayLoader.ConnPointer conn =
            new UnderwayLoader.ConnPointer();

        // Opens the database connection on a separate thread while the plot is built; it is joined
        // before setConnection is called.
        Thread sc = new Thread(
                new Runnable() {
                    public void run() {
                        conn.conn = SelectConnection.getConnection(
                                "Underway");
                    }
                });
        sc.start();

        PlotPanel pp = null;
        // If the plot panel cannot be created, the demo prints a hint and exits with status 1.
        try {
            pp = new PlotPanel();
        } catch (NoClassDefFoundError ncdfe) {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
        } catch (Throwable t) {
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
        }
        pp.setTitle("Cruise track");
        MapProjection proj = new Mercator(150);
        final ProjectionPlotRegion region =
                new ProjectionPlotRegion(
                pp,
                proj,
                new EastNorth(0, -3000000),
                4.5E7,
                true,
                false);
        try {
            pp.addPlotRegion(region);
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            // If the coastline cannot be read, the error is logged and the map shows without a
            // coastline.
            reader.open("/home/software/coast/2.01/world.cst");
            region.addDataLayer(new CoastlineDataLayer(reader));
        } catch (IOException ioe) {
            System.err.println("Coast file not available");
            ioe.printStackTrace();
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        final JLabel mouse = new JLabel(" ");
        JLabel nearest = new JLabel(" ");
        UnderwayLoader lv = new UnderwayLoader(region);
        JFrame frame = new JFrame("Surveys");
        Container pane = frame.getContentPane();
        pane.add(lv, BorderLayout.WEST);
        pane.add (new PlotPanelGroup (pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Shows the geographic position under the cursor, converting the screen point to logical
        // coordinates first.
        pp.getDrawingComponent().addMouseMotionListener(
                new MouseMotionAdapter() {
                    public void mouseMoved(MouseEvent e) {
                        Point p = e.getPoint();
                        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                    }
                });
        try {
            // An interrupt is ignored, so conn.conn may still be null when it is passed on.
            sc.join();
        } catch (InterruptedException ie) {}
        lv.setConnection(conn.conn);

        frame.pack();
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }

    /**
     * A mutable holder lets the anonymous Runnable hand the connection back, since local variables
     * captured by it must be final.
     */
    protected static class ConnPointer  {
        public Connection conn;
    }

}
