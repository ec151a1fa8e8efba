/*
 * Draws an echogram of ping data in a Swing component, one pixel column per sampled ping, mapping
 * depth to rows and Sv values to colours through a scaled colour table. Spinner models hold the
 * depth window, colour range, marker depth and the ping-to-pixel ratio, and most of them repaint
 * on change. paint also writes the observed data depth span into minRange_ and maxRange_, which
 * feed a read-only field in the control pane. When a map region is set, paint fills a map layer
 * with one footprint-sized coloured point per ping at the marker depth, and clicks add ping
 * positions to a polyline layer. getHScale converts pixel x to ping index for painting, mouse
 * readout, clicks and time lookup.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.ui.FootprintSymbol;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.util.CenteredBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Display an echosounder echogram. */
public class EchogramDisplay extends JComponent
{
	/** Array of pings. Can be multiple length, in which case each entry will correspond
		to one column to the left or right of the data. */
	protected Ping[] pings_;
	
	/** The current colour table. */
	protected ScaledColourTable colours_;
	
	/** The GIS region. */
	protected ProjectionPlotRegion region_;
	
	/** The primary data layer. */
	protected GeogPointDataLayer dlayer_;
	
	/** Currently-clicked points. */
	protected GeogPolylineDataLayer clickLayer_;
	
	/** The current active polyline set in clickLayer. **/
	protected GeoPolyline clickLine_;
	
	/** The requested depth of data to show on map and table. */
	protected SpinnerNumberModel depth_;
	
	/** Display range depths. */
	protected SpinnerNumberModel top_, bottom_;
	
	/** Colour range values. */
	protected SpinnerNumberModel min_, max_;
	
	/** Actual depth range of data. */
	protected SpinnerNumberModel minRange_, maxRange_;
	
	/** Horizontal scale. */
	protected SpinnerNumberModel hScalePixels_, hScalePings_;

	/** The requested tick positions, in data indexes. **/
	protected int[] tick_ = new int[0];
	
	/** Construct with no data. */
	public EchogramDisplay()
	{
		// A one-element array holding null, so until setData is called paint draws only black.
		pings_ = new Ping[1];
		colours_ = new ScaledColourTable("Simrad echogram");
		colours_.setDataRange(-78, -30);
		
		// Both layers stay off any map until setRegion adds them to a region.
		dlayer_ = new GeogPointDataLayer(new GeoPointSet[0], null, null, new Symbol[] { SampleSymbols.BLOCK });
		clickLayer_ = new GeogPolylineDataLayer(new GeoPolylineSet[0], null, null, new Symbol[] { SampleSymbols.X });
		clickLayer_.setSymbolSize(20);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) { mark(me); }
		});
		
		// This one listener is shared by the models that change the picture; minRange_ and
		// maxRange_ are written by paint itself, so they are left without it.
		ChangeListener repaint = new ChangeListener() { public void stateChanged(ChangeEvent ce) { repaint(); } };
		
		depth_ = new SpinnerNumberModel(50.0, 0.0, 10000.0, 1.0);
		depth_.addChangeListener(repaint);

		top_ = new SpinnerNumberModel(0.0, 0.0, 10000.0, 1.0);
		top_.addChangeListener(repaint);
		
		bottom_ = new SpinnerNumberModel(100.0, 0.0, 10000.0, 1.0);
		bottom_.addChangeListener(repaint);
		
		// The mixed int and double arguments widen to the double constructor, so min_ and max_
		// hold Double values.
		min_ = new SpinnerNumberModel(-78, -400, 10000, 0.5);
		min_.addChangeListener(repaint);
		
		max_ = new SpinnerNumberModel(-30, -400, 10000, 0.5);
		max_.addChangeListener(repaint);
		
		minRange_ = new SpinnerNumberModel(0.0, 0.0, 10000.0, 1.0);
		
		maxRange_ = new SpinnerNumberModel(0.0, 0.0, 10000.0, 1.0);
		
		// Together with hScalePixels_ this gives the pings-per-pixel ratio; 3 pings to 2 pixels
		// gives 1.5, so pixel column 4 shows ping 6.
		hScalePings_ = new SpinnerNumberModel(1, 1, 1000, 1);
		hScalePings_.addChangeListener(repaint);

		hScalePixels_ = new SpinnerNumberModel(1, 1, 100, 1);
		hScalePixels_.addChangeListener(repaint);
	}
	
	/** Get a panel of controls for this display. */
	public JComponent getControlPane()
	{
		JComponent retval = new Box(BoxLayout.Y_AXIS);
		
		final JLabel mouse = new JLabel(" ");
		// Every call to getControlPane adds another motion listener to this component, each
		// updating its own label.
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				mouse.setText(getData(me.getPoint()));
			}
		});
		
		final JTextField range = new JTextField("        ");
		range.setEditable(false);
		range.setToolTipText("Depth range of data of pings in displayed echogram");
		
		// Rebuilt whenever paint changes either bound.
		ChangeListener rangeChange = new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				range.setText(minRange_.getValue() + " - " + maxRange_.getValue() + " m");
		}};
		minRange_.addChangeListener(rangeChange);
		maxRange_.addChangeListener(rangeChange);
		
		JButton showRange = new JButton("Show");
		showRange.setToolTipText("Change displayed depth range to match depth range of data in this window");
		showRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Copies the data span into the display window; both setValue calls fire the
				// repaint listener.
				top_.setValue(minRange_.getValue());
				bottom_.setValue(maxRange_.getValue());
		}});
		
		String[] ctables = ScaledColourTable.getColourTableNames();
		final JComboBox pallette = new JComboBox(ctables);
		pallette.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				// The new table's range is set at the next paint from min_ and max_.
				colours_ = new ScaledColourTable(pallette.getSelectedItem().toString());
				repaint();
		}});
		// Preselects the entry matching the current table's name.
		for(int i=0; i < ctables.length; i++)
			if( ctables[i].equals(colours_.getName()))
				{ pallette.setSelectedIndex(i); break; }
		
		final JComboBox symbol = new JComboBox(SampleSymbols.ALL_SYMBOLS);
		symbol.setToolTipText("Symbol to show click location on map");
		symbol.setSelectedItem(SampleSymbols.X);
		symbol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				// Only changes the map layer; this component is not repainted.
				clickLayer_.setSymbols(new Symbol[] { (Symbol) symbol.getSelectedItem() });
		}});
		symbol.setMaximumSize(symbol.getPreferredSize());
		symbol.setMinimumSize(new Dimension(30, 0));
		
		JComponent colourPane = new Box(BoxLayout.X_AXIS);
		colourPane.add(new JLabel("Colour: "));
		colourPane.add(new JSpinner(min_));
		colourPane.add(new JLabel(" - "));
		colourPane.add(new JSpinner(max_));
		colourPane.add(new JLabel("dB"));
		
		JComponent depthPane = new Box(BoxLayout.X_AXIS);
		depthPane.add(new JLabel("Depth: "));
		depthPane.add(new JSpinner(top_));
		depthPane.add(new JLabel(" - "));
		depthPane.add(new JSpinner(bottom_));

		JLabel scaleLabel = new JLabel("m, X Scale:");
		scaleLabel.setMinimumSize(new Dimension(0, 0));
		depthPane.add(scaleLabel);
		JSpinner pingSpinner = new JSpinner(hScalePings_);
		pingSpinner.setMaximumSize(pingSpinner.getPreferredSize());
		pingSpinner.setToolTipText("Number of pings");
		depthPane.add(pingSpinner);
		depthPane.add(new JLabel(":"));
		JSpinner pixelSpinner = new JSpinner(hScalePixels_);
		pixelSpinner.setMaximumSize(pixelSpinner.getPreferredSize());
		pixelSpinner.setToolTipText("Number of pixels");
		depthPane.add(pixelSpinner);
		
		JComponent depth2Pane = new Box(BoxLayout.X_AXIS);
		depth2Pane.add(new JLabel("Show: "));
		depth2Pane.add(new JSpinner(depth_));
		depth2Pane.add(new JLabel("m   "));
		depth2Pane.add(range);
		depth2Pane.add(showRange);
		depth2Pane.add(symbol);
		
		retval.add(new CenteredBox(mouse));
		retval.add(pallette);
		// Container.add returns its argument, so it is colourPane itself, not the FlowLayout
		// panel, that goes into retval; the same holds for the next two lines.
		retval.add(new JPanel(new FlowLayout()).add(colourPane));
		retval.add(new JPanel(new FlowLayout()).add(depthPane));
		retval.add(new JPanel(new FlowLayout()).add(depth2Pane));

		return retval;
	}
	
	/** Paint data on screen. */
	public void paint(Graphics g)
	{
		Dimension d = getSize();
		
		double top = ((Number) top_.getValue()).doubleValue();
		double bot = ((Number) bottom_.getValue()).doubleValue();
		double show = ((Number ) depth_.getValue()).doubleValue();
		double min = ((Number) min_.getValue()).doubleValue();
		double max = ((Number) max_.getValue()).doubleValue();
		double dmin = Double.NaN;
		double dmax = Double.NaN;
		double hscale = getHScale();
		
		colours_.setDataRange(min, max);
		// Reading pings_ once keeps the whole paint on one array even if setData replaces it
		// meanwhile.
		Ping[] pings = pings_;
		for(int i=0; i < d.width; i++)
		{
			// Column i shows ping floor(i*hscale); at 2 pings per pixel column 3 shows ping 6 and
			// odd pings are skipped.
			int p = (int) (i*hscale);
			// Columns past the data are left here and blacked out after the loop.
			if( pings.length <= p ) break;
			if( pings[p] != null )
			{
				double start = pings[p].getMinRange();
				if( start < dmin || Double.isNaN(dmin) ) dmin = start;
				// Maps the ping's start depth to a row; with top 0, bottom 100 and height 400, a 5
				// m start gives row 20, and rows above it are drawn black.
				int first = (int)((start - top)*d.height/(bot - top));
				if( first < 0 ) first = 0;
				double range = pings[p].getMaxRange();
				if( range > dmax || Double.isNaN(dmax) ) dmax = range;
				g.setColor(Color.BLACK);
				g.drawLine(i, 0, i, first);
				for(int j=first; j < d.height; j++)
				{
					// Row j's depth; in the same example row 200 is 50 m.
					double depth = top + (bot - top)*j/d.height;
					if( depth > range )
					{
						g.setColor(Color.BLACK);
						// Once past the ping's maximum range, the rest of the column is blackened
						// in one stroke.
						g.drawLine(i, j, i, d.height);
						break;
					}
					else
					{
						g.setColor(colours_.getColour(pings[p].getSv(depth)));
						g.drawLine(i, j, i, j);
					}
				}
			} else
			{
				g.setColor(Color.BLACK);
				g.drawLine(i, 0, i, d.height);
			}
		}
		
		// Number of columns the data covers; 300 pings at hscale 1.5 cover 200 columns, so on a
		// 500-pixel width columns 200 to 499 are filled black.
		int pwidth = (int) (pings.length/hscale);
		if( pwidth < d.width )
		{
			g.setColor(Color.BLACK);
			g.fillRect(pwidth, 0, d.width - pwidth, d.height);
		}
		
		// Horizontal marker at the depth used for the map colours, mapped to a row the same way as
		// the start depth.
		int showLine = (int)((show - top)*d.height/(bot - top));
		g.setColor(Color.GRAY);
		g.drawLine(0, showLine, d.width, showLine);
		
		if( tick_ != null )
		{
			for(int i=0; i < tick_.length; i++)
			{
				// Ticks are ping indexes, so they are divided by hscale; tick 300 at hscale 1.5
				// lands at x 200.
				int tick = (int) (tick_[i]/hscale);
				g.drawLine(tick, 0, tick, 10);
				g.drawLine(tick, d.height, tick, d.height - 10);
			}
		}
		
		if( region_ != null )
		{
			if( pings.length > 0 && pings[0] != null )
			{
				// Beamwidth comes from the first ping only, with 7 used when it is NaN.
				double beamwidth = pings[0].getBeamwidth();
				if( Double.isNaN(beamwidth) ) beamwidth = 7;
				// beamwidth*PI/360 is half the beamwidth in radians; at 50 m and 7 the radius is
				// 50*tan(3.5 degrees), about 3.06.
				double footprint = show*Math.tan(beamwidth*Math.PI/360); // Radius of spherical cap.
				
				// The point sets and colours stay in matching order, one entry per non-null ping,
				// including pings outside the drawn width.
				List<GeoPointSet<Ping>> set = new ArrayList<GeoPointSet<Ping>>();
				List<Color> colours = new ArrayList<Color>();
				for(int p=0; p < pings.length; p++) if( pings[p] != null )
				{
					set.add(new GeoPointSet<Ping>(pings[p]));
					colours.add(colours_.getColour(pings[p].getSv(show)));
				}
			
				dlayer_.setSymbols(new Symbol[] { new FootprintSymbol(region_, footprint) });
				dlayer_.setColours(colours.toArray(new Color[0]));
				dlayer_.setPointSets(set.toArray(new GeoPointSet[0]));
			} else
				dlayer_.setPointSets(new GeoPointSet[0]);
		}
		// If no ping was drawn, dmin and dmax stay NaN and the int cast turns both to 0; otherwise
		// the values are truncated to whole metres, and the setValue calls update the range field.
		minRange_.setValue((int)dmin);
		maxRange_.setValue((int)dmax);
	}
	
	/** Get the width of the data set that can be displayed - equal to the maximum
		ping index+1. Can be different from the width of this Component, as multiple
		pings can be displayed in a single pixel. */
	public int getDataWidth() { Dimension d = getSize(); return (int)(d.width*getHScale()); }
	
	/** Set the data to display. */
	public void setData(Ping[] pings) { pings_ = pings; repaint(); }
	
	/** Display part of the data. */
	public void setData(Ping[] pings, int start, int length) { pings_ = pings; repaint(start, 0, length, getHeight()); }

	/** Set the geographic region that these pings are displayed on.  Should be called
		if this component is displayed elsewhere but also needs geographic display. */
	public void setRegion(ProjectionPlotRegion region)
	{
		region_ = region;
		
		try { 
			// Both layers use level 5; on a PlotException the trace is printed and region_ stays
			// set.
			region.addDataLayer(dlayer_, 5);
			region.addDataLayer(clickLayer_, 5);
		} catch(PlotException pe) { pe.printStackTrace(); }
	}
	
	/** Set the colour table and range. */
	public void setColourRange(ScaledColourTable table, double min, double max)
	{
		// A null table keeps the current one; setting min_ and max_ repaints through their
		// listeners.
		if( table != null ) colours_ = table;
		min_.setValue(min); max_.setValue(max);
	}
	
	/** Set the displayed tick points, in data indexes. */
	public void setTicks(int[] ticks) { tick_ = ticks; }
	
	/** Get the time of a point. */
	public Date getTime(int x)
	{
		Ping[] pings = pings_;
		if( pings == null ) return null;
		// Scales to a ping index and clamps it into range; an empty array leaves x at -1, so null
		// is returned.
		x = (int) (x*getHScale());
		
		Date retval = null;
		if( x < 0 ) x = 0;
		if( x >= pings.length ) x = pings.length - 1;
		if( x >= 0 && pings[x] != null ) retval = pings[x].getTime();

		return retval;
	}
	
	/** Get the data ping closest in time to a given time. */
	public int getPing(Date time)
	{
		Ping[] pings = pings_;
		// Returns -1 when there is no usable first ping. The search below relies on ping times
		// being ascending.
		if( pings == null || pings.length == 0 || pings[0] == null || pings[0].getTime() == null ) return -1;
		int lo = 0, hi = pings.length - 1;
		while( hi > lo && pings[hi] == null ) hi--;
		// A time at or before the first ping collapses the search to index 0, and one at or after
		// the last ping collapses it to hi.
		if( !time.after(pings[lo].getTime()) ) hi = lo; // If we're outside the range of available times...
		if( !time.before(pings[hi].getTime()) ) lo = hi;
		// The loop keeps the time after pings[lo] and not after pings[hi] until the two indexes
		// are adjacent.
		while( hi - lo > 1 )
		{
			int mid = (hi + lo) >>> 1;
			if( time.after(pings[mid].getTime()) ) lo = mid;
			else hi = mid;
		}
		// hi is returned only when the time equals pings[hi]'s time; otherwise the result is lo,
		// the last ping before the time.
		return (time.before(pings[hi].getTime()))?lo:hi;
	}
	
	/** Get the ping closest the a point. */
	public int getPing(Point p) { return (int)(p.x*getHScale()); }

	/** Get the data at a particular point. */
	protected String getData(Point p)
	{
		int px = (int)(p.x*getHScale());
		Ping[] pings = pings_;
		if( px >= pings.length ) return " ";
		Ping point = pings[px];
		if( point == null ) return " ";
		
		double top = ((Number) top_.getValue()).doubleValue();
		double bot = ((Number) bottom_.getValue()).doubleValue();
		double depth = top + (bot - top)*p.y/getSize().height;
		double power = point.getSv(depth);
		// Truncates to tenths toward zero: 12.37 m becomes 12.3 and -65.48 dB becomes -65.4; a NaN
		// Sv prints blanks instead of a value.
		int d10 = (int)(depth*10), p10 = (int)(power*10);
		return (d10/10d) + " m  " + (Double.isNaN(power)?"  ":((p10/10d) + " dB  ")) + point;
	}
	
	/** Mark the clicked ping on the map, extending the held line while shift is down. */
	protected void mark(MouseEvent me)
	{
		Point p = me.getPoint();
		int px = (int)(p.x*getHScale());
		GeoPolyline line = new GeoPolyline();
		Ping ping = null;
		Ping[] pings = pings_;
		if( px >= 0 && px < pings.length ) ping = pings[px];
		if( ping != null )
		{
			// Without a held line, a fresh line starts just off the ping's position, so even a
			// single click forms a two-point segment.
			if( clickLine_ != null ) line = clickLine_;
			else line.addPoint(ping.getLongitude() + 1e-7, ping.getLatitude() + 1e-7); // Just to draw lines.
			line.addPoint(ping);
			
			// A shift-click keeps this line for the next click to extend; a plain click still
			// shows the point but releases the line, so the next click starts fresh.
			if( (me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK )
			{ // Hold line, unhold previous.
				clickLine_ = line;
			} else clickLine_ = null;
		}
		
		// Replaces the layer contents every time, so a click outside the data clears the marks
		// while any held line stays held.
		clickLayer_.setPolylineSets(new GeoPolylineSet[] { new GeoPolylineSet(line) });
	}
	
	/** Get the ratio of pings to pixels. */
	protected double getHScale()
	{
		// Both models have a minimum of 1, so the divisor is never zero; 4 pings to 2 pixels gives
		// 2.0.
		return ((Number) hScalePings_.getValue()).doubleValue()/((Number) hScalePixels_.getValue()).doubleValue();
	}
}
