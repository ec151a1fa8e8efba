package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.echo.DataFile;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DateTime;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.SelectSurvey;
import au.jalrara.marine.echo.esms.SubSurvey;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.echo.esms.SurveyListener;
import au.jalrara.marine.echo.util.IdentifiableComparator;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
     @brief load and display a survey-track from the ESMS database.
     
     The track is displayed as a polyline plot layer. Selecting it will give
     details of the selected survey.
 */
public class SurveyLoader extends AbstractDataLoader {
    /**
        Maximum speed at which a survey is assumed to be operational
        for purposes of removing spurious wild points.
     */
    protected static final int MAX_SPEED = 20;

    /**
        The data loaded by this loader.
        Keys : Surveys, values : SurveyLine, which extends GeoPolyline,
        displayed in the trackData_ data layer.
     */
    protected Map<Survey,SurveyLine> dataMap_;

    /// The surveys currently displayed.
    protected Survey[] currSurveys_;

    /// The PolylineDataLayer that displays the surveys.
    protected PolylineDataLayer trackData_;

    /// [0] : set number, [1] : coord number, [2] : point number for last query.
    protected int[] lastNearestSurvey_;

    /// The survey selection widget.
    protected SelectSurvey surveys_;

    /// Field to enter data resolution.
    protected IntegerSpinner resolution_;

    /// Check-box to indicate whether to show the legend.
    protected JCheckBox showLegend_;

    //-------------------------------------------------------------------------

    /**
        Constructor that sets the region for the plot to display 
        on loading some data.
       
        @param region  The plot region in which to display the data.
     */
    public SurveyLoader(ProjectionPlotRegion region) {
        this();
        setRegion(region);
    }

    //-------------------------------------------------------------------------

    /**
        Default constructor.
     */
    public SurveyLoader() {

        super();
        
        tabName_ = "Surveys";
        tabTooltip_ = "single beam acoustic surveys";

        // The map is ordered by IdentifiableComparator rather than by equals/hashCode, so surveys
        // are matched by their identity value. Its order fixes the index of each survey in the
        // plot layer.
        dataMap_ = new TreeMap<Survey,SurveyLine>(new IdentifiableComparator());

        trackData_ = new GeogPolylineDataLayer();
        // The layer is registered under "data" and listens for selections, so clicks on a track
        // reach this loader's data listeners.
        trackMap_.put("data", trackData_);
        trackData_.addDataSelectionListener(this);

        surveys_ = new SelectSurvey();
        surveys_.addSurveyListener(new SurveyListener() {
            public void surveySelected(Survey s) { setSurvey(s); }
        });

        resolution_ = new IntegerSpinner(60, 6, 
            "Enter the time resolution of data to read, in seconds");
        resolution_.setMaximumSize(resolution_.getPreferredSize());
        JLabel resLabel = new JLabel("Resolution");
        resLabel.setLabelFor(resolution_);
        resLabel.setDisplayedMnemonic('R');
        Box resPane = new Box(BoxLayout.X_AXIS);
        resPane.add(resLabel);
        resPane.add(resolution_);

        showLegend_ = new JCheckBox("Show Legend");
        showLegend_.setToolTipText("Show file names and line colours in plot");
        showLegend_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { viewSurveys(); }
        });

        loadButton_ = initLoadButton();
        removeButton_ = initRemoveButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();

        // Create layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(resPane);
        add(surveys_);
        add(showLegend_);
        add(loadButton_);
        add(cancelButton_);
        add(removeButton_);
        add(removeAllButton_);
    }

    //-------------------------------------------------------------------------

    /**
        A survey has been selected.

        @param s  The survey that has been selected.
     */
    protected void setSurvey(Survey s) {

        // The load and remove buttons follow the selection. A null survey disables both.
        loadButton_.setEnabled(s != null);
        removeButton_.setEnabled(s != null);
    }

    //-------------------------------------------------------------------------

    /**
        The remove button has been pressed.
     */
    protected void removePressed() {

        // Only the surveys currently selected in the widget are removed. Entries in loaded_ are
        // left as they are, unlike in removeAllDatasets.
        Object[] surveys = surveys_.getSurveys();

        synchronized(dataMap_) {
            for (int i = 0; i < surveys.length; i++)
                dataMap_.remove(surveys[i]);
        }

        viewSurveys();
    }

    //-------------------------------------------------------------------------

    /**
        The user has selected some internal data to load, 
        get the selections as a Properties object formatted the same as the
        argument to load.
       
        @return  A Properties block to pass to load(), describing the
                 user's current selection.
     */
    protected Properties getUserSelection() {
    
        Properties retval = new Properties();

        String datasets = null;

        Object[] selection = surveys_.getSurveys();

        // With no selection the returned Properties are empty and no "datasets" key is set.
        if (selection == null)
            return retval;

        // All selected surveys share one resolution value, written per survey so that loadDataSet
        // can read it under its own key.
        String resolution = resolution_.getValue() + "";

        // The keys built here follow the form "ident.datasets" = "12,15" plus
        // "ident.12.resolution" = "60". loadDataSet reads this same layout.
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof Survey) {
                Survey survey = (Survey)selection[i];
                String dataset = survey.getID() + "";
                if (datasets == null)
                    datasets = dataset;
                else
                    datasets += "," + dataset;
                retval.setProperty(ident_ + "." + dataset + ".resolution",
                    resolution);
            }
        }

        if (datasets != null)
            retval.setProperty(ident_ + ".datasets", datasets);

        return retval;
    }

    //-------------------------------------------------------------------------

    /**
        Remove all datasets managed by this loader.

        Clears all internal data.
     */
    public void removeAllDatasets() {

        // Both collections are cleared under the same lock, so a concurrent load cannot see one
        // cleared and the other not.
        synchronized(dataMap_) {
            dataMap_.clear();
            loaded_.clear();
        }

        viewSurveys();
    }

    //-------------------------------------------------------------------------

    /**
        Asynchronously load a data set. 

        This method does not add data layers directly, as it will usually
        be called from a non-AWT thread; the display is updated later on
        the event thread.

        @param prop  The Properties from the original load request.
        @param key  The key (surveyID) of the dataset to load.

        @return  A data layer to display, or null.
        @throws InterruptedException  If the thread is interrupted. 
     */
    public DataLayer loadDataSet(Properties prop, String key)
        throws InterruptedException {

        String prefix = ident_ + "." + key + ".";

        Survey surv = null;
        int surveyId = Integer.parseInt(key);

        addDataSet(key);

        // The resolution is held in seconds in the properties and turned into milliseconds here,
        // so that it can be compared with getLTime() values in the bucketing test below. For
        // example, the default of 60 becomes 60000, and 0 stays 0, which means every accepted
        // point is kept.
        long resolution = getInt(prop, prefix + "resolution", 60) * 1000L;

        Object[] survs = surveys_.getSurveys();

        // The survey object from the selection widget is used when its ID matches. Only when none
        // matches is it looked up in the database through conn_.
        for (int i = 0; i < survs.length; i++) {
            // See if we have an object for this one...
            if (survs[i] instanceof Survey && surveyId == 
                ((Survey)survs[i]).getID())
                surv = (Survey)survs[i];
        }
        
        if (surv == null)
            surv = Survey.getSurvey(conn_, surveyId);

        // A survey already in dataMap_ is not reloaded, even when it is requested with a different
        // resolution. It has to be removed first.
        if (dataMap_.get(surv) != null) // Let's not do it again, shall we?
            return null;

        DrViNavigation last = null;
        boolean first = true;

        File[] data = 
            SubSurvey.getDataFiles(conn_, surv, 1500, -1);

        // This is only a capacity hint for the Vector, and the list grows past it if needed. It
        // allows 20000 units per file divided by the resolution, with a zero resolution treated as
        // 1 to avoid dividing by zero. For example, 3 files at 60000 ms give 20000 * 3 / 60000 = 1
        // as the starting capacity.
        Collection<DrViNavigation> records = new Vector<DrViNavigation>(
            (int) (20000 * data.length / (resolution > 0 ? resolution : 1)));

        for (int i = 0; i < data.length; i++) {

            DataFile df = null;
            try {
                df = new DataFile(data[i]); 

				df.open();

				// Each file is read until read() throws EOFException, which is caught below and
				// ends only this file. "last" and "first" carry over into the next file, so the
				// speed and bucket tests run across file boundaries.
				while (true) {
					// Checking the interrupt flag on every record lets a cancelled load stop
					// partway through a long file. Thread.interrupted() also clears the flag.
					if (Thread.interrupted())
                        throw new InterruptedException();

					DataRecord dr = df.read();

                    // This cast assumes every record in these files is a DrViNavigation. Any other
                    // record type raises ClassCastException, which none of the catches below
                    // handles.
                    DrViNavigation dvn = (DrViNavigation)dr;

                    // The first record read across all files only seeds "last". Nothing is added
                    // to the track until a later record can be compared against it.
                    if (last == null) {
                        last = dvn;
                        continue;
                    }

                    // Calculate the speed between the last and the 
                    // current location.  Track speed should vary pretty
                    // smoothly during a survey, although dead reckoning 
                    // output is also problematical.
                    // Assume we've accelerated up to speed "quickly"
                    // after the first poition <= MAX_SPEED.
                    if (last.getSpeed(dvn) < MAX_SPEED) {
                        // A point is kept only when it moves into a new time bucket of
                        // "resolution" milliseconds. With 60000, times of 119999 and 120000 fall
                        // in buckets 1 and 2, so "last" is stored. Two points inside the same
                        // bucket leave "last" unchanged, so the earliest accepted point in each
                        // bucket is the one kept. With resolution 0 every accepted point is kept.
                        if (resolution == 0 ||
                            last.getLTime() / resolution !=
                            dvn.getLTime() / resolution) {
                            // Storing "last" rather than "dvn" means each record is added only
                            // after a later one has confirmed it. The final survivor is added
                            // after the loop instead.
                            records.add(last);
                            last = dvn;
                            // Once any point has been accepted, fast jumps are dropped and no
                            // longer reset "last". This keeps a single wild point from replacing a
                            // good position.
                            first = false;
                        }
                    }
                    else {
                        // Until the first point is accepted, a record that is too fast from "last"
                        // replaces it. This lets the track start from wherever the vessel settles
                        // below MAX_SPEED instead of from a bad opening fix.
                        if (first)
                            last = dvn;
                    }
                }
            }
            catch (EOFException eofe) {
            }
            catch (FileNotFoundException fnfe) {
                JOptionPane.showMessageDialog(this, data[i] + " not on disk, "+
                    "please use esms_admin", "File Not Found",
                    JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
            finally {
                if (df != null) {
                    try {
                        df.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        // This adds the last confirmed point, which the loop itself never stores. For an empty set
        // of files "last" stays null and the line has zero points.
        if (last != null)
            records.add(last);

        // Writes go under the dataMap_ lock because this runs off the event thread, while
        // viewSurveys and the remove methods read and clear the same map.
        synchronized (dataMap_) {
            dataMap_.put(surv, new SurveyLine(surv, 
                records.toArray(new DrViNavigation[0])));
        }

        // The display is refreshed on the event thread. The method returns null, so the caller
        // never adds a layer itself; the shared trackData_ layer shows every survey.
        SwingUtilities.invokeLater(new Runnable() {
        
            public void run() {
                viewSurveys();
            }
        });

        return null;
    }

    //-------------------------------------------------------------------------

	/**
        Some "housekeeping" before we're called.

        Set the alternative data file path from the cache property, if given.

        @param prop    The global application properties.
        @param prefix  The identifier to read properties from.
     */
    public void initialise(Properties prop, String prefix) {
        
        String cachePath = prop.getProperty(prefix + ".cache");
        if (cachePath != null)
            DataFile.setAlternativePath(new File(cachePath));
    }

    //-------------------------------------------------------------------------

    /**
        Display the surveys in the data list within the PolylineDataLayer.
     */
    protected void viewSurveys() {

        // This method rebuilds the whole layer from the map each time, so it is the one place that
        // keeps the plot in step with dataMap_. The order of surveys follows the map's comparator,
        // and set indexes from findNearestPoint refer to this order.
        synchronized (dataMap_) {
            // Wrap each survey line in a GeoPolylineSet for display.
            currSurveys_ = dataMap_.keySet().toArray(new Survey[0]);
            String[] label = new String[currSurveys_.length];

            GeoPolylineSet[] line = new GeoPolylineSet[currSurveys_.length];

            for (int i = 0; i < currSurveys_.length; i++) {
                label[i] = currSurveys_[i].toString();
                line[i] = new GeoPolylineSet(dataMap_.get(currSurveys_[i]));
            }

            // The nearest-point cache is cleared because set indexes may now point at different
            // surveys.
            lastPoint_ = null;

            trackData_.setPolylineSets(line);

            if (showLegend_.isSelected())
                trackData_.setLabels(label);
            else
                trackData_.setLabels(null);
        }
    }

    //-------------------------------------------------------------------------

    /**
        Set the plot region in which to display the data.
       
        @param region  The plot region in which to display the data.
     */
    public void setRegion(ProjectionPlotRegion region) { 
        
        region_ = region;
        try {
            region_.addDataLayer(trackData_);
        }
        catch (PlotException pe) {
            pe.printStackTrace();
        }
    }

    //-------------------------------------------------------------------------

    /**
        Return the survey point nearest to the given screen point.

        @param point  Screen coordinates of the point to test.
        @return  The SurveyPoint nearest, or null if none within the set
                 tolerance.
     */
    public Object getNearest(Point point) {
        
        // Repeated queries at the same screen point return the cached result without searching
        // again. viewSurveys resets lastPoint_ so stale results are not returned after the layer
        // changes.
        if (point.equals(lastPoint_))
            return lastNearest_;

        if (trackData_.getNumberSets() == 0)
            return null;

        // The result holds indexes as described for lastNearestSurvey_: [0] is the set, [1] the
        // coordinate and [2] the point. A null result means nothing lies within the 500 tolerance.
        int[] which = trackData_.findNearestPoint(point, 500, 0);
        if (which == null)
            return null;

        // The cast holds because viewSurveys wraps only SurveyLine objects. which[2] indexes the
        // same order as points_, since SurveyLine builds its coordinates one for one from the
        // navigation array.
        SurveyLine line = (SurveyLine)trackData_.getPolylineByIndex(which);
        SurveyPoint spoint = line.getPoint(which[2]);

        lastPoint_ = point;
        lastNearest_ = spoint;
        lastSet_ = which[0];
        lastLayer_ = trackData_;

        return spoint;
    }

    //-------------------------------------------------------------------------

    /**
        Get the nearest survey to a point under the cursor.

        @param p  The point to test proximity to.
        @return  The nearest survey to this point, or null if none are close
                 enough.
     */
    public Survey getNearestSurvey(Point p) {
    
        Object o = getNearest(p);

        if (o instanceof SurveyPoint)
            return ((SurveyPoint)o).getSurvey();
        
        return null;
    }

    //-------------------------------------------------------------------------

    /**
        Handle a LoadButton request, display a load wizard.
     */
    public void loadWizard() {

        new LoadWizard().setVisible(true);
    }

    //-------------------------------------------------------------------------

    /**
        Return an action that will display the load wizard.

        @return  An Action that will display the load wizard.
     */
    public Action getLoadWizard() {

        Action retval = new AbstractAction("Surveys") {
            public void actionPerformed(ActionEvent ae) { loadWizard(); }
        };
        retval.putValue(Action.SHORT_DESCRIPTION, "Load survey information");
        retval.putValue(Action.MNEMONIC_KEY, (int)('S'));
        return retval;
    }

    //-------------------------------------------------------------------------

    /**
        Set the database connection

        @param esms  The database connection.
     */
    public void setConnection(java.sql.Connection esms) {
   
        // A null connection keeps the previous conn_ but is still passed on to the selection
        // widget.
        if (esms != null)
            conn_ = esms;

        surveys_.setConnection(esms);
    }

    //-------------------------------------------------------------------------

    /**
        Get a display panel for this DataLoader.

        @return  A display for the selected panel.
     */
    public JComponent getDisplay() {

        // The survey display
        Display retval = new Display();
        addDataListener(retval);
    
        // The echogram display
        final EchogramLoader echo = new EchogramLoader(region_);
        // Each selected SurveyPoint also drives the echogram panel, using the survey and the time
        // of that navigation fix.
        addDataListener(new DataListener() {

            public void receive(Object o) {
                if (o instanceof SurveyPoint) {
                    SurveyPoint p = (SurveyPoint)o;
                    Survey surv = p.getSurvey();
                    DateTime time = p.getNav().getDateTime();
                    echo.show(conn_, surv, time);
                }
            }
        });

        Box box = new Box(BoxLayout.Y_AXIS);
        box.add(retval);
        box.add(echo);
    
        return box;
    }

    //-------------------------------------------------------------------------

    /**
        Get a panel that displays where the mouse is moved and the nearest 
        point to that.

        @return  A GUI component that displays mouse information.
        @see #getNearest
     */
    public JComponent getMouseDisplay() {

        // There is no plot to listen on until a region is set, so null is returned.
        if (region_ == null)
            return null;

        final JLabel retval = new JLabel(" ");

        MouseMotionListener listener = new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent me) {

                Point mpoint = me.getPoint();
                Object o = getNearest(mpoint);
                if (o == null)
                    retval.setText(" ");
                else
                    retval.setText("Nearest: " + o);
            }
        };

        region_.getPlotPanel().getDrawingComponent().addMouseMotionListener(
            listener);

        return retval;
    }

    //-------------------------------------------------------------------------

    /** 
        Test driver.
       
        @param args  The command line arguments.
     */
    public static void main(String[] args) {

        Config.loadDefaults();

		// The default zone is set to GMT with offset 0 so that dates shown match the "(GMT)"
		// tooltips. It is set again on the event thread after this call.
		TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));

        SwingUtilities.invokeLater(new Runnable() {
           public void run() {
		      TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));
           }
        });

        /// Do this early to avoide looong startup time.
        final ConnPointer cp = new ConnPointer();
        // The connection is opened in a background thread while the GUI is built. join() below
        // waits for it before setConnection, so cp.conn is read only after the thread has
        // finished.
        Thread sc = new Thread(new Runnable() {
        
            public void run() {
                cp.conn = SelectConnection.getConnection("ESMS");
            }
        });
        sc.start();

        PlotPanel pp = null;
        try {
            pp = new PlotPanel();
        }
        catch (NoClassDefFoundError ncdfe) {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
        }
        catch (Throwable t) {
            // That's it, DISPLAY lacking
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
        }
        pp.setTitle("Cruise track");

        // This is a Mercator projection centred on 150 degrees longitude. The region is centred at
        // easting 0 and northing -3e6, with a span of 45e6.
        MapProjection proj = new Mercator(150.0);
        final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
            new EastNorth(0,-3e6), 45e6, true, false);

        try {
            pp.addPlotRegion(region);
        }
        catch (PlotException pe) {
            pe.printStackTrace();
        }

        // Add stuff to pp
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            reader.open("/home/software/coast/2.01/world.cst");
            region.addDataLayer(new CoastlineDataLayer(reader));
        }
        catch (IOException ioe) {
            System.err.println("Coast file not available");
            ioe.printStackTrace();
        }
        catch (PlotException pe) {
            pe.printStackTrace();
        }

        final JLabel mouse = new JLabel(" ");
        final JLabel nearest = new JLabel(" ");

        final SurveyLoader sv = new SurveyLoader(region);

        // Get the display.
        JFrame frame = new JFrame("Surveys");
        Container pane = frame.getContentPane();
        pane.add(sv, BorderLayout.WEST);
        pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        pane.add(sv.getDisplay(), BorderLayout.EAST);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        pp.getDrawingComponent().addMouseMotionListener(
            new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();

                mouse.setText("Mouse: " + region.geogFromScreen(
                    Screen.toLogical(p))); 
                Survey s = sv.getNearestSurvey(p);
                if (s != null)
                    nearest.setText("Nearest: " + sv.getNearest(p)); 
            }
        });

        try {
            // If this wait is interrupted, cp.conn may still be null. setConnection then keeps no
            // connection.
            sc.join(); // Make sure we have the connection.
        }
        catch (InterruptedException ie) {}

        sv.setConnection(cp.conn); // Set the connection for the survey sv.
        
        frame.pack();
        frame.setSize(1000, 700);

        frame.setVisible(true);
    }

    //=========================================================================

    /**
        An object that points to a connection. Used when we get the connection
        in a different thread, to avoid delays in loading.
     */
    protected static class ConnPointer {

        /// The conection.
        public java.sql.Connection conn;
    }

    //=========================================================================

    /**
        A wizard to help select cruise tracks to load.
     */
    protected class LoadWizard extends JDialog {

        /// The current panel that we're on.
        protected int currPanel_;

        /// The card layout that stores the panels.
        protected CardLayout layout_;

        /// The panel that manages the cards.
        protected JPanel cardPanel_;

        /// The list to select the cruise.
        protected JList cruiseList_;

        /// The list to select the survey.
        protected JList surveyList_;

        /// The resolution of the data to load.
        protected IntegerSpinner resolutn_;

        /// The previous buttons.
        protected JButton prevButton_;

        /// The next button.
        protected JButton nextButton_;

        /// The finish button
        protected JButton finishButton_;

        //---------------------------------------------------------------------

        /**
            Constructor.
         */
        public LoadWizard() {

            super((Frame)null, "Survey Wizard");

            Container cPane = getContentPane();

            // Initialise the content panels
            layout_ = new CardLayout();
            cardPanel_ = new JPanel(layout_);

            Container cruisePanel = new JPanel(new BorderLayout());
            
            // A null list of cruises is replaced with an empty array so the JList and the length
            // test below both work.
            Cruise[] cruises = Cruise.getCruises(conn_);
            if (cruises == null)
                cruises = new Cruise[0];
            cruiseList_ = new JList(cruises);
            cruiseList_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            String cruiseMessage = "This wizard allows you to load the vessel track for surveys from the single beam echosounder database. Each survey normally represents the entire ships track for a single day.";

            if (cruises.length == 0) {
                cruiseMessage += "\n\n" + 
                    "Sorry, unable to find cruise data in the ESMS database.";
            }
            else {
                cruiseMessage += "\n\n" +
                    "Select a cruise from the following list then click on next";
            }
                       
            JTextArea cruiseMessageArea = new JTextArea(cruiseMessage, 0, 30);
            cruiseMessageArea.setEditable(false);
            cruiseMessageArea.setLineWrap(true);
            cruiseMessageArea.setWrapStyleWord(true);
            cruiseMessageArea.setBorder(new EmptyBorder(5, 5, 5, 5));
            cruisePanel.add(cruiseMessageArea, BorderLayout.NORTH);
            cruisePanel.add(new JScrollPane(cruiseList_), BorderLayout.CENTER);
            cruiseList_.addListSelectionListener(
                new ListSelectionListener() {

                    public void valueChanged(ListSelectionEvent e) {
                        enableButtons();
                    }
                }
            );

            Container surveyPanel = new JPanel(new BorderLayout());
            
            surveyList_ = new JList(new Survey[0]);
            surveyList_.addListSelectionListener(
                new ListSelectionListener() {

                    public void valueChanged(ListSelectionEvent e) {
                        enableButtons();
                    }
                }
            );
            String surveyMessage = "Select the surveys from the following list then click \"Next\" to select a resolution, or \"Finish\" to use the default resolution.";
            JTextArea surveyMessageArea = new JTextArea(surveyMessage);
            surveyMessageArea.setEditable(false);
            surveyMessageArea.setLineWrap(true);
            surveyMessageArea.setWrapStyleWord(true);
            surveyMessageArea.setBorder(new EmptyBorder(5, 5, 5, 5));
            surveyPanel.add(surveyMessageArea, BorderLayout.NORTH);
            surveyPanel.add(new JScrollPane(surveyList_), BorderLayout.CENTER);

            Container resPanel = new JPanel(new BorderLayout());
            resolutn_ = new IntegerSpinner(60, 6, 
                "Enter the time resolution of data to read, in seconds");
            Container resPane = new JPanel();
            resPane.add(resolutn_);
            String resolutionMessage = "Enter the resulotion (in seconds) of data to load.\n"+
                "A value of 0 will load all the data, this will take longer and make the application slower.\n"+
                "A value of 60 will load one data point per minute, most ships will move less than 500m per minute so this is good for reasonably fine scale work.\n"+
                "A value of 300 will load one data point per 5 minutes.\n\n"+
                "Click \"Finish\" to load the data.";
            JTextArea resolutionMessageArea = new JTextArea(resolutionMessage);
            resolutionMessageArea.setEditable(false);
            resolutionMessageArea.setLineWrap(true);
            resolutionMessageArea.setWrapStyleWord(true);
            resolutionMessageArea.setBorder(new EmptyBorder(5, 5, 5, 5));
            resPanel.add(resolutionMessageArea, BorderLayout.NORTH);
            resPanel.add(resPane, BorderLayout.CENTER);

            cardPanel_.add(cruisePanel, "cruise");
            cardPanel_.add(surveyPanel, "survey");
            cardPanel_.add(resPanel, "resolution");

            prevButton_ = new JButton("< Back");
            prevButton_.setToolTipText("Back to previous step");
            prevButton_.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        // currPanel_ has to follow the CardLayout by hand, since the layout does
                        // not report which card is showing. Every change to it is followed by
                        // enableButtons.
                        if (currPanel_ > 0) {
                            currPanel_--;
                            layout_.previous(cardPanel_);
                        }
                        enableButtons();
                    }
                }
            );

            nextButton_ = new JButton("Next >");
            nextButton_.setToolTipText("Advance to next step");
            nextButton_.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        next();
                    }
                }
            );

            finishButton_ = new JButton("Finish");
            finishButton_.setToolTipText("Load the data from the selected data");
            finishButton_.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        load();
                        dispose();
                    }
                }
            );

            JButton cancelButton = new JButton("Cancel");
            cancelButton.setToolTipText("Cancel this operation");
            cancelButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        dispose();
                    }
                }
            );

            JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPane.add(prevButton_);
            buttonPane.add(nextButton_);
            buttonPane.add(finishButton_);
            buttonPane.add(cancelButton);

            cPane.setLayout(new BorderLayout());
            cPane.add(cardPanel_, BorderLayout.CENTER);
            cPane.add(buttonPane, BorderLayout.SOUTH);

            pack();
            enableButtons();
        }

        //---------------------------------------------------------------------

        /**
            Enable/disable the buttons on the LoadWizard, depending on the 
            panel we're on. It is required this is called when the displayed
            panel changes in any way as it is the only point where the buttons
            get enabled/disabled.
         */
        protected void enableButtons() {

            // Next needs a selection on the cruise and survey pages and is always off on the last
            // page. Finish is allowed on any page once a survey is selected, which uses the
            // current resolution value.
            prevButton_.setEnabled(currPanel_ > 0);

            switch(currPanel_) {
                case 0:
                    nextButton_.setEnabled(cruiseList_.getSelectedValue() !=
                        null);
                    break;
                case 1:
                    nextButton_.setEnabled(surveyList_.getSelectedValue() !=
                        null);
                    break;
                default:
                    nextButton_.setEnabled(false);
            }

            finishButton_.setEnabled(surveyList_.getSelectedValue() != null);
        }

        //---------------------------------------------------------------------

        /**
            Go to the next panel as required by the LoadWizard state.
         */
        protected void next() {

            // The survey list is filled only when leaving the cruise page. Going back and choosing
            // another cruise refills it on the next Next.
            if (currPanel_ == 0)
                surveyList_.setListData(Survey.getSurveys(
                    conn_, (Cruise)cruiseList_.getSelectedValue()));

            currPanel_++;
            layout_.next(cardPanel_);

            enableButtons();
        }

        //---------------------------------------------------------------------

        /**
            Set the selected data sets in 
            the SurveyLoader to load. 
         */
        protected void load() {

            Properties select = new Properties();

            String datasets = null;

            // This uses the wizard's own resolution spinner, not the loader's. The property layout
            // matches getUserSelection.
            Object[] selection = surveyList_.getSelectedValues();

            if (selection == null)
                return;

            String resolution = resolutn_.getValue() + "";

            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof Survey) {
                    Survey survey = (Survey)selection[i];
                    String dataset = survey.getID() + "";
                    if (datasets == null)
                        datasets = dataset;
                    else
                        datasets += "," + dataset;
                    select.setProperty(ident_ + "." + dataset + ".resolution",
                        resolution);
                }
            }

            if (datasets != null)
                select.setProperty(ident_ + ".datasets", datasets);

            SurveyLoader.this.load(select);
        }
    }
    
    //=========================================================================

    /**
        A polyline recording a survey track.
     */
    public static class SurveyLine extends GeoPolyline {

        /// The survey that we come from.
        protected Survey survey_;

        /// The points that make up this line.
        protected DrViNavigation[] points_;

        /**
            Constructor.
           
            @param survey  The survey that this polyline represents.
            @param vertices  The navigations describing the line.
         */
        public SurveyLine(Survey survey, DrViNavigation[] vertices) {

            survey_ = survey;
            points_ = vertices;
            // npoints, xpoints and ypoints are inherited from GeoPolyline. x holds longitude and y
            // holds latitude, index for index with points_.
            npoints = vertices.length;
            xpoints = new double[npoints];
            ypoints = new double[npoints];
            for (int i = 0; i < npoints; i++) {
                xpoints[i] = vertices[i].getLongitude();
                ypoints[i] = vertices[i].getLatitude();
            }
        }

        //---------------------------------------------------------------------

        /**
            Get the survey that this polyline represents.
          
            @return  The survey that this represents.
         */
        public Survey getSurvey() {

            return survey_;
        }

        //---------------------------------------------------------------------

        /**
            Get the i'th point in this polyline, as a SurveyPoint.
          
            @return  The i'th point.
         */
        public SurveyPoint getPoint(int i) {

            // A new SurveyPoint is made on every call, so identity tests against earlier results
            // fail even for the same point.
            return new SurveyPoint(this, points_[i]);
        }
    }

    //=========================================================================

    /**
        A point along a survey track.
     */
    public static class SurveyPoint extends LatLong {

        /// The survey it comes from.
        protected SurveyLine survey_;

        /// The point represented.
        protected DrViNavigation point_;

        /**
            Constructor.
          
            @param survey  The survey this is from.
            @param point  The point this represents.
         */
        public SurveyPoint(SurveyLine survey, DrViNavigation point) {
            
            super(point.getLongitude(), point.getLatitude());
            survey_ = survey;
            point_ = point;
        }

        //---------------------------------------------------------------------

        /**
            Get the survey this belongs to.
           
            @return  The survey this belongs to.
         */
        public Survey getSurvey() {

            if (survey_ == null)
                return null;

            return survey_.survey_;
        }

        //---------------------------------------------------------------------

        /**
            Return a string describing this point.
           
            @return A string describing this point.
         */
        public String toString() {

            Survey survey = getSurvey();
            if (survey == null)
                return point_.toString();

            return (survey.getCruise() + " " + survey + " " + point_);
        }

        //---------------------------------------------------------------------

        /**
            Return the navigation information.
          
            @return  The navigation information for this point.
         */
        public DrViNavigation getNav() { return point_; }
    }

    //=========================================================================
    
    /**
        A display to inform about the survey.
     */
    public static class Display extends JComponent implements DataListener {


        /// Number format for latitude/longitude.
        protected NumberFormat latFormat_;
        
        /// The object that is displayed.
        protected Object displayed_;

        /// The cruise we're displaying.
        protected JTextField cruiseField_;

        /// The survey we're displaying.
        protected JTextField surveyField_;

        /// The date we're displaying.
        protected JTextField dateField_;

        /// The time we're displaying.
        protected JTextField timeField_;

        /// The latitude we're displaying.
        protected JTextField latitudeField_;

        /// The longitude we're displaying.
        protected JTextField longitudeField_;

        //---------------------------------------------------------------------

        /**
            Constructor.
         */
        public Display() {

            JPanel dataLabelPane = new JPanel(new GridLayout(0,1));
            JPanel dataValuePane = new JPanel(new GridLayout(0,1));

            cruiseField_ = new JTextField(" ");
            cruiseField_.setEditable(false);
            cruiseField_.setToolTipText("Cruise");
            dataLabelPane.add(new JLabel("Cruise: "));
            dataValuePane.add(cruiseField_);

            surveyField_ = new JTextField(" ");
            surveyField_.setEditable(false);
            surveyField_.setToolTipText("Survey");
            dataLabelPane.add(new JLabel("Survey: "));
            dataValuePane.add(surveyField_);

            dateField_ = new JTextField(" ");
            dateField_.setEditable(false);
            dateField_.setToolTipText("Date (GMT)");
            dataLabelPane.add(new JLabel("Date: "));
            dataValuePane.add(dateField_);

            timeField_ = new JTextField(" ");
            timeField_.setEditable(false);
            timeField_.setToolTipText("Time (GMT)");
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(timeField_);

            latitudeField_ = new JTextField(" ");
            latitudeField_.setEditable(false);
            latitudeField_.setToolTipText("Latitude");
            dataLabelPane.add(new JLabel("Latitude: "));
            dataValuePane.add(latitudeField_);

            longitudeField_ = new JTextField(" ");
            longitudeField_.setEditable(false);
            longitudeField_.setToolTipText("Longitude");
            dataLabelPane.add(new JLabel("Longitude: "));
            dataValuePane.add(longitudeField_);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(dataLabelPane);
            add(dataValuePane);
        }

        //---------------------------------------------------------------------

        /**
            Display the object if it is a SurveyPoint.

            @param o  The object to display.
         */
        public void display(Object o) {

            if (o instanceof SurveyPoint)
                display((SurveyPoint)o);
        }

        //---------------------------------------------------------------------

        /**
            Display the nominated SurveyPoint.

            @param spoint  The point to display.
         */
        public void display(SurveyPoint spoint) {

            // This is an identity check against the last displayed point.
            if (spoint == displayed_)
                return;

            if (spoint == null)   // Can't handle this yet.
                return;

            // Coordinates are shown with at most 6 fraction digits.
            NumberFormat latFormat = NumberFormat.getInstance();
            latFormat.setMaximumFractionDigits(6);

            Survey survey = spoint.getSurvey();
            if (survey == null) {
                surveyField_.setText(" ");
                cruiseField_.setText(" ");
            }
            else {
                surveyField_.setText(survey.toString());
                Cruise cruise = survey.getCruise();
                if (cruise == null)
                    cruiseField_.setText(" ");
                else
                    cruiseField_.setText(cruise.toString());
            }

            DrViNavigation nav = spoint.getNav();
            latitudeField_.setText(latFormat.format(nav.getLatitude()));
            longitudeField_.setText(latFormat.format(nav.getLongitude()));
            dateField_.setText(nav.getDateString());
            timeField_.setText(nav.getTimeString());
        }

        public void receive(Object o) {

            display(o);
        }
    }
}
