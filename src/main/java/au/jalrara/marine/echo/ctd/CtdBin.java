package au.jalrara.marine.echo.ctd;

import au.jalrara.marine.util.Formula;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  Represents the data for one line of a binned CTD profile.
 */
public class CtdBin
{
    /** Constants for the fields present in a CtdProfile. */
    public static final int PRESSURE      = 0;
    public static final int TEMPERATURE   = 1;
    public static final int SALINITY      = 2;
    public static final int SIGMA_T       = 3;
    public static final int SVA           = 4;
    public static final int GA            = 5;
    public static final int DO            = 6;
    public static final int SAMPLES       = 7;
    public static final int STDT          = 8;
    public static final int STDC          = 9;

    /** Names for the above fields, in the order of the constant values. */
    public static String[] FIELDS =
    { "Pressure", "Temperature", "Salinity", "Sigma-T", "SVA", "GA", "DO", "Samples", "Std Dev temp", "Std Dev cond" };

    public static String[] DESCRIPTION =
    { "Pressure (centre of interval)", "Temperature", "Salinity", "Sigma-T", "Anomoly of Specific Volume X 1.e+8", "Geopotential Anomaly",
      "Disolved Oxygen", "Number of good samples in 2 decibar interval", "Standard deviation of good temperature samples in the interval",
      "Standard deviation of good conductivity samples in the interval" };

    public static String[] UNITS =
        { "decibars", "", "psu", null, null, "J/Kg", "micromoles/cubic decimetre", null, null, null };

    /** The CtdProfile to which this bin belongs. */
    protected CtdProfile profile_;

    /** The bin index of this bin within the profile. */
    protected int bin_;

    /** The bin's data. */
    protected double[] data_;

    /** Construct a CtdBin from the given data. */
    public CtdBin(CtdProfile profile, int bin, double[] data)
    {
        profile_ = profile;
        bin_ = bin;
        data_ = data;
    }

    /** Construct a CtdBin from the given line of text data. */
    public CtdBin(CtdProfile profile, int bin, String line)
    {
        profile_ = profile;
        bin_ = bin;
        // Lines over 81 characters carry extra channels in 13 character columns; a line of 107
        // characters gives 2.
        int ndig = (line.length() - 81) / 13;
        // A short line still yields the ten standard fields, with any missing field read as NaN by
        // getDouble.
        if (ndig < 0)
        {
            ndig = 0;
            System.err.println("CtdBin: Missing values");
            System.err.println(line);
        }
        data_ = new double[10 + ndig];
        data_[PRESSURE]    = getDouble(line,  0, 6);
        data_[TEMPERATURE] = getDouble(line,  6, 7);
        data_[SALINITY]    = getDouble(line, 13, 7);
        data_[SIGMA_T]     = getDouble(line, 20, 7);
        data_[SVA]         = getDouble(line, 27, 7);
        data_[GA]          = getDouble(line, 34, 7);
        // Columns 41 to 42 and 49 to 60 are not read.
        data_[DO]          = getDouble(line, 43, 6);
        data_[SAMPLES]     = getDouble(line, 61, 6);
        data_[STDT]        = getDouble(line, 67, 6);
        data_[STDC]        = getDouble(line, 73, 6);
        for (int i=0; i<ndig; i++)
            data_[10+i] = getDouble(line, 81+13*i, 13);
    }

    /** Extract a double value from the given text string, returning NaN if
        there is no value. */
    protected double getDouble(String line, int start, int length)
    {
        // A field starting past the end of the line is NaN, and a field cut short by the line end
        // uses whatever characters remain.
        if (line.length() < start)
            return Double.NaN;
        String num = line.length() < start+length ? line.substring(start).trim()
                                                  : line.substring(start, start+length).trim();
        if ("".equals(num))
            return Double.NaN;
        // Text that is not a number throws NumberFormatException, so a malformed field stops the
        // whole line.
        return Double.parseDouble(num);
    }

    /** Get the depth corresponding to this bin's pressure, assuming a
        latitude of 30°. */
    public double getDepth()
    {
        return getDepth(30.0);
    }

    /** Get the depth corresponding to this bin's pressure at the given
        latitude. */
    public double getDepth(double latitude)
    {
        return Formula.getDepth(data_[PRESSURE], latitude);
    }

    /** Return the value of the given channel index for this bin's depth.
        See the various available constants for Index values. */
    public double getValue(int i)
    {
        // Indexes past the end give NaN, so the extra channels of a shorter bin read as missing; a
        // negative index still throws.
        if (i < data_.length)
            return data_[i];
        return Double.NaN;
    }

    /** Return the value of the given channel for this bin's depth. */
    public double getValue(CtdProfile.PlotSet set)
    {
        // This overload has no bounds check, unlike getValue(int).
        return data_[set.index];
    }

    /** Get the speed of sound in water at this bin's depth for the given
        latitude, using the fields present in this bin. */
    public double getSoundSpeed(double latitude)
    {
        // Depth is in metres and the sound formulas take kilometres.
        return Formula.getSoundSpeed(getDepth(latitude) / 1000.0, data_[TEMPERATURE], data_[SALINITY]);
    }

    /** Get the speed of sound in water at this bin's depth, using the
        fields present in this bin. Uses an assumed latitude of 30°. */
    public double getSoundSpeed()
    {
        return Formula.getSoundSpeed(getDepth() / 1000.0, data_[TEMPERATURE], data_[SALINITY]);
    }

    /** Calculate water's sound absorption at this bin's depth for the given
        frequency and pH at the given latitude, using the fields present in
        this bin. */
    public double getAbsorption(double latitude, double frequency, double pH, int formula)
    {
        return Formula.getAbsorption(getDepth(latitude) / 1000.0, data_[TEMPERATURE], data_[SALINITY], frequency, pH, formula);

    }

    /** Calculate water's sound absorption at this bin's depth for the given
        frequency and pH, using the fields present in this bin. Uses an
        assumed latitude of 30°. */
    public double getAbsorption(double frequency, double pH, int formula)
    {
        return Formula.getAbsorption(getDepth() / 1000.0, data_[TEMPERATURE], data_[SALINITY], frequency, pH, formula);
    }

    /** An extension of JComponent for displaying the data of a single CTD
        profile bin. Supports full, summary, and raw detail and popup
        links to the producing profile, and where appropriate, full bin data. */
    public static class Display extends JComponent
    {
        public static final int FULL    = 0;
        public static final int SUMMARY = 1;
        public static final int RAW     = 2;

        /** Default sound absorption parameters to display. */
        public static final double PH = 8.0;
        public static final double FREQ = 31.5;

        /** Bin most recently passed to display. */
        protected CtdBin displayed_;

        /** Formatter to display component values. */
        protected NumberFormat format_ = NumberFormat.getInstance();

        /** Text display UI components. */
        JPanel dataLabelPane_;
        JPanel dataValuePane_;
        protected JTextField[] dataField_;
        protected JTextField depthField_;
        protected JTextField soundSpeedField_;
        protected JTextField soundAbsrbField_;

        /**
         * Create a Display component with summary detail.
         */
        public Display()
        {
            this(SUMMARY);
        }

        /**
         * Create a Display component with the given detail.
         */
        public Display(int detail)
        {
            // One formatter is shared by every field in this display, so every value shows at most
            // three decimals.
            format_.setMaximumFractionDigits(3);

            MouseAdapter displayFull = new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    displayFull();
                }
            };
            MouseAdapter displayProfile = new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    displayProfile();
                }
            };

            // One field exists for every standard channel, but in summary mode only the first four
            // are shown.
            dataField_ = new JTextField[FIELDS.length];
            dataLabelPane_ = new JPanel(new GridLayout(0,1));
            dataValuePane_ = new JPanel(new GridLayout(0,1));
            for (int i=0; i < dataField_.length; i++)
            {
                dataField_[i] = new JTextField(" ");
                dataField_[i].setEditable(false);
                if (UNITS[i] == null)
                    dataField_[i].setToolTipText(DESCRIPTION[i]);
                else
                    dataField_[i].setToolTipText(DESCRIPTION[i] + " (" + UNITS[i] + ")");
                // Clicking pressure opens the owning profile; in summary mode clicking any other
                // shown value opens the full bin view.
                if (detail == FULL || i < SVA)
                {
                    dataLabelPane_.add(new JLabel(FIELDS[i]));
                    dataValuePane_.add(dataField_[i]);
                    if (i == PRESSURE)
                        dataField_[PRESSURE].addMouseListener(displayProfile);
                    else if (detail != FULL)
                        dataField_[i].addMouseListener(displayFull);
                }
            }
            depthField_ = new JTextField(" ");
            depthField_.setEditable(false);
            depthField_.setToolTipText("Depth (m)");
            soundSpeedField_ = new JTextField(" ");
            soundSpeedField_.setEditable(false);
            soundSpeedField_.setToolTipText("Speed of sound (m/s)");
            soundAbsrbField_ = new JTextField(" ");
            soundAbsrbField_.setEditable(false);
            // The tooltip text must be kept in step with FREQ and PH, which set the absorption
            // shown.
            soundAbsrbField_.setToolTipText("Sound Absorption (dB/km) for 31.5 kHz at pH 8 [Francois 1982 : Doonan 2003]");
            if (detail == FULL)
            {
                dataLabelPane_.add(new JLabel("Depth (m)"));
                dataValuePane_.add(depthField_);
                dataLabelPane_.add(new JLabel("Sound speed"));
                dataValuePane_.add(soundSpeedField_);
                dataLabelPane_.add(new JLabel("Sound abs"));
                dataValuePane_.add(soundAbsrbField_);
            }
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(dataLabelPane_);
            add(dataValuePane_);
        }

        /** Pop up a full profile bin display when a data value other than
            the pressure is clicked. */
        protected void displayFull()
        {
            if (displayed_ == null)
                return;
            // The popup gets a fresh FULL display so the summary view is left unchanged.
            Display display = new Display(FULL);
            display.display(displayed_);
            JFrame frame = new JFrame("Profile details ");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        /** Pop up a profile display for the currently selected profile if
            the pressure value is clicked. */
        protected void displayProfile()
        {
            if (displayed_ == null || displayed_.profile_ == null)
                return;
            CtdProfile.Display display = new CtdProfile.Display(0);
            display.display(displayed_.profile_);
            JFrame frame = new JFrame("CTD station " + displayed_.profile_);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        /** Display the given bin. */
        public void display(CtdBin record)
        {
            // Showing the bin already on screen does nothing, so after its data changes it has to
            // be passed again after another bin or null.
            if (displayed_ == record)
                return;
            displayed_ = record;
            if (record != null)
            {
                // When the bin's channel count differs from the field count, the panes are rebuilt
                // for every channel, with labels from the profile and "Channel n" beyond them,
                // numbering extra channels from 0 at index 10.
                if (record.data_.length != dataField_.length)
                {
                    dataLabelPane_.removeAll();
                    dataValuePane_.removeAll();
                    dataField_ = new JTextField[record.data_.length];
                    for (int i=0; i < dataField_.length; i++)
                    {
                        dataField_[i] = new JTextField(" ");
                        dataField_[i].setEditable(false);
                        // This rebuild reads record.profile_ without a null check, so it needs a
                        // bin that has a profile.
                        if (i < record.profile_.descriptions_.length)
                        {
                            if (i < record.profile_.units_.length && record.profile_.units_[i] != null)
                                dataField_[i].setToolTipText(record.profile_.descriptions_[i] + " (" + record.profile_.units_[i] + ")");
                            else
                                dataField_[i].setToolTipText(record.profile_.descriptions_[i]);
                        }
                        if (i < record.profile_.fields_.length)
                            dataLabelPane_.add(new JLabel(record.profile_.fields_[i]));
                        else
                            dataLabelPane_.add(new JLabel("Channel " + (i-10)));
                        dataValuePane_.add(dataField_[i]);
                    }
                    dataLabelPane_.add(new JLabel("Depth (m)"));
                    dataValuePane_.add(depthField_);
                    dataLabelPane_.add(new JLabel("Sound speed"));
                    dataValuePane_.add(soundSpeedField_);
                    dataLabelPane_.add(new JLabel("Sound abs"));
                    dataValuePane_.add(soundAbsrbField_);
                }
                for (int i=0; i < dataField_.length; i++)
                {
                    if (Double.isNaN(record.data_[i]))
                        dataField_[i].setText(" ");
                    else
                        dataField_[i].setText(format_.format(record.data_[i]));
                }
                // A bin with no profile uses a latitude of 30°.
                double latitude = 30.0;
                if (record.profile_ != null)
                    latitude = record.profile_.y;
                double depth = record.getDepth(latitude);
                double ss = record.getSoundSpeed(latitude);
                // formula 0: Francois & Garrison, formula 1: Doonan et al
                double saf = record.getAbsorption(FREQ, PH, 0);
                double sad = record.getAbsorption(FREQ, PH, 1);
                if (Double.isNaN(depth))
                    depthField_.setText(" ");
                else
                    depthField_.setText(format_.format(depth));
                // Sound speed and absorption are blanked for profile type 1 or a NaN sound speed;
                // a bin with no profile is not treated as type 1.
                if ((record.profile_ == null || record.profile_.getProfileType() != 1) && !Double.isNaN(ss))
                {
                    soundSpeedField_.setText(format_.format(ss));
                    soundAbsrbField_.setText(format_.format(saf) + " : " + format_.format(sad));
                }
                else
                {
                    soundSpeedField_.setText(" ");
                    soundAbsrbField_.setText(" ");
                }
            }
            else
            {
                for (int i=0; i < dataField_.length; i++)
                    dataField_[i].setText(" ");
                depthField_.setText(" ");
                soundSpeedField_.setText(" ");
                soundAbsrbField_.setText(" ");
            }
        }
    }
}
