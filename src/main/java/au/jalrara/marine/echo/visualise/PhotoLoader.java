/*
 * Builds a Swing panel that loads geolocated photo records from a database table, keeps the ones
 * inside user-chosen geographic bounds, and plots each as a point marker on a map region.
 * getUserSelection turns the bounds fields into Properties keyed by a dataset string, and
 * loadDataSet reads them back to filter Photo.getImages results into a GeogPointDataLayer stored
 * in trackMap_. The dump button writes the selected layers, or all of them, to CSV files on
 * background threads. initialise and the setters set the table, colour and symbol, and rebuild the
 * tab icon whenever colour or symbol changes.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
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
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * GUI helper for loading photo or video data
 */
public class PhotoLoader extends AbstractDataLoader {

    /* INSTANCE data */
    protected Symbol symbol_;
    /**
     * The table of interest, read from config
     */
    protected String table_ = "photos";
    
    /**
     * where did the user last save?
     */
    protected String lastSave_;
    
    /**
     * Starts disabled and is switched on and off together with the other dataset buttons in
     * armDatasetButtons, so saving is offered only when the base class arms them.
     */
    protected JButton dumpButton_;
    
    
    /**
     * Sets the colour and symbol defaults before building the tab icon, because SymbolIcon is made
     * from both; initialise may later replace these through setColour and setSymbol.
     */
    public PhotoLoader() {
        colour_ = Color.darkGray;
        symbol_ = SampleSymbols.CAMERA;
        tabName_ = "Photos";
        tabIcon_ = new SymbolIcon(symbol_, colour_, 8);
        tabTooltip_ = "photos";

        JComponent boundPane = initBoundsPane();
        boundPane.setBorder(new TitledBorder("Geographic bounds"));

        datasetTable_ = initDatasetTable(new TrackMapTableModel("Region",
                true, true, true));

        dumpButton_ = new JButton("Save result");
        dumpButton_.setToolTipText("Save query result to a csv file");
        dumpButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dump();
            }
        });
        dumpButton_.setEnabled(false);

        loadButton_ = initLoadButton();

        removeDatasetButton_ = initRemoveDatasetButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(boundPane);
        add(new JPanel(new BorderLayout()));

        add(new JScrollPane(datasetTable_));

        add(new CenteredBox(loadButton_));
        add(new CenteredBox(cancelButton_));
        add(new CenteredBox(dumpButton_));
        add(new CenteredBox(removeDatasetButton_));
        add(new CenteredBox(removeAllButton_));
    }

    /**
     * pop up a file chooser and dump the currently displayed datasets to a csv
     * file
     */
    protected void dump() {
        // The first save dialog opens in the directory given by the "mountpoint" system property;
        // after that it opens where the previous file was saved.
        if (lastSave_ == null) {
            lastSave_ = System.getProperty("mountpoint");
        }
        int rows[] = datasetTable_.getSelectedRows();
        Object[] queries;
        // Selected table rows are turned into keys by their position in trackMap_'s key order, so
        // row 2 picks the third key; with no selection every loaded dataset is saved.
        Object[] keys = trackMap_.keySet().toArray();
        if (rows.length != 0) {
            queries = new Object[rows.length];
            for (int i = 0; i < rows.length; i++) {
                queries[i] = keys[rows[i]];
            }
        } else {
            queries = keys;
        }
        for (final Object query : queries) {
            GeogPointDataLayer gpdl = (GeogPointDataLayer) trackMap_.get(query);
            final GeoPointSet[] gps = gpdl.getPointSets();
            // One save dialog opens per dataset, one after another; cancelling a dialog skips only
            // that dataset.
            JFileChooser chooser = new JFileChooser(lastSave_);
            chooser.setDialogTitle("Save " + query + " as");
            int retval = chooser.showSaveDialog(this);
            if (retval == JFileChooser.APPROVE_OPTION) {
                final File savefile = chooser.getSelectedFile();
                lastSave_ = savefile.getParent();
                (new Thread(new Runnable() {
                    public void run() {
                        save(gps, savefile);
                    }
                })).start();
            }
        }
    }
    
    /**
     * dump the photo data to a given file as a csv file
     */
    protected void save(GeoPointSet<GeoPoint>[] points, File savefile) {
        try {
            int len = points.length;
            // An empty layer returns before the FileWriter is created, so no file is made for it.
            if (len == 0) {
                return;
            }
            PrintWriter out = new PrintWriter(new FileWriter(savefile));
            // output header
            out.println("name, path, longitude, latitude, time, operation_id, attributes, description ");
            for (int i = 0; i < len; i++) {
                // Each point set was built from a single Photo in loadDataSet, so element 0 is the
                // whole record and gives one CSV row per photo.
                out.println(((Photo) points[i].getPoint(0)).toCsvString());
            }
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(this, ioe, "Error writing file",
                    JOptionPane.ERROR_MESSAGE);
        }
    }


    
    @Override
    protected Properties getUserSelection() {
        double north = north_.getValue();
        double south = south_.getValue();
        double east = east_.getValue();
        double west = west_.getValue();
        // The dataset key is the bounds joined as north/south/west/east, e.g. north -10, south
        // -20, west 110, east 120 gives "-10.0/-20.0/110.0/120.0".
        String dataset = "" + north + "/" + south + "/" + west + "/" + east;
        // Each bound is stored under ident_ plus the dataset key, which is the prefix loadDataSet
        // rebuilds to find these values again.
        String prefix = ident_ + "." + dataset + ".";

        Properties retval = new Properties();
        retval.setProperty(ident_ + ".datasets", dataset);
        retval.setProperty(prefix + "north", "" + north);
        retval.setProperty(prefix + "south", "" + south);
        retval.setProperty(prefix + "east", "" + east);
        retval.setProperty(prefix + "west", "" + west);

        return retval;
    }
    
    @Override
    protected DataLayer loadDataSet(Properties selection, String dataset) {
        // check for a duplicate
        if (hasDataSet(dataset)) {
            return null;
        }

        addDataSet(dataset);
        String prefix = ident_ + "." + dataset + ".";

        // All photos in the table are fetched, and the bounds filter is then applied here in
        // memory.
        Photo[] photos = Photo.getImages(conn_, table_);
        if (photos == null || photos.length == 0) {
            return null;
        }
        GeoBounds bounds = getBounds(selection, prefix);
        if (bounds != null) {
            // Compacts in place: j counts the photos kept, so with 5 photos of which the 2nd and
            // 4th fall inside, they move to slots 0 and 1 and a 2-element copy replaces the array.
            int j = 0;
            for (int i = 0; i < photos.length; i++) {
                if (bounds.includes(photos[i].getX(), photos[i].getY())) {
                    photos[j++] = photos[i];
                }
            }
            Photo[] keep = new Photo[j];
            System.arraycopy(photos, 0, keep, 0, j);
            photos = keep;
        }
        Color[] colours = new Color[] { colour_ };
        // Subclasses can override getSymbols to give each photo its own marker; this class returns
        // one shared symbol.
        Symbol[] symbols = getSymbols(photos);
        GeoPointSet[] points = new GeoPointSet[photos.length];
        for (int i = 0; i < photos.length; i++) {
            points[i] = new GeoPointSet(photos[i]);
        }
        GeogPointDataLayer dataLayer = new GeogPointDataLayer(points, colours,
                null, symbols);
        // trackMap_ is locked for the put because dump reads it from the GUI thread.
        synchronized (trackMap_) {
            trackMap_.put(dataset, dataLayer);
        }
        return dataLayer;
    }
    
    protected Symbol[] getSymbols(Photo[] photos) {
        return new Symbol[] {symbol_};
    }

    @Override
    protected void armDatasetButtons(boolean enable) {
        super.armDatasetButtons(enable);
        dumpButton_.setEnabled(enable);
    }

    @Override
    public void initialise(Properties prop, String name) {
        super.initialise(prop, name);
        // setTable runs before the tooltip is read, so a table name alone gives a tooltip default,
        // which a ".tooltip" entry then replaces; with neither, the loader name is used.
        setTable(prop.getProperty(name + ".table"));
        tabTooltip_ = prop.getProperty(name + ".tooltip", name);
        String colP = prop.getProperty(name + ".colour");
        if (colP != null) {
            try {
                // The colour is read as hex RGB, e.g. "ff0000" gives red; a value that does not
                // parse is ignored and the current colour stays.
                setColour(new Color(Integer.parseInt(colP.trim(), 16)));
            } catch (Exception ex) {
            }
        }
        String symP = prop.getProperty(name + ".symbol");
        if (symP != null) {
            // Matches the property against each sample symbol's toString; if several match, the
            // last one wins, and no match leaves the symbol unchanged.
            for (int i = 0; i < SampleSymbols.ALL_SYMBOLS.length; i++) {
                if (SampleSymbols.ALL_SYMBOLS[i].toString().equals(symP)) {
                    setSymbol(SampleSymbols.ALL_SYMBOLS[i]);
                }
            }
        }
    }


    /**
     * Set the name of the table in the db which holds photo data
     * @param table the name of the table
     */
    public void setTable(String table) {
        if (table != null) {
            table_ = table;
            // ident_ is rebuilt from the class name and table, e.g. "...PhotoLoader.photos", so
            // the property keys from getUserSelection differ per table.
            ident_ = this.getClass().getName() + "." + table;
            if (tabName_ == null) {
                // The table name is capitalised for the tab, e.g. "SEABED_pics" becomes
                // "Seabed_pics", but only when no tab name is set yet.
                tabName_ = table.substring(0, 1).toUpperCase() +
                    table.substring(1).toLowerCase();
            }
            if (tabTooltip_ == null) {
                tabTooltip_ = table.toLowerCase();
            }
        }
    }
    
    /**
     * Set the colour in which to draw markers, may be null to use default
     * @param colour the required colour
     */
    public void setColour(Color colour) {
        if (colour != null) {
            colour_ = colour;
            tabIcon_ = new SymbolIcon(symbol_, colour_, 8);
        }
    }
    
    /**
     * Set the symbol used for markers and on the tab icon, may be null to use default
     * @param symbol the required symbol
     */
    public void setSymbol(Symbol symbol) {
        if (symbol != null) {
            symbol_ = symbol;
            tabIcon_ = new SymbolIcon(symbol_, colour_, 8);
        }
    }

    @Override
    public JComponent getDisplay() {
        // Each display returned is registered as a data listener, so it is told about loaded data.
        Photo.Display retval = new Photo.Display();
        addDataListener(retval);
        return retval;
    }
    
    
    /**
     * Test drive method
     * @param args Command line args (ignored)
     */
    public static void main(String args[]) {
        Config.loadDefaults();
        // The anonymous Runnable can only capture final locals, so it passes the connection back
        // through this mutable holder.
        final ConnPointer cp = new ConnPointer();
        // The database connection is opened on a separate thread while the plot window is being
        // built.
        Thread sc = new Thread(new Runnable() {
            public void run() {
                cp.conn = SelectConnection.getConnection("video");
            }
        });
        sc.start();
        
        PlotPanel pp = null;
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

        // create a plot region which uses a specific data layer and a specific
        //  map projection:
        MapProjection proj = new Mercator(150);
        ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
                new EastNorth(0, -3E6), 45000000, true, false);
        try {
            pp.addPlotRegion(region);
        } catch (PlotException pe) {
            pe.printStackTrace();
        }
        // add the coast as a background layer
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            reader.open("/home/software/coast/2.01/world.cst");
            region.addDataLayer(new CoastlineDataLayer(reader));
        } catch (IOException ioe) {
            System.err.println("Coast file not available");
            ioe.printStackTrace();
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        final JLabel mouse = new JLabel(" ");
        final JLabel nearest = new JLabel(" ");

        final PhotoLoader sv = new PhotoLoader();
        // This display is updated directly by the click listener below, not through
        // addDataListener as in getDisplay.
        final Photo.Display display = new Photo.Display();

        sv.setRegion(region);

        JFrame frame = new JFrame("PhotoOperations");
        Container pane = frame.getContentPane();
        pane.add(sv, BorderLayout.WEST);
        pane.add(display, BorderLayout.EAST);
        pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                // getNearest takes the raw screen point of the click and can return null when
                // nothing is near.
                Photo s = (Photo) sv.getNearest(p);
                display.display(s);
            }
        });
        pp.getDrawingComponent().addMouseMotionListener(
                new MouseMotionAdapter() {
                    public void mouseMoved(MouseEvent e) {
                        Point p = e.getPoint();
                        // The screen point is converted to logical coordinates before the region
                        // maps it to a geographic position.
                        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                        Photo s = (Photo) sv.getNearest(p);
                        // A null result leaves the previous nearest label text in place.
                        if (s != null) {
                            nearest.setText("Nearest: " + s);
                        }
                    }
                });

        try {
            // Waits for the connection thread so cp.conn is set before it is given to the loader;
            // an interrupt is ignored, and the connection may then still be null.
            sc.join();
        } catch (InterruptedException ie) {}
            sv.setConnection(cp.conn);

        frame.pack();
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }    
    
    /**
     * Holds the connection across threads for main.
     */
    protected static class ConnPointer {
        public Connection conn;
    }

 
}
