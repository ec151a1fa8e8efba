/*
 * Provides a Swing panel that loads swath summary files (.inf, .info, .sinf) and .mb-1 datalists
 * onto a map plot. It filters them by geographic bounds, time window, keywords, minimum speed and
 * straightness, and lets the user select, list, save and convert them. loadPressed turns the
 * filter controls into a Properties selection and runs loadData on a background thread.
 * loadDataSet builds a layer for one dataset of such a selection and stores it in trackMap_, and
 * the table model, timeline, selection and export actions all read that map. The selection lives
 * in selected_ and is drawn through selectLayer_. select_ is only created in getDisplay, and the
 * constructor's data listener uses it, so getDisplay has to be called before any data is fired.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.PolygonDataLayer;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.echo.data.es60.ES60LineInfo;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.TimeRangeModel;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

/**
 * A DataLoader for Swath .inf files.
 */
public class SwathInfoLoader extends AbstractDataLoader
{
    private static final long serialVersionUID =1;

    /**
     * Directory the load chooser opens in. It comes from the mountpoint system property,
     * initialise, setDirectory, or the parent of the first file loaded. Being transient, it is not
     * kept when the panel is serialised.
     */
    protected transient File lastPath_;
    /**
     * Swath currently shown in the detail display, updated by the data listener registered in the
     * constructor. The Show Track, Load data and Zoom buttons act on it, and it is null until a
     * swath has been fired.
     */
    protected transient SwathInfo displayed_;

    /**
     * Swaths picked with the Select button or the per-swath Select checkbox. They are drawn as
     * polyline set 0 of selectLayer_, and their non-null track lines as set 1.
     */
    protected Vector<SwathInfo> selected_;
    /**
     * Toggle model shared by every Select checkbox that getDisplay builds. The first getDisplay
     * call creates it, and later calls reuse it so all checkboxes show the same state.
     */
    protected ButtonModel select_;
    /**
     * Layer that draws the selection. selectPressed or select puts it into trackMap_ under the key
     * "Your selections" when it is not already there.
     */
    protected GeogPolylineDataLayer selectLayer_;

    /**
     * When checked, SwathInfo.getInfo is asked for processed lines; when unchecked, loadDataSet
     * drops swaths whose data file is a directory or a .mb-1 datalist.
     */
    protected JCheckBox processed_;
    protected JCheckBox directories_;
    /**
     * Filter start and end times. The time filter can only be switched on (timeActive_ enabled)
     * while start is strictly before end.
     */
    protected SpinnerDateModel startTime_;
    protected SpinnerDateModel endTime_;
    /**
     * Time span shown by the timeline and covered by the sliders. loadDataSet widens it to cover
     * loaded swaths, and the listeners widen it to include the filter times. The zoom and
     * remove-all buttons reset it.
     */
    protected SpinnerDateModel startTimeRange_;
    protected SpinnerDateModel endTimeRange_;
    protected TimeLine timeline_;
    protected JTextField keyword_;
    protected DoubleSpinner minSpeed_;
    protected DoubleSpinner straightness_;
    /**
     * Radio buttons deciding whether the bounds and time filters apply. Each group's Inactive
     * button starts selected, so both filters are off until the user turns them on.
     */
    protected JRadioButton boundsActive_;
    protected JRadioButton timeActive_;

    /**
     * Choosers are created lazily and then kept, so each dialog reopens at its last directory and
     * selection.
     */
    protected JFileChooser saveFileChooser_;
    protected JFileChooser convertFileChooser_;
    protected JFileChooser loadChooser_;


    /**
     * Builds the filter controls, timeline, dataset table and buttons, and wires listeners that
     * keep them consistent. It then lays everything out in one scrolling column.
     */
    public SwathInfoLoader()
    {
        // Remembers the swath shown in the detail display, accepting either a SwathInfo or a
        // TrackLine, which is mapped back to its SwathInfo. It then sets the shared Select
        // checkbox to whether that swath is in the selection. Any other object leaves displayed_
        // unchanged but still refreshes the checkbox.
        addDataListener(new DataListener()
                        {
                            public void receive(Object o)
                            {
                                if (o instanceof SwathInfo)
                                    displayed_ =(SwathInfo)o;
                                if (o instanceof SwathInfo.TrackLine)
                                    displayed_ =((SwathInfo.TrackLine)o).getInfo();
                                select_.setSelected(selected_.contains(displayed_));
                            }
                        }
                       );

        // Default colour of the main swath lines. loadDataSet puts it first in each new layer's
        // colour array, and the table falls back to it when a colour can't be read.
        colour_ =Color.PINK;

        tabName_ ="Swaths";
        tabTooltip_ ="swath survey lines";

        // Without a mountpoint property, lastPath_ stays null and the load chooser starts in
        // JFileChooser's default directory.
        String mountpoint =System.getProperty("mountpoint");
        if (mountpoint !=null)
            lastPath_ =new File(mountpoint);

        selected_ =new Vector<SwathInfo>();
        selectLayer_ =new GeogPolylineDataLayer();
        // Colours go by polyline set index: set 0 (the selected swaths) is red and set 1 (their
        // track lines) is green.
        selectLayer_.setColours(new Color[]{Color.RED, Color.GREEN, Color.YELLOW});

        // The spinners west_, east_, south_ and north_ are used right after this call, so this
        // pane has to be built first.
        JComponent boundPane =initBoundsPane();
        boundPane.setBorder(new TitledBorder("Geographic bounds"));
        boundPane.setMaximumSize(new Dimension(Short.MAX_VALUE, boundPane.getPreferredSize().height));

        // Re-checks the bounds on every spinner change, so Active stays enabled only while south
        // is below north.
        ChangeListener checkBounds =new ChangeListener()
                                    {
                                        public void stateChanged(ChangeEvent e)
                                        {
                                            checkBounds();
                                        }
                                    };
        west_.addChangeListener(checkBounds);
        east_.addChangeListener(checkBounds);
        south_.addChangeListener(checkBounds);
        north_.addChangeListener(checkBounds);

        ButtonGroup boundsGroup =new ButtonGroup();
        boundsActive_ =new JRadioButton("Active");
        boundsGroup.add(boundsActive_);
        JRadioButton boundsInactive =new JRadioButton("Inactive");
        boundsInactive.setSelected(true);
        boundsGroup.add(boundsInactive);

        // The end spinner is built before the start spinner so the start spinner can forward its
        // TimeZone property changes to it, keeping both in the same zone.
        TimestampSpinner endDate =new TimestampSpinner(31);
        endDate.setToolTipText("Ignore data after this time");
        endTime_ =endDate.getModel();
        endDate.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        TimestampSpinner startDate =new TimestampSpinner(159);
        startDate.setToolTipText("Ignore data before this time");
        startTime_ =startDate.getModel();
        startDate.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        startDate.addPropertyChangeListener("TimeZone", endDate); // sync time zone properties
        // Re-checks the time order on every start or end change, so Active is enabled only for a
        // forward range.
        ChangeListener checkTime =new ChangeListener()
                                  {
                                      public void stateChanged(ChangeEvent e)
                                      {
                                          checkDateRange();
                                      }
                                  };
        startTime_.addChangeListener(checkTime);
        endTime_.addChangeListener(checkTime);

        // The timeline range starts one spinner step before the start time and one step after the
        // end time. Its own step unit is a day.
        startTimeRange_ =new SpinnerDateModel((Date)startTime_.getPreviousValue(), null, null,
                                              Calendar.DAY_OF_MONTH);
        endTimeRange_ =new SpinnerDateModel((Date)endTime_.getNextValue(), null, null, Calendar.DAY_OF_MONTH);

        // Each slider's model is given the shared timeline range and one of the two filter times.
        JSlider startSlider =new JSlider(new TimeRangeModel(startTimeRange_, endTimeRange_, startTime_));

        JSlider endSlider =new JSlider(new TimeRangeModel(startTimeRange_, endTimeRange_, endTime_));

        // If the start time moves before the visible range, the range start follows it so the
        // timeline and sliders still include it.
        startTime_.addChangeListener( // keep the range in synch with the time
                new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        Date start =startTime_.getDate();
                        if (start.before(startTimeRange_.getDate()))
                        {
                            startTimeRange_.setValue(start);
                            startTime_.setValue(start);
                        }
                    }
                }
                );
        // The same rule for the end: an end time past the visible range pushes the range end out
        // to it.
        endTime_.addChangeListener( // keep the range in synch with the time
                new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        Date end =endTime_.getDate();
                        if (end.after(endTimeRange_.getDate()))
                        {
                            endTimeRange_.setValue(end);
                            endTime_.setValue(end);
                        }
                    }
                }
                );

        // Clicking the timeline fires the first swath whose time span contains the clicked time,
        // or null if none does. Null leaves displayed_ as it was.
        timeline_ =new TimeLine();
        timeline_.addMouseListener(
                new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent me)
                    {
                        fireData(timeline_.first(me.getPoint()));
                    }
                }
                );

        // Repaints when either end of the visible range changes, because paint maps times to
        // pixels from that range.
        startTimeRange_.addChangeListener(
                new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        timeline_.repaint();
                    }
                }
                );
        endTimeRange_.addChangeListener(
                new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        timeline_.repaint();
                    }
                }
                );

        // Resets the visible range to one spinner step outside the current filter times, zooming
        // the strip onto the filter window.
        JButton timeZoom =new JButton(GUIUtilities.getImageIcon("zoom_in.gif", "Zoom"));
        timeZoom.setMargin(new Insets(0, 0, 0, 0));
        timeZoom.setToolTipText("Zoom the timeline to the start and end dates");
        timeZoom.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        startTimeRange_.setValue(startTime_.getPreviousValue());
                        endTimeRange_.setValue(endTime_.getNextValue());
                    }
                }
                );

        ButtonGroup timeGroup =new ButtonGroup();
        timeActive_ =new JRadioButton("Active");
        timeGroup.add(timeActive_);
        JRadioButton timeInactive =new JRadioButton("Inactive");
        timeInactive.setSelected(true);
        timeGroup.add(timeInactive);

        // Every reader trims this text, so the initial single space counts as no keyword.
        keyword_ =new JTextField(" ");
        keyword_.setToolTipText("Keywords (comma separated), such as vessel name, which must be "+
                                "in the .inf file for inclusion");
        keyword_.setMaximumSize(new Dimension(Short.MAX_VALUE, keyword_.getPreferredSize().height));

        // Only values above 0.0 filter anything, so the initial 0.0 disables the speed test.
        minSpeed_ =new DoubleSpinner(0.0, 3, "Minimum average speed to include (kn)", 1);
        minSpeed_.setMaximumSize(new Dimension(Short.MAX_VALUE, minSpeed_.getPreferredSize().height));
        // Straightness is the start-to-end distance divided by track length. A track of length 10
        // whose ends are 8 apart scores 0.8 and passes a threshold of 0.75. A threshold of zero
        // disables the test.
        straightness_ =new DoubleSpinner(0.0, 3, "> straightness index (0 - 1) = distance(start - "+
                "end) / tracklength [0=loop, 1=straight (great circle)]", 2);
        straightness_.setMaximumSize(new Dimension(Short.MAX_VALUE,
                                                   straightness_.getPreferredSize().height));

        TrackMapTableModel table =new InfTableModel();
        datasetTable_ =initDatasetTable(table);
        // Repaints the timeline whenever the dataset table model reports a change.
        table.addTableModelListener(
                new TableModelListener()
                {
                    public void tableChanged(TableModelEvent e)
                    {
                        timeline_.repaint();
                    }
                }
                );
        JComponent datasetPane =new JScrollPane(datasetTable_);
        datasetPane.setPreferredSize(new Dimension(200, 200));

        loadButton_ =initLoadButton();
        removeDatasetButton_ =initRemoveDatasetButton();
        removeAllButton_ =initRemoveAllButton();
        cancelButton_ =initCancelButton();

        // Remove all also resets the visible time range to the filter times plus one step on each
        // side.
        removeAllButton_.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        startTimeRange_.setValue(startTime_.getPreviousValue());
                        endTimeRange_.setValue(endTime_.getNextValue());
                    }
                }
                );

        // Off by default, so directories and datalists are left out unless the user asks for them.
        directories_ =new JCheckBox("Include datalists and directories");
        directories_.setToolTipText("Display summary information for datalists and directories.");
        directories_.setSelected(false);

        processed_ =new JCheckBox("Prefer processed lines");
        processed_.setToolTipText("Don't display unprocessed line if processed is available");
        processed_.setSelected(true);

        JButton selectButton =new JButton("Select");
        selectButton.setToolTipText("Select the swath files from selected layers which "+
                "match current bounds, times and keywords");
        selectButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        selectPressed();
                    }
                }
                );

        JButton viewButton =new JButton("View");
        viewButton.setToolTipText("View the names of the swath files in the selected layers");
        viewButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        viewPressed();
                    }
                }
                );

        JButton saveButton =new JButton("Save");
        saveButton.setToolTipText("Save the names of the swath files in the selected "+
                                  "layers to a text file");
        saveButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        savePressed();
                    }
                }
                );

        // The layout runs top to bottom: bounds and their switch, start and end spinners,
        // timeline, sliders, time switch, keyword, speed and straightness fields, the two
        // checkboxes, then the dataset table and the button column.
        Box boundAPane =new Box(BoxLayout.LINE_AXIS);
        boundAPane.add(boundsActive_);
        boundAPane.add(boundsInactive);
        boundAPane.add(Box.createHorizontalGlue());

        JPanel timePane =new JPanel(new GridLayout(1, 1));
        timePane.add(timeline_);
        timePane.setBorder(new EmptyBorder(0, 7, 0, 7));
        Box timeAPane =new Box(BoxLayout.LINE_AXIS);
        timeAPane.add(timeActive_);
        timeAPane.add(timeInactive);
        timeAPane.add(Box.createHorizontalGlue());
        timeAPane.add(timeZoom);

        Box keyPane =new Box(BoxLayout.LINE_AXIS);
        keyPane.add(new JLabel("Keywords:"));
        keyPane.add(keyword_);

        Box speedPane =new Box(BoxLayout.LINE_AXIS);
        speedPane.add(new JLabel("Min speed:"));
        speedPane.add(minSpeed_);

        Box straightPane =new Box(BoxLayout.LINE_AXIS);
        straightPane.add(new JLabel("Straightness:"));
        straightPane.add(straightness_);

        Box dirPane =new Box(BoxLayout.LINE_AXIS);
        dirPane.add(directories_);
        dirPane.add(Box.createHorizontalGlue());

        Box procPane =new Box(BoxLayout.LINE_AXIS);
        procPane.add(processed_);
        procPane.add(Box.createHorizontalGlue());

        Box buttonPane =new Box(BoxLayout.Y_AXIS);
        buttonPane.add(new CenteredBox(selectButton));
        buttonPane.add(new CenteredBox(viewButton));
        buttonPane.add(new CenteredBox(saveButton));
        buttonPane.add(new CenteredBox(loadButton_));
        buttonPane.add(new CenteredBox(cancelButton_));
        buttonPane.add(new CenteredBox(removeDatasetButton_));
        buttonPane.add(new CenteredBox(removeAllButton_));
        nostretch(buttonPane);

        Box topPane =new Box(BoxLayout.Y_AXIS);
        topPane.add(boundPane);
        topPane.add(boundAPane);
        topPane.add(startDate);
        topPane.add(endDate);
        topPane.add(timePane);
        topPane.add(startSlider);
        topPane.add(endSlider);
        topPane.add(timeAPane);
        topPane.add(keyPane);
        topPane.add(speedPane);
        topPane.add(straightPane);
        topPane.add(dirPane);
        topPane.add(procPane);
        nostretch(topPane);

        Box mainPane =new Box(BoxLayout.Y_AXIS);
        mainPane.add(topPane);
        mainPane.add(datasetPane);
        mainPane.add(buttonPane);

        setLayout(new GridLayout(1, 1));
        add(new JScrollPane(mainPane));

    }

    /**
     * Enables the time Active button only when start is strictly before end. Disabling it does not
     * change which radio button is selected, so the filtering code checks start before end again
     * itself.
     */
    protected void checkDateRange()
    {
        boolean valid =startTime_.getDate().before(endTime_.getDate());
        timeActive_.setEnabled(valid);
    }

    /**
     * Only the latitude order is checked here. selectPressed and loadPressed also require west and
     * east to differ before applying bounds.
     */
    protected void checkBounds()
    {
        boolean valid =south_.getValue() < north_.getValue();
        boundsActive_.setEnabled(valid);
    }

    /**
     * Snapshots the filter controls as Properties, keyed by ident_, a dataset name built as
     * north/south/west/east, and the field name. For example, north -30, south -40, west 110, east
     * 120 gives the name "-30.0/-40.0/110.0/120.0". Bounds are stored whatever the bounds switch
     * says, and no path key is written.
     */
    protected Properties getUserSelection()
    {
        SimpleDateFormat timeFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        double north =north_.getValue();
        double south =south_.getValue();
        double east =east_.getValue();
        double west =west_.getValue();
        String dataset =north + "/" + south + "/" + west + "/" + east;
        String prefix =ident_ + "." + dataset + ".";
        Date start =startTime_.getDate();
        Date end =endTime_.getDate();
        String keyword =keyword_.getText().trim();
        double minSpeed =minSpeed_.getValue();
        double straight =straightness_.getValue();

        Properties retval =new Properties();
        retval.setProperty(ident_ + ".datasets", dataset);
        retval.setProperty(prefix + "north", "" + north);
        retval.setProperty(prefix + "south", "" + south);
        retval.setProperty(prefix + "east", "" + east);
        retval.setProperty(prefix + "west", "" + west);
        retval.setProperty(prefix + "processed", "" + processed_.isSelected());
        retval.setProperty(prefix + "directories", "" + directories_.isSelected());
        // Times are written only for a forward range, and keyword, minspeed and straight only when
        // they would filter something. An absent key therefore reads back as its no-filter
        // default.
        if (start.before(end))
        {
            retval.setProperty(prefix + "start", timeFormat.format(start));
            retval.setProperty(prefix + "end", timeFormat.format(end));
        }
        if (!"".equals(keyword))
            retval.setProperty(prefix + "keyword", keyword);
        if (minSpeed >0.0)
            retval.setProperty(prefix + "minspeed", "" + minSpeed);
        if (straight >0.0)
            retval.setProperty(prefix + "straight", "" + straight);

        return retval;
    }

    /**
     * Returns the trackMap_ keys for the selected table rows, or every key when no row is
     * selected. Row i maps to the i-th element of trackMap_.keySet(), so the table has to list
     * layers in the map's iteration order.
     */
    protected Object[] getSelectedLayers()
    {
        int[] rows =datasetTable_.getSelectedRows();
        Object[] keys =trackMap_.keySet().toArray();
        Object[] layers;
        if (rows.length ==0)
        {
            layers =keys;
        }
        else
        {
            layers =new Object[rows.length];
            for (int i =0; i < rows.length; i++)
                layers[i] =keys[rows[i]];
        }
        return layers;    // if none selected, return all
    }

    /**
     * Adds every swath in the chosen layers that passes the active filters to selected_, then
     * redraws selectLayer_. If selectLayer_ is not in trackMap_, the old selection is cleared
     * first. Otherwise new matches build on the previous selection.
     */
    protected void selectPressed()
    {
        if (!trackMap_.containsValue(selectLayer_))
            selected_.removeAllElements();
        Object[] layers =getSelectedLayers();
        // This only returns when trackMap_ is empty, because getSelectedLayers falls back to all
        // keys when no row is selected.
        if (layers.length ==0)
            return;    // after getting all (if none selected)

        double north =north_.getValue();
        double south =south_.getValue();
        double east =east_.getValue();
        double west =west_.getValue();
        GeoBounds bounds =null;
        // Inactive or invalid bounds and times become null before they reach the overlap test.
        if ((west !=east) && (south <north) && boundsActive_.isSelected())
            bounds =new GeoBounds(west, east, south, north);

        Date start =startTime_.getDate();
        Date end =endTime_.getDate();
        if (!start.before(end) || !timeActive_.isSelected())
        {
            start =null;
            end =null;
        }
        String keywords =keyword_.getText().trim();
        double minSpeed =minSpeed_.getValue();
        double straight =straightness_.getValue();

        // Each layer's set 0 holds the swath records. The cast expects every trackMap_ value to be
        // a GeogPolylineDataLayer, and that includes selectLayer_ when its row is chosen.
        for (Object layer : layers)
        {
            GeogPolylineDataLayer dlayer =(GeogPolylineDataLayer)trackMap_.get(layer);
            GeoPolylineSet set =dlayer.getPolylineSet(0);
            for (int j =0; j < set.numberPolylines(); j++)
            {
                GeoPolyline line =set.getPolyline(j);
                if (line instanceof SwathInfo)
                {
                    SwathInfo info =(SwathInfo)line;
                    if (info.overlaps(bounds, start, end, keywords))
                    {
                        // Vector.contains compares with equals, so a swath already selected is not
                        // added twice. Speed must strictly exceed the minimum: with 4.0, a 4.5 kn
                        // swath is kept and a 4.0 kn swath is not. Straightness must likewise
                        // exceed its threshold, and a zero threshold skips each test.
                        if (!selected_.contains(info))
                            if (!(minSpeed >0.0) || (minSpeed < info.getSpeedKnots()))
                                if (!(straight >0.0) || (straight <
                                                                 (Coordinate.distance(info.getStart(),
                                                                                      info.getEnd()) /
                                    info.getTrackLength())))
                                    selected_.add(info);
                    }
                }
            }
        }
        // Rebuilds both sets from the whole selection, so earlier and new picks are drawn
        // together. Set 0 holds the swaths and set 1 their non-null track lines.
        Vector<GeoPolyline> tracks =new Vector<GeoPolyline>();
        for (SwathInfo swath : selected_)
        {
            GeoPolyline track =swath.getTrackLine();
            if (track !=null)
                tracks.add(track);
        }
        GeoPolylineSet[] polylines =new GeoPolylineSet[2];
        polylines[0] =new GeoPolylineSet(selected_);
        polylines[1] =new GeoPolylineSet(tracks);
        selectLayer_.setPolylineSets(polylines);
        selectLayer_.markAsDirty();

        // The layer joins the map only when something was selected, so a Select press that matches
        // nothing adds no row.
        if (!trackMap_.containsValue(selectLayer_) && !selected_.isEmpty())
            trackMap_.put("Your selections", selectLayer_);
    }

    /**
     * Writes one line per swath record (its toString) from set 0 of each chosen layer to a
     * user-chosen text file, replacing its contents. initialise may already have created the
     * chooser with a preselected file. I/O errors are only printed to standard error.
     */
    protected void savePressed()
    {
        Object[] layers =getSelectedLayers();
        if (layers.length ==0)
            return;    // after getting all (if none selected)

        if (saveFileChooser_ ==null)
        {
            saveFileChooser_ =new JFileChooser();
            saveFileChooser_.setDialogTitle("Select save file");
        }
        int returnVal =saveFileChooser_.showSaveDialog(this);
        if (returnVal ==JFileChooser.APPROVE_OPTION)
        {
            File selection =saveFileChooser_.getSelectedFile();
            try
            {
                PrintWriter out =new PrintWriter(new BufferedWriter(new FileWriter(selection)));
                for (Object layer : layers)
                {
                    GeogPolylineDataLayer dlayer =(GeogPolylineDataLayer)trackMap_.get(layer);
                    GeoPolylineSet set =dlayer.getPolylineSet(0);
                    for (int j =0; j < set.numberPolylines(); j++)
                    {
                        out.println(set.getPolyline(j).toString());
                    }
                }
                out.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Opens a window listing each swath in the chosen layers with its extent as
     * x/x+width/y/y+height, to five decimals. An extent at x 110 with width 0.5 prints
     * 110.00000/110.50000. The layers array is final, so both convert buttons act on the layers
     * chosen when View was pressed, not on the table's later selection.
     */
    protected void viewPressed()
    {
        final Object[] layers =getSelectedLayers();
        if (layers.length ==0)
            return;    // after getting all (if none selected)

        NumberFormat format =NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(5);
        format.setMinimumFractionDigits(5);
        String list ="";
        String title ="";
        for (Object layer : layers)
        {
            // The window title is the chosen layer keys joined with two spaces.
            title +=(layer + "  ");
            GeogPolylineDataLayer dlayer =(GeogPolylineDataLayer)trackMap_.get(layer);
            GeoPolylineSet set =dlayer.getPolylineSet(0);
            for (int j =0; j < set.numberPolylines(); j++)
            {
                GeoPolyline line =set.getPolyline(j);
                GeoExtent extent =line.getExtent();
                list +=(line.toString() + "  -  " + format.format(extent.x) + "/" +
                        format.format(extent.x + extent.width) + "/" + format.format(extent.y) + "/" +
                        format.format(extent.y + extent.height) + "\n");
            }
        }
        JButton convert =new JButton("Generate navigation file");
        convert.setToolTipText("Generate .gps.csv file and datalist from raw files using GPS time");
        convert.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        convert(layers);
                    }
                }
                );
        JPanel buttonPane =new JPanel(new FlowLayout());
        buttonPane.add(convert);
        JButton motion =new JButton("Generate IMOS processing files");
        motion.setToolTipText(
            "Generate .gps.csv .roll.csv and .pitch.csv files and datalist from ES60 raw "+
            "files using PC time");
        motion.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        convertMotion(layers);
                    }
                }
                );
        buttonPane.add(motion);

        JTextArea text =new JTextArea(list);
        JPanel content =new JPanel(new BorderLayout());
        JScrollPane scroll =new JScrollPane(text);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttonPane, BorderLayout.SOUTH);
        JFrame frame =new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(content);
        frame.pack();
        frame.setSize(500, 500);
        frame.setVisible(true);
    }

    /**
     * Lazily builds one chooser shared by both conversions. It has a case-insensitive .gps.csv
     * filter and an OutputSettings accessory holding the conversion options, and that accessory
     * keeps its values between runs. On first creation it starts at the save chooser's last file,
     * if that chooser exists.
     */
    protected JFileChooser getConvertChooser()
    {
        if (convertFileChooser_ ==null)
        {
            convertFileChooser_ =new JFileChooser();
            convertFileChooser_.setDialogTitle("GPS CSV File to save");
            convertFileChooser_.addChoosableFileFilter(
                new FileFilter()
                {
                    public boolean accept(File f)
                    {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".gps.csv"))
                            return true;

                        return false;
                    }

                    public String getDescription()
                    {
                        return "*.gps.csv GPS CSV file";
                    }
                }
                );
            convertFileChooser_.setAccessory(new OutputSettings());
            if (saveFileChooser_ !=null)
                convertFileChooser_.setSelectedFile(saveFileChooser_.getSelectedFile());
        }
        return convertFileChooser_;
    }

    /**
     * Collects every swath from the given layers into a TreeSet ordered by SwathInfo's natural
     * ordering, which needs SwathInfo to be Comparable and keeps one of any records that compare
     * equal. It asks for an output file and runs ES60LineInfo.writeMotion on a background thread.
     * Keys missing from trackMap_ are skipped, and set 0 entries are cast to SwathInfo.
     */
    public void convertMotion(Object[] layers)
    {
        TreeSet<SwathInfo> filelist =new TreeSet<SwathInfo>();
        for (Object layer : layers)
        {
            GeogPolylineDataLayer dlayer =(GeogPolylineDataLayer)trackMap_.get(layer);
            if (dlayer !=null)
            {
                GeoPolylineSet set =dlayer.getPolylineSet(0);
                for (int j =0; j < set.numberPolylines(); j++)
                {
                    filelist.add((SwathInfo)set.getPolyline(j));
                }
            }
        }
        if (filelist.size() ==0)
            return;

        final File[] files =new File[filelist.size()];
        int i =0;
        for (SwathInfo line : filelist)
        {
            // Each swath's toString becomes the file path handed to the writer.
            files[i++] =new File(line.toString());
        }

        JFileChooser chooser =getConvertChooser();
        if (chooser.showSaveDialog(this) !=JFileChooser.APPROVE_OPTION)
            return;
        final File out =chooser.getSelectedFile();
        final ES60LineInfoUI.ProgressUI progress =new ES60LineInfoUI.ProgressUI(1);
        progress.setText(out.getPath());
        final OutputSettings setting =(OutputSettings)chooser.getAccessory();
        // Spinner values in seconds become whole milliseconds, truncated: 10.0 s gives 10000 and
        // 2.5 s gives 2500.
        final int interpolate =(int)(setting.interpolation.getValue() * 1000);
        final int resolution =(int)(setting.resolution.getValue() * 1000);
        // All options are read on the calling thread before the worker starts, so later edits to
        // the accessory do not affect a running job.
        final boolean nmea =setting.nmea.isSelected();
        final boolean mru0 =setting.mru0.isSelected();
        final boolean powp =setting.powp.isSelected();
        final boolean powt =setting.powt.isSelected();
        // The write runs off the event thread. Any Exception is reported in a dialog, and the
        // progress window is marked finished after either outcome.
        Thread t =new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            ES60LineInfo.writeMotion(files, out, interpolate, resolution, nmea,
                                                     mru0, powp, powt, progress);
                            JOptionPane.showMessageDialog(SwathInfoLoader.this, out + " saved",
                                                          "Save complete", JOptionPane.INFORMATION_MESSAGE);
                        }
                        catch (Exception e)
                        {
                            JOptionPane.showMessageDialog(SwathInfoLoader.this, out + " save failed:\n" + e,
                                                          "Save failed!", JOptionPane.ERROR_MESSAGE);
                        }
                        progress.setFinished();
                    }
                }, "Write motion " + out.getName()
                                  );
        t.start();
    }

    /**
     * Writes a GPS track file from the swaths in the given layers, optionally with a text file
     * listing their paths. Swaths are ordered by start point through the comparator below, and
     * swaths with a null start sort last. Two swaths whose start points compare equal count as
     * one, and only the first is kept.
     */
    public void convert(Object[] layers)
    {
        Comparator<SwathInfo> compare =
            new Comparator<SwathInfo>()
            {
                public int compare(SwathInfo o1, SwathInfo o2)
                {
                    TrackPoint tp1 =o1.getStart();
                    TrackPoint tp2 =o2.getStart();
                    if (tp1 ==null)
                        return 1;
                    if (tp2 ==null)
                        return -1;
                    return tp1.compareTo(tp2);
                }
            };
        TreeSet<SwathInfo> filelist =new TreeSet<SwathInfo>(compare);
        for (Object layer : layers)
        {
            GeogPolylineDataLayer dlayer =(GeogPolylineDataLayer)trackMap_.get(layer);
            GeoPolylineSet set =dlayer.getPolylineSet(0);
            for (int j =0; j < set.numberPolylines(); j++)
            {
                filelist.add((SwathInfo)set.getPolyline(j));
            }
        }
        if (filelist.size() ==0)
            return;

        final File[] files =new File[filelist.size()];
        int i =0;
        for (SwathInfo line : filelist)
        {
            files[i++] =new File(line.toString());
        }

        JFileChooser chooser =getConvertChooser();
        if (chooser.showSaveDialog(this) !=JFileChooser.APPROVE_OPTION)
            return;
        File chosen =chooser.getSelectedFile();
        // A name with no dot gets .gps.csv appended, so "survey" becomes "survey.gps.csv".
        if (!chosen.getName().contains("."))
            chosen =new File(chosen.getAbsolutePath() + ".gps.csv");
        final File out =chosen;

        // Derives the default list name by stripping .gps.csv, then .csv, then _gps (ignoring
        // case), and adds _data_files.txt if no dot remains. For example, "leg2_gps.gps.csv"
        // becomes "leg2_gps", then "leg2", then "leg2_data_files.txt". "a.b.csv" becomes "a.b",
        // which keeps its dot and gets no suffix.
        String name =out.getName();
        if (name.toLowerCase().endsWith(".gps.csv"))
            name =name.substring(0, name.length() - 8);
        if (name.toLowerCase().endsWith(".csv"))
            name =name.substring(0, name.length() - 4);
        if (name.toLowerCase().endsWith("_gps"))
            name =name.substring(0, name.length() - 4);
        if (name.indexOf('.') <0)
            name +="_data_files.txt";

        // These are the same seconds-to-milliseconds conversions as in convertMotion. The motion
        // checkboxes are not used here.
        OutputSettings setting =(OutputSettings)chooser.getAccessory();
        final int interpolate =(int)(setting.interpolation.getValue() * 1000);
        final int resolution =(int)(setting.resolution.getValue() * 1000);

        try
        {
            JFileChooser listChooser =new JFileChooser();
            listChooser.setDialogTitle("Save file list");
            listChooser.setSelectedFile(new File(out.getParentFile(), name));

            // Cancelling the list dialog skips the list but still writes the GPS file.
            if (listChooser.showSaveDialog(this) ==JFileChooser.APPROVE_OPTION)
            {
                File listFile =listChooser.getSelectedFile();
                // If the list path equals the GPS path, the whole conversion stops, including the
                // GPS file.
                if (listFile.equals(chosen))
                {
                    JOptionPane.showMessageDialog(this,
                                                  "Same file chosen for both GPS data and file list",
                                                  "Duplicate File", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (listFile.isFile())
                    listFile.delete();

                PrintStream list =new PrintStream(new BufferedOutputStream(
                        new FileOutputStream(listFile.getAbsolutePath())));
                // Each data file's absolute path goes on its own line, in the comparator's
                // start-point order.
                for (File dfile : files)
                {
                    list.println(dfile.getAbsolutePath());
                }
                list.close();
            }

            final ES60LineInfoUI.ProgressUI progress =new ES60LineInfoUI.ProgressUI(1);
            progress.setText(out.getPath());
            Thread t =new Thread(
                    new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                ES60LineInfo.writeTrack(files, out, interpolate, resolution, progress);
                                JOptionPane.showMessageDialog(SwathInfoLoader.this, out + " saved",
                                                              "Save complete",
                                                              JOptionPane.INFORMATION_MESSAGE);
                            }
                            catch (Exception e)
                            {
                                JOptionPane.showMessageDialog(SwathInfoLoader.this,
                                                              out + " save failed:\n" + e, "Save failed!",
                                                              JOptionPane.ERROR_MESSAGE);
                            }
                            progress.setFinished();
                        }
                    }, "Write " + out.getName()
                                      );
            t.start();
        }
        catch (FileNotFoundException ioe)
        {
            JOptionPane.showMessageDialog(this, ioe, "Could not save file", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Applies the shared Select checkbox to displayed_: checking adds it if absent and unchecking
     * removes it. The layer is rebuilt only when the selection actually changed. That keeps the
     * data listener's setSelected calls, which reach here through the item listener, from
     * redrawing when nothing changed.
     */
    public void select()
    {
        if (displayed_ ==null)
            return;

        if (selected_ ==null)
            selected_ =new Vector<SwathInfo>();

        boolean change;
        if (select_.isSelected())
        {
            change =!selected_.contains(displayed_);
            if (change)
                selected_.add(displayed_);
        }
        else
            change =selected_.remove(displayed_);

        if (change)
        {
            Vector<GeoPolyline> tracks =new Vector<GeoPolyline>();
            for (SwathInfo swath : selected_)
            {
                GeoPolyline track =swath.getTrackLine();
                if (track !=null)
                    tracks.add(track);
            }
            GeoPolylineSet[] polylines =new GeoPolylineSet[2];
            polylines[0] =new GeoPolylineSet(selected_);
            polylines[1] =new GeoPolylineSet(tracks);
            selectLayer_.setPolylineSets(polylines);
            selectLayer_.markAsDirty();

            // Unlike selectPressed, this adds the layer to the map even when the change left the
            // selection empty.
            if (!trackMap_.containsValue(selectLayer_))
                trackMap_.put("Your selections", selectLayer_);
        }
    }

    /**
     * Lists the selection in a new window, sorted by start time, with swaths that have no start
     * point last. Each entry is the swath's toString in double quotes. Only a copy is sorted, so
     * the order of selected_ and of selectLayer_'s sets stays as it was.
     */
    public void showSelected()
    {
        if (selected_ ==null)
            return;

        Vector<SwathInfo> sorted =new Vector<SwathInfo>(selected_);
        Collections.sort(sorted,
                new Comparator<SwathInfo>()
                {
                    public int compare(SwathInfo arg0, SwathInfo arg1)
                    {
                        TrackPoint tp0 =arg0.getStart();
                        TrackPoint tp1 =arg1.getStart();
                        if (tp0 ==null)
                            return (tp1 ==null) ? 0 : 1;
                        if (tp1 ==null)
                            return -1;
                        return tp0.getTime().compareTo(tp1.getTime());
                    }
                }
                );

        Vector<String> files =new Vector<String>(selected_.size());
        for (SwathInfo inf : sorted)
        {
            files.add("\"" + inf.toString() + "\"");
        }

        JList list =new JList(files);
        JFrame frame =new JFrame("Selected swaths");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(new JScrollPane(list));
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Asks for one or more files or directories and encodes each choice plus the active filters as
     * a dataset in a Properties selection. It then runs loadData on a background thread one
     * priority below the caller, after registering the thread in loadThreads_, firing a LoadEvent
     * and enabling Cancel.
     */
    protected void loadPressed()
    {
        if (loadChooser_ ==null)
        {
            loadChooser_ =new JFileChooser(lastPath_);
            loadChooser_.setMultiSelectionEnabled(true);
            loadChooser_.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            loadChooser_.addChoosableFileFilter(
                    new FileFilter()
                    {
                        public boolean accept(File f)
                        {
                            // Matching in the load filters is case-sensitive, unlike the .gps.csv
                            // filter.
                            if (f.isDirectory() || f.getName().endsWith(".mb-1"))
                                return true;

                            return false;
                        }

                        public String getDescription()
                        {
                            return "datalists *.mb-1";
                        }
                    }
                    );
            loadChooser_.addChoosableFileFilter(
                    new FileFilter()
                    {
                        public boolean accept(File f)
                        {
                            if (f.isDirectory() || f.getName().endsWith(".inf"))
                                return true;

                            return false;
                        }

                        public String getDescription()
                        {
                            return "*.inf files";
                        }
                    }
                    );
            // Added last and made current, so the dialog first lists .inf, .info, .sinf and .mb-1
            // files together.
            FileFilter defaultFilter =new FileFilter()
                                      {
                                          public boolean accept(File f)
                                          {
                                              if (f.isDirectory() || f.getName().endsWith(".inf")
                                                      || f.getName().endsWith(".info")
                                                      || f.getName().endsWith(".sinf")
                                                      || f.getName().endsWith(".mb-1"))
                                                  return true;

                                              return false;
                                          }

                                          public String getDescription()
                                          {
                                              return "*.inf *.mb-1 files";
                                          }
                                      };
            loadChooser_.addChoosableFileFilter(defaultFilter);
            loadChooser_.setFileFilter(defaultFilter);
        }
        int returnVal =loadChooser_.showOpenDialog(this);
        if (returnVal !=JFileChooser.APPROVE_OPTION)
            return;

        SimpleDateFormat timeFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times in dataset names are cut to the hour.
        SimpleDateFormat dsetFormat =new SimpleDateFormat("yyyyMMddHH");
        double north =north_.getValue();
        double south =south_.getValue();
        double east =east_.getValue();
        double west =west_.getValue();
        Date start =startTime_.getDate();
        Date end =endTime_.getDate();
        String keyword =keyword_.getText().trim();
        double minSpeed =minSpeed_.getValue();
        double straight =straightness_.getValue();

        Properties selection =new Properties();
        String datasets =null;
        File[] files =loadChooser_.getSelectedFiles();
        for (int i =0; i < files.length; i++)
        {
            // A dataset name starts from the file name, or from the parent directory's name for a
            // file called datalist.mb-1. Each active filter adds a suffix, so one file loaded with
            // different filters becomes a separate dataset. For example, .../v1/datalist.mb-1 with
            // bounds 110 to 120 east, -40 to -30 north and a minimum speed of 4 gives
            // "v1:110.0/120.0/-40.0/-30.0:>4.0".
            String dataset =files[i].getName();
            if ("datalist.mb-1".equals(dataset))
                dataset =files[i].getParentFile().getName();
            if ((west !=east) && (south <north) && boundsActive_.isSelected())
                dataset +=(":" + west + "/" + east + "/" + south + "/" + north);
            if (start.before(end) && timeActive_.isSelected())
                dataset +=(":" + dsetFormat.format(start) + "-" + dsetFormat.format(end));
            if (!"".equals(keyword))
                dataset +=(":{" + keyword + "}");
            if (minSpeed >0.0)
                dataset +=(":>" + minSpeed);
            if (straight >0.0)
                dataset +=(":|" + straight);
            String prefix =ident_ + "." + dataset + ".";
            selection.setProperty(prefix + "path", files[i].getAbsolutePath());
            // Bounds are stored whenever Active is selected, but the name gains the bounds suffix
            // only when they are also valid (west differs from east and south is below north).
            if (boundsActive_.isSelected())
            {
                selection.setProperty(prefix + "north", "" + north);
                selection.setProperty(prefix + "south", "" + south);
                selection.setProperty(prefix + "east", "" + east);
                selection.setProperty(prefix + "west", "" + west);
            }
            selection.setProperty(prefix + "processed", "" + processed_.isSelected());
            selection.setProperty(prefix + "directories", "" + directories_.isSelected());
            // Times are stored only for a forward range with the time filter active, matching the
            // name suffix.
            if (start.before(end) && timeActive_.isSelected())
            {
                selection.setProperty(prefix + "start", timeFormat.format(start));
                selection.setProperty(prefix + "end", timeFormat.format(end));
            }
            if (!"".equals(keyword))
                selection.setProperty(prefix + "keyword", keyword);
            if (minSpeed >0.0)
                selection.setProperty(prefix + "minspeed", "" + minSpeed);
            if (straight >0.0)
                selection.setProperty(prefix + "straight", "" + straight);
            // Dataset names are joined with commas into ident_.datasets, in the order the files
            // were chosen.
            if (datasets ==null)
                datasets =dataset;
            else
                datasets +=("," + dataset);
        }
        if (datasets !=null)
            selection.setProperty(ident_ + ".datasets", datasets);

        final Properties sel =selection;
        Thread t =new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        loadData(sel);
                    }
                }, "SwathInfoLoader"
                             );
        loadThreads_.add(t);
        fireLoadEvent(new LoadEvent(this, 1));
        cancelButton_.setEnabled(true);
        t.setPriority(t.getPriority() - 1); // low priority
        t.start();

        if (files.length >0)
            lastPath_ =files[0].getParentFile();
    }

    /**
     * Builds a layer for one dataset of the selection. It returns null if that dataset is already
     * loaded, has no path, yields no records, or loses every record to the filters. Processed,
     * bounds, times and keywords go to SwathInfo.getInfo, while the directory, speed and
     * straightness filters are applied here. On success it registers the dataset, puts the layer
     * into trackMap_ and widens the timeline range.
     */
    protected DataLayer loadDataSet(Properties selection, String dataset)
    {
        if (hasDataSet(dataset))
            return null;

        String prefix =ident_ + "." + dataset + ".";
        String path =getPath(selection, prefix + "path");
        if (path ==null)
            return null;
        boolean processed =getBoolean(selection, prefix + "processed", false);
        boolean directories =getBoolean(selection, prefix + "directories", false);
        GeoBounds bounds =getBounds(selection, prefix);

        Date start =null;
        Date end =null;
        // Unparseable times are ignored. A bad start leaves both times null, and a bad end keeps
        // the parsed start with a null end.
        try
        {
            SimpleDateFormat timeFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startP =getString(selection, prefix + "start");
            if (startP !=null)
                start =timeFormat.parse(startP);
            String endP =getString(selection, prefix + "end");
            if (endP !=null)
                end =timeFormat.parse(endP);
        }
        catch (ParseException e)
        {
        }
        String keywords =getString(selection, prefix + "keyword");
        double minspeed =getDouble(selection, prefix + "minspeed", 0.0);
        double straight =getDouble(selection, prefix + "straight", 0.0);

        SwathInfo[] infos =null;
        // An interrupt while reading leaves infos null, so the method returns null without
        // registering the dataset.
        try
        {
            infos =SwathInfo.getInfo(new File(path), processed, bounds, start, end, keywords);
        }
        catch (InterruptedException e)
        {
        }
        if (infos ==null)
            return null;

        // more checks if included due to constraints, otherwise already done
        if ((minspeed >0.0) || (straight >0.0) || !directories)
        {
            // Moves the passing records to the front of infos in place, with j counting survivors.
            // It copies them into a shorter array only if any were dropped. For example, five
            // records where the second and fourth fail leave j = 3 and a new three-element array.
            int j =0;
            for (int i =0; i < infos.length; i++)
            {
                if (!directories)                             // check for directories and datalists
                {
                    File data =infos[i].getDataFile();
                    if ((data !=null) && data.isDirectory())
                        continue;
                    if ((data !=null) && data.getName().endsWith(".mb-1"))
                        continue;
                }
                // A swath exactly at the minimum speed is kept here: 4.0 kn passes a minimum of
                // 4.0.
                if ((minspeed >0.0) && (infos[i].getSpeedKnots() <minspeed))
                    continue;
                if ((straight >0.0) && ((Coordinate.distance(infos[i].getStart(), infos[i]
                                              .getEnd()) / infos[i].getTrackLength()) <straight))
                    continue;
                infos[j++] =infos[i];
            }
            if (j <infos.length)
            {
                SwathInfo[] info =new SwathInfo[j];
                System.arraycopy(infos, 0, info, 0, j);
                infos =info;
            }
        }

        // When nothing survives, addDataSet is never reached, so a later load of the same dataset
        // name is not refused by hasDataSet.
        if (infos.length ==0)
            return null;

        addDataSet(dataset);

        // Colour index 0 draws the swath records, 1 the track lines and 2 the detail tracks that
        // showTrack fills in.
        Color[] colours =new Color[]{colour_, Color.BLUE, new Color(255, 128, 255)};
        Date startRange =startTimeRange_.getDate();
        Date endRange =endTimeRange_.getDate();

        Vector<GeoPolyline> tracks =new Vector<GeoPolyline>();
        for (int i =0; i < infos.length; i++)
        {
            GeoPolyline track =infos[i].getTrackLine();
            if (track !=null)
                tracks.add(track);
            try
            {
                // A null start or end point throws NullPointerException, which is caught, so that
                // swath stops widening the range. A swath with a start but no end can still widen
                // the start.
                if (startRange.after(infos[i].getStart().getTime()))
                    startRange =infos[i].getStart().getTime();
                if (endRange.before(infos[i].getEnd().getTime()))
                    endRange =infos[i].getEnd().getTime();
            }
            catch (NullPointerException e)
            {
            }
        }
        // Set 2 holds one empty placeholder per record, aligned by index with set 0, so showTrack
        // can replace entry i for record i.
        GeoPolyline[] detailTracks =new GeoPolyline[infos.length];
        for (int i =0; i < detailTracks.length; i++)
            detailTracks[i] =new GeoPolyline();

        GeoPolylineSet[] polylines =new GeoPolylineSet[3];
        polylines[0] =new GeoPolylineSet(infos);
        polylines[1] =new GeoPolylineSet(tracks);
        polylines[2] =new GeoPolylineSet(detailTracks);
        GeogPolylineDataLayer dataLayer =new GeogPolylineDataLayer(polylines, colours, null, null);

        // Writes to trackMap_ are locked on the map, the same lock TimeLine.first and getValueAt
        // take when copying its values.
        synchronized (trackMap_)
        {
            trackMap_.put(dataset, dataLayer);
        }

        // Setting the range fires its change listeners, which repaint the timeline.
        startTimeRange_.setValue(startRange);
        endTimeRange_.setValue(endRange);

        return dataLayer;
    }

    /**
     * This only matters for a load chooser not yet built, because the chooser reads lastPath_ once
     * when it is created.
     */
    public void setDirectory(File dir)
    {
        lastPath_ =dir;
    }

    /**
     * Projects the swath's geographic extent with the region's projection and turns off
     * autoscaling on both axes. It then fits the axes to the projected box. If the autoscaling
     * change is vetoed, the veto is ignored and the fit still runs.
     */
    public void zoom(SwathInfo inf)
    {
        if ((region_ ==null) || (inf ==null))
            return;

        GeoExtent bounds =inf.getExtent();
        GeoExtent extent =GeometryUtilities.getProjExtent(bounds, region_.getProjection());
        try
        {
            region_.getXPlotAxis().setAutoScaling(false);
            region_.getYPlotAxis().setAutoScaling(false);
        }
        catch (PropertyVetoException e)
        {
        }
        region_.fitToExtents(
            new AxisExtent(extent.x, extent.x + extent.width),
            new AxisExtent(extent.y, extent.y + extent.height));
    }

    /**
     * Asks the swath for its detail line and passes a callback. The callback looks in every loaded
     * layer except the selection layer for this exact object (by identity) at some index i. It
     * blanks set 1's entry i, puts the swath's track line into set 2's entry i and marks the layer
     * dirty.
     */
    public void showTrack(final SwathInfo inf)
    {
        if (inf ==null)
            return;
        Runnable postLoad =
            new Runnable()
            {
                public void run()
                {
                    for (DataLayer dl : trackMap_.values())
                    {
                        if ((dl !=selectLayer_) && dl instanceof GeogPolylineDataLayer)
                        {
                            GeogPolylineDataLayer gpdl =(GeogPolylineDataLayer)dl;
                            GeoPolylineSet infos =gpdl.getPolylineSet(0);
                            for (int i =0; i < infos.numberPolylines(); i++)
                                if (infos.getPolyline(i) ==inf)
                                {
                                    gpdl.getPolylineSet(1).setPolyline(i, new GeoPolyline());
                                    gpdl.getPolylineSet(2).setPolyline(i, inf.getTrackLine());
                                    gpdl.markAsDirty();
                                }
                        }
                    }
                }
            };
        inf.getDetailLine(postLoad);
    }

    /**
     * Works out the data file from the summary file's name and hands it to the matching loader's
     * single instance. Nothing happens if that loader has no instance. .ek5.inf, .raw.inf and
     * .out.inf are tested before the plain .inf. For survey.ek5.inf it first tries "survey" and,
     * if that is not a file, "survey.ek5".
     */
    public void coverage(SwathInfo inf)
    {
        if (inf ==null)
            return;
        File infile =inf.getFile();
        String name =infile.getName();
        if (name.endsWith(".ek5.inf"))
        {
            File dataFile =new File(infile.getParentFile(), name.substring(0, name.length() - 8));
            if (!dataFile.isFile())
                dataFile =new File(infile.getParentFile(), name.substring(0, name.length() - 4));
            EK5EchogramLoader loader =EK5EchogramLoader.getInstance();
            if (loader !=null)
                loader.load(dataFile);
        }
        else if (name.endsWith(".raw.inf") || name.endsWith(".out.inf"))
        {
            File dataFile =new File(infile.getParentFile(), name.substring(0, name.length() - 4));
            ES60SurveyLoader loader =ES60SurveyLoader.getInstance();
            if (loader !=null)
                loader.load(new File[]{dataFile});
        }
        else if (name.endsWith(".inf"))
        {
            File dataFile =new File(infile.getParentFile(), name.substring(0, name.length() - 4));
            EMSurveyLoader loader =EMSurveyLoader.getInstance();
            if (loader !=null)
                loader.load(new File[]{dataFile});
        }
        else if (name.endsWith(".sinf"))
        {
            File dataFile =new File(infile.getParentFile(), name.substring(0, name.length() - 5));
            SegyEchogramLoader loader =SegyEchogramLoader.getInstance();
            if (loader !=null)
                loader.load(dataFile);
        }
    }

    /**
     * Only layers loaded afterwards pick up the new colour, plus the table's fallback colour. A
     * null colour is ignored.
     */
    public void setColour(Color colour)
    {
        if (colour !=null)
            colour_ =colour;
    }

    /**
     * Builds a new detail panel on each call: a SwathInfo.Display registered as a data listener, a
     * Select checkbox bound to select_, and buttons acting on displayed_. Only the first call
     * creates select_ and attaches the item listener that calls select, so there is one such
     * listener however many panels exist.
     */
    public JComponent getDisplay()
    {
        JCheckBox select =new JCheckBox("Select");
        select.setToolTipText("Include this swath in selection");
        if (select_ ==null)
        {
            select_ =select.getModel();
            select_.addItemListener(
                    new ItemListener()
                    {
                        public void itemStateChanged(ItemEvent ae)
                        {
                            select();
                        }
                    }
                    );
        }
        else
            select.setModel(select_);
        JButton showSelected =new JButton("Show");
        showSelected.setToolTipText("Show list of selected swaths");
        showSelected.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        showSelected();
                    }
                }
                );

        JButton track =new JButton("Show Track");
        track.setToolTipText("Show detailed (1 minute) vessel track");
        track.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        showTrack(displayed_);
                    }
                }
                );

        JButton cover =new JButton("Load data");
        cover.setToolTipText("Load the data for this file in the appropriate DataLoader (EM or SEGY)");
        cover.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        coverage(displayed_);
                    }
                }
                );

        JButton zoom =new JButton("Zoom");
        zoom.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        zoom(displayed_);
                    }
                }
                );

        JComponent buttonSouthPane =new Box(BoxLayout.PAGE_AXIS);
        buttonSouthPane.add(new CenteredBox(track));
        buttonSouthPane.add(new CenteredBox(cover));
        buttonSouthPane.add(new CenteredBox(zoom));

        JComponent buttonPane =new JPanel(new BorderLayout());
        buttonPane.add(select, BorderLayout.WEST);
        buttonPane.add(showSelected, BorderLayout.EAST);
        buttonPane.add(buttonSouthPane, BorderLayout.SOUTH);
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        SwathInfo.Display retval =new SwathInfo.Display();
        addDataListener(retval);

        JComponent display =new JPanel(new BorderLayout());
        display.add(retval, BorderLayout.CENTER);
        display.add(buttonPane, BorderLayout.SOUTH);
        return display;
    }

    /**
     * After the superclass setup, sets lastPath_ from name.path and then from name.path0,
     * name.path1 and so on until the first missing index. The last entry that resolves to a
     * directory wins. A file stands for its parent directory, and a path that is not a directory
     * is retried under the mountpoint property.
     */
    public void initialise(Properties prop, String name)
    {
        super.initialise(prop, name);

        String path =prop.getProperty(name + ".path");
        if (path !=null)
        {
            File lastPath =new File(path);
            if (lastPath.isFile())
                lastPath =lastPath.getParentFile();

            if (!lastPath.isDirectory())
                lastPath =new File(System.getProperty("mountpoint"), path);

            if (lastPath.isDirectory())
                lastPath_ =lastPath;
        }
        int i =0;
        while ((path =prop.getProperty(name + ".path" + i)) !=null)
        {
            File lastPath =new File(path);
            if (lastPath.isFile())
                lastPath =lastPath.getParentFile();

            if (!lastPath.isDirectory())
                lastPath =new File(System.getProperty("mountpoint"), path);

            if (lastPath.isDirectory())
                lastPath_ =lastPath;
            i++;
        }
        i =0;
        // Each name.saveN entry replaces the save chooser. A directory path opens the chooser
        // there; any other path opens it at the parent with that file preselected. The last usable
        // entry wins.
        while ((path =prop.getProperty(name + ".save" + i)) !=null)
        {
            File saveDir =new File(path);
            File saveFile =null;
            if (!saveDir.isDirectory())
            {
                saveFile =saveDir;
                saveDir =saveFile.getParentFile();
            }
            if ((saveDir !=null) && saveDir.isDirectory())
            {
                saveFileChooser_ =new JFileChooser(saveDir);
                saveFileChooser_.setDialogTitle("Select save file");
                if (saveFile !=null)
                    saveFileChooser_.setSelectedFile(saveFile);
            }
            i++;
        }
    }

    /**
     * Adds a listener that repaints the timeline whenever a data-layer event concerns one of this
     * loader's layers. All other event kinds are ignored.
     */
    public void setRegion(ProjectionPlotRegion region)
    {
        super.setRegion(region);
        if (region !=null)
            region.addPlotRegionListener(
                    new PlotRegionListener()
                    {
                        public void dataLayerAdded(PlotRegionEvent e)
                        {
                        }

                        public void dataLayerEvent(PlotRegionEvent e)
                        {
                            if (trackMap_.containsValue(e.getDataLayer()))
                                timeline_.repaint();
                        }

                        public void dataLayerLowered(PlotRegionEvent e)
                        {
                        }

                        public void dataLayerRaised(PlotRegionEvent e)
                        {
                        }

                        public void dataLayerRemoved(PlotRegionEvent e)
                        {
                        }

                        public void extentChanged(PlotRegionEvent e)
                        {
                        }

                        public void plotRegionEditable(PlotRegionEvent e)
                        {
                        }
                    }
                    );
    }

    /**
     * A strip HEIGHT pixels tall that draws each loaded swath's start-to-end interval across the
     * visible range, and maps a click position back to a swath.
     */
    public class TimeLine extends JPanel
    {
        public static final int HEIGHT =10;

        /**
         * The maximum and minimum heights are pinned to HEIGHT, so the surrounding box layout only
         * stretches the strip horizontally.
         */
        public Dimension getMaximumSize()
        {
            Dimension retval =super.getMaximumSize();
            if (retval ==null)
                retval =new Dimension(Integer.MAX_VALUE, HEIGHT);
            else
                retval.height =HEIGHT;
            return retval;
        }

        public Dimension getMinimumSize()
        {
            Dimension retval =super.getMinimumSize();
            if (retval ==null)
                retval =new Dimension(0, HEIGHT);
            else
                retval.height =HEIGHT;
            return retval;
        }

        /**
         * Maps time t to x = (t - start) * width / (end - start). A 1000 px strip over a 10-day
         * range gives 100 px per day, so a swath from day 2 to day 3.5 is drawn from x 200 to 350.
         * A swath wholly before the range becomes a small square at the left edge, and one wholly
         * after becomes a square at the right edge.
         */
        public void paint(Graphics g)
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());

            long start =startTimeRange_.getDate().getTime();
            long end =endTimeRange_.getDate().getTime();
            int height =getHeight() - 1;
            int h2 =height / 2;
            int width =getWidth();
            double scale =(double)width / (end - start);

            // Layers are walked in the region's order, not trackMap_'s, so only layers present in
            // the region are drawn, each in its colour 0.
            DataLayerIterator layers =region_.getDataLayerIterator();
            while (layers.hasNext())
            {
                DataLayerInterface dl =layers.nextDataLayer();
                if (trackMap_.containsValue(dl))
                {
                    GeogPolylineDataLayer layer =(GeogPolylineDataLayer)dl;
                    Color colour =layer.getColour(0); // main lines
                    g.setColor(colour);
                    for (GeoPolyline info : layer.getPolylineSet(0).toArray())
                    {
                        SwathInfo si =(SwathInfo)info;
                        // A swath with a null start or end throws NullPointerException, which is
                        // caught, so that swath is simply not drawn.
                        try
                        {
                            int left =(int)((si.getStart().getTime().getTime() - start) *
                                            scale);
                            int right =(int)((si.getEnd().getTime().getTime() - start) * scale);
                            if (right <0)
                                g.drawRect(0, h2, 2, 2);                                         // only the tail
                            else if (left >width)
                                g.drawRect(width - 3, h2, 2, 2);                                 // only the head
                            else
                                g.drawRect(left, 0, right - left, height); // everything
                        }
                        catch (NullPointerException e)
                        {
                        }
                    }
                }
            }
        }

        /**
         * Turns x into a time by inverting paint's mapping with integer arithmetic: x 250 on a
         * 1000 px strip over 10 days gives start plus 2.5 days. It returns the first swath, among
         * layers the region contains, whose start is strictly before that time and whose end is
         * strictly after, or null if none matches.
         */
        public SwathInfo first(Point p)
        {
            long start =startTimeRange_.getDate().getTime();
            long end =endTimeRange_.getDate().getTime();
            int width =getWidth();
            Date time =new Date(start + (((end - start) * p.x) / width));
            DataLayer[] layers;
            // The values are copied under the map's lock, so the loop below does not iterate while
            // loadDataSet is adding a layer.
            synchronized (trackMap_)
            {
                layers =trackMap_.values().toArray(new DataLayer[0]);
            }
            for (DataLayer layer : layers)
            {
                if (region_.contains(layer) && layer instanceof GeogPolylineDataLayer)
                {
                    GeogPolylineDataLayer dl =(GeogPolylineDataLayer)layer;
                    for (GeoPolyline info : dl.getPolylineSet(0).toArray())
                    {
                        SwathInfo si =(SwathInfo)info;
                        try
                        {
                            if (time.after(si.getStart().getTime()))
                                if (time.before(si.getEnd().getTime()))
                                    return si;
                        }
                        catch (NullPointerException e)
                        {
                        }
                    }
                }
            }
            return null;
        }

    }

    /**
     * Standalone entry point. It shows the framed loader and makes closing that window exit the
     * JVM, replacing the dispose-on-close that getFramedLoader sets.
     */
    public static void main(String[] args)
    {
        GUIUtilities.addImagePath("images", true);

        JFrame frame =getFramedLoader();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Builds a plot with a Mercator projection and a coastline layer. It places the loader panel,
     * its detail display, the plot, and mouse and nearest-swath labels in one frame, and wires
     * plot clicks to fire the nearest swath. If a PlotPanel can't be created, it prints "Check
     * DISPLAY environment" and exits with status 1.
     */
    public static JFrame getFramedLoader()
    {
        PlotPanel pp =null;
        try
        {
            pp =new PlotPanel();
        }
        catch (java.lang.NoClassDefFoundError ncdfe)
        {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
        }
        catch (Throwable t)
        {
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
        }
        pp.setTitle("Cruise track");

        MapProjection proj =new Mercator(150.0);
        final ProjectionPlotRegion region =new ProjectionPlotRegion(pp, proj,
                                                                    new EastNorth(0.0, -3E6), 4.5E7, true,
                                                                    false);
        try
        {
            pp.addPlotRegion(region);
        }
        catch (PlotException pe)
        {
            pe.printStackTrace();
        }
        MultiTileCoastlineReader reader =new MultiTileCoastlineReader();
        // Tries one coastline file, then a second location. If both fail, the plot has no
        // coastline and only the first failure's stack trace is printed.
        try
        {
            try
            {
                reader.open("/home/software/coast/2.01/world.cst");
                region.addDataLayer(new CoastlineDataLayer(reader));
            }
            catch (IOException ioe)
            {
                try
                {
                    reader.open("//fileserver.example/Groups/Acoustics/software/dataview/coast/2.01/world.cst");
                    region.addDataLayer(new CoastlineDataLayer(reader));
                }
                catch (IOException ioe2)
                {
                    System.err.println("Coast file not available");
                    ioe.printStackTrace();
                }
            }
        }
        catch (PlotException pe)
        {
            pe.printStackTrace();
        }
        GUIUtilities.addImagePath("au/jalrara/dmpl/images/icons/small", true);

        final JLabel mouse =new JLabel(" ");
        final JLabel nearest =new JLabel(" ");

        // getDisplay runs before any click can fire data. It creates select_, which the loader's
        // own data listener needs.
        final SwathInfoLoader sv =new SwathInfoLoader();
        JComponent display =sv.getDisplay();
        sv.setRegion(region);
        final JFrame frame =new JFrame("SwathInfoOperations");

        Container pane =frame.getContentPane();
        pane.add(sv, BorderLayout.WEST);
        pane.add(display, BorderLayout.EAST);
        pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        pp.getDrawingComponent().addMouseListener(
                new MouseAdapter()
                {
                    // Resolves a click to the nearest object, mapping a TrackLine back to its
                    // SwathInfo. Any other object is cast to SwathInfo, and null passes through as
                    // null.
                    public void mouseClicked(MouseEvent e)
                    {
                        Point p =e.getPoint();
                        Object near =sv.getNearest(p);
                        SwathInfo s =near instanceof SwathInfo.TrackLine ?
                                           ((SwathInfo.TrackLine)near).getInfo() : (SwathInfo)near;
                        sv.fireData(s);
                    }
                });
        pp.getDrawingComponent().addMouseMotionListener(
                new MouseMotionAdapter()
                {
                    // When nothing is near, the nearest label keeps its previous text.
                    public void mouseMoved(MouseEvent e)
                    {
                        Point p =e.getPoint();
                        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                        Object near =sv.getNearest(p);
                        SwathInfo s =near instanceof SwathInfo.TrackLine ?
                                           ((SwathInfo.TrackLine)near).getInfo() : (SwathInfo)near;
                        if (s !=null)
                            nearest.setText("Nearest: " + s);
                    }
                });
        frame.pack();
        frame.setSize(1000, 700);
        return frame;
    }

    /**
     * Adds Line and Track colour columns to the base table and labels the base colour column
     * Bound. Line reuses the base zoom column's index, and Track and a new zoom column are
     * appended after it. If the base had five columns with zoom at 4, Line becomes 4, Track 5 and
     * zoom 6.
     */
    public class InfTableModel extends TrackMapTableModel
    {
        protected int trackColourCol_;
        protected int lineColourCol_;

        public InfTableModel()
        {
            super("Swaths", true, true, true);
            lineColourCol_ =zoomCol_;
            trackColourCol_ =columns_++;
            zoomCol_ =columns_++;
        }

        public String getColumnName(int columnIndex)
        {
            if (columnIndex ==colourCol_)
                return "Bound";
            if (columnIndex ==lineColourCol_)
                return "Line";
            if (columnIndex ==trackColourCol_)
                return "Track";
            return super.getColumnName(columnIndex);
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            if (columnIndex ==lineColourCol_)
                return Color.class;
            if (columnIndex ==trackColourCol_)
                return Color.class;
            return super.getColumnClass(columnIndex);
        }

        /**
         * The Line and Track columns read layer colour index 1 and 2. A missing colour shows as
         * white, and a read failure logs a warning and shows colour_. Row i is the i-th value in
         * trackMap_, copied under the map's lock.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object[] layers;
            synchronized (trackMap_)
            {
                layers =trackMap_.values().toArray();
            }
            DataLayer layer =(DataLayer)layers[rowIndex];
            if ((columnIndex ==lineColourCol_) || (columnIndex ==trackColourCol_))
            {
                int colourIndex =(columnIndex ==lineColourCol_) ? 1 : 2;
                Color colour =colour_;
                try
                {
                    if (layer instanceof PolylineDataLayer)
                        colour =((PolylineDataLayer)layer).getColour(colourIndex);
                    else if (layer instanceof PointDataLayer)
                        colour =((PointDataLayer)layer).getColour(colourIndex);
                    else if (layer instanceof PolygonDataLayer)
                        colour =((PolygonDataLayer)layer).getColour(colourIndex);
                    if (colour ==null)
                        colour =Color.WHITE;                                    // in case of invalid file
                }
                catch (RuntimeException rte)
                {
                    log_.log(Level.WARNING, "Problem determining layer colour", rte);
                }
                return colour;
            }

            return super.getValueAt(rowIndex, columnIndex);
        }

        /**
         * A colour edit goes to index 0 for the Bound column, 1 for Line and 2 for any other
         * column. The array from getColours is changed and passed back through setColours. The
         * colour is also recorded in loaded_ under ident_.<dataset>.lineColour as hex RGB without
         * leading zeros, whichever column was edited: red gives "ff0000" and blue gives "ff".
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex)
        {
            if (value instanceof Color)
            {
                Object dlayer =trackMap_.values().toArray()[rowIndex];
                Color colour =(Color)value;
                int colourIndex =(columnIndex ==colourCol_) ?
                                     0 : ((columnIndex ==lineColourCol_) ? 1 : 2);
                try
                {
                    if (dlayer instanceof PolylineDataLayer)
                    {
                        PolylineDataLayer pdlayer =(PolylineDataLayer)dlayer;
                        Color[] colours =pdlayer.getColours();
                        colours[colourIndex] =colour;
                        pdlayer.setColours(colours);
                    }
                    else if (dlayer instanceof PointDataLayer)
                    {
                        PointDataLayer pdlayer =(PointDataLayer)dlayer;
                        Color[] colours =pdlayer.getColours();
                        colours[colourIndex] =colour;
                        pdlayer.setColours(colours);
                    }
                    else if (dlayer instanceof PolygonDataLayer)
                    {
                        PolygonDataLayer pdlayer =(PolygonDataLayer)dlayer;
                        Color[] colours =pdlayer.getColours();
                        colours[colourIndex] =colour;
                        pdlayer.setColours(colours);
                    }
                }
                catch (RuntimeException rte)
                {
                    log_.log(Level.WARNING, "Problem setting layer colour", rte);
                }
                loaded_.setProperty(
                    ident_ + "." + trackMap_.keySet().toArray()[rowIndex] + ".lineColour",
                    Integer.toString(colour.getRGB() & 0xffffff, 16));
            }
            else
                super.setValueAt(value, rowIndex, columnIndex);
        }
    }

    /**
     * Chooser accessory holding the conversion options. Its public fields are read directly after
     * the dialog closes: convert uses only the two spinners, and convertMotion also passes the
     * four checkboxes. NMEA motion and power by ping start checked; MRU0 motion and power by
     * position start unchecked.
     */
    public class OutputSettings extends Box
    {
        public DoubleSpinner resolution;
        public DoubleSpinner interpolation;
        public JCheckBox nmea;
        public JCheckBox mru0;
        public JCheckBox powp;
        public JCheckBox powt;

        public OutputSettings()
        {
            super(BoxLayout.PAGE_AXIS);
            JLabel intp =new JLabel("Interpolation:");
            interpolation =new DoubleSpinner(0.0, 6, "Number of seconds to interpolate position at");
            // Both spinners are capped at the Interpolation label's preferred size, so the
            // vertical box does not stretch them.
            interpolation.setMaximumSize(intp.getPreferredSize());
            resolution =new DoubleSpinner(10.0, 6, "Number of seconds per output position");
            resolution.setMaximumSize(intp.getPreferredSize());
            nmea =new JCheckBox("NMEA Motion");
            nmea.setToolTipText("Extract pitch and roll data from NMEA records");
            nmea.setSelected(true);
            mru0 =new JCheckBox("MRU0 Motion");
            mru0.setToolTipText("Extract pitch and roll data from EK80 MRU0 (motion reference unit) " +
                                  "records");
            mru0.setSelected(false);
            powt =new JCheckBox("Max 1 m power by ping");
            powt.setToolTipText("Extract maximum power in first metre for each ping");
            powt.setSelected(true);
            powp =new JCheckBox("Max 1 m power by position");
            powp.setToolTipText("Extract maximum power in first metre for by position");
            powp.setSelected(false);
            add(intp);
            add(interpolation);
            add(new JLabel(" "));
            add(new JLabel("Resolution:"));
            add(resolution);
            add(new JLabel(" "));
            add(nmea);
            add(mru0);
            add(powt);
            add(powp);
            add(Box.createGlue());
        }
    }
}
