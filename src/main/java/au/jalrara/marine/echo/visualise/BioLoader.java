package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.symbols.PieSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.bio.FU;
import au.jalrara.marine.echo.bio.Station;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Graphical user interface for selecting groups of Bio data to load
 * from a database.
 * Can also construct a display of stations.
 */
public class BioLoader extends AbstractDataLoader
{
    //--- Ctr

    /** Simple constructor. */
    public BioLoader()
        {
		tabName_ = "Inverts" ;
		tabTooltip_ = "Invertebrates" ;
		tabIcon_ = new SymbolIcon(
            new Symbol[]{symbol_,new PieSymbol(FU.COLOUR)},
            colour_,8,2) ;
        
        JComponent boundPane = initBoundsPane() ;
        boundPane.setBorder(new TitledBorder("Geographic bounds")) ;
        
        loadButton_ = initLoadButton() ;
        removeButton_ = initRemoveButton() ;
        removeAllButton_ = initRemoveAllButton() ;
        cancelButton_ = initCancelButton() ;
        
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS)) ;
        add(boundPane) ;
        add(new JPanel(new BorderLayout())) ;
        
        add(loadButton_) ;
        add(cancelButton_) ;
        add(removeButton_) ;
        add(removeAllButton_) ;
        }
        
    //--- Data loading implementation
    
	/**  
     * Gather parameters for load action. Should be called from
     * event dispatch thread.
     *
     * @return the currently selected properties, or null.
     */
    protected Properties getUserSelection()
        {
        double north = north_.getValue() ;
        double south = south_.getValue() ;
		double east = east_.getValue() ;
		double west = west_.getValue() ;
		// The dataset name is the four bounds in north/south/west/east order, so the same box
		// always gives the same name, and hasDataSet can tell when it is already loaded.
		String dataset =
			north + "/" + south + "/" + west + "/" + east ;
		String prefix = ident_ + "." + dataset + "." ;
		
		Properties retval = new Properties() ;

		retval.setProperty(
            ident_ + ".datasets",dataset) ;
		retval.setProperty(
            prefix + "north",String.valueOf(north)) ;
		retval.setProperty(
            prefix + "south",String.valueOf(south)) ;
		retval.setProperty(
            prefix + "east",String.valueOf(east)) ;
		retval.setProperty(
            prefix + "west",String.valueOf(west)) ;
            
        return retval ;
        }

    /**
     * Gear codes that select a station colour.
     */
    public static final String[] GEAR = {"RD","ML_S","SR_S","T"} ;

    /**
     * Station colours, indexed correspondingly to GEAR.
     */
    public static final Color[] GEAR_COLOUR = {
        Color.RED,Color.ORANGE,Color.YELLOW,Color.BLUE} ;

    /** 
     * Symbol to represent station data for a DataLayer.
     */
    protected Symbol symbol_ = SampleSymbols.NET ;
    
    /** 
     * Default colour to represent stations for a DataLayer.
     */
    protected Color colour_ = Color.BLACK ;
    
    /**
     * Does the actual work of dataset loading. Should not
     * be called from event dispatch thread.
     *
     * @param selection values defining the dataset.
	 * @param dataset the identifying name for the data to be loaded.
     *
     * @return the layer managing the data set, or null.
     */
    protected DataLayer loadDataSet(Properties selection,String dataset)
		{
		// A dataset already loaded is skipped; returning null here means no second layer is built
		// and no duplicate entry is recorded for the same bounds string.
		if(hasDataSet(dataset)) return null ;
        // The dataset is registered before the database query, and removed again if the query
        // returns null.
        addDataSet(dataset) ;
		
		String prefix = ident_ + "." + dataset + "." ;
		
		Station[] stations = Station.getStations(conn_) ;
		if(stations == null)
			{
			removeDataSet(dataset) ;
			return null ;
			}
		
		GeoBounds bounds = 
			getBounds(selection,prefix) ;
		if(bounds != null)
			{
			// The stations array is compacted in place: j counts the kept stations and never
			// passes i, so each write lands on a slot that has already been read.
			int j = 0 ;
			for(int i = 0 ; i < stations.length ; i++)
				{
				// A station exactly on a bound is kept; only points strictly outside the box are
				// dropped.
				if(bounds.getNorth() < stations[i].getY()) continue ;
				if(bounds.getSouth() > stations[i].getY()) continue ;
				if(bounds.getEast() < stations[i].getX()) continue ;
				if(bounds.getWest() > stations[i].getX()) continue ;
				stations[j++] = stations[i] ;
				} ;
			// The array is trimmed to the j kept stations so the parallel arrays below hold no
			// null slots.
			Station[] keep = new Station[j] ;
			System.arraycopy(stations,0,keep,0,j) ;
			stations = keep ;	
			} ;
			
        Color[] colours = new Color[stations.length] ;
        Symbol[] symbols = new Symbol[stations.length] ;
        GeoPointSet[] points = new GeoPointSet[stations.length] ;
        GeoPolylineSet[] lines = new GeoPolylineSet[stations.length] ;
        for(int i = 0 ; i < stations.length ; i++)
            {
            points[i] = new GeoPointSet(stations[i]) ;
            lines[i] = new GeoPolylineSet(stations[i].getLine()) ;
            double[] fu = stations[i].getFU() ;
            if(fu != null)
                {
                double sum = 0.0 ;
                for(int j = 0 ; j < fu.length ; j++)
                    {
                    // Taking a fourth root flattens the spread of values, so small shares still
                    // show as visible slices; for example 16 becomes 2 and 1 stays 1. This also
                    // overwrites the array that getFU returned.
                    fu[j] = Math.sqrt(Math.sqrt(fu[j])) ;
                    sum += fu[j] ;
                    }
                // An all-zero composition would give an empty pie, so the plain symbol is drawn
                // instead.
                if(sum == 0.0)
                    symbols[i] = symbol_ ;
                else
                    symbols[i] = new PieSymbol(fu,FU.COLOUR) ;
                }
            else
                symbols[i] = symbol_ ;
            colours[i] = colour_ ;
            // The default colour holds unless the gear matches a code in GEAR; if more than one
            // entry matched, the last match would win.
            for(int j = 0 ; j < GEAR.length ; j++)
	            {
	            if(GEAR[j].equals(stations[i].getGear()))
	            	colours[i] = GEAR_COLOUR[j] ;
	            } ;
            } ;
            
        GeogPolylineDataLayer lineLayer = 
            new GeogPolylineDataLayer(lines,colours,null,null) ;
        StationDataLayer dataLayer = new StationDataLayer(
            points,colours,null,symbols,lineLayer) ;
        // A failure here is only printed, so the point layer is still recorded and returned even
        // if its track lines were not added.
        try
            {
            // Only the line layer is added here; the point layer is returned so the caller can add
            // it.
            region_.addDataLayer(lineLayer) ;
            }
        catch(PlotException pe)
            {
            pe.printStackTrace() ;
            }
		synchronized(trackMap_)
			{
			trackMap_.put(dataset,dataLayer) ;
			}
		return dataLayer ;
        }
	
	/** 
     * Remove a track map from the view, and
     * modify the "loaded" properties appropriately.
	  *
	 * @param dataset the data set to remove, as a map key object.
	 * @param name dataset name as a string.
     */
    protected void removeDataSet(Object dataset,String name)
		{
		synchronized (trackMap_)
			{
			StationDataLayer dl  = 
				(StationDataLayer)trackMap_.get(dataset) ;
			if(dl != null)
				{
				// Both the points and the subordinate track layer must be removed, because each
				// was added to the region on its own.
				region_.removeDataLayer(dl) ;
                region_.removeDataLayer(dl.getLine()) ;
				trackMap_.remove(dataset) ;
				}
			}
			
		// Update "loaded" properties
		String loadedDatasets = loaded_.getProperty(ident_ + ".datasets") ;
		if(loadedDatasets == null) return ;
		// This rebuilds the comma-separated list without the removed name. If nothing is left, the
		// key is deleted rather than set to an empty string.
		String keep = null ;
		StringTokenizer datasets = new StringTokenizer(loadedDatasets,",") ;
		while(datasets.hasMoreTokens())
			{
			String token = datasets.nextToken() ;
			if(!token.equals(name))
				{
				if(keep == null)
					keep = token ;
				else
					keep += "," + token ;
				} ;
			} ;
		if(keep == null)
			loaded_.remove(ident_ + ".datasets") ;
		else
			loaded_.setProperty(ident_ + ".datasets",keep) ;
		
		String prop = null ;
		Enumeration e = loaded_.propertyNames() ;
		while(e.hasMoreElements())
			{
			prop = e.nextElement().toString() ;
			// This drops every per-dataset key, such as the bounds, that is stored under the
			// dataset's prefix.
			if(prop.startsWith(ident_ + "." + name + "."))
				loaded_.remove(prop) ;
			} ;
		}
  	
	/**
     * Remove all data sets and loaded properties. 
     */
    public void removeAllDatasets()
		{
		synchronized(trackMap_)
			{
			// With no region, only the map and properties are cleared; there are no layers to
			// detach.
			if(region_ != null)
				{
				Iterator i = trackMap_.values().iterator() ;
				while(i.hasNext())
					{
					StationDataLayer sdl = (StationDataLayer)i.next() ;
					region_.removeDataLayer(sdl) ;
					region_.removeDataLayer(sdl.getLine()) ;
					}
				}
			trackMap_.clear() ;
			loaded_.clear() ;
    		}
      	}
	
	/** 
	 * Get a JComponent to display selected events. 
	 */
	public JComponent getDisplay()
		{
		Station.Display retval = new Station.Display() ;
		addDataListener(retval) ;
		return retval ;
		}
	
	/** 
      * Get the display pane; the same as getDisplay().
      */
     public JComponent getDisplayPane()
         {
         return getDisplay() ;
         }

	//--- main
	
	/** Test method */
	public static void main(String[] args)
		{
		Config.loadDefaults() ;
		PlotPanel pp = null ;
        try
            {
            // Creating the plot panel fails when there is no display to open, so the message
            // points to the DISPLAY setting.
            pp = new PlotPanel() ;
            }
        catch(NoClassDefFoundError ncdfe)
            {
            System.out.println("Check DISPLAY environment") ;
            System.exit(1) ;
            }
        catch(Throwable t)
            {
            System.out.println("Check DISPLAY environment") ;
            t.printStackTrace() ;
            System.exit(1) ;
            }
		pp.setTitle("Cruise track") ;
        
        MapProjection proj = new Mercator(
			150.0) ;
        ProjectionPlotRegion region = new ProjectionPlotRegion(pp,proj,
                new EastNorth(0.0,-3.0e6),45.0e6,true,false) ;
		try
                {
                pp.addPlotRegion(region) ;
                }
            catch(PlotException pe)
                {
                pe.printStackTrace() ;
                }
        
		MultiTileCoastlineReader reader = new MultiTileCoastlineReader() ;
		try
			{
			reader.open("/home/software/coast/2.01/world.cst") ;
			region.addDataLayer(new CoastlineDataLayer(reader)) ;
			}
		catch(IOException ioe)
			{
			System.err.println("Coast file not available") ;
			ioe.printStackTrace() ;
			}
		catch(PlotException pe)
			{
			pe.printStackTrace() ;
			}
			
		JLabel mouse = new JLabel(" ") ;
        JLabel nearest = new JLabel(" ") ;	
			
		final BioLoader sv = new BioLoader() ;
		Station.Display display = new Station.Display() ;
		
	    sv.setRegion(region) ;
		
		JFrame frame = new JFrame("StationOperations") ;
		
		Container pane = frame.getContentPane() ;
	    pane.add(sv,BorderLayout.WEST) ;
		pane.add(display,BorderLayout.EAST) ;
	    pane.add(new PlotPanelGroup(pp),BorderLayout.CENTER) ;
		pane.add(mouse,BorderLayout.NORTH) ;
        pane.add(nearest,BorderLayout.SOUTH) ;
        
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE) ;
		
		pp.getDrawingComponent().addMouseListener(new MouseAdapter()
        	{
            /** Manage the selection of events when clicked. */
            public void mouseClicked(MouseEvent e)
                {
                Point p = e.getPoint() ;
				// This returns null when nothing is near; display is then given null.
				Station s = (Station)sv.getNearest(p) ;
				display.display(s) ;
                }
        	}) ;
		
		pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter()
        	{
            /** Manage the display of the current mouse location. 
			 * @param e event caused by mouse move.
			 */
            public void mouseMoved(MouseEvent e)
                {
                Point p = e.getPoint() ;
				mouse.setText("Mouse: " + region.geogFromScreen(
					Screen.toLogical(p))) ;
				Station s = (Station)sv.getNearest(p) ;
				// The last nearest label is kept when no station is found.
				if(s != null)
					nearest.setText("Nearest: " + s) ;
                }
        	}) ;
		
		sv.setConnection(SelectConnection.getConnection("video")) ;
		
		frame.pack() ;
		frame.setSize(1000,700) ;
		frame.setVisible(true) ;
		}
    
    /**
     * Composite DataLayer for displaying station data.
     */
    protected class StationDataLayer extends GeogPointDataLayer
        {
        /** 
         * Subordinate layer for drawing survey tracks.
         */
        protected GeogPolylineDataLayer line_ ;
        
        
        //-------------------------------------------------------------
        // CONSTRUCTION
        //-------------------------------------------------------------
    
        /** 
         * Create a station data layer, using the specified
         * colours for data point symbols and specifying the geographic
         * field this data layer describes.
         *
         * @param points a GeoPointSet describing the data points to display.
         * @param colours an array of colours to display the data points in,
         * indexed correspondingly to point and symbols. 
         * @param labels an array of labels for the data points,
         * indexed correspondingly to point, colours and symbols. 
         * @param symbols an array of symbols to use to represent data points.
         * @param line a DataLayer representing subsiduary link
         * symbols between data points.
         */
        public StationDataLayer(
            GeoPointSet[] points,
            Color[] colours,String[] labels,Symbol[] symbols,
            GeogPolylineDataLayer line)
            {
            // Create the main data layer 
            super(points,colours,labels,symbols) ;
            line_ = line ;
            }
            
            
        //-------------------------------------------------------------
        // PUBLIC ACCESS METHODS
        //-------------------------------------------------------------
        
        /**
         * Get the subordinate layer for drawing survey tracks.
         */
        public GeogPolylineDataLayer getLine()
            {
            return line_ ;
            }
        }
    }
