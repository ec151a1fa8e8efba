/*
 * Turns a stream of NMEA sentences into ship TrackPoints, draws them as a logged track layer, and
 * shows them in a Swing panel. handle gathers sentences into a set headed by head_. When a new
 * sentence cannot be linked to that set, the finished set, if it has a position, becomes a
 * TrackPoint. Each TrackPoint goes to the data listeners, is added to track_, and is stored as
 * lastPosition_. Two listeners registered in the constructor react to each point: one recenters
 * the display and one updates the distance to a reference position. The track layer shares this
 * loader's plot region and properties prefix.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.NMEA;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class GPSLoader extends NetStreamLoader  {

	/**
	 * UNITS and UNIT_LENGTH are parallel arrays indexed by the units combo box. Each length is in
	 * metres, so one nautical mile is 1852.
	 */
	public static final String[] UNITS = {"Nm", "km", "m"};
	public static final double[] UNIT_LENGTH = {1852., 1000., 1.};

	public static final NumberFormat dformat_ = NumberFormat.getInstance();

	
	protected TrackLayerLoader track_;
	protected NMEA head_;
	protected TrackPoint lastPosition_;
	protected String  description_ = "ship";

	protected Action centerAction_;
	protected JTextArea nmea_;
	protected JCheckBox keepCentered_;
	protected JLabel distance_;
	protected JComboBox units_;
	
	public GPSLoader() {
		tabName_ = "GPS";
		tabTooltip_ = "vessel track";
		colour_ = Color.MAGENTA;
		
		keepCentered_ = new JCheckBox("Keep near center");
		keepCentered_.setToolTipText("Center display on ship's position if it moves out of central half of display");
		// Each TrackPoint sent through fireData reaches this listener and the distance listener
		// below.
		addDataListener(new DataListener() {
			public void receive(Object o) {
				if (o instanceof TrackPoint)
					keepCentered((TrackPoint)o);
			}
		});
		
		initBoundsPane();

		units_ = new JComboBox(UNITS);
		units_.setMaximumSize(units_.getPreferredSize());
		units_.setMinimumSize(new Dimension(0,0));
		distance_ = new JLabel("          ");
		addDataListener(new DataListener() {
			public void receive(Object o) {
				if (o instanceof TrackPoint)
					distance((TrackPoint)o);
			}
		});

		track_ = new TrackLayerLoader();
		track_.setColour(colour_);

		// The log path is based on the mountpoint system property, or the current directory when
		// it is unset.
		track_.setLogFile(System.getProperty("mountpoint", ".")+"/log/gps_track_");
		track_.setLogging(true);
		
		ImageIcon image = GUIUtilities.getImageIcon("centership.png", "Center on ship");
		centerAction_ = new AbstractAction("Center on ship", image) {
			public void actionPerformed(ActionEvent ae) {
				center();
			}
		};
		centerAction_.putValue(Action.SHORT_DESCRIPTION, "Move the display to put the ship at the center");

		nmea_ = new JTextArea("", 5, 5);
		nmea_.setEditable(false);
		nmea_.setMinimumSize(new Dimension(0,0));


		JComponent buttonPane = new JPanel(new FlowLayout());
		buttonPane.add(startButton_);
		buttonPane.add(showData_);
		
		JComponent distancePane = new Box(BoxLayout.LINE_AXIS);
		distancePane.add(distance_);
		distancePane.add(units_);
		JLabel from = new JLabel(" from ");
		from.setMinimumSize(new Dimension(0,0));
		distancePane.add(from);
		distancePane.add(south_);
		distancePane.add(east_);


		JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
		northPane.add(in_);
		northPane.add(buttonPane);
		northPane.add(new CenteredBox(keepCentered_));
		northPane.add(message_);
		northPane.add(new RemovablePane(distancePane));
		northPane.add(track_);

		setLayout(new BorderLayout());		
		add(northPane, BorderLayout.NORTH);
		add(new JScrollPane(nmea_, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), 
			BorderLayout.CENTER);

	}

	protected void read(BufferedReader in) {
		super.read(in);
		// If head_ is still null, no sentence was handled, so there is nothing to emit.
		if (head_ == null) return;

		// After super.read returns, the set still held in head_ is emitted. Unlike handle, it is
		// added to the track without a heading.
		TrackPoint t = new TrackPoint(head_);
		fireData(t);
		track_.addPoint(t);
		lastPosition_ = t;
	}
	// data arrives in a slightly random order, so we need to collect
	// received data together and output it once the complete set is assembled
	protected void handle(String data) {
		try {
			NMEA nmea = new NMEA(data);
			// The first sentence received starts the first set.
			if (head_ == null) head_ = nmea;
			else {
                // if we have data already, we pick the 
                // better more complete or accurate packet 
				boolean prefer = (nmea.hasPos() && !head_.hasPos()) ||
					(nmea.hasPos() == head_.hasPos()
					&& ((nmea.hasTime() && !head_.hasTime()) || (nmea.hasDate() && !head_.hasDate())));
				// NB this code gives preference to the first packet
				// received if all conditions are equal
				if (nmea.link(head_, prefer)) {
					// Text area changes are queued onto the Swing event thread. A sentence in the
					// same set is appended, and one that starts a set replaces the text.
					if (showData_.isSelected()) SwingUtilities.invokeLater(new Runnable(){
						public void run() {
								nmea_.setText(nmea_.getText()+"\n"+data);
						}
					});
					// The preferred sentence takes over as the head of the set it joined.
					if (prefer) head_ = nmea;
				} else {
					// start a new set
					if (showData_.isSelected()) SwingUtilities.invokeLater(new Runnable(){
						public void run() {
								nmea_.setText(data);
						}
					});
					// A finished set with no position is dropped without producing a point.
					if (head_.hasPos()) {
						TrackPoint t = new TrackPoint(head_);
						fireData(t);
						track_.addPoint(t, t.getHeading());
						lastPosition_ = t;
					}
					head_ = nmea;
				}
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	protected void keepCentered(final TrackPoint tp) {
		if (keepCentered_.isSelected() && region_ != null) {
			Dimension screenSize = region_.getSize();
			final GeoPoint point = region_.geogToScreen(tp);
			// x and y are screen fractions. For example, a ship at x=100 on an 800-pixel-wide
			// region gives 0.125, which is below 0.25, so the display recenters.
			double x = (point.x)/screenSize.width;
			double y = (point.y)/screenSize.height;
			if (x < 0.25 || x > 0.75
				|| y < 0.25 || y > 0.75) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						// The region origin is set to the ship's position. This is queued on the
						// event thread.
						region_.setOrigin(region_.fromScreen(point));
					}
				});
			}
		}
	}
	protected void distance(TrackPoint tp) {
		double south = south_.getValue();
		// A south value of 0 counts as no reference point set, so the label keeps its old text.
		if (south != 0.) {
			double east = east_.getValue();
			double unit = UNIT_LENGTH[units_.getSelectedIndex()];
			// The distance is divided by the chosen unit length. For example, 3704 with Nm
			// selected shows as 2.
			double distance = Coordinate.distance(tp.x, tp.y, east, south)/unit;
			distance_.setText(dformat_.format(distance));
		}
	}
	
	public TrackLayerLoader getTrack() {
		return track_;
	}
	
	public void center() {
 		// Nothing happens until at least one position has been received.
 		if (lastPosition_ == null) return;
		if (region_ != null) {
			GeoPoint origin = region_.geogToScreen(lastPosition_);
			region_.setOrigin(region_.fromScreen(origin));
		}
	}
	
	public void setRegion(ProjectionPlotRegion region) {
		super.setRegion(region);
		track_.setRegion(region);
	}
	public void initialise(Properties prop, String name) {
		super.initialise(prop, name);

		// A description swaps in a new center action, with an icon named "center"+desc+".png" or
		// the ship icon as fallback. Buttons already built by getToolBarButton keep the old
		// action.
		String desc = prop.getProperty(name+".description");
		if (desc != null) {
			description_ = desc;
			ImageIcon image = GUIUtilities.getImageIcon("center"+desc+".png", "Center on "+desc);
			if (image == null) 
				image = GUIUtilities.getImageIcon("centership.png", "Center on "+desc);
			centerAction_ = new AbstractAction("Center on "+desc, image) {
				public void actionPerformed(ActionEvent ae) {
					center();
				}
			};
			centerAction_.putValue(Action.SHORT_DESCRIPTION, "Move the display to put the "+desc+" at the center");
		}
		// Writes the track layer's identifier into the caller's Properties before track_ reads
		// them under the .shiptrack prefix.
		prop.setProperty(name+".shiptrack.identifier", ident_+".shiptrack");
		track_.initialise(prop, name+".shiptrack");
	}
	public void save(Properties saveto) {
		
		super.save(saveto);
		track_.save(saveto);
	}
	/**
	 * The load wizard entry is the center action itself.
	 */
	public Action getLoadWizard() {
		return centerAction_;
	}

	public JButton getToolBarButton() {
		JButton retval = new JButton(centerAction_);
		retval.setMargin(new Insets(0, 0, 0, 0));
		// When an icon loaded, the button shows only the icon.
		if (retval.getIcon() != null) retval.setText("");
		return retval;
	}
	
}
