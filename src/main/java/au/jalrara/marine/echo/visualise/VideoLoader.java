/*
 * Builds a Swing panel that lists video operations from a database, lets the user choose
 * operations, clips, a colour table and a colouring mode, and plots each chosen operation's video
 * scores as coloured dots on a map region. The choice is encoded by getUserSelection into
 * Properties keyed "ident_.<operation ID>.*", and loadDataSet reads those same keys back to build
 * a point layer. The layer is stored in trackMap_ under its VideoOperation. Recolouring, removal
 * and button states all go through that shared map, and every write or iteration of it happens
 * inside a lock on the map. Clip viewers are built on separate threads and then placed on the
 * event dispatch thread into clipContainer_ or into their own frames. main wires the panel, a plot
 * and a connection chooser into a standalone window.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ColourTable;
import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.EllipseSymbol;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.util.IdentifiableComparator;
import au.jalrara.marine.echo.video.VideoClip;
import au.jalrara.marine.echo.video.VideoOperation;
import au.jalrara.marine.echo.video.VideoScore;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.NotifyingMap;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class for loading and displaying video score data.
 */

public class VideoLoader extends AbstractDataLoader {

    /**
     * Colouring-mode flags. They are distinct powers of two, but the radio-button chain only ever
     * sets one of them, and recolour and loadDataSet switch on the exact value. SGF has no case of
     * its own there and, like 0, takes the default branch.
     */
    final static protected int SUBSTRATUM = 1;
    final static protected int GEOMORPHOLOGY = 2;
    final static protected int FAUNA = 4;
    final static protected int ABUNDANCE = 8;
    final static protected int SGF = 16;
    final static protected int SG_F = 32;
    final static protected int SG = 64;
    protected VideoOperation[] currVideoOperations_;

    /**
     * Where clip viewers are placed. When null, each clip opens in its own JFrame, and getDisplay
     * fills it with its tabbed pane if it is still unset.
     */
    protected Container clipContainer_;

    protected JList operations_;
    protected JList clips_;
    protected JRadioButton showSubstratum_;
    protected JRadioButton showGeomorphology_;
    protected JRadioButton showFauna_;
    protected JRadioButton showAbundance_;
    protected JRadioButton showSGF_;
    protected JRadioButton showSG_F_;
    protected JRadioButton showSG_;
    protected IntegerSpinner resolution_;

    protected JList colourTables_;

    /**
     * Runs the full UI setup first, then records the container that clip viewers should go into.
     */
    public VideoLoader(Container clipContainer) {
        this();
        clipContainer_ = clipContainer;
    }

    public VideoLoader() {
        super();
        // Loaded layers are keyed by VideoOperation (see loadDataSet) and ordered by
        // IdentifiableComparator, so two keys the comparator ranks equal share one entry.
        trackMap_ = new NotifyingMap<>(new TreeMap(
                new IdentifiableComparator()));

        tabName_ = "Video";
        tabTooltip_ = "video scores and clips";

        operations_ = new JList();
        operations_.setToolTipText("Select a video operation to load scores for.");
        operations_.setVisibleRowCount(20);
        // Every selection change refreshes the clip list and the enabled state of the load, remove
        // and recolour buttons.
        operations_.addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        setVideoOperations();
                    }
                });

        clips_ = new JList();
        clips_.setToolTipText("Select video clips for this operation to view (optional)");
        clips_.setVisibleRowCount(4);

    showSubstratum_ = new JRadioButton("Substratum");
    showSubstratum_.setMnemonic('S');
        showSubstratum_.setToolTipText("Colour by substratum score");
        showGeomorphology_ = new JRadioButton("Geomorphology");
        showGeomorphology_.setMnemonic('G');
        showGeomorphology_.setToolTipText("Colour by geomorphology score");
        showFauna_ = new JRadioButton("Fauna");
        showFauna_.setMnemonic('F');
        showFauna_.setToolTipText("Colour by fauna score");
        showAbundance_ = new JRadioButton("Abundance");
        showAbundance_.setMnemonic('A');
        showAbundance_.setToolTipText("Colour by abundance score");
        showSGF_ = new JRadioButton("RGB mix of SGF");
        showSGF_.setMnemonic('M');
        showSGF_.setToolTipText("Colour by mix of S G and F scores");
        // The SGF mix is the starting mode, so a format is chosen even if the user never touches
        // the buttons.
        showSGF_.setSelected(true);
        showSG_F_ = new JRadioButton("RGB mix of SG and -F");
        showSG_F_.setMnemonic('M');
        showSG_F_.setToolTipText("Colour by mix of S G and -F scores");
        showSG_ = new JRadioButton("RG mix of SG ");
        showSG_.setMnemonic('M');
        showSG_.setToolTipText("Colour by mix of S and G scores");

        // Index 0 is preselected so that recolour presses find a table name to build a
        // ScaledColourTable from.
        colourTables_ = new JList(ColourTable.getColourTableNames());
        colourTables_.setToolTipText("Select a colour table for displaying data values");
        colourTables_.setSelectedIndex(0);
        colourTables_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        colourTables_.setVisibleRowCount(6);
        JLabel colourLabel = new JLabel("Colour Table:");
        colourLabel.setLabelFor(colourTables_);
        colourLabel.setDisplayedMnemonic('C');

        // The group allows at most one mode to be selected, which the else-if chains that compute
        // the format rely on.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(showSubstratum_);
        viewGroup.add(showGeomorphology_);
        viewGroup.add(showFauna_);
        viewGroup.add(showAbundance_);
        viewGroup.add(showSG_);
        viewGroup.add(showSGF_);
        viewGroup.add(showSG_F_);

        resolution_ = new IntegerSpinner(0, 6, "Enter the time resolution of data to read, in seconds");
        resolution_.setMaximumSize(resolution_.getPreferredSize());
        JLabel resLabel = new JLabel("Resolution");
        resLabel.setLabelFor(resolution_);
        resLabel.setDisplayedMnemonic('R');
        Box resPane = new Box(BoxLayout.X_AXIS);
        resPane.add(resLabel);
        resPane.add(resolution_);

        // The buttons come from the base class's initialisers and must exist before they are added
        // to the layout and before setVideoOperations enables or disables them.
        loadButton_ = initLoadButton();
        removeButton_ = initRemoveButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();
        recolourButton_ = initRecolourButton();

        // Every control is stacked vertically in the order added.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JScrollPane(operations_));
        add(new JScrollPane(clips_));
        add(colourLabel);
        add(new JScrollPane(colourTables_));
        add(showSubstratum_);
        add(showGeomorphology_);
        add(showFauna_);
        add(showAbundance_);
        add(showSGF_);
        add(showSG_F_);

        add(showSG_);
        add(loadButton_);

        add(cancelButton_);

        add(removeButton_);
        add(removeAllButton_);
        add(recolourButton_);
    }

    /**
     * Driven by the operations list selection. Only the first selected operation decides the clip
     * list and the button states. Remove and recolour are offered only once that operation has a
     * layer in trackMap_.
     */
    protected void setVideoOperations() {
        Object o = operations_.getSelectedValue();
        loadButton_.setEnabled(o != null);
        removeButton_.setEnabled(o != null && trackMap_.containsKey(o));
        recolourButton_.setEnabled(o != null && trackMap_.containsKey(o));

        // With nothing selected, the clip list is emptied rather than left showing the previous
        // operation's clips.
        if (o == null)
            clips_.setListData(new VideoClip[0]);
        else {
            // Clips are queried through conn_, so setConnection must have supplied a connection
            // first.
            VideoClip[] clips = VideoClip.getClips(conn_, (VideoOperation)o);
            // When there are no clips, a single String placeholder is shown. getUserSelection and
            // loadDataSet recognise that case as one selected String and treat it as no clips.
            if (clips == null || clips.length == 0)
                clips_.setListData(new String[] { "No video clips for this operation" });
            else
                clips_.setListData(clips);
        }
    }

    /**
     * Encodes the current choices. For example, with ident_ "video", operations 12 and 15 selected
     * and the SGF mode, the result holds video.12.format=16, video.12.resolution, video.12.table
     * (same for 15) and video.datasets=12,15. An empty selection gives no datasets key.
     */
    protected Properties getUserSelection() {
        Properties retval = new Properties();

        Object[] ops = operations_.getSelectedValues();
        if (ops == null) return retval;

        String datasets = null;

        Object colourSelect = colourTables_.getSelectedValue();
        // The spinner value is stored as text and parsed back with getInt in loadDataSet.
        String resolution = "" + resolution_.getValue();

        Object[] selectedClips = clips_.getSelectedValues();
        VideoClip[] clips;
        // The placeholder String, or no selection, becomes an empty clip array so no clip keys are
        // written.
        if (selectedClips == null || (selectedClips.length == 1 && (selectedClips[0] instanceof String)))
            clips = new VideoClip[0];
        else {
            clips = new VideoClip[selectedClips.length];
            System.arraycopy(selectedClips, 0, clips, 0, clips.length);
        }
        // The else-if order means only the first selected button counts. If none is selected the
        // format stays 0, which loadDataSet and recolour handle in their default branch.
        int format= 0;
        if(showSubstratum_.isSelected()) format |=SUBSTRATUM;
        else if(showGeomorphology_.isSelected()) format |=GEOMORPHOLOGY;
        else if(showFauna_.isSelected()) format |=FAUNA;
        else if(showAbundance_.isSelected()) format |=ABUNDANCE;
        else if(showSGF_.isSelected())format |=SGF;
        else if(showSG_F_.isSelected()) format|=SG_F;
        else if(showSG_.isSelected()) format|=SG;


        // Non-VideoOperation entries, such as the "no operations" placeholder, are skipped.
        // datasets then stays null if nothing valid was chosen.
        for (int i = 0; i < ops.length; i++) {
            if (ops[i] instanceof VideoOperation) {
                VideoOperation op = (VideoOperation) ops[i];
                String dataset = "" + op.getID();
                if (datasets == null)
                    datasets = dataset;
                else
                    datasets += "," + dataset;
                String prefix = ident_ + "." + dataset + ".";
                retval.setProperty(prefix + "format", "" + format);
                retval.setProperty(prefix + "resolution", resolution);
                if (colourSelect != null)
                    retval.setProperty(prefix + "table", colourSelect.toString());
                String vidclips = null;
                for (int j = 0; j < clips.length; j += 1) {
                    VideoClip clip = clips[j];
                    // Clips are filed only under the operation they belong to, so selecting clips
                    // of several operations splits them correctly.
                    if (op.equals(clip.getOperation())) {
                        String clipname = clip.toFullString();
                        if (vidclips == null)
                            vidclips = clipname;
                        else
                            vidclips += "," + clipname;
                        // Each clip saves its own fields under "<prefix><clip full name>.", which
                        // is the same prefix loadDataSet uses to rebuild a clip from the
                        // selection.
                        String cprefix = prefix + clipname + ".";
                        clip.store(retval, cprefix);
                    }
                }
                if (vidclips != null) {
                    retval.setProperty(prefix + "videoclips", vidclips);
                }
            }
        }
        if (datasets != null) {
            retval.setProperty(ident_ + ".datasets", datasets);
        }

        return retval;
    }

    /**
     * Recolours every loaded layer with the currently selected table and mode. The lock on
     * trackMap_ stops a concurrent loadDataSet from changing the key set during iteration.
     */
    protected void recolourAllPressed() {
        ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedValue().toString());
        int format= 0;
        if(showSubstratum_.isSelected()) format |=SUBSTRATUM;
        else if(showGeomorphology_.isSelected()) format |=GEOMORPHOLOGY;
        else if(showFauna_.isSelected()) format |=FAUNA;
        else if(showAbundance_.isSelected()) format |=ABUNDANCE;
        else if(showSGF_.isSelected())format |=SGF;
        else if(showSG_F_.isSelected()) format|=SG_F;
        else if(showSG_.isSelected()) format|=SG;

        synchronized (trackMap_) {
            Iterator<Object> i = trackMap_.keySet().iterator();
            while (i.hasNext()) {
                recolour(i.next(), table, format);
            }
        }
    }

    /**
     * Applies the current table and mode only to the selected operations. recolour quietly skips
     * any that have no loaded layer.
     */
    protected void recolourPressed() {
        ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedValue().toString());
        int format= 0;
        if(showSubstratum_.isSelected()) format |=SUBSTRATUM;
        else if(showGeomorphology_.isSelected()) format |=GEOMORPHOLOGY;
        else if(showFauna_.isSelected()) format |=FAUNA;
        else if(showAbundance_.isSelected()) format |=ABUNDANCE;
        else if(showSGF_.isSelected())format |=SGF;
        else if(showSG_F_.isSelected()) format|=SG_F;
        else if(showSG_.isSelected()) format|=SG;

        synchronized (trackMap_) {
            Object[] ops = operations_.getSelectedValues();
            for (int i = 0; i < ops.length; i++)
                recolour(ops[i], table, format);
        }
    }

    /**
     * The dataset name passed is the operation ID as text, which matches the dataset string
     * loadDataSet was given and the key prefix getUserSelection wrote.
     */
    protected void removePressed() {
        Object[] ops = operations_.getSelectedValues();
        for (int i = 0; i < ops.length; i++) {
            removeDataSet(ops[i], "" + ((VideoOperation) ops[i]).getID());
        }
    }

    /**
     * Recomputes the colour and symbol of every point in an already-loaded layer, using the same
     * rules as loadDataSet. A key that has been removed meanwhile is ignored.
     */
    protected void recolour(Object key, ScaledColourTable table, int format) {
        if (key == null) return; // Deleted now...
        PointDataLayer dlayer = (PointDataLayer) trackMap_.get(key);
        if (dlayer == null) return; // Deleted now...

        // The single-score modes stretch the table over that score's range: substratum 0–6,
        // geomorphology and fauna 0–9, abundance 0–3. The mixed modes build colours directly and
        // ignore the table.
        switch(format) {
            case SUBSTRATUM:
                table.setRange(0.0d, 6.0d);
                break;
            case GEOMORPHOLOGY:
            case FAUNA:
                table.setRange(0.0d, 9.0d);
                break;
            case ABUNDANCE:
                table.setRange(0.0d, 3.0d);
                break;
        }
        // Each point set holds exactly one VideoScore at index 0, because loadDataSet wraps each
        // score in its own GeoPointSet.
        GeoPointSet[] datapoints = dlayer.getPointSets();
        Color[] colours = new Color[datapoints.length];
        Symbol[] symbols = new Symbol[datapoints.length];
        // Single-score modes reuse this one unit-size symbol for every point. Only the mixed modes
        // create per-point symbols.
        EllipseSymbol symbol = new EllipseSymbol(1.0f,1.0f, true);
        float size= 1.0f;
        for (int i = 0; i < datapoints.length; i++) {
            VideoScore score = (VideoScore) datapoints[i].getPoint(0);
            symbols[i] = symbol;
            switch(format) {
                case SUBSTRATUM:
                    colours[i] = table.getColour(score.getS());
                    break;
                case GEOMORPHOLOGY:
                    colours[i] = table.getColour(score.getG());
                    break;
                case FAUNA:
                    colours[i] = table.getColour(score.getF());
                    break;
                case ABUNDANCE:
                    colours[i] = table.getColour(score.getA());
                    break;
                case SG_F:
                    // Integer arithmetic maps scores to channels. For example, S=3 gives red
                    // 255*3/6=127, G=9 gives green 255, and F=4 gives blue 255*(9-4)/9=141, so
                    // fauna is inverted. Abundance A=2 sets the dot size to 0.5+0.3*2=1.1.
                    colours[i] = new Color(255*score.getS()/6, 255*score.getG()/9, 255*(9-score.getF())/9);
                    size= (float) (0.5+0.3*score.getA());
                    symbols[i] = new EllipseSymbol(size,size, true);
                    break;
                case SG:
                    // Blue is fixed at full intensity. size is never changed within this mode, so
                    // every dot keeps size 1.0.
                    colours[i] = new Color(255*score.getS()/6, 255*score.getG()/9, 255);
                    symbols[i] = new EllipseSymbol(size,size, true);
                    break;
                default:
                    // Covers SGF and format 0. Blue rises with fauna instead of falling, so F=4
                    // gives 255*4/9=113.
                    colours[i] = new Color(255 * score.getS() / 6, 255 * score.getG() / 9, 255 * score.getF() / 9);
                    size = (float) (0.5 + 0.3 * score.getA());
                    symbols[i] = new EllipseSymbol(size, size, true);
            }
        }
        dlayer.setColours(colours);
        dlayer.setSymbols(symbols);
    }


    /**
     * Rebuilds one operation's layer from the Properties written by getUserSelection. It returns
     * null when the operation or its scores cannot be found. The dataset must be a numeric
     * operation ID, or parseInt throws NumberFormatException.
     */
    protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException  {
        String prefix = ident_ + "." + dataset + ".";

        // A missing format key gives 0 and therefore the default colour mix. A missing table key
        // gives ScaledColourTable's no-argument table.
        int format = getInt(selection, prefix + "format", 0);
        long resolution = getInt(selection, prefix + "resolution", 60)*1000L;
        String ctable = getString(selection, prefix + "table");
        ScaledColourTable table;
        if(ctable == null) table = new ScaledColourTable();
        else table = new ScaledColourTable(ctable);

        switch(format) {
            case SUBSTRATUM:
                table.setRange(0.0d, 6.0d);
                break;
            case GEOMORPHOLOGY:
            case FAUNA:
                table.setRange(0.0d, 9.0d);
                break;
            case ABUNDANCE:
                table.setRange(0.0d, 3.0d);
                break;
        }
        int opId = Integer.parseInt(dataset);
        VideoOperation op = null;
        // The operation object already selected in the list is reused when its ID matches.
        // Otherwise it is fetched by ID, so a load still works when the selection has since
        // changed.
        Object[] ops = operations_.getSelectedValues();
        for (int i= 0; i< ops.length; i++){
            if(ops[i] instanceof VideoOperation  && ((VideoOperation)ops[i]).getID()==opId){
                op= (VideoOperation)ops[i];
            }
        }

        if (op == null)
            op = VideoOperation.getVideoOperation(conn_, opId);
        if (op == null) return null;

        VideoScore[] scores = VideoScore.getScores(conn_, op);
        if (scores == null) return null;

        // Each score becomes a one-point set, which recolour depends on when it reads index 0.
        GeoPointSet[] points = new GeoPointSet[scores.length];
        Color[] colours = new Color[scores.length];
        Symbol[] symbols = new Symbol[scores.length];
        EllipseSymbol symbol = new EllipseSymbol(1.0f,1.0f, true);
        float size= 1.0f;
        for (int i = 0; i < scores.length; i++) {
            points[i] = new GeoPointSet(scores[i]);
            symbols[i] = symbol;
            switch(format) {
                case SUBSTRATUM:
                    colours[i] = table.getColour(scores[i].getS());
                    break;
                case GEOMORPHOLOGY:
                    colours[i] = table.getColour(scores[i].getG());
                    break;
                case FAUNA:
                    colours[i] = table.getColour(scores[i].getF());
                    break;
                case ABUNDANCE:
                    colours[i] = table.getColour(scores[i].getA());
                    break;
                case SG_F:
                    colours[i] = new Color(255*scores[i].getS()/6, 255*scores[i].getG()/9, 255*(9-scores[i].getF())/9);
                    size= (float) (0.5+0.3*scores[i].getA());
                    symbols[i] = new EllipseSymbol(size,size, true);
                    break;
                case SG:
                    colours[i] = new Color(255*scores[i].getS()/6, 255*scores[i].getG()/9, 255);
                    symbols[i] = new EllipseSymbol(size,size, true);
                    break;
                default:
                    colours[i] = new Color(255 * scores[i].getS() / 6, 255 * scores[i].getG() / 9, 255 * scores[i].getF() / 9);
                    // The default mix grows dots by 0.2 per abundance step from 0.3, so A=3 gives
                    // 0.9.
                    size = (float) (0.3 + 0.2 * scores[i].getA());
                    symbols[i] = new EllipseSymbol(size, size, true);
            }
        }
        GeogPointDataLayer dataLayer = new GeogPointDataLayer(points, colours, null, symbols);
        // The map is only written under its own lock, matching the recolour and iteration code.
        synchronized (trackMap_) {
            trackMap_.put(op, dataLayer);
        }

        addDataSet(dataset);
        // Button states depend on trackMap_, so they are refreshed only after the put. The refresh
        // is queued onto the event dispatch thread because Swing components are touched.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVideoOperations();
            }
        });

        // Check for clips and load them...
        String clipset = getString(selection, prefix + "videoclips");
        // Clips are opened only when the selection named them for this operation.
        if (clipset != null) {
            Object[] selectedClips = clips_.getSelectedValues();
            VideoClip[] vclips;
            if (selectedClips == null || (selectedClips.length == 1 && (selectedClips[0] instanceof String)))
                vclips = new VideoClip[0];
            else {
                vclips = new VideoClip[selectedClips.length];
                System.arraycopy(selectedClips, 0, vclips, 0, vclips.length);
            }
            StringTokenizer clips = new StringTokenizer(clipset, ",");
            while (clips.hasMoreTokens()) {
                String clipname = clips.nextToken();
                String cprefix = prefix + clipname + ".";
                VideoClip clip = null;
                // A clip object that is still selected in the list is reused when its full name
                // matches. Otherwise it is reconstructed from the stored properties, and a failure
                // skips just that clip.
                for (int i = 0; i < vclips.length; i += 1) {
                    if (clipname.equals(vclips[i].toFullString()))
                        clip = vclips[i];
                }
                if (clip == null) {
                    try {
                        clip = new VideoClip(selection, cprefix, (VideoOperation)op);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                // The clip is also recorded in loaded_ under the same prefix.
                clip.store(loaded_, cprefix);
                final VideoClip finalClip = clip;
                // Each viewer is built on its own thread, registered in loadThreads_ and removed
                // again by buildDisplay when it finishes.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        buildDisplay(finalClip, scores);
                    }
                });
                loadThreads_.add(t);
                t.start();
            }
        }
        return dataLayer;
    }


    /**
     * Runs off the event dispatch thread. It creates the viewer, then queues all component work
     * onto the event dispatch thread.
     */
    protected void buildDisplay(VideoClip clip, VideoScore[] scores) {
        try {
            final VideoClip.Display display = new VideoClip.Display(clip, scores, region_);
            if (display != null) {
                final String name = clip.toString();
                final String fullname = clip.toFullString();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The viewer follows each VideoScore delivered to the data listeners.
                        addDataListener(new DataListener() {
                            @Override
                            public void receive(Object o) {
                                if (o instanceof VideoScore)
                                    display.display((VideoScore)o);
                            }
                        });

                        if (clipContainer_ == null) {
                            JFrame frame = new JFrame(fullname);
                            frame.getContentPane().add(display);
                            frame.pack();
                            frame.setVisible(true);
                        } else {
                            // In a tabbed container the viewer is wrapped in a RemovablePane tab.
                            // The loop then walks up the parents and selects the enclosing
                            // component in every JTabbedPane it passes, so nested tabs all turn to
                            // show the new clip.
                            if (clipContainer_ instanceof JTabbedPane) {
                                ((JTabbedPane)clipContainer_).addTab(name, null, new RemovablePane(display), fullname);
                                Container c = display;
                                Container p = c.getParent();
                                while (p != null) {
                                    if (p instanceof JTabbedPane)
                                        ((JTabbedPane) p).setSelectedComponent(c);
                                    c = p;
                                    p = c.getParent();
                                }
                            }
                            else {
                                clipContainer_.add(display);
                            }
                        }
                    }
                });
            }
        } catch (NoClassDefFoundError ncdfe) {
            // NoClassDefFoundError here means the media framework classes needed by
            // VideoClip.Display are absent, so the clip is reported and not shown.
            System.err.println("Please install Java Media Framework http://java.sun.com/products/java-media/jmf/");
            JOptionPane.showMessageDialog(null, "Please install Java Media Framework http://java.sun.com/products/java-media/jmf/", "JMF not found - Unable to display clip.", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after a normal build or after the missing-class case, so the thread leaves
        // loadThreads_ either way.
        loadThreads_.remove(Thread.currentThread());
    }

    /**
     * A null argument keeps the previous conn_, but the operations lookup uses the argument
     * itself.
     */
    public void setConnection(Connection conn) {
        if (conn != null)
            conn_ = conn;

        Object[] ops = VideoOperation.getOperations(conn);
        // With no operations, a single message String is shown and the list is disabled, so it
        // cannot be selected and cast as an operation.
        if (ops == null || ops.length == 0) {
            ops = new Object[1];
            ops[0] = "No Video operations found in database";
            operations_.setEnabled(false);
        } else {
            operations_.setEnabled(true);
        }
        operations_.setListData(ops);
    }

    // JComponent's, indexed by label...
    public JComponent getDisplay() {
        // Each call makes a new score viewer and registers one more listener that feeds it every
        // VideoScore received.
        final VideoScore.Display display = new VideoScore.Display();
        addDataListener(new DataListener() {
            @Override
            public void receive(Object o) {
                if (o instanceof VideoScore)
                    display.display((VideoScore)o);
            }
        });
        JTabbedPane retval = new JTabbedPane();
        retval.addTab("Scores", null, display, "Video score nearest mouse click - regardless of clip");
        // The first call without a given container makes this tabbed pane the clip container, so
        // clip tabs appear beside "Scores".
        if (clipContainer_ == null) {
            clipContainer_ = retval;
        }
        return retval;
    }

    /**
     * Standalone viewer. The connection is chosen on a background thread while the plot window is
     * built, and it is only used after join.
     */
    public static void main(String[] args) {
        Config.loadDefaults();
        // Local variables cannot be assigned from the anonymous Runnable, so the connection is
        // passed back through this mutable holder. join makes the write visible to this thread.
        final ConnPointer cp= new ConnPointer();
        Thread sc= new Thread(new Runnable() {
            @Override
            public void run() {
                cp.conn= SelectConnection.getConnection("video");
            }
        });
        sc.start();

        // Build up plot panels for the layers we want to display...
        PlotPanel pp = null;
        // Failure to create the plot panel ends the program with status 1.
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

        MapProjection proj = new Mercator(150.0);
        final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0.0, -3.0e6), 4.5e7, true, false);
        try {
            pp.addPlotRegion(region);
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        // Without the coastline file the map is still shown, just without a coast layer.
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

        final VideoLoader sv = new VideoLoader();
        sv.setRegion(region);

        JFrame frame = new JFrame("VideoOperations");
        Container pane = frame.getContentPane();
        pane.add(sv, BorderLayout.WEST);
        pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Each mouse move shows the geographic position and, when a loaded score is nearest, its
        // operation and values.
        pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                VideoScore s = (VideoScore)sv.getNearest(p);
                if (s != null) {
                    nearest.setText("Nearest: " + s.getOperation() + " " + s);
                }
            }
        });

        try {
            sc.join();
        } catch (InterruptedException e) {
        }
        // Fills the operations list only after the chooser thread has finished.
        sv.setConnection(cp.conn);

        frame.pack();
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }

    /**
     * Mutable holder for the connection chosen on main's background thread.
     */
    protected static class ConnPointer {
        public Connection conn;
    }
}
