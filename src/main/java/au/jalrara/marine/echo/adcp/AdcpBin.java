/*
 * Holds one depth cell of an ADCP velocity profile: east (u_) and north (v_) velocities, a QC
 * value, a percent-good count and a depth, tied to the AdcpProfile it belongs to. Absolute
 * velocity is the stored velocity plus the profile's unav_/vnav_, and direction and speed are
 * derived from that sum. The nested Display shows a bin in read-only text fields at one of three
 * detail levels. Clicking its fields opens a fuller window for the bin or a window for the owning
 * profile.
 */
package au.jalrara.marine.echo.adcp;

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

public class AdcpBin {
    /**
     * Owning profile; its unav_/vnav_ offsets are read by getEasting/getNorthing, and Display uses
     * it to open the profile view.
     */
    protected AdcpProfile profile_;

    /**
     * Zero-based index of this bin within its profile.
     */
    protected int bin_;

    protected double u_;

    protected double v_;

    protected double qvqc_;

    /**
     * Percent-good count; isValid treats any value above zero as valid, and setValid overwrites
     * it.
     */
    protected int ipcok_;

    protected double depth_;

    /**
     * Takes the depth from profile.getDepth(bin), so profile must be non-null here.
     */
    public AdcpBin(AdcpProfile profile, 
                   int bin, 
                   double u,
                   double v,
                   double qvqc,
                   int ipcok) {
        profile_ = profile;
        bin_ = bin;
        u_ = u;
        v_ = v;
        qvqc_ = qvqc;
        ipcok_ = ipcok;
        depth_ = profile.getDepth(bin);
    }

    /**
     * Used by file readers that already know the depth; QC is NaN and the bin starts valid (ipcok_
     * = 1) until setValid changes it.
     */
    public AdcpBin(AdcpProfile profile, 
                   int bin, 
                   double u,
                   double v,
                   double depth) {
        profile_ = profile;
        bin_ = bin;
        u_ = u;
        v_ = v;
        depth_ = depth;
        qvqc_ = Double.NaN;
        ipcok_ = 1;
    }

    /**
     * Tests whether the bin contains valid data.
     */
    public boolean isValid() {
        if (ipcok_ > 0) {
            return( true );
        }
        return( false );
    }

    /**
     * Sets the validity of the data.
     */
    public void setValid(int valid) {
        ipcok_ = valid;
    }

    /**
     * Adds the profile's vnav_ to the stored north velocity, giving the value the Display labels
     * as absolute Northing; a null profile_ throws here.
     */
    public double getNorthing() {
        return( v_ + profile_.vnav_ );
    }

    public double getEasting() {
        return( u_ + profile_.unav_ );
    }

    public double getDepth() {
        return( depth_ );
    }

    /**
     * Returns a bearing in degrees clockwise from north, from atan(e/n) adjusted by quadrant:
     * n=1,e=1 gives 45; n=-1,e=1 gives 180-45=135; n=1,e=-1 gives -45+360=315. A NaN component
     * yields NaN, and n=0 is handled on its own because e/n would divide by zero.
     */
    public double getDirection() {
        double n = getNorthing();
        double e = getEasting();
        if (Double.isNaN(n) || Double.isNaN(e)) {
            return( Double.NaN );
        }
        if (n > 0) {
            if (e > 0) {
                return( Math.atan(e/n) * 180 / Math.PI );
            }
            return( Math.atan(e/n) * 180 / Math.PI + 360 );
        }
        else if (n < 0) {
            return( 180 + Math.atan(e/n) * 180 / Math.PI );
        }
        else { // n = 0
            if (e > 0) {
                return( 90 );
            }
            else if (e < 0) {
                return( 270 );
            }
            return( 0 );
        }
    }

    /**
     * Magnitude of the absolute velocity vector; NaN in either component gives NaN.
     */
    public double getSpeed() {
        double n = getNorthing();
        double e = getEasting();
        return( Math.sqrt( n*n + e*e ));
    }

    /**
     * Swing panel of label/value rows for one bin. Detail FULL shows every row, SUMMARY shows only
     * depth, heading and speed, and RAW shows only the ship-relative fields, QC and percent good.
     * Any other value shows no rows.
     */
    public static class Display extends JComponent {

        public static final int FULL = 0;
        public static final int SUMMARY = 1;
        public static final int RAW = 2;

        /**
         * Bin currently shown; null means the fields are blanked.
         */
        protected AdcpBin displayed_;
    
        protected NumberFormat format_ = NumberFormat.getInstance();

        protected JTextField uField_;
        protected JTextField vField_;
        protected JTextField qvqcField_;
        protected JTextField ipcokField_;
        protected JTextField depthField_;
        protected JTextField auField_;
        protected JTextField avField_;
        protected JTextField dirField_;
        protected JTextField msField_;

        public Display( ) {
            this( SUMMARY );
        }

        public Display( int detail ) {
            format_.setMaximumFractionDigits(3);

            MouseAdapter displayFull = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        displayFull();
                    }
                };

            MouseAdapter displayProfile = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        displayProfile();
                    }
                };

            uField_ = new JTextField(" ");
            uField_.setEditable(false);
            uField_.setToolTipText("East-West velocity relative to ship");
            vField_ = new JTextField(" ");
            vField_.setEditable(false);
            vField_.setToolTipText("North-South velocity relative to ship");
            qvqcField_ = new JTextField(" ");
            qvqcField_.setEditable(false);
            qvqcField_.setToolTipText("QC value");
            ipcokField_ = new JTextField(" ");
            ipcokField_.setEditable(false);
            ipcokField_.setToolTipText("% of period with good data");
            auField_ =  new JTextField(" ");
            auField_.setEditable(false);
            auField_.setToolTipText("Absolute East-West velocity");
            avField_ =  new JTextField(" ");
            avField_.setEditable(false);
            avField_.setToolTipText("Absolute North-South velocity");
            dirField_ =  new JTextField(" ");
            dirField_.setEditable(false);
            // In views other than FULL, the heading and speed fields are clickable and open a FULL
            // window for the same bin; a FULL view leaves out the listener, so it does not open
            // copies of itself.
            if (detail == FULL) {
                dirField_.setToolTipText("Direction of current (True)");
            }
            else {
                dirField_.setToolTipText("Direction of current (True) (click for details)");
                dirField_.addMouseListener(displayFull);
            }
                                
            msField_ =  new JTextField(" ");
            msField_.setEditable(false);
            if (detail == FULL) {
                msField_.setToolTipText("Speed of current (m/s)");
            }
            else {
                msField_.setToolTipText("Speed of current (m/s) (click for details)");
                msField_.addMouseListener(displayFull);
            }
            depthField_ = new JTextField(" ");
            depthField_.setEditable(false);
            depthField_.setToolTipText("Mean depth of bin (click for profile)");
            // Depth is clickable at every detail level and opens the owning profile.
            depthField_.addMouseListener(displayProfile);

            // Data labels
            JPanel dataLabelPane = new JPanel(new GridLayout(0,1));
            // Labels and values sit in two single-column grids placed side by side, so each label
            // added must be matched by one value field in the same order to keep the rows aligned.
            JPanel dataValuePane = new JPanel(new GridLayout(0,1));

           if ((detail == FULL) | (SUMMARY == detail)) {
               dataLabelPane.add(new JLabel("Depth: "));
               dataValuePane.add(depthField_);
               dataLabelPane.add(new JLabel("Heading: "));
               dataValuePane.add(dirField_);
               dataLabelPane.add(new JLabel("Speed: "));
               dataValuePane.add(msField_);
            }

            if (detail == FULL) {
                dataLabelPane.add(new JLabel("Easting: "));
                dataValuePane.add(auField_);
                dataLabelPane.add(new JLabel("Northing: "));
                dataValuePane.add(avField_);
            }
            if ((detail == FULL) || (RAW == detail)) {
                dataLabelPane.add(new JLabel("East: "));
                dataValuePane.add(uField_);
                dataLabelPane.add(new JLabel("North: "));
                dataValuePane.add(vField_);
                dataLabelPane.add(new JLabel("QC: "));
                dataValuePane.add(qvqcField_);
                dataLabelPane.add(new JLabel("% good: "));
                dataValuePane.add(ipcokField_);                
            }
            setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
            add(dataLabelPane);
            add(dataValuePane);
        }

        /**
         * Opens a new window with a FULL view of the displayed bin; does nothing when no bin is
         * shown.
         */
        protected void displayFull() {
            if (displayed_ == null) {
                return;
            }
            
            AdcpBin.Display display = new AdcpBin.Display(AdcpBin.Display.FULL);
            display.display( displayed_ );
            JFrame frame = new JFrame("Profile details ");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        /**
         * Needs both a displayed bin and its profile, then shows that profile in its own window.
         */
        protected void displayProfile() {
            if ((displayed_ == null) || (displayed_.profile_ == null)) {
                return;
            }
            
            AdcpProfile.Display display = 
                new AdcpProfile.Display(0);
            display.display( displayed_.profile_ );
            JFrame frame = new JFrame("ADCP profile");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        /**
         * Skipping an identical reference means a bin whose values changed after it was shown is
         * not refreshed unless another record is displayed first.
         */
        public void display( AdcpBin record ) {
            if (displayed_ == record) {
                return;
            }
            displayed_ = record;
            if (record != null) {
                uField_.setText(record.u_ + "");
                vField_.setText(record.v_ + "");
                qvqcField_.setText(record.qvqc_ + "");
                ipcokField_.setText(record.ipcok_ + "");
                depthField_.setText(format_.format(record.getDepth()));
                auField_.setText(format_.format(record.getEasting()));
                avField_.setText(format_.format(record.getNorthing()));
                // Direction is truncated to whole degrees; a NaN direction becomes 0 through the
                // int cast.
                dirField_.setText((int )record.getDirection() + "");
                msField_.setText(format_.format(record.getSpeed()));
            }
            else {
                uField_.setText(" ");
                vField_.setText(" ");
                qvqcField_.setText(" ");
                ipcokField_.setText(" ");
                depthField_.setText(" ");
                auField_.setText(" ");
                avField_.setText(" ");
                dirField_.setText(" ");
                msField_.setText(" ");
            }
        }
    }
}
