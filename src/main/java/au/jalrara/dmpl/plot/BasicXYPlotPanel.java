package au.jalrara.dmpl.plot;

import java.util.logging.Level;
import java.util.logging.Logger;

import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;

/**
 * A ready-made x/y plot: one region with an x axis along the bottom and a y axis on the left,
 * both scaling to the data of the layers added.
 */
@SuppressWarnings("serial")
public class BasicXYPlotPanel extends PlotPanel
{
    /** Logger. */
    private static final Logger log__ = Logger.getLogger(BasicXYPlotPanel.class.getName());

    /** The y axis. */
    private final PlotAxis yAxis_ = new PlotAxis(0, 1, true);

    /** The view of the x axis. */
    private final StandardAxisView xView_;

    /** The view of the y axis. */
    private final StandardAxisView yView_;

    /** The region. */
    private final PlotRegion region_;

    /**
     * Create the plot.
     */
    public BasicXYPlotPanel()
    {
        // Only the y axis is kept in a field, for getDefaultYPlotAxis. The x axis is reached only
        // through its view and the region.
        final PlotAxis xAxis = new PlotAxis(0, 1, true);
        xView_ = new StandardAxisView(this, xAxis, 2, 2);
        yView_ = new StandardAxisView(this, yAxis_, 3, 1);
        region_ = new PlotRegion(xAxis, yAxis_);
        try
        {
            addPlotRegion(region_);
            addPlotAxisView(yView_, 0);
            addPlotAxisView(xView_, 3);
        }
        catch (PlotException pe)
        {
            // The constructor never throws. If adding a part fails, the panel is left without the
            // rest, and only this log shows it.
            log__.log(Level.WARNING, "Unexpected problem building plot", pe);
        }
    }

    /**
     * Set the title of the x axis.
     *
     * @param title the title
     */
    public void setXAxisTitle(String title)
    {
        xView_.setTitle(title);
    }

    /**
     * Set the title of the y axis.
     *
     * @param title the title
     */
    public void setYAxisTitle(String title)
    {
        yView_.setTitle(title);
    }

    /**
     * The y axis.
     *
     * @return the axis
     */
    public PlotAxis getDefaultYPlotAxis()
    {
        return yAxis_;
    }

    /**
     * Add a layer to the plot's region.
     *
     * @param layer the layer
     * @throws PlotException if the layer is null
     */
    public void addDataLayer(DataLayer layer) throws PlotException
    {
        // There is only one region, so every layer shares both axes.
        region_.addDataLayer(layer);
    }
}
