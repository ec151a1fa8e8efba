/*
 * Parses fixed-column ADCP profile records from a text reader into a located profile that holds
 * ship navigation values and an array of per-depth velocity bins, and shows such a profile in a
 * Swing panel. read consumes one header line and then one line per four bins, taking bin depths
 * from the owning AdcpFile when there is one. setBins is the other way to fill a profile and
 * derives the same start depth, bin size and good-bin count. Depth lookups turn a depth into an
 * index with binstart_ and binsize_, and lastgd_ bounds indexing in getBin and in the plot loop.
 * The nested Display fills its text fields from a profile and, unless brief, also fills direction,
 * speed and arrow plot layers; mouse clicks on some fields open further windows for full detail or
 * file information.
 */
package au.jalrara.marine.echo.adcp;

import au.jalrara.app.ui.symbols.LocatorSymbol;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.util.Screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/** 
 * Reading code for ADCP profile data
 */
public class AdcpProfile extends LatLong {

    /** ADCP file this is part of, null if not part of an ADCP data set */
    protected AdcpFile adcpFile_;

    /** Date and time of ADCP profile */
    protected Date timestamp_;

    protected int icover_; // %time with valid ADCP data
    protected int lastgd_; // last good bin
    protected double unav_; // Ship's velocity u (east) component
    protected double vnav_; // Ship's velocity v (north) component
    protected String cnav_; // Nav codes
    protected int ibcover_; // % period with bottom
    protected int ibot_;    // observed or estimated depth (m)
    protected int iqc1_;    // mean bottom-track error velocity
    protected int iqc2_;    // % of bottom track pings
    protected int iper_;    // integration period (optional)

    /**
     * Both stay 0.0 when read has no AdcpFile and setBins is never given two or more bins.
     */
    protected double binsize_; // bin size
    protected double binstart_; // bin starting range

    /**
     * Holds exactly lastgd_ entries after read; after setBins it may be longer than lastgd_, with
     * trailing invalid bins beyond it.
     */
    protected AdcpBin[] bins_; // ADCP bins


    /** Read next ADCP profile record */
    public static AdcpProfile read(BufferedReader in, AdcpFile adcpFile)
        throws IOException {
        AdcpProfile retval = null;
        // A null from readLine means end of input and is returned as is, so callers can loop until
        // null; a malformed line also yields null further down.
        String line = in.readLine();
        if (line == null)
            return null;
        try {
            // The header is a fixed-column record: longitude in columns 46-54 and latitude in
            // 54-62, parsed first because the constructor needs them.
            double lon = Double.valueOf(line.substring(46, 54).trim()).doubleValue();
            double lat = Double.valueOf(line.substring(54, 62).trim()).doubleValue();
            retval = new AdcpProfile(lon, lat);
            retval.adcpFile_ = adcpFile;
            // Bin depths come from the file's first two depths: depths 12.0 and 20.0 give
            // binstart_ 12.0 and binsize_ 8.0.
            if (adcpFile != null) {
                retval.binstart_ = adcpFile.getDepth(0);
                retval.binsize_ = adcpFile.getDepth(1) - retval.binstart_;
            }
            // The timestamp in columns 1-21 is parsed with English month names in GMT, so the
            // result does not depend on the host locale or zone; a bad date becomes an
            // IOException.
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(new SimpleTimeZone(0, "GMT"));
            try {
                retval.timestamp_ = format.parse(line.substring(1, 21));
            } catch (ParseException pe) {
                throw new IOException("Invalid file format: " + pe);
            }
            // Fields are parsed in column order; a non-numeric field raises NumberFormatException,
            // which is not caught here and reaches the caller.
            retval.icover_ = Integer.parseInt(line.substring(21, 24).trim());
            retval.lastgd_ = Integer.parseInt(line.substring(24, 28).trim());
            retval.unav_ = Double.valueOf(line.substring(28, 35).trim()).doubleValue();
            retval.vnav_ = Double.valueOf(line.substring(35, 42).trim()).doubleValue();
            // cnav_ is kept untrimmed as the three characters at 43-46; column 42 is skipped.
            retval.cnav_ = line.substring(43, 46);
            retval.ibcover_ = Integer.parseInt(line.substring(62, 65).trim());
            retval.ibot_ = Integer.parseInt(line.substring(65, 70).trim());
            retval.iqc1_ = Integer.parseInt(line.substring(70, 73).trim());
            retval.iqc2_ = Integer.parseInt(line.substring(73, 76).trim());
            // The integration period is optional and read only from lines longer than 76
            // characters, otherwise iper_ stays 0; a line of 77 to 80 characters makes substring
            // throw, and the record comes back as null.
            if (line.length() > 76)
                retval.iper_ = Integer.parseInt(line.substring(76, 81).trim());
            // The array holds exactly lastgd_ bins, so a lastgd_ of 0 reads no bin lines, and a
            // negative one throws NegativeArraySizeException.
            retval.bins_ = new AdcpBin[retval.lastgd_];
            // four 20-character bins per line
            for (int i = 0; i < retval.lastgd_; i++) {
                // j is the bin's slot on its line, and a new line is read only at slot 0, so bins
                // 0-3 come from the first bin line and 4-7 from the next; bin 5, for example, has
                // j = 1 and uses characters 20-40.
                int j = i % 4;
                if (j == 0)
                    line = in.readLine();
                String bin = line.substring(j * 20, (j + 1) * 20);
                // Within a bin, u takes characters 0-6, v 6-12, avqc 12-16 and ipcok 16-20.
                double u = Double.valueOf(bin.substring(0, 6).trim()).doubleValue();
                double v = Double.valueOf(bin.substring(6, 12).trim()).doubleValue();
                double avqc = Double.valueOf(bin.substring(12, 16).trim()).doubleValue();
                int ipcok = Integer.parseInt(bin.substring(16, 20).trim());
                retval.bins_[i] = new AdcpBin(retval, i, u, v, avqc, ipcok);
            }
        } catch (StringIndexOutOfBoundsException sioobe) {
            // A line too short for a fixed column is echoed with its length to standard error, and
            // the record is dropped as null, which callers cannot tell apart from end of input;
            // lines already read stay consumed.
            System.err.println(line);
            System.err.println("length: " + line.length());
            sioobe.printStackTrace();
            return null;
        }
        return retval;
    }

    /**
     * Leaves every other field at its default for read to fill in.
     */
    protected AdcpProfile(double lon, double lat) {
        super(lon, lat);
    }

    /** Create an empty ADCP profile */
    public AdcpProfile(Date time, double lon, double lat, AdcpFile file) {
        // The profile starts with no bins: lastgd_ is 0, so getBin returns null until setBins is
        // called.
        super(lon, lat);
        timestamp_ = time;
        adcpFile_ = file;
    }

    /** Get time associated with this profile */
    public Date getTime() {
        return timestamp_;
    }

    /** Get ADCP bin at specified index (negative indices give the first bin),
     *  or null if the index is past the last good bin */
    public AdcpBin getBin(int i) {
        // Negative indices are clamped to 0 rather than rejected, which the outward search in
        // getBin(double, boolean) relies on when it steps below index 0.
        if (i < 0) {
            i = 0;
        }
        // The bound is lastgd_, not bins_.length, so bins past the last good one are unreachable;
        // with lastgd_ 0 every index gives null.
        if (i >= lastgd_) {
            return null;
        }
        return bins_[i];
    }

    /** Get ADCP bin at specified depth, or null if the depth is past the last
     * good bin */
    public AdcpBin getBin(double depth) {
        // The depth becomes an index by truncation: with binstart_ 10 and binsize_ 8, depth 30
        // gives (30 - 10) / 8 = 2.5, so bin 2. Depths less than binstart_ give 0 or a negative
        // index, which getBin(int) clamps to 0.
        return getBin((int) ((depth - binstart_) / binsize_));
    }

    /**
     * Get ADCP bin at specified depth, which must contain data if it exists,
     * otherwise the closest one with data. If there is no profile data,
     * returns null.
     * 
     * @param depth
     *            Depth of requested bin
     * @param near
     *            If true, and the requested depth is below the last good bin,
     *            search from the last good bin, otherwise return null
     */
    public AdcpBin getBin(double depth, boolean near) {
        // Same truncating depth-to-index conversion as getBin(double), with negatives clamped here
        // so the search starts no lower than bin 0.
        int bin = (int) ((depth - binstart_) / binsize_);
        if (bin < 0)
            bin = 0;
        // Only an index strictly greater than lastgd_ counts as below the data; an index equal to
        // lastgd_ falls through to the search, where getBin gives null for it and the search moves
        // outward.
        if (bin > lastgd_) {
            if (!near)
                return null;
            bin = lastgd_; // use the last datum
        }
        // Searches outward from bin: for each distance i the inner loop tries bin + i (j = 1) and
        // then bin - i (j = -1), so from bin 5 the order is 5, 5, 6, 4, 7, 3. Indices past lastgd_
        // give null and those below 0 retry bin 0; the first valid bin wins, with the higher index
        // preferred at equal distance.
        for (int i = 0; i < lastgd_; i++) {
            for (int j = 1; j > -2; j -= 2) {
                AdcpBin retval = getBin(bin + i * j);
                if (retval != null && retval.isValid())
                    return retval;
            }
        }
        // Reached when lastgd_ is 0 or no bin within lastgd_ - 1 indices of the start is valid.
        return null;
    }

    /** Get number of good bins (presumably no points after this are valid) */
    public int getBinCount() {
        // Counts bins up to the last good one, which may include invalid bins before it.
        return lastgd_;
    }

    /** Set the bins of this profile */
    public void setBins(AdcpBin[] bins) {
        bins_ = bins;
        // binstart_ and binsize_ are derived only from two or more bins; with 0 or 1 bin they keep
        // their previous values. Bins at depths 5.0 and 9.0 give a start of 5.0 and a size of 4.0.
        if (bins != null && bins.length > 1) {
            binstart_ = bins[0].getDepth();
            binsize_ = bins[1].getDepth() - binstart_;
        }
        // lastgd_ is set to the number of bins up to and including the last valid bin, matching
        // the count read from files, so getBin can fetch that final valid bin.
        lastgd_ = bins == null ? 0 : bins.length;
        // Trailing invalid bins are trimmed. An empty non-null array gives lastgd_ 0, and the
        // loop is skipped.
        while (lastgd_ > 0 && !bins[lastgd_ - 1].isValid()) {
            lastgd_--;
        }
    }

    /** Get the depth of the specified bin */
    public double getDepth(int i) {
        // Inverse of the getBin(double) conversion: with binstart_ 10 and binsize_ 8, bin 2 is at
        // 26. The index is not checked against lastgd_.
        return binstart_ + i * binsize_;
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /** Display panel for profile data */
    public static class Display extends JComponent {

        /** Show all fields, with the speed and direction plot and an
         * AdcpBin.Display beside them */
        public static final int FULL = 0;

        /** Show the main fields above the speed and direction plot and an
         * AdcpBin.Display */
        public static final int SUMMARY = 1;

        /** Do not display the graph */
        public static final int BRIEF = 2;

        /** ADCP summary display detail level */
        protected int detail_ = Display.SUMMARY;

        /** Formats latitudes and longitudes */
        protected NumberFormat latFormat_;

        /** Currently displayed profile */
        protected AdcpProfile displayed_;

        protected int currentBin_; // bin displayed in subdisplay

        /** Direction profile */
        protected PolylineDataLayer dirLayer_;

        /** Speed profile */
        protected PolylineDataLayer speedLayer_;

        /** Location symbols for depth */
        protected PointDataLayer symbolLayer_;

        /**
         * Read-only text fields, one per profile value; all are created in every mode, those shown
         * only in FULL are left out of the panel in other modes, and display fills them all
         * regardless.
         */
        protected JTextField surveyField_;

        protected JTextField adcpFileField_;

        protected JTextField timeField_;

        protected JTextField latField_;

        protected JTextField lonField_;

        protected JTextField icoverField_;

        protected JTextField lastgdField_;

        protected JTextField unavField_;

        protected JTextField vnavField_;

        protected JTextField cnavField_;

        protected JTextField ibcoverField_;

        protected JTextField ibotField_;

        protected JTextField iqc1Field_;

        protected JTextField iqc2Field_;

        protected JTextField iperField_;

        /**
         * Shows one bin, set by display to bin currentBin_ and by clicks on the plot; created in
         * every mode but added to the panel only outside BRIEF.
         */
        protected AdcpBin.Display binDisplay_;

        /**
         * Defaults to the SUMMARY layout.
         */
        public Display() {
            this(SUMMARY);
        }

        /**
         * Builds the component tree once for the given level, which cannot change afterward; a
         * value other than FULL, SUMMARY or BRIEF omits the FULL-only rows but is otherwise laid
         * out like FULL.
         */
        public Display(int detail) {
            detail_ = detail;

            // full display
            MouseAdapter displayFile = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    displayFile();
                }
            };

            MouseAdapter displayFull = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    displayFull();
                }
            };

            // Used for both latitude and longitude, capped at three decimal places, in the default
            // locale.
            latFormat_ = NumberFormat.getInstance();
            latFormat_.setMaximumFractionDigits(3);

            // Fields start as a single space, and display resets them to a space when cleared.
            surveyField_ = new JTextField(" ");
            surveyField_.setEditable(false);
            surveyField_.setToolTipText("Survey");
            surveyField_.addMouseListener(displayFile);

            adcpFileField_ = new JTextField(" ");
            adcpFileField_.setEditable(false);
            adcpFileField_.setToolTipText("File");
            adcpFileField_.addMouseListener(displayFile);

            timeField_ = new JTextField(" ");
            timeField_.setEditable(false);
            timeField_.setToolTipText("Time");
            timeField_.addMouseListener(displayFull);

            latField_ = new JTextField(10);
            latField_.setEditable(false);
            latField_.setToolTipText("Latitude");
            latField_.addMouseListener(displayFull);

            lonField_ = new JTextField(10);
            lonField_.setEditable(false);
            lonField_.setToolTipText("Longitude");
            lonField_.addMouseListener(displayFull);

            icoverField_ = new JTextField(" ");
            icoverField_.setEditable(false);
            icoverField_.setToolTipText("% coverage");

            lastgdField_ = new JTextField(" ");
            lastgdField_.setEditable(false);
            lastgdField_.setToolTipText("Number of bins");

            unavField_ = new JTextField(" ");
            unavField_.setEditable(false);
            unavField_.setToolTipText("Ship's east velocity");

            vnavField_ = new JTextField(" ");
            vnavField_.setEditable(false);
            vnavField_.setToolTipText("Ship's north velocity");

            cnavField_ = new JTextField(" ");
            cnavField_.setEditable(false);
            cnavField_.setToolTipText("Navigation code");

            ibcoverField_ = new JTextField(" ");
            ibcoverField_.setEditable(false);
            ibcoverField_.setToolTipText("% period with bottom");

            ibotField_ = new JTextField(" ");
            ibotField_.setEditable(false);
            ibotField_.setToolTipText("mean bottom depth");

            iqc1Field_ = new JTextField(" ");
            iqc1Field_.setEditable(false);
            iqc1Field_.setToolTipText("mean bottom track error velocity");

            iqc2Field_ = new JTextField(" ");
            iqc2Field_.setEditable(false);
            iqc2Field_.setToolTipText("% bottom pings");

            iperField_ = new JTextField(" ");
            iperField_.setEditable(false);
            iperField_.setToolTipText("Integration period (seconds)");

            binDisplay_ = new AdcpBin.Display();

            // Labels and values go into two parallel one-column grids, so each label must be added
            // in the same order as its value field or the rows misalign.
            JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
            JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
            if (detail == FULL) {
                dataLabelPane.add(new JLabel("Survey: "));
                dataValuePane.add(surveyField_);
            }

            dataLabelPane.add(new JLabel("File: "));
            dataValuePane.add(adcpFileField_);

            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(timeField_);

            dataLabelPane.add(new JLabel("Latitude: "));
            dataValuePane.add(latField_);

            dataLabelPane.add(new JLabel("Longitude: "));
            dataValuePane.add(lonField_);

            if (detail == FULL) {
                dataLabelPane.add(new JLabel("% coverage: "));
                dataValuePane.add(icoverField_);
            }

            dataLabelPane.add(new JLabel("Bins: "));
            dataValuePane.add(lastgdField_);

            if (detail == FULL) {
                dataLabelPane.add(new JLabel("unavField_: "));
                dataValuePane.add(unavField_);

                dataLabelPane.add(new JLabel("vnavField_: "));
                dataValuePane.add(vnavField_);

                dataLabelPane.add(new JLabel("Navigation: "));
                dataValuePane.add(cnavField_);

                dataLabelPane.add(new JLabel("% bottom: "));
                dataValuePane.add(ibcoverField_);
            }

            dataLabelPane.add(new JLabel("Depth: "));
            dataValuePane.add(ibotField_);

            if (detail == FULL) {
                dataLabelPane.add(new JLabel("Track error: "));
                dataValuePane.add(iqc1Field_);

                dataLabelPane.add(new JLabel("% bottom: "));
                dataValuePane.add(iqc2Field_);

                dataLabelPane.add(new JLabel("Period (s): "));
                dataValuePane.add(iperField_);
            }

            // The two grids sit side by side to form the text block used in every layout.
            Box top = new Box(BoxLayout.X_AXIS);
            top.add(dataLabelPane);
            top.add(dataValuePane);

            // In BRIEF mode no plot is built, so dirLayer_, speedLayer_ and symbolLayer_ stay null
            // and display skips the plot update.
            if (BRIEF == detail) {

                add(top);
            } else {

                final PlotPanel displayPlot = new PlotPanel();

                // Direction spans 0-360 and the symbol column 0-4, with arrows placed at x = 3.0
                // by display; all three regions share depthAxis so their rows line up by depth.
                final PlotAxis dirAxis = new PlotAxis(0.0, 360.0);
                PlotAxis speedAxis = new PlotAxis(0.0, 1.0, true);
                PlotAxis symbolAxis = new PlotAxis(0.0, 4.0);

                PlotAxis depthAxis = new PlotAxis(0.0, 100.0, true);
                depthAxis.setInverted(true);

                StandardAxisView dirView = new StandardAxisView(displayPlot, dirAxis, 2, 2);
                dirView.setTitle("Direction");
                dirView.setUnits("degrees true");

                // If any of these setters is vetoed, the rest of the block is skipped and the view
                // keeps whatever was set before it.
                try {
                    dirView.setMajorStep(90.0);
                    dirView.setMinorBins(9);

                    dirView.setAutoInterval(false);
                } catch (PropertyVetoException pve) {
                    // ignore
                }

                StandardAxisView speedView = new StandardAxisView(displayPlot, speedAxis, 2, 3);
                speedView.setTitle("Speed");
                speedView.setUnits("m/s");

                StandardAxisView depthView = new StandardAxisView(displayPlot, depthAxis, 3, 1);
                depthView.setTitle("Depth");
                depthView.setUnits("m");

                final PlotRegion directionRegion = new PlotRegion(dirAxis, depthAxis);
                final PlotRegion speedRegion = new PlotRegion(speedAxis, depthAxis);
                final PlotRegion symbolRegion = new PlotRegion(symbolAxis, depthAxis);

                dirLayer_ = new PolylineDataLayer();
                dirLayer_.setColours(new Color[] { Color.BLUE });

                speedLayer_ = new PolylineDataLayer();

                symbolLayer_ = new PointDataLayer();
                symbolLayer_.setColours(new Color[] { Color.BLACK });

                // A PlotException is only printed and construction continues, leaving the plot
                // with whatever was attached before the failure.
                try {
                    displayPlot.addPlotRegion(directionRegion);
                    displayPlot.addPlotRegion(speedRegion);
                    displayPlot.addPlotRegion(symbolRegion);

                    displayPlot.addPlotAxisView(depthView, 0);
                    displayPlot.addPlotAxisView(dirView, 3);
                    displayPlot.addPlotAxisView(speedView, 2);

                    directionRegion.addDataLayer(dirLayer_);
                    speedRegion.addDataLayer(speedLayer_);
                    symbolRegion.addDataLayer(symbolLayer_);

                } catch (PlotException pe) {
                    pe.printStackTrace();
                }

                // clicking on the plot shows the bin at that depth
                displayPlot.getDrawingComponent().addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent me) {
                        if (displayed_ != null) {
                            // Any region would give the same y, since all share depthAxis; x is
                            // ignored, and getBin(depth) gives null below the last good bin.
                            double depth = directionRegion.fromScreen(Screen.toLogical(me.getPoint())).y;
                            binDisplay_.display(displayed_.getBin(depth));
                        }
                    }
                });

                // assemble everything
                if (1 == detail) {
                    // SUMMARY stacks text, plot and bin display top to bottom; FULL and any other
                    // non-BRIEF level put the text block beside a column holding the plot and the
                    // bin display.
                    setLayout(new BorderLayout());
                    add(top, BorderLayout.NORTH);
                    add(displayPlot, BorderLayout.CENTER);
                    add(binDisplay_, BorderLayout.SOUTH);
                } else {
                    Box plotPane = new Box(BoxLayout.Y_AXIS);
                    plotPane.add(displayPlot);
                    plotPane.add(binDisplay_);
                    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                    add(top);
                    add(plotPane);
                }
            }
        }

        /** Display full details */
        protected void displayFull() {
            // Each click opens a new independent window with its own FULL display, disposed when
            // closed.
            if (displayed_ == null) {
                return;
            }
            Display display = new Display(FULL);
            display.display(displayed_);
            JFrame frame = new JFrame("Profile details ");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        /** Display ADCP file information */
        protected void displayFile() {
            // Does nothing when no profile is shown or the profile has no AdcpFile.
            if (displayed_ != null && displayed_.adcpFile_ != null) {
                AdcpFile.Display display = new AdcpFile.Display();
                display.display(displayed_.adcpFile_);
                JFrame frame = new JFrame("ADCP file");
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(display);
                frame.pack();
                frame.setVisible(true);
            }
        }

        /** Display ADCP profile */
        public void display(AdcpProfile record) {
            // Passing the object already shown does nothing, so a profile changed in place is not
            // redrawn by passing it again; passing null after a profile clears the fields.
            if (displayed_ == record) {
                return;
            }
            displayed_ = record;
            // The bin display shows bin currentBin_ of the new profile, which getBin turns into
            // null when the profile has fewer good bins.
            binDisplay_.display(record == null ? null : record.getBin(currentBin_));

            if (record != null) {

                // Times are shown in GMT, the zone read parses them in, so the shown clock time
                // matches the file's.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                if (record.adcpFile_ == null) {
                    surveyField_.setText(" ");
                    adcpFileField_.setText(" ");
                } else {
                    surveyField_.setText(record.adcpFile_.getSurvey());
                    adcpFileField_.setText(record.adcpFile_.toString());
                }

                timeField_.setText(dateFormat.format(record.getTime()));
                latField_.setText(latFormat_.format(record.getLatitude()));
                lonField_.setText(latFormat_.format(record.getLongitude()));
                icoverField_.setText(String.valueOf(record.icover_));

                lastgdField_.setText(String.valueOf(record.lastgd_));
                unavField_.setText(String.valueOf(record.unav_));
                vnavField_.setText(String.valueOf(record.vnav_));
                cnavField_.setText(record.cnav_);
                ibcoverField_.setText(String.valueOf(record.ibcover_));
                ibotField_.setText(String.valueOf(record.ibot_));
                iqc1Field_.setText(String.valueOf(record.iqc1_));
                iqc2Field_.setText(String.valueOf(record.iqc2_));
                iperField_.setText(String.valueOf(record.iper_));
                // dirLayer_ is null only in BRIEF mode, where no plot exists.
                if (dirLayer_ != null) {
                    List<GeoPoint> dir = new ArrayList<GeoPoint>();
                    List<GeoPoint> speed = new ArrayList<GeoPoint>();
                    List<GeoPointSet<GeoPoint>> symbolPoint = new ArrayList<GeoPointSet<GeoPoint>>();

                    List<Symbol> symbols = new ArrayList<Symbol>();

                    // Only valid bins are plotted, so each polyline joins across gaps of invalid
                    // bins, and the symbol lists grow in step: point set k holds the position of
                    // symbol k.
                    for (int i = 0; i < record.lastgd_; i++) {
                        double depth = record.getDepth(i);

                        // bins_[i] is read directly, relying on bins_ holding at least lastgd_
                        // entries, as read and setBins ensure.
                        AdcpBin bin = record.bins_[i];

                        if (bin.isValid()) {
                            dir.add(new GeoPoint(bin.getDirection(), depth));
                            speed.add(new GeoPoint(bin.getSpeed(), depth));
                            symbolPoint.add(new GeoPointSet<GeoPoint>(new GeoPoint(3.0, depth)));
                            // The arrow components are the bin's east and north values scaled by
                            // 10 for drawing.
                            symbols.add(new LocatorSymbol.ArrowSymbol(
                                bin.getEasting() * 10.0, bin.getNorthing() * 10.0));
                        }
                    }

                    // Each layer gets a fresh single polyline set, replacing the previous
                    // profile's data; an empty list gives a polyline with no points.
                    dirLayer_.setPolylineSets(new GeoPolylineSet[] { new GeoPolylineSet(
                        new GeoPolyline(dir.toArray(new GeoPoint[0]))) });
                    speedLayer_.setPolylineSets(new GeoPolylineSet[] { new GeoPolylineSet(
                        new GeoPolyline(speed.toArray(new GeoPoint[0]))) });
                    // Point sets and symbols are passed as two arrays of equal length in the same
                    // order.
                    symbolLayer_.setPointSets(symbolPoint.toArray(new GeoPointSet[0]));
                    symbolLayer_.setSymbols(symbols.toArray(new Symbol[0]));
                }
            } else {
                // Clearing resets only the text fields; the plot layers keep the previous
                // profile's curves and arrows.
                surveyField_.setText(" ");
                adcpFileField_.setText(" ");
                timeField_.setText(" ");
                latField_.setText(" ");
                lonField_.setText(" ");
                icoverField_.setText(" ");
                lastgdField_.setText(" ");
                unavField_.setText(" ");
                vnavField_.setText(" ");
                cnavField_.setText(" ");
                ibcoverField_.setText(" ");
                ibotField_.setText(" ");
                iqc1Field_.setText(" ");
                iqc2Field_.setText(" ");
                iperField_.setText(" ");
            }
        }

    }
}
