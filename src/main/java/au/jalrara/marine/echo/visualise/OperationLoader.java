package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Load, display, and work with operations, much as is done for cruise tracks.
 *
 Operations are view differently, unlike cruise tracks, but do make use of them for
 much of the functionality.

 Hold a reference to a <code>ProjectionPlotRegion</code> and use it to maintain
 the association between logical and geographic coordinates.

 Use a datalayer model so layers can be turned on and off independently, but
 centralise control for load and remove on one pane.
 */

//TODO: Refactor this one as it shoudl be a sub class instead of this separate one
public class OperationLoader extends AbstractDataLoader {

    protected JList opTypes_;
    protected JToggleButton showOpNumbers_;


    /**
     @param region Plot region to attach to
     */
    public OperationLoader(ProjectionPlotRegion region) {
        this();
        region_ = region;
    }

    /**
     Construct the GUI to do selection of operations and load them.
     */
    public OperationLoader() {

        tabName_ = "Operations";
        tabTooltip_ = "ship operations";
        colour_ = Color.RED;

        // Geographic bounds
        JComponent boundPane = initBoundsPane();
        boundPane.setBorder(new TitledBorder("Geographic bounds"));

        // Operation types
        opTypes_ = new JList<Operation.OperationType>(Operation.getOperationTypes(null));
        opTypes_.setCellRenderer(new Operation.OperationRenderer());
        opTypes_.setToolTipText("Operation types to load, leave unselected for all types");
        // The list is sized to show every type without scrolling. It is sized again in
        // setConnection once the real types are known.
        opTypes_.setVisibleRowCount(opTypes_.getModel().getSize());

        // Operation display/
        ButtonGroup showGroup = new ButtonGroup();
        showOpNumbers_ = new JRadioButton("Numbers");
        showOpNumbers_.setToolTipText("Show operations as numbers");

        JRadioButton showOpSymbols = new JRadioButton("Symbols");
        showOpSymbols.setToolTipText("Show operations as symbols");
        showGroup.add(showOpNumbers_);
        showGroup.add(showOpSymbols);
        // Symbols is the default. Only the numbers button is kept as a field, because the
        // selection is read from it alone.
        showOpSymbols.setSelected(true);
        JComponent buttonPane = new JPanel(new GridLayout(0, 1));
        buttonPane.add(showOpSymbols);
        buttonPane.add(showOpNumbers_);

        // Table of loaded datasets - augmented by some buttons
        datasetTable_ = initDatasetTable(new TrackMapTableModel("Ops", true, true, true));
        colourButton_ = initColourButton();
        loadButton_ = initLoadButton();
        removeButton_ = initRemoveButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();

        // Assemble all the pieces.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JScrollPane(opTypes_));
        add(boundPane);
        add(buttonPane);
        add(new CenteredBox(colourButton_));
        add(new JScrollPane(datasetTable_));
        add(new JPanel(new BorderLayout()));
        add(loadButton_);
        add(cancelButton_);
        add(removeButton_);
        add(removeAllButton_);
    }


    protected Properties getUserSelection() {
        // Bounds
        double north = north_.getValue();
        double south = south_.getValue();
        double east = east_.getValue();
        double west = west_.getValue();
        // Bounds are joined as north/south/west/east, e.g. "-10.0/-45.0/110.0/160.0"; this string
        // is part of every dataset name, so equal bounds and type give equal names.
        String bound = north + "/" + south + "/" + west + "/" + east;

        // Populate the properties and keys separately
        Properties retval = new Properties();
        Object[] types = opTypes_.getSelectedValues();

        // One dataset is made per selected type, named "<type>.<bounds>", and all names are joined
        // with commas under "<ident>.datasets".
        if (types != null && types.length > 0) {
            String datasets = null;
            for (int i = 0; i < types.length; ++i) {
                String type = 	((Operation.OperationType)types[i]).getType();
                String dataset = type + "." + bound;
                if (datasets == null)
                    datasets = dataset;
                else
                    datasets = datasets + "," + dataset;
                String prefix = ident_ + "." + dataset + ".";
                retval.setProperty(prefix + "type", type);
                getBoundsSelection(retval, prefix);
                // The colour is kept as hex RGB with the alpha byte masked off, e.g. pure red
                // gives "ff0000".
                retval.setProperty(ident_ + "." + dataset + ".colour", Integer.toString(colourButton_.getForeground().getRGB() & 0xffffff, 16));
                if (showOpNumbers_.isSelected())
                    retval.setProperty(ident_ + "." + dataset + ".numbers", "true");
            }

            retval.setProperty(ident_ + ".datasets", datasets);
            return retval;
        }
        else {
            // Bounds only
            String prefix = ident_ + "." + bound + ".";
            retval.setProperty(ident_ + ".datasets", bound);
            getBoundsSelection(retval, prefix);
            retval.setProperty(ident_ + "." + bound + ".colour", Integer.toString(colourButton_.getForeground().getRGB() & 0xffffff, 16));
            if (showOpNumbers_.isSelected())
                retval.setProperty(ident_ + "." + bound + ".numbers", "true");

        }

        return retval;
    }


    /*
     * Load the specified data set
     */
    protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException {
        // Returns null when the dataset name is already registered, so a repeated load of the same
        // selection adds no second layer.
        if (hasDataSet(dataset)) {
            // Already loaded
            return null;
        }
        // The name is registered before any query runs, so if this load fails or ends early the
        // name stays marked as loaded.
        addDataSet(dataset);

        // Extract type + bounds selection
        String prefix = ident_ + "." + dataset + ".";
        String type = getString(selection, prefix + "type");
        GeoBounds bounds = getBounds(selection, prefix);
        Color colour = getColor(selection, prefix + "colour", colour_);
        boolean numbers = getBoolean(selection, prefix + "numbers", false);

        // Just get everything. Filter later, until have an SQL query to do it.
        Operation[] operations = Operation.getOperations(conn_);
        if (operations == null)
            return null;

        // The array is compacted in place: j counts kept entries and is never greater than i, so
        // each kept operation is copied to a slot that has already been read.
        if (bounds != null || type != null) {
            int j = 0;
            for (int i = 0; i < operations.length; ++i) {
                if (bounds != null) {
                    GeoBounds opBounds = operations[i].getBounds();
                    // An operation is kept when its box overlaps the selected box at all, not only
                    // when it lies wholly inside. Operations with no bounds are always dropped
                    // when bounds are set.
                    if (opBounds == null || // happens if only numeric position
                            opBounds.getNorth() < bounds.getSouth() || // entirely S of the box
                            opBounds.getSouth() > bounds.getNorth() || // entirely N of the box
                            opBounds.getEast() < bounds.getWest() || // entirely W of the box
                            opBounds.getWest() > bounds.getEast()) // entirely E of the box
                        continue;
                }
                if (type == null || type.equals(operations[i].getType()))
                    operations[j++] = operations[i];
            }

            // The array is trimmed to the kept count. If nothing matched it has length zero and an
            // empty layer is still built and stored.
            Operation[] newOps = new Operation[j];
            System.arraycopy(operations, 0, newOps, 0, j);
            operations = newOps;
        }


        // One colour is shared by every polyline in the layer.
        Color[] colours = new Color[] { colour };
        Symbol[] symbols = new Symbol[operations.length];
        GeoPolylineSet[] ops = new GeoPolylineSet[operations.length];
        for (int i = 0; i < operations.length; ++i) {
            // Numbers mode draws each operation's ID as text in place of its own symbol.
            if (numbers)
                symbols[i] = new TextSymbol("" + operations[i].getID());
            else
                symbols[i] = operations[i].getSymbol();
            ops[i] = new GeoPolylineSet(operations[i]);
        }
        GeogPolylineDataLayer dataLayer = new GeogPolylineDataLayer(ops, colours, null, symbols);
        // trackMap_ is locked for the put, so other threads that lock it while reading see the
        // whole entry.
        synchronized (trackMap_) {
            trackMap_.put(dataset, dataLayer);
        }
        return dataLayer;
    }


    /**
     * Each call makes a new detail view and adds it as a data listener, so every call adds one
     * more listener.
     */
    public JComponent getDisplay() {
        Operation.Display retval = new Operation.Display();
        addDataListener(retval);
        return retval;
    }

    public JComponent getDisplayPane() {
        return new JScrollPane(getDisplay());
    }

    /**
     * Reloads the type list from the new connection. Any types already selected are cleared,
     * because the list data is replaced.
     */
    public void setConnection(Connection conn) {
        super.setConnection(conn);
        opTypes_.setListData(Operation.getOperationTypes(conn));
        opTypes_.setVisibleRowCount(opTypes_.getModel().getSize());
    }



    // Test harness to show the loader
    // This is fairly lightweight, but fiddly to set up.
    public static void main(String[] args) {

        Config.loadDefaults();

        // Spawn a thread to get a connection for the browser so the
        // GUI comes up quickly.
        final ConnPointer cp = new ConnPointer();
        Thread sc = new Thread(
                new Runnable() {
                    public void run() {
                        cp.conn = SelectConnection.getConnection("video");
                    }
                }
        );
        sc.start();

        // Container frame
        PlotPanel pp = null;
        // Building a PlotPanel fails when there is no usable display, so any error here exits the
        // process.
        try {
            pp = new PlotPanel();
        }
        catch (NoClassDefFoundError ncdfe) {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
        }
        catch (Throwable t) {
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
        }
        pp.setTitle("Cruise track");

        MapProjection proj = new Mercator(150);
        final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
                new EastNorth(0, -3000000), 45000000, true, false);
        try {
            pp.addPlotRegion(region);
        }
        catch (PlotException pe) {
            pe.printStackTrace();
        }

        // Coastline
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            // The coastline path can be set with the echo.coast system property. If the file
            // cannot be read, the map is shown without a coastline.
            reader.open(System.getProperty("echo.coast", "/home/software/coast/2.01/world.cst"));
            region.addDataLayer(new CoastlineDataLayer(reader));
        }
        catch (IOException ioe) {
            System.err.println("Coast file not available");
            ioe.printStackTrace();
        }
        catch (PlotException pe) {
            pe.printStackTrace();
        }


        // Mouse location display
        final JLabel mouse = new JLabel(" ");
        final JLabel nearest = new JLabel(" ");

        // Finally ready for the control pane.
        final OperationLoader sv = new OperationLoader();
        final Operation.Display display = new Operation.Display();
        sv.setRegion(region);

        JFrame frame = new JFrame("OperationOperations");
        Container pane = frame.getContentPane();
        pane.add(sv, BorderLayout.WEST);
        pane.add(display, BorderLayout.EAST);
        pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                // getNearest may return null. display.display is then called with null, while the
                // motion handler skips the update.
                Operation s = (Operation)sv.getNearest(p);
                display.display(s);
            }

        });

        pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                Operation s = (Operation)sv.getNearest(p);
                if (s != null)
                    nearest.setText("Nearest: " + s);
            }
        });


        // Make sure we have a connection before using it.
        try {
            // Waits for the connection thread before using cp.conn. If interrupted, cp.conn may
            // still be null when it is passed on.
            sc.join();
        }
        catch (InterruptedException ie) {
        }
        sv.setConnection(cp.conn);


        frame.pack();
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }


    // Pointer to a connection, filled in by the thread that obtains it.
    protected static class ConnPointer {
        public Connection conn;
    }
}
