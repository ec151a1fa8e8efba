/*
 * Swing component that lets a user pick surveys, loads their navigation records from data files on
 * background threads, and draws each survey's track as a polyline over a Mercator coastline map.
 * Each Load press starts a thread running loadSurveys, which fills trackMap_ and dataMap_ while
 * holding trackMap_'s lock and then schedules viewSurveys on the event thread. viewSurveys takes a
 * snapshot of the maps into currSurveys_ and the polyline layer. The mouse handlers turn the
 * pointer into geographic coordinates and look up the nearest plotted point through currSurveys_
 * and dataMap_. setConnection must be called before loading, because loadSurveys reads esms_ to
 * find the data files.
 */
package au.jalrara.marine.echo;

import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.echo.data.echo.DataFile;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.echo.esms.SelectSurvey;
import au.jalrara.marine.echo.esms.SubSurvey;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.echo.esms.SurveyListener;
import au.jalrara.marine.echo.util.IdentifiableComparator;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** A display for cruise tracks.
 */
public class TrackPlot extends JComponent {
	/** Speed between consecutive records at or above which a record is not plotted */
	protected static final int MAX_SPEED = 20;
	
	/** Connection to database */
	protected Connection esms_;
	/** Cruise track coordinates for each survey */
	protected Map<Survey,GeoPolylineSet> trackMap_;
	/** Cruise data for each survey */
	protected Map<Survey,DrViNavigation[]> dataMap_;
	/** The array of surveys being displayed on screen */
	protected Survey[] currSurveys_;
	/** The main plot component */
	protected PolylineDataLayer trackData_;
	/** The data threads loading cruise tracks */
	protected Collection<Thread> loadThreads_;
	/** Follow the mouse and display co-ordinates and nearest point */
	protected int followMouse_ = 2;

	/** A panel for selecting surveys */
	protected SelectSurvey surveys_;
	/** The region where the track is plotted */
	protected ProjectionPlotRegion region_;
	/** The time resolution, in seconds, used to display track */
	protected IntegerSpinner resolution_;
	/** The button which loads selected surveys */
	protected JButton loadButton_;
	/** The button which removes selected surveys */
	protected JButton removeButton_;
	/** The button which cancels loading */
	protected JButton cancelButton_;
	/** Label to show currSurveys data */
	protected JLabel currData_;
	/** Label to show mouse data */
	protected JLabel mouseData_;

	/** Constructor builds the GUI; the connection is set later */
	public TrackPlot() {
		//
		// Variables etc
		//
		dataMap_ = new TreeMap(new IdentifiableComparator());
		// Both maps use the same comparator, so their keys sort alike; trackMap_'s monitor guards
		// both of them.
		trackMap_ = new TreeMap(new IdentifiableComparator());
		trackData_ =  new GeogPolylineDataLayer();
		// Vector is synchronized, because load threads remove themselves here while the event
		// thread reads the size and cancelPressed copies it.
		loadThreads_ = new Vector();
		
		//
		// Survey selection panel
		//
		try {
			// If the selection panel cannot be built, the process exits with status 1 and a hint
			// about DISPLAY; a NoClassDefFoundError prints no stack trace.
			surveys_ = new SelectSurvey();
		} catch(NoClassDefFoundError ncdfe) {
			System.out.println("Check DISPLAY environment");
			System.exit(1);
		} catch(Throwable t) {
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
		}
		surveys_.addSurveyListener(
		  new SurveyListener() {
		  	/** Process a survey selection event */
		  	public void surveySelected(Survey s) {
			  			setSurvey(s);
		  	}
		  }
		);
		
		//
		// Plot panel
		//
		PlotPanel pp = new PlotPanel();
		pp.setTitle("Cruise track");
	
		// Region
		MapProjection proj = new Mercator(150);
		region_ = new ProjectionPlotRegion(
		   pp,
		   proj,
		   new EastNorth(0, -3000000), 45000000,
		   true, false
		);
		try {
			pp.addPlotRegion(region_);
		} catch(PlotException pe) {
			pe.printStackTrace();
		}
		
		// Coast
		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		try {
			// The coastline path comes from the echo.coast system property; if it cannot be
			// opened, the error is printed and the map runs without a coastline.
			String coastfile = System.getProperty("echo.coast");
			reader.open(coastfile);
			region_.addDataLayer(new CoastlineDataLayer(reader));
		} catch(IOException ioe) {
			System.err.println("Coast file not available");
			ioe.printStackTrace();
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		
		// Data
		try {
			// trackData_ is the layer that viewSurveys fills and that both mouse handlers search.
			region_.addDataLayer(trackData_);
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		
		// Main plot group
		PlotPanelGroup group = new PlotPanelGroup(pp);
		
		// Mouse
		pp.getDrawingComponent().addMouseListener(
		   new MouseAdapter() {
		   	// The click is passed on in screen coordinates of the drawing component.
		   	public void mouseClicked(MouseEvent e) {
		   		mouseClick(e);
		   	}
		   }
		);
		pp.getDrawingComponent().addMouseMotionListener(
		   new MouseMotionAdapter() {
		   	public void mouseMoved(MouseEvent e) {
		   		mouseMove(e);
		   	}
		   }
		);
		
		//
		// Control buttons etc
		//
		
		// Time resolution selection
		resolution_ = new IntegerSpinner(
		    60,
		    6,
		    "Enter the time resolution of data to read, in seconds"
		);
		// Capping the maximum at the preferred size keeps BoxLayout from stretching the spinner
		// across the pane.
		resolution_.setMaximumSize(resolution_.getPreferredSize());
		JLabel resLabel = new JLabel("Resolution");
		resLabel.setLabelFor(resolution_);
		resLabel.setDisplayedMnemonic('R');	
		Box resPane = new Box(BoxLayout.X_AXIS);
		resPane.add(resLabel);
		resPane.add(resolution_);
		
		// Load
		loadButton_ = new JButton("Load");
		loadButton_.setToolTipText("Load tracks for selected surveys");
		loadButton_.setMnemonic('L');
		// Load and Remove stay disabled until setSurvey reports a selection.
		loadButton_.setEnabled(false);
		loadButton_.addActionListener(
		   new ActionListener() {
		   	public void actionPerformed(ActionEvent ae) {
		   		loadPressed();
		   	}
		   }
		);
		
		// Remove
		removeButton_ = new JButton("Remove");
		removeButton_.setToolTipText("Remove tracks for selected surveys");
		removeButton_.setMnemonic('M');
		removeButton_.setEnabled(false);
		removeButton_.addActionListener(
		   new ActionListener() {
		   	public void actionPerformed(ActionEvent ae) {
		   		removePressed();
		   	}
		   }
		);
		
		// Remove all
		JButton removeAllButton = new JButton("Remove All");
		removeAllButton.setToolTipText("Remove all loaded tracks");
		removeAllButton.setMnemonic('A');
		removeAllButton.addActionListener(
		   new ActionListener() {
		   	public void actionPerformed(ActionEvent ae) {
		   		removeAllPressed();
		   	}
		   }
		);
		
		// Cancel
		cancelButton_ = new JButton("Cancel");
		cancelButton_.setToolTipText("Abort all current load operations");
		cancelButton_.setMnemonic('C');
		// Cancel is enabled only while load threads may still be running.
		cancelButton_.setEnabled(false);
		cancelButton_.addActionListener(
		   new ActionListener() {
		   	public void actionPerformed(ActionEvent ae) {
		   		cancelPressed();
		   	}
		   }
		);

		// Load panel
		Box loadPane = new Box(BoxLayout.Y_AXIS);
		loadPane.add(resPane);
		loadPane.add(surveys_);
		loadPane.add(loadButton_);
		loadPane.add(cancelButton_);
		loadPane.add(removeButton_);
		loadPane.add(removeAllButton);

		//
		// Data area on top
		//

		// Mouse data
		currData_ = new JLabel(" ");
		mouseData_ = new JLabel(" ");
			
		// Head
		Box headPane = new Box(BoxLayout.Y_AXIS);
		headPane.add(mouseData_);
		headPane.add(currData_);
		headPane.add(new JLabel(" "));
		
		//
		// The inner plot panel, a top accessory, and a side accessory
		//
		setLayout(new BorderLayout());
		add(loadPane, "West");
		add(group, "Center");
		add(headPane, "North");
	}
	
	/** Process a survey selection change
	 */
	protected void setSurvey(Survey s) {
		// A null survey means the selection was cleared, so both buttons are disabled.
		loadButton_.setEnabled(s!=null);
		removeButton_.setEnabled(s!=null);
	}
	
	/** Process a survey load press
	 */
	protected void loadPressed() {
		// The spinner's seconds become thousandths in long arithmetic, for example 60 becomes
		// 60000, and loadSurveys divides record times by this. The surveys themselves are read
		// from the panel when the thread starts, not at the moment of the press.
		final long resolution = resolution_.getValue()*1000L;
		Thread t = new Thread(
			new Runnable() {
				public void run() {
					loadSurveys(surveys_.getSurveys(), resolution);
				}
			}
		);
		// The thread is registered before it starts, so cancelPressed can interrupt it and
		// loadSurveys can find itself here to remove.
		loadThreads_.add(t);
		cancelButton_.setEnabled(true);
		t.start();
	}

	/** Process a survey remove press
	 */
	protected void removePressed() {
		Object[] surveys = surveys_.getSurveys();
		// Both maps are changed under trackMap_'s lock, so a load thread storing results never
		// interleaves with the removal.
		synchronized(trackMap_) {
			for(int i=0;i<surveys.length;i++) {
				trackMap_.remove(surveys[i]);
				dataMap_.remove(surveys[i]);
			}
		}
		viewSurveys();
	}
	
	/** Process a remove all press
	 */
	protected void removeAllPressed() {
		synchronized(trackMap_) {
			trackMap_.clear();
			dataMap_.clear();
		}
		viewSurveys();
	}

	/** Process a survey cancel press
	 */
	protected void cancelPressed() {
		// The loop works on a copy because interrupted load threads remove themselves from
		// loadThreads_ at the same time.
		for(Iterator<Thread> i = new Vector<Thread>(loadThreads_).iterator();i.hasNext();) {
			(i.next()).interrupt();
		}
		// Yielding gives interrupted threads a chance to deregister; if any are still listed,
		// Cancel stays enabled until a finishing load disables it.
		Thread.yield();
		if(loadThreads_.size()==0) {
			cancelButton_.setEnabled(false);
		}
	}
	
	/**
	 * Formatters are created lazily on first use and then shared by every later call to display.
	 */
	static NumberFormat degFormat__;
	static NumberFormat minFormat__;
	
	/** Get a display of some kind for a point
	 */
	protected String display(GeoPoint p) {
	    double lat = p.getY();
		double lon = p.getX();
		// The int cast truncates toward zero and minutes use the absolute remainder. For example,
		// -33.5 and 151.25 give "-33.500000 151.250000;  33 30.0000S  151 15.0000E".
		int latd = (int)lat;
		int lond = (int)lon;
		double latm = Math.abs((lat - latd)*60);
		double lonm = Math.abs((lon - lond)*60);
		if(degFormat__==null) {
		   degFormat__ = NumberFormat.getInstance();
		   degFormat__.setMaximumFractionDigits(6);
		   degFormat__.setMinimumFractionDigits(6);
		}
		if(minFormat__==null) {
		   minFormat__ = NumberFormat.getInstance();
		   minFormat__.setMaximumFractionDigits(4);
		   minFormat__.setMinimumFractionDigits(4);
		   minFormat__.setMinimumIntegerDigits(2);
		}
		StringBuffer retval = new StringBuffer();
		retval.append(degFormat__.format(lat));
		retval.append(' ');
		retval.append(degFormat__.format(lon));
		retval.append(";  ");
		retval.append(latd<0?-latd:latd);
		retval.append(' ');
		retval.append(minFormat__.format(latm));
		// The hemisphere comes from the raw value, not the truncated degrees, so -0.5 prints as 0
		// 30.0000S.
		retval.append(lat<0?"S  ":"N  ");
		retval.append(lond<0?-lond:lond);
		retval.append(' ');
		retval.append(minFormat__.format(lonm));
		retval.append(lon<0?'W':'E');
		return retval.toString();
	}

	/** Mouse click
	 */
	protected void mouseClick(MouseEvent me) {
		// The pointer goes through Screen.toLogical before being converted to latitude and
		// longitude.
		mouseData_.setText(
		   "Mouse click: "+display(region_.geogFromScreen(Screen.toLogical(me.getPoint())))
		);
		if(trackMap_.size()==0) {
			currData_.setText(" ");
		} else {
			// A null result means no point lies within 50, a wider reach than the 20 used on mouse
			// moves. which[0] is the polyline set's position, which matches currSurveys_ order
			// from viewSurveys. which[2] is the point's position, which matches the dataMap_
			// record array.
			int[] which = trackData_.findNearestPoint(me.getPoint(), 50, 0);
			if(which==null) {
				currData_.setText(" ");
			} else {
				Survey s = currSurveys_[which[0]];
				currData_.setText(
				   "Nearest: "+s.getCruise()+" "+s+" "+dataMap_.get(s)[which[2]].toString()
				);
			}
		}
	}

	/** Mouse move
	 */
	protected void mouseMove(MouseEvent me) {
		// followMouse_ above 0 shows the pointer coordinates; above 1 it also shows the nearest
		// point, and the default of 2 does both.
		if(followMouse_>0) {
			mouseData_.setText(
			   "Mouse: "+display(region_.geogFromScreen(Screen.toLogical(me.getPoint())))
			);
		}
		if(trackMap_.size()==0) {
			currData_.setText(" ");
		} else {
			if(followMouse_>1) {
				int[] which = trackData_.findNearestPoint(me.getPoint(), 20, 0);
				if(which==null) {
					currData_.setText(" ");
				} else {
					Survey s = currSurveys_[which[0]];
					currData_.setText(
					   "Nearest: "+s.getCruise()+" "+s+" "+dataMap_.get(s)[which[2]].toString()
					);
				}
			}
		}
	}

	/** Load cruise tracks in background
	 */
	protected void loadSurveys(Object[] surveys, long resolution) {
		for(int j=0;j<surveys.length;j++) {
			// Surveys that are already loaded are skipped, so reloading one at another resolution
			// needs Remove first.
			if(trackMap_.get(surveys[j])==null) {
				DrViNavigation last = null;
				boolean first = true;
				Survey surv = (Survey)surveys[j];
				GeoPointSet<GeoPoint> points = new GeoPointSet();	
				File[] data = SubSurvey.getDataFiles(esms_, surv, 1500, -1);
				// The initial capacity guesses 20000 records per file divided by the resolution,
				// with a divisor of 1 when the resolution is 0. For example, 3 files at 60000 give
				// a capacity of 1.
				Collection<DrViNavigation> records = new Vector<>((int)(20000*data.length/(resolution>0?resolution:1)));
				for(int i=0;i<data.length;i++) {
					DataFile df = null;
					try {
						df = new DataFile(data[i]);
						df.open();
						while(true) {
							// Thread.interrupted clears the flag and is checked once per record; a
							// cancelled load stores nothing for the survey it was reading.
							if(Thread.interrupted()) {
								loadThreads_.remove(Thread.currentThread());
								return;
							}
							// Reading stops when the file ends, which the EOFException catch below
							// treats as normal completion.
							DataRecord dr = df.read();
							DrViNavigation dvn = (DrViNavigation)dr;
							// last holds a pending record, which is only kept once a later record
							// passes the speed and time tests.
							if(last==null) {
								last = dvn;
							} else {
								// If the speed from last to dvn reaches MAX_SPEED, dvn is dropped
								// and last stays pending. Before the first kept record, last is
								// replaced instead, so readings before the first movement are
								// skipped.
								if(last.getSpeed(dvn)<MAX_SPEED) {
									// A resolution of 0 keeps every plausible record. Otherwise
									// last is kept only when dvn falls into a new time bucket: at
									// 60000, times 120500 and 179000 share bucket 2, so dvn is
									// dropped, while 180000 is bucket 3, so last is kept.
									if(
										(resolution==0) ||
										((last.getLTime()/resolution)!=(dvn.getLTime()/resolution))
									) {
										points.add(new GeoPoint(last.getLongitude(), last.getLatitude()));
										records.add(last);
										last = dvn;
										first = false;
									}
								} else {
									if(first) {
										last = dvn; // Throw away all before first movement
									}
								}
							}
	 					}
 					} catch(EOFException eofe) {
 					} catch(FileNotFoundException fnfe) {
 						// A missing file is reported in a dialog and loading moves on to the next
 						// file.
 						JOptionPane.showMessageDialog(
						   this,
						   data[i]+" not on disk, please use esms_admin",
						   "File Not Found",
						   JOptionPane.ERROR_MESSAGE
						);
 					} catch(IOException ioe) {
 						ioe.printStackTrace();
 					} finally {
						// Each file is closed whatever the outcome, and errors on close are
						// ignored.
						if(df!=null) {
							try {
								df.close();
							} catch(IOException e) {
							}
						}
 					}
   				}
				// The final pending record is stored so the track ends at the last accepted
				// position.
				if(last!=null) {
					points.add(new GeoPoint(last.getLongitude(), last.getLatitude()));
					records.add(last);
				}
				// Points and records are added in pairs, so a point's position in the polyline
				// equals its record's position in dataMap_, which the mouse handlers rely on.
				synchronized(trackMap_) {
					trackMap_.put(
					  (Survey)surveys[j],
					  new GeoPolylineSet(new GeoPolyline(points.toArray()))
					);
					dataMap_.put((Survey)surveys[j], records.toArray(new DrViNavigation[0]));
				}
				// The view is refreshed after each survey, so tracks appear one by one during a
				// multi-survey load.
				SwingUtilities.invokeLater(
				  new Runnable() {
				  	public void run() {
						viewSurveys();
				  	}
				  }
				);
			}
		}
		// The thread deregisters, then on the event thread Cancel is disabled only if no other
		// load remains.
		loadThreads_.remove(Thread.currentThread());
		SwingUtilities.invokeLater(
		   new Runnable() {
		   	  public void run() {
		   	  	if(loadThreads_.size()==0) {
		   	  		cancelButton_.setEnabled(false);
		   	  	}
		   	  }
		   }
		);
	}
	
	/** Show surveys on screen
	 */
	protected void viewSurveys() {
		String[] label;
		GeoPolylineSet[] line;
		synchronized(trackMap_) {
			// The snapshot follows the comparator's order, and label and line are built in that
			// same order; these positions are what findNearestPoint returns as which[0].
			currSurveys_ = trackMap_.keySet().toArray(new Survey[0]);
			label = new String[currSurveys_.length];
			line = new GeoPolylineSet[currSurveys_.length];
			for(int i=0;i<currSurveys_.length;i++) {
				label[i] = currSurveys_[i].toString();
				line[i] = trackMap_.get(currSurveys_[i]);
			}
		}
		// The layer is updated outside the lock from the copied arrays.
		trackData_.setPolylineSets(line);  
		trackData_.setLabels(label);
	}
	
	/** Set connection
	 */
	public void setConnection(Connection conn) {
		// The connection is kept for loadSurveys' data file lookup and is also handed to the
		// selection panel.
		esms_=conn;
		surveys_.setConnection(conn);
	}
	
	/** Test harness
	 */
	public static void main(String[] args) {
		Config.loadDefaults();
		
		// Pointer to hold result from asynchronous call
		final ConnPointer cp = new ConnPointer();

		// Start database connect asynchronously
		
		Thread sc = new Thread(
		   new Runnable() {
		   	public void run() {
		   		// join in main makes this write visible to the main thread before the connection
		   		// is read.
		   		cp.conn = SelectConnection.getConnection("ESMS");
		   	}
		   }
		);
		sc.start();

		// Create gui (without connection)

		TrackPlot tp = new TrackPlot();
		JFrame frame = new JFrame("Track Plot");
		frame.getContentPane().add(tp, "Center");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Wait for connection to complete
		
		try {
			// The GUI is built while the connection is pending, but it is shown only after the
			// connection attempt has finished.
			sc.join();
		} catch(InterruptedException ignore) {}
		
		// Set connection and make visible

		tp.setConnection(cp.conn);
		frame.pack();
		frame.setVisible(true);
	}

	/** Holder for a connection obtained on another thread */
	protected static class ConnPointer {
		/**
		 * A mutable field lets the anonymous Runnable hand back a result through the final
		 * reference.
		 */
		public Connection conn;
	}
}
