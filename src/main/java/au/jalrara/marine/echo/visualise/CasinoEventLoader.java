/*
 * A Swing panel that gathers a voyage, geographic bounds, an optional time range, a colour and a
 * refresh interval into Properties. It then loads Casino cruise events for that selection over the
 * current database connection and puts each event on the plot region as a labelled point layer. A
 * background thread started by the constructor wakes at the chosen interval. When refreshing is
 * ticked, that thread reloads on the event dispatch thread, with the start time replaced by the
 * time its cycle began. Layers are kept in trackMap_ keyed by event, and selecting a table row
 * sends the key at that position to data listeners such as the display from getDisplay.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.casino.Cruise;
import au.jalrara.marine.echo.casino.CruiseEvent;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Graphical user interface for fetching Casino event data and
 * dynamically updating displays with the results.
 * Can also display event details for selected events.
 * <p>
 * @see CenteredBox
 */
public class CasinoEventLoader extends AbstractDataLoader
    {
    //-----------------------------------------------------------------
    // CONSTRUCTION
    //-----------------------------------------------------------------
    
    /** Simple constructor. */
    public CasinoEventLoader()
        {
        tabName_ = "Operations" ;
        tabTooltip_ = "ship operations" ;
        colour_ = Color.RED ;
        
        voyages_ = new JComboBox() ;
        voyages_.setToolTipText("Select the voyage to display data for") ;
        voyages_.setBorder(new TitledBorder("Voyage")) ;
        
        JComponent boundPane = initBoundsPane() ;
        boundPane.setBorder(new TitledBorder("Geographic bounds")) ;
        
        // Truncates the current time to a whole multiple of 86,400,000 ms, which is midnight UTC.
        // Both spinners start at this same instant, so start.before(end) is false and no time
        // range is used until the user changes one.
        long today = (System.currentTimeMillis() / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) ;
        
        start_ = new TimestampSpinner(
            new Date(today),0.0,
            "Start of data to load") ;
        end_ = new TimestampSpinner(
            new Date(today),0.0,
            "End of data to load") ;
        
        Box datePane = new Box(BoxLayout.PAGE_AXIS) ;
        datePane.add(start_) ;
        datePane.add(end_) ;
        datePane.setBorder(new TitledBorder("Time range (optional)")) ;
        
        update_ = new JCheckBox("Refresh every ") ;
        update_.setToolTipText("Automatically check for new events periodically") ;
        refresh_ = new DoubleSpinner(300.0,4,"Seconds between checking for new data") ;
        
        // Caps the maximum size at the preferred size so the line box layout does not stretch the
        // spinner across the row.
        refresh_.setMaximumSize(refresh_.getPreferredSize()) ;
        
        JComponent updatePane = new Box(BoxLayout.LINE_AXIS) ;
        updatePane.add(update_) ;
        updatePane.add(refresh_) ;
        updatePane.add(new JLabel("seconds ")) ;
        updatePane.add(Box.createGlue()) ;
        
        datasetTable_ = 
            initDatasetTable(
                new TrackMapTableModel("Ops",true,true,true)) ;
        datasetTable_.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
                {
                public void valueChanged(ListSelectionEvent lse)
                    {
                    // The selected row index is used as a position in the iteration order of
                    // trackMap_'s key set; getSelectedRow returns -1 when nothing is selected, and
                    // then nothing is sent.
                    int first = datasetTable_.getSelectedRow() ;
                    if(first >= 0)
                        fireData(trackMap_.keySet().toArray()[first]) ;
                    }
                }) ;
        
        colourButton_ = initColourButton() ;
        loadButton_ = initLoadButton() ;
        removeButton_ = initRemoveDatasetButton() ;
        removeAllButton_ = initRemoveAllButton() ;
        cancelButton_ = initCancelButton() ;
        
        setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS)) ;
        add(voyages_) ;
        add(boundPane) ;
        add(datePane) ;
        add(new CenteredBox(colourButton_)) ;
        
        add(updatePane) ;
        add(new JScrollPane(datasetTable_)) ;
        add(new JPanel(new BorderLayout())) ;
        
        add(new CenteredBox(loadButton_)) ;
        add(new CenteredBox(cancelButton_)) ;
        add(new CenteredBox(removeButton_)) ;
        add(new CenteredBox(removeAllButton_)) ;
        
	    // Start the background thread that fetches new data
		Thread refresh = new Thread(
			new Runnable()
				{
                public void run()
                    {
                    refresh() ;
                    }
                },"Operations refresh") ;
		// refresh loops with no exit condition, so each loader constructed keeps this thread
		// running for as long as the loop does.
		refresh.start() ;
        }
        
    /**
     * Refresh event data. This method loops forever, waiting
     * for the refresh interval and then requesting an update
     * if refreshing is selected.
     */
    protected void refresh()
        {
        long last ;
        long now ;
        long wait ;
        long sleep ;
        for(;;)
            {
            // last marks when this cycle began; it is also handed to update as the new start time,
            // so the next load asks for events from this point on.
            last = System.currentTimeMillis() ;
            wait = 10000 ;
			sleep = 10000 ;
			do
                {
				try
					{
					// The interval is read again on every pass, so a change to the spinner takes
					// effect within about 10 seconds; if reading fails, the error is logged and
					// the previous sleep value is kept.
					sleep = (long)(refresh_.getValue() * 1000.0) ;
					}
				catch(Throwable t)
					{
                    log_.log(Level.WARNING,"Threading error in CasinoEventLoader refresh",t) ;
					} ;
                // Intervals below 200 ms, including zero or negative ones, fall back to 10
                // seconds.
                if(sleep < 200)
                    sleep = 10000 ;
                now = System.currentTimeMillis() ;
                // Example: with a 300 s interval, wait starts at 300,000 ms and is capped to
                // 10,000, so the thread sleeps in chunks of at most 10 s until the whole interval
                // has passed and wait drops to zero or below. An interrupt only ends the current
                // chunk early.
                wait = last + sleep - now ;
                if(wait > 10000)
                    wait = 10000 ;
                if(wait > 0)
                    {
                    try
                        {
                        Thread.sleep(wait) ;
                        }
                    catch(InterruptedException e)
                        {
						} ;
                    }
				}
            while(wait > 0) ;
            
			// The checkbox is checked only once the interval has run out. The update is posted to
			// the event dispatch thread because getUserSelection reads Swing components.
			if(update_.isSelected())
				{
				final long update = last ;
                SwingUtilities.invokeLater(
                    new Runnable()
                        {
                        public void run()
                            {
                            update(update) ;
                            }
                        }) ;
				} ;
			
            last = System.currentTimeMillis() ;
            }
        }
        
    protected void update(long time)
        {
        // Starts from the current on-screen selection; the ".datasets" property holds a single
        // dataset name here, which is why it can be used directly to build the prefix.
        Properties props = getUserSelection() ;
		
		String dataset = props.getProperty(ident_ + ".datasets") ;
		String prefix = ident_ + "." + dataset + "." ;
		
		// Remove the end property from the pre-selected
		// properties, and replace the start property with
		// the specified time.
		props.remove(prefix + "end") ;
		// With end removed, loadDataSet leaves end null, and the start is written in the same
		// pattern that loadDataSet parses.
		props.setProperty(prefix + "start",
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(time))) ;

        load(props) ;
        }
    
    //-----------------------------------------------------------------
    // Dataset loading
    //-----------------------------------------------------------------
    
    /**  
     * Gather parameters for load action. Should be called from
     * event dispatch thread.
     *
     * @return the currently selected properties, or null.
     */
    @Override
    protected Properties getUserSelection()
        {
        Properties retval = new Properties() ;
        
        // The voyage is the toString of the selected item, which is either a Cruise or the
        // placeholder text added by setConnection.
        String voyage = voyages_.getSelectedItem().toString() ;
        
        double north = north_.getValue() ;
        double south = south_.getValue() ;
		double east = east_.getValue() ;
		double west = west_.getValue() ;
		String bound =
			west + "/" + east + "/" + south + "/" + north ;
			
		Date start = start_.getDate() ;
		Date end = end_.getDate() ;
		SimpleDateFormat timeFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
			
		String begin = timeFormat.format(start) ;
		String fin = timeFormat.format(end) ;
        
        // Parts are added to the voyage name only when they are in effect. Example: voyage V1 with
        // south -50 and north -40 gives "V1 140.0/150.0/-50.0/-40.0" for west 140 and east 150. If
        // south is not below north, and start is not before end, the name is just "V1".
        String dataset = voyage ;
		if(south < north)
			dataset += " " + bound ;
		if(start.before(end))
			dataset += " " + begin + "-" + fin ;
		
		String prefix = ident_ + "." + dataset + "." ;
		
		retval.setProperty(
            ident_ + ".datasets",dataset) ;
		retval.setProperty(
            prefix + "voyage",voyage) ;
        getBoundsSelection(retval,prefix) ;
		if(start.before(end))
			{
			retval.setProperty(
	            prefix + "start",begin) ;
			retval.setProperty(
	            prefix + "end",fin) ;
			} ;
		// Stored as hex RGB with alpha masked off, without leading zeros: red 0xFFFF0000 gives
		// "ff0000", and blue gives "ff".
		retval.setProperty(
            prefix + "colour",
            Integer.toString(
                colourButton_.getForeground().getRGB() & 0xFFFFFF,16)) ;
		
		// A refresh interval is recorded only while refreshing is ticked.
		if(update_.isSelected())
			{
			retval.setProperty(
	            prefix + "refresh",String.valueOf(refresh_.getValue())) ;
			}
            
        return retval ;
        }
        
    @Override
    protected DataLayer loadDataSet(Properties selection,String dataset) throws InterruptedException
        {
        String prefix = 
            ident_ + "." + dataset + "." ;
            
        // Fish out properties for this dataset
        String voyage = getString(selection,
            prefix + "voyage") ;
        GeoBounds bounds = getBounds(selection,
            prefix) ;
        Color colour = getColor(selection,
            prefix + "colour",colour_) ;
            
        Date start = null ;
        Date end = null ;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		// A parse failure is swallowed. The value that failed stays null, but a start parsed
		// before a bad end is kept.
		try
			{
			String startP = getString(selection,prefix + "start") ;
	        if(startP != null)
	        	start = timeFormat.parse(startP) ;
	        String endP = getString(selection,prefix + "end") ;
	        if(endP != null)
	        	end = timeFormat.parse(endP) ;
			}
		catch(ParseException e) {} ;
            
        // Get the associated events
        CruiseEvent[] events = CruiseEvent.getEvents(
            conn_,voyage,bounds,start,end) ;
        // An empty or failed query returns null before the dataset is registered, so nothing is
        // left behind.
        if(events == null || events.length == 0)
            {
            return null ;
            }
            
        // Checked after the query and before any registration or layer building, so an interrupted
        // load changes no state.
        if(Thread.interrupted())
            throw new InterruptedException() ;
        
        addDataSet(dataset) ;
        
		// One single-element colour array is shared by every event layer.
		Color[] colours = new Color[] { colour } ;
		final GeogPointDataLayer[] layers =
			new GeogPointDataLayer[events.length] ;
		final DataLayer[] old =
			new DataLayer[events.length] ;
		for(int i = 0 ; i < events.length ; i++)
			{
			// The first value of each event becomes its on-map text label, drawn at symbol size
			// 15.
			String id = events[i].getValue(0) ;
			layers[i] =
				new GeogPointDataLayer(
					new GeoPointSet[]{ new GeoPointSet(events[i]) },
					colours,null,
					new Symbol[] {new TextSymbol(id)}) ;
			layers[i].setSymbolSize(15.0f) ;
			} ;
				
		// Record all layers once constructed, then swap them
		// into the region on the event dispatch thread.
		synchronized (trackMap_)
			{
			for(int i = 0 ; i < events.length ; i++)
				{
				// Keys are the event objects, so reloading an event that matches an existing key
				// replaces its layer, and old[i] holds the layer to take off the region. A new
				// event gives null here.
				old[i] = trackMap_.put(events[i],layers[i]) ;
				}
			}
		SwingUtilities.invokeLater(
				new Runnable()
					{
					public void run()
                        {
						// Region changes happen on the event dispatch thread. For each event, the
						// previous layer is removed before the new one is added, so a refreshed
						// event is not drawn twice.
						for(int i = 0 ; i < layers.length ; i++)
							{
							if(old != null)
								{
								region_.removeDataLayer(old[i]) ;
								}
							addDataLayer(layers[i]) ;
							} ;
						} ;
				}) ;
            
        // Returns null even on success, because the layers have already been queued for addition
        // via addDataLayer rather than passed back to the caller.
        return null ;
        }
    
	/** 
	 * Get a JComponent to display selected events. 
	 */
	public JComponent getDisplay()
		{
		// Each call creates a new display and registers a new listener. Objects that are not
		// CruiseEvent are ignored.
		final CruiseEvent.Display retval =
			new CruiseEvent.Display() ;
		addDataListener(
			new DataListener()
				{
                public void receive(Object o)
                    {
                    if(o instanceof CruiseEvent)
                        retval.display((CruiseEvent)o) ;
                    }
                }) ;
		return retval ;
		}

	/**
     * Called to install a different database.
     * A null connection is ignored.
     *
     * @param conn the new Connection.
     */
    public void setConnection(Connection conn)
        {
        // Check to make sure the new connection is not null
        if(conn == null)
            {
            return ;
            }
        // The connection is stored before cruises are fetched, so if getCruises returns null the
        // new connection is still used but the combo box keeps its old entries.
        conn_ = conn ;
        Cruise[] cruises = Cruise.getCruises(
			conn) ;
		if(cruises == null) return ;
		
        voyages_.removeAllItems() ;
        if(cruises.length > 0)
        	{
        	// Defaults to the first cruise; because every current cruise overwrites the index, the
        	// last one marked current is the one selected.
        	int current = 0 ;
        	
        	for(int i = 0 ; i < cruises.length ; i++)
        		{
                voyages_.addItem(cruises[i]) ;
                if(cruises[i].isCurrent())
                	current = i ;
	            }
        	voyages_.setSelectedIndex(current) ;
        	
	        return ;
	        }

        // With zero cruises, this text is the only item, and getUserSelection would then use it as
        // the voyage name.
        voyages_.addItem("No voyages in database") ;
        }
    
    //-----------------------------------------------------------------
    // Instance data
    //-----------------------------------------------------------------
    
    /** Combo box for selecting a voyage. */
    protected JComboBox voyages_ ;
    
    /** Date spinner for start time of data to load. */
    protected TimestampSpinner start_ ;
    
    /** Date spinner for end time of data to load. */
    protected TimestampSpinner end_ ;
    
	/**
	 * Flag to indicate if the data should be refreshed
	 * or fixed to the time of acquisition. Default to false.
	 */
	protected JCheckBox update_ ;
	
	/**
	 * Refresh interval in seconds for real-time data. Default to 300 seconds.
	 */
	protected DoubleSpinner refresh_ ;
    }
