/*
 * Provides a panel for defining map scale bars and turns each one into a drawable layer.
 * getUserSelection reads the form into a Properties set keyed by a generated dataset name.
 * loadDataSet reads such a set back and builds a ScaleBar. A bar has either a fixed geographic
 * position and length, or a position and size taken relative to the current map extent. Floating
 * bars register with the shared region_ and rebuild their geometry on each extent change, so the
 * removal paths call unlisten before the parent class drops the layer.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ScaleBarLoader extends AbstractDataLoader
{
    public static final int KM = 0;
    public static final int M = 1;
    public static final int NM = 2;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCALED = 0;
    public static final int SCALING = 1;

    /**
     * UNITS, UNIT_SCALE and the KM, M and NM constants run in parallel: one index picks both the
     * label and the number of metres per unit, so index 2 gives "Nm" and 1852.
     */
    public static final String UNITS[] = { "km", "m", "Nm" };
    public static final int UNIT_SCALE[] = { 1000, 1, 1852 };
    public static final String[] STYLES = { "Basic", "Halves", "Tenths" };
    /**
     * Each style code is the number of equal divisions that build draws along the bar. Basic (0),
     * and any value below 2, draws the outline only.
     */
    public static final int[] STYLE_CODE = { 0, 2, 10 };

    protected DoubleSpinner scale_;
    protected JComboBox units_;
    protected JCheckBox vertical_;
    protected JCheckBox fixed_;
    protected JCheckBox fixedScale_;
    protected JComboBox styles_;

    public ScaleBarLoader()
    {
        super();
        colour_ = Color.BLACK;
        tabName_ = "Scalebar";
        tabTooltip_ = "scale bar";

        initBoundsPane();
        scale_ = new DoubleSpinner(100, 4, "Scale bar length", 0);
        units_ = new JComboBox(UNITS);
        vertical_ = new JCheckBox("Vertical");
        fixed_ = new JCheckBox("Fixed");
        // Bars stay at a fixed place unless the user clears this box.
        fixed_.setSelected(true);
        fixedScale_ = new JCheckBox("Fixed size");
        styles_ = new JComboBox(STYLES);

        TrackMapTableModel table = new TrackMapTableModel("Scales", false, true, true);
        datasetTable_ = initDatasetTable(table);
        loadButton_ = initLoadButton();
        removeDatasetButton_ = initRemoveDatasetButton();
        removeAllButton_ = initRemoveAllButton();

        this.setLayout(new BorderLayout());

        JPanel labelPane = new JPanel(new GridLayout(0, 1));
        labelPane.add(new JLabel("Longitude"));
        labelPane.add(new JLabel("Latitude"));
        labelPane.add(new JLabel("Length"));
        labelPane.add(new JLabel("units"));
        // Blank labels pad the left column so the checkbox and style rows line up with their
        // inputs in the two one-column grids.
        labelPane.add(new JLabel(""));
        labelPane.add(new JLabel(""));
        labelPane.add(new JLabel(""));
        labelPane.add(new JLabel(""));

        JPanel inputPane = new JPanel(new GridLayout(0, 1));
        inputPane.add(east_);
        inputPane.add(south_);
        inputPane.add(scale_);
        inputPane.add(units_);
        inputPane.add(vertical_);
        inputPane.add(fixed_);
        inputPane.add(fixedScale_);
        inputPane.add(styles_);

        Box inPane = new Box(BoxLayout.LINE_AXIS);
        inPane.add(labelPane);
        inPane.add(inputPane);

        Box buttonPane = new Box(BoxLayout.PAGE_AXIS);
        buttonPane.add(new CenteredBox(loadButton_));
        buttonPane.add(new CenteredBox(removeDatasetButton_));
        buttonPane.add(new CenteredBox(removeAllButton_));

        this.add(inPane, BorderLayout.NORTH);
        this.add(new JScrollPane(datasetTable_), BorderLayout.CENTER);
        this.add(buttonPane, BorderLayout.SOUTH);
    }

    protected Properties getUserSelection()
    {
        double lon = east_.getValue();
        double lat = south_.getValue();
        double d = scale_.getValue();
        int units = units_.getSelectedIndex();
        boolean vertical = vertical_.isSelected();
        boolean fixed = fixed_.isSelected();
        boolean fixedscale = fixedScale_.isSelected();
        // The combo index is mapped to a division count, so choosing Tenths stores 10.
        int style = STYLE_CODE[styles_.getSelectedIndex()];

        if (fixed || region_ == null)
        {
            // fixed location, or no map: keep the geog coords
        }
        else
        {
            // floating: convert to coords relative to the extent
            GeoExtent e = region_.getGeogExtent();
            // Longitude and latitude become fractions of the extent width and height, where 0 is
            // the west or south edge and 1 is the east or north edge. A point off the map falls
            // back to 0.8 across and 0.1 up.
            lon = (lon - e.getMinX()) / (e.getMaxX() - e.getMinX());
            lat = (lat - e.getMinY()) / (e.getMaxY() - e.getMinY());
            if (lon < 0 || lon > 1)
                lon = 0.8;
            if (lat < 0 || lat > 1)
                lat = 0.1;
            // With automatic sizing, d becomes the fraction from the bar centre to the nearer edge
            // along the bar's direction. For example, lon 0.8 gives min(0.8, 0.2) = 0.2 of the
            // width.
            if (fixedscale)
            {
                // keep user scale
            }
            else
            {
                if (vertical_.isSelected())
                    // scale to avoid sticking off the top
                    // or if on top, off the bottom
                    d = Math.min(lat, 1 - lat);
                else
                    // scale to avoid sticking off the edges
                    // or if at an edge, off the other
                    d = Math.min(lon, 1 - lon);
            }
        }

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);
        // The name encodes position, length and unit with at most three decimals and no grouping,
        // such as 0.8/0.1/0.2km. It also forms the key prefix, so two bars with identical values
        // get the same name and loadDataSet refuses the second.
        String dataset = nf.format(lon) + "/" + nf.format(lat) + "/" + nf.format(d) + UNITS[units];
        String prefix = ident_ + "." + dataset + ".";

        Properties retval = new Properties();
        retval.setProperty(ident_ + ".datasets", dataset);
        retval.setProperty(prefix + "latitude", "" + lat);
        retval.setProperty(prefix + "longitude", "" + lon);
        retval.setProperty(prefix + "scale", "" + d);
        // Units are stored as the combo index rather than the label. Direction, location and size
        // keys are written only when they differ from horizontal, fixed place and fixed size.
        retval.setProperty(prefix + "units", "" + units);
        retval.setProperty(prefix + "style", "" + style);
        if (vertical)
            retval.setProperty(prefix + "direction", "vertical");
        if (!fixed)
        {
            retval.setProperty(prefix + "location", "floating");
            if (!fixedscale)
                retval.setProperty(prefix + "size", "floating");
        }

        return retval;
    }

    /**
     * Polyline outlining the bar, plus a one-point companion polyline that carries the length
     * label. As a plot region listener it can rebuild itself against the loader's region_ when the
     * extent changes.
     */
    public class ScaleBar extends GeoPolyline implements PlotRegionListener
    {
        protected int units_;
        protected TextSymbol symbol_;
        protected GeoPolyline point_;
        /**
         * Position as fractions of the extent, used only by the floating constructor and recalc.
         */
        protected double xpos_ = 0.7;
        protected double ypos_ = 0.1;
        /**
         * maxSize_ is a fraction of the extent width when resizing, or the bar length in units
         * when resize_ is SCALED.
         */
        protected double maxSize_ = 0.25;
        protected int direction_;
        protected int resize_;
        protected int style_;
        protected NumberFormat format_;

        /**
         * Places a bar at longitude x and latitude y, with a length of size in the given units.
         * This constructor adds no listener and never calls recalc, so the geometry built here
         * stays put.
         */
        public ScaleBar(double x, double y, double size, int units, int direction, int style)
        {
            // Any unit code other than M or NM is treated as km.
            if (units != M && units != NM)
                units = KM;

            NumberFormat nf = NumberFormat.getInstance();
            symbol_ = new TextSymbol(nf.format(size) + " " + UNITS[units]);
            direction_ = direction;
            style_ = style;

            double lat = y;
            double lon = x;
            double yh = Coordinate.m2deglatitude(lat);
            double xh = Coordinate.m2deglongitude(lat);
            // h and v are half the bar length, converted from metres to degrees of longitude and
            // latitude at this latitude by the Coordinate factors. For example, 100 km is 100000 m
            // times the factor, then halved.
            double h = UNIT_SCALE[units] * size * xh / 2;
            double v = UNIT_SCALE[units] * size * yh / 2;
            point_ = new GeoPolyline();
            build(lon, lat, h, v);

        }

        public ScaleBar(double x, double y, double size, int units, int direction, int style, int resize)
        /**
         * position specified by relative position (x,y), scale is maximum
         */
        {
            xpos_ = x;
            ypos_ = y;
            maxSize_ = size;
            units_ = units;
            direction_ = direction;
            resize_ = resize;
            style_ = style;

            symbol_ = new TextSymbol(size + " " + UNITS[units]);
            point_ = new GeoPolyline();
            // format_ is set only by this constructor, and recalc relies on it for the label.
            format_ = NumberFormat.getInstance();

            // Without a region, no listener is added and no geometry is built.
            if (region_ != null)
            {
                region_.addPlotRegionListener(this);
                recalc();
            }
        }

        public Symbol getSymbol()
        {
            return symbol_;
        }

        public void recalc()
        // re-calc scale and position as extent resizes
        {
            // if no region, then no work to do
            if (region_ == null)
                return;

            // starting values
            int units = units_;
            double scale = 1;

            // convert center coord to geog position
            GeoExtent e = region_.getGeogExtent();
            // The fractions become a geographic point: ypos_ 0.1 on an extent from -40 to -30
            // gives latitude -39.
            double lat = e.getMinY() + (e.getMaxY() - e.getMinY()) * ypos_;
            double lon = e.getMinX() + (e.getMaxX() - e.getMinX()) * xpos_;
            // lat and lon now of desired point
            double yh = Coordinate.m2deglatitude(lat);
            double xh = Coordinate.m2deglongitude(lat);

            // set size (new scale and position if required)
            if (resize_ != SCALED)
            {
                // user wants to rescale on the fly
                double size;
                double xspan = e.getMaxX() - e.getMinX();
                // The target length is maxSize_ of the extent width; for example, 2 degrees wide
                // times 0.25 is 0.5 degrees.
                size = xspan * maxSize_; // size in degrees
                if (size <= 0)
                    // we are just starting up, don't know coords
                    return;

                size /= xh; // size in metres
                // A target shorter than one of the chosen unit switches to metres, so 900 m with
                // Nm is shown as metres.
                if (UNIT_SCALE[units] > size)
                    units = M;
                // size is span in appropriate units
                size /= UNIT_SCALE[units];
                // reduce size into range 1--10
                while (size < 1)
                {
                    size *= 10;
                    scale /= 10;
                }
                while (size > 10)
                {
                    size /= 10;
                    scale *= 10;
                }
                // After the two loops, size lies between 1 and 10 and scale holds the power of
                // ten. These two steps round down to a 1, 2 or 5 step that never exceeds the
                // target. Trace: 37000 m in km is 37; the loop gives 3.7 with scale 10; 3.7 is not
                // over 5 but is over 2, so scale becomes 20 and the bar shows 20 km.
                if (size > 5)
                {
                    size /= 5;
                    scale *= 5;
                }
                if (size > 2)
                {
                    size /= 2;
                    scale *= 2;
                }
            }
            else
                // scale is fixed by user
                scale = maxSize_;

            // These are half-lengths in degrees, as in the fixed constructor, using the units that
            // may have been switched above.
            double h = UNIT_SCALE[units] * scale * xh / 2;
            double v = UNIT_SCALE[units] * scale * yh / 2;
            // geometry now calculated

            // change labels
            symbol_.setText(format_.format(scale) + " " + UNITS[units]);

            // adjust the point and line for scale change
            build(lon, lat, h, v);
        }

        /**
         * Replaces this polyline's points with a closed rectangle one tenth as thick as its
         * half-length. It lies left of x for vertical bars and below y for horizontal ones. For
         * style_ of 2 or more it steps along the bar in style_ equal parts, adding two points per
         * inner division on alternating sides, so the rungs are joined in a zigzag; Tenths gives 9
         * rungs.
         */
        protected void build(double x, double y, double h, double v)
        {
            // Clearing npoints drops the old geometry so recalc can rebuild the same object in
            // place.
            npoints = 0;
            if (direction_ == VERTICAL)
            {
                addPoint(x, y + v);
                addPoint(x - h / 10, y + v);
                addPoint(x - h / 10, y - v);
                addPoint(x, y - v);
                addPoint(x, y + v);

                int hm = 0;
                double vp = y - v;
                for (int i = 1; i < style_; i++)
                {
                    vp = vp + 2 * v / style_;
                    addPoint(x - hm * h / 10, vp);
                    hm = 1 - hm;
                    addPoint(x - hm * h / 10, vp);
                }
            }
            else
            {
                addPoint(x + h, y);
                addPoint(x + h, y - v / 10);
                addPoint(x - h, y - v / 10);
                addPoint(x - h, y);
                addPoint(x + h, y);

                int vm = 0;
                double hp = x - h;
                for (int i = 1; i < style_; i++)
                {
                    hp = hp + 2 * h / style_;
                    addPoint(hp, y - vm * v / 10);
                    vm = 1 - vm;
                    addPoint(hp, y - vm * v / 10);
                }
            }

            // point_ is reset to the single centre point, which holds the label in getDataLayer.
            point_.npoints = 0;
            point_.addPoint(x, y);
        }

        /**
         * Puts the bar and its centre point in one layer. The bar's symbol slot is left null and
         * the point's slot holds the label, with one colour that defaults to black.
         */
        public DataLayer getDataLayer(Color colour)
        {
            if (colour == null)
                colour = Color.BLACK;

            GeoPolylineSet polys[] = new GeoPolylineSet[2];
            polys[0] = new GeoPolylineSet(this);
            polys[1] = new GeoPolylineSet(point_);

            Color colours[] = new Color[1];
            colours[0] = colour;

            Symbol symbols[] = new Symbol[2];
            symbols[1] = symbol_;

            return new GeogPolylineDataLayer(polys, colours, null, symbols);
        }

        public boolean equals(Object o)
        {
            // Equality is the GeoPolyline comparison; anything that is not a polyline is unequal.
            if (o instanceof GeoPolyline)
                return super.equals(o);
            else
                return false;
        }

        public void extentChanged(PlotRegionEvent e)
        // used by floating scale bars
        {
            recalc();
        }

        public void plotRegionEditable(PlotRegionEvent e)
        {
        }

        public void dataLayerAdded(PlotRegionEvent e)
        {
        }

        public void dataLayerRemoved(PlotRegionEvent e)
        {
        }

        public void dataLayerRaised(PlotRegionEvent e)
        {
        }

        public void dataLayerLowered(PlotRegionEvent e)
        {
        }

        public void dataLayerEvent(PlotRegionEvent e)
        {
        }
    }

    protected DataLayer loadDataSet(Properties selection, String sdataset)
    {
        // A name that is already loaded returns null, so repeating a selection adds nothing.
        if (hasDataSet(sdataset))
            return null;

        String prefix = ident_ + "." + sdataset + ".";

        // Missing keys fall back to the origin, a length of 100 km, black, horizontal, a fixed
        // place, a fixed size and style 0.
        double lat = getDouble(selection, prefix + "latitude", 0);
        double lon = getDouble(selection, prefix + "longitude", 0);
        double d = getDouble(selection, prefix + "scale", 100);
        int units = getInt(selection, prefix + "units", KM);
        Color colour = getColor(selection, prefix + "colour", Color.BLACK);
        boolean vertical = "vertical".equals(getString(selection, prefix + "direction"));
        boolean location = "floating".equals(getString(selection, prefix + "location"));
        boolean scaling = "floating".equals(getString(selection, prefix + "size"));
        int style = getInt(selection, prefix + "style", 0);

        ScaleBar sb;
        // For a floating bar, lat and lon are fractions, and d is either a fraction of the width
        // or a fixed length, depending on the size key.
        if (location)
        {
            // floating location
            sb = new ScaleBar(lon, lat, d, units, vertical ? VERTICAL : HORIZONTAL, style, scaling ? SCALING : SCALED);
        }
        else
        {
            // fixed location
            sb = new ScaleBar(lon, lat, d, units, vertical ? VERTICAL : HORIZONTAL, style);
        }

        DataLayer layer = sb.getDataLayer(colour);

        addDataSet(sdataset);
        // trackMap_ is shared, so writes to it hold its lock.
        synchronized (trackMap_)
        {
            trackMap_.put(sdataset, layer);
        }

        return layer;
    }

    public void setRegion(ProjectionPlotRegion region)
    {
        super.setRegion(region);
    }

    protected void removeDataSet(Object dataset, String sdataset)
    {
        // The listener is detached first, while the layer can still be looked up in trackMap_.
        unlisten(trackMap_.get(dataset));
        super.removeDataSet(dataset, sdataset);
    }

    public void removeAllDatasets()
    {
        synchronized (trackMap_)
        {
            // Each layer is detached under the lock before the parent clears the map.
            for (DataLayer layer : trackMap_.values())
                unlisten(layer);
        }
        super.removeAllDatasets();
    }

    /**
     * Asks a polyline layer for the polyline at a zeroed index pair. If that polyline is a plot
     * region listener, such as a floating ScaleBar, it is removed from region_ so a removed bar
     * stops rebuilding. Other layers, a null layer and a missing region are ignored.
     */
    protected void unlisten(DataLayer layer)
    {
        if (region_ != null && layer != null && layer instanceof GeogPolylineDataLayer)
        {
            GeogPolylineDataLayer plineLayer = (GeogPolylineDataLayer) layer;
            int linepoint[] = new int[2];
            GeoPolyline pline = plineLayer.getPolylineByIndex(linepoint);
            if (pline != null && pline instanceof PlotRegionListener)
                region_.removePlotRegionListener((PlotRegionListener) pline);
        }
    }
}
