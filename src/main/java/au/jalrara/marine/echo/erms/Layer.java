/*
 * Maps rows of the layers table to Layer objects and back, builds new layers by parsing a
 * bracketed label, and shows one layer in a read-only Swing panel. The query finders run SQL and
 * hand each row to the ResultSet-reading getLayer, which stores the connection so getRun can load
 * the parent run lazily. save only inserts: it takes the run ID from the run passed in, draws a
 * layer ID from layer_sequence, looks up a matching defined_layers row, then writes the row.
 * Display keeps one set of text fields and lays out a subset chosen by a detail bit mask. Clicking
 * a run field opens that run's details.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <p>
 * A Layer is defined as a set of samples derived from some section of the
 * received echo. It may have sub-layers.
 * </p>
 */
public class Layer implements Identifiable {
    /**
     * Id for the layer.
     */
    protected int layer_id_ = -1;

    /**
     * ID of the parent run.
     */
    protected int run_id_ = -1;

    /**
     * Label (as presented by ERMS).
     */
    protected String label_;

    /**
     * Code (optional).
     */
    protected String code_;
    
    /**
     * Start of the layer.
     */
    protected double layer_start_;

    /**
     * End of the layer.
     */
    protected double layer_end_;

    /**
     * Offset of the echo pulse.
     */
    protected double pulse_offset_;

    /**
     * Number of sublayers defined.
     */
    protected int sublayers_;
    
    /**
     * Layer offset.
     */
    protected double offset_;

    /**
     * Optional defined layer ID.
     */
    protected int dlayer_id_ = -1;

    /**
     * Quality flag.
     */
    protected int quality_;

    /**
     * The parent run of the layer (lazy dereferenced).
     */
    protected Run run_;

    /**
     * Connection used to fetch the parent run on demand.
     */
    protected Connection conn_;

    /**
     * Double any single quotes so the text can sit inside an SQL string literal.
     */
    protected static String quote( String text ) {
        // Null passes through as null; otherwise it's becomes it''s. A caller that concatenates a
        // null result writes the text null into the SQL, for example label = 'null'.
        return text == null ? null : text.replace( "'", "''" );
    }

    /**
     * Fetch a Layer using the given ResultSet (includes parent run if specified).
     */
    protected static Layer getLayer( Connection conn,
                                     Run parent,
                                     ResultSet rs )
            throws SQLException {
        // Columns are read by name, so the query must select all of them, as the finders' select *
        // does. Per JDBC, SQL NULL comes back as 0 or 0.0 from getInt and getDouble, so a row with
        // no dlayer_id gives 0 here rather than the -1 default.
        Layer layer = new Layer();
        layer.layer_id_ = rs.getInt( "layer_id" );
        layer.run_id_ = rs.getInt( "run_id" );
        layer.label_ = rs.getString( "label" );
        layer.code_ = rs.getString( "code" );
        layer.layer_start_ = rs.getDouble("layer_start");
        layer.layer_end_ = rs.getDouble("layer_end");
        layer.pulse_offset_ = rs.getDouble("pulse_offset");
        layer.sublayers_ = rs.getInt("sublayers");
        layer.offset_ = rs.getDouble("offset");
        layer.dlayer_id_ = rs.getInt("dlayer_id");
        layer.quality_ = rs.getInt("quality");
        // Keeping the connection lets getRun fetch the parent later when none is passed in, as
        // with getLayers and a null run.
        layer.conn_ = conn;
        layer.run_ = parent;
        // A mismatched parent is only reported: the layer still keeps it as run_, while run_id_
        // holds the row's value.
        if ( parent != null ) {
            if ( layer.run_id_ != parent.getID() ) {
                System.err.println( "Internal error - Run ID inconsistant: "
                        + layer.run_id_ + ' ' + parent.getID() );
            }
        }
        return layer;
    }

    /**
     * Fetch a Layer using the given label and parent run.
     *
     * @return The existing Layer (null if none satisifies the conditions).
     */
    public static Layer getLayer( Connection conn, Run parent, String label ) {
        // A null connection yields null, the same result as no match or a failed query, so callers
        // cannot tell these cases apart.
        if ( conn == null) {
            return null;
        }
        // parent must not be null because its ID is read here. The label is quoted, so a label
        // containing a single quote still matches.
        String q = "select * from layers"
                + " where run_id = " + parent.getID()
                + " and label = '" + quote( label ) + "'";
        try {
            Layer  layer = null;
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery(q);
            // Only the first matching row is used. Any further rows with the same run and label
            // are ignored.
            if ( rs.next() ) {
                layer = getLayer( conn, parent, rs );
            }
            rs.close();
            query.close();
            return layer;
        } catch ( SQLException e ) {
            // Each chained exception is printed, then the query text, and control falls through to
            // return null.
            SQLException sqle = e;
            while ( sqle != null ) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            System.err.println( q );
        }
        return( null );
    }

    /**
     * Fetch the Layer's for the given Run - null fetches all.
     */
    public static Layer[] getLayers( Connection conn, Run run ) {
        if ( conn == null) {
            return null;
        }
        // With no run, every layer in the table is loaded, each with a null parent that getRun can
        // fetch later.
        String q = "select * from layers";
        if ( run != null ) {
            q += " where run_id = " + run.getID();
        }
        try {
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery(q);
            // The TreeSet orders layers by the collator and keeps one entry per group the collator
            // compares as equal. The returned array is therefore sorted and free of such repeats.
            Collection<Layer>runs = new TreeSet<Layer>( new IdentifiableCollator() );
            while ( rs.next() ) {
                Layer layer = getLayer( conn, run, rs );
                runs.add( layer );
            }
            rs.close();
            query.close();
            // An empty result gives an empty array, not null. Null means a null connection or a
            // query error.
            return runs.toArray( new Layer[0] );
        } catch ( SQLException e ) {
            SQLException sqle = e;
            while ( sqle != null ) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            System.err.println( q );
        }
        return( null );
    }

    /**
     * Lists the distinct label's in the layers table.
     */
    public static String[] getLayerLabels( Connection conn ) {
        try {
        if ( conn == null) {
            return null;
        }
        // For an HSQLDB connection, detected by its class name, distinct is dropped. The TreeSet
        // below removes duplicates and sorts in either case, so both paths give the same list.
        String qry = "select distinct label from layers";
        String connClass = conn.getClass().toString();
        if ( connClass.equals( "class org.hsqldb.jdbcConnection" ) ) {
            qry = "select label from layers";
        }
        Statement query = conn.createStatement();
        ResultSet rs = query.executeQuery(qry);
        Collection<String> labels = new TreeSet<String>();
        while ( rs.next() ) {
            labels.add( rs.getString( 1 ) );
        }
        rs.close();
        query.close();
        return labels.toArray( new String[0] );
        } catch ( SQLException e ) {
            SQLException sqle = e;
            while ( sqle != null ) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
        }
        return( null );
    }

    /**
     * Build a layer from its label; the code, start, end and pulse offset
     * are parsed from the bracketed part of the label.
     */
    public Layer( String label, int sublayers ) {
        // layer_id_ and run_id_ stay -1, so save treats the layer as new and takes its run ID from
        // the run it is given.
        label_ = label;
        sublayers_ = sublayers;

        // Parse out some fields
        int open = label.indexOf('(');
        // The first '(' and the first ')' bound the parameter list. Without both, in that order,
        // the label is reported and start, end and pulse offset stay 0.0.
        int close = label.indexOf(')');
        if ( open >= 0 && close >= open ) {
            StringTokenizer params = new StringTokenizer(label.substring(open+1, close),",");
            // With more than two comma tokens, the first is the code. (S1,10,50,2) gives code S1,
            // start 10.0, end 50.0 and pulse offset 2.0. (10,50) gives no code, start 10.0 and end
            // 50.0. Three tokens, as in (10,50,2), are read as code 10, start 50.0 and end 2.0.
            if ( params.countTokens() > 2 ) {
                code_ = params.nextToken();
            }
            // Fewer than two tokens throws NoSuchElementException, and a non-numeric token throws
            // NumberFormatException; both leave the constructor.
            layer_start_ = Double.valueOf(params.nextToken()).doubleValue();
            layer_end_ = Double.valueOf(params.nextToken()).doubleValue();
            if ( params.hasMoreTokens() ) {
                pulse_offset_ = Double.valueOf(params.nextToken()).doubleValue();
            }
        } else {
            System.err.println( "Corrupt layer label: " + label );
        }
    }

    /**
     * Fetch an existing Layer.
     */
    public static Layer getLayer(Connection conn, Run parent, int layerID)
            throws SQLException {
        // Although SQLException is declared, query errors are caught and printed, so a failure and
        // no match both return null.
        if (conn == null) {
            return null;
        }

        Layer layer = null;
        // The parent does not filter the query. getLayer(conn, parent, rs) only warns when the
        // row's run_id differs from it.
        String q = "select * from layers where layer_id = " + layerID;
        try {
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery(q);

            if (rs.next()) {
                layer = getLayer(conn, parent, rs);
            }

            rs.close();
            query.close();
        } catch ( SQLException e ) {
            SQLException sqle = e;
            while ( sqle != null ) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            System.err.println(q);
        }
        return(layer);
    }

    /**
     * Default constuctor.
     */
    protected Layer() {
    }

    /**
     * Retrieve the defined layer that matches this on type, start, end,
     * pulse offset and frequency.
     *
     * @return The ID of a matching layer (or -1).
     */
    protected int getDefinedLayer( Connection conn )
            throws SQLException {
        Statement q = conn.createStatement();
        // StringBuffer appends numbers in Double.toString form, so start 10 reads layer_start =
        // 10.0. Each bound must equal the stored value exactly to match.
        StringBuffer query = new StringBuffer("select dlayer_id from defined_layers where ");
        // With no code, the layer type is unconstrained, so a defined layer of any type with the
        // same bounds can match.
        if ( code_ != null ) {
            query.append("layer_type = '").append(quote( code_ )).append("' and ");
        }
        query.append("layer_start = ").append(layer_start_).append(" and ");
        query.append("layer_end = ").append(layer_end_).append(" and ");
        query.append("pulse_offset = ").append(pulse_offset_);
        try {
            // Without a parent run, no frequency condition is added. A failure in getFrequency is
            // swallowed and has the same effect.
            if ( run_ != null ) {
                // The frequency is fetched on the connection passed in, not on the layer's own
                // conn_.
                // A run without a frequency (NaN) is written as NULL, which matches no defined layer.
                double frequency = run_.getFrequency( conn );
                query.append(" and frequency = " + (Double.isNaN(frequency) ? "NULL" : "" + frequency));
            }
        } catch ( SQLException e ) {}
        int retval = -1;
        try {
            ResultSet rs = q.executeQuery( query.toString() );
            // When several defined layers match, only the first row's ID is returned. No match, or
            // a failed query, leaves -1.
            if ( rs.next() ) {
                retval = rs.getInt("dlayer_id");
            }
            rs.close();
        } catch ( SQLException e ) {
            SQLException sqle = e;
            System.err.println( query );
            while ( sqle != null ) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
        }
        // An SQLException from createStatement goes to the caller; errors from the query itself
        // are only printed.
        q.close();
        return( retval );
    }

    /**
     * Allocate an ID for the layer based on the layer sequence (Oracle).
     *
     * @param conn Connection the connection to allocate the ID from.
     *
     * @return int If success the new layer ID (otherwise -1).
     */
    protected int getNewID( Connection conn ) {
        // A null connection returns -1, which save turns into an SQLException.
        if ( conn != null ) {
            try {
                Statement x = conn.createStatement();
                ResultSet rs = x.executeQuery( "select layer_sequence.nextval from dual" );
                if ( rs.next() ) {
                    // If no row comes back, layer_id_ keeps its old value and that value is
                    // returned.
                    layer_id_ = rs.getInt(1);
                }
                conn_ = conn;
                rs.close();
                x.close();
                return( layer_id_ );
            } catch (SQLException e) {
                SQLException sqle = e;
                while ( sqle != null ) {
                    sqle.printStackTrace();
                    sqle = sqle.getNextException();
                }
            }
        }
        return( -1 );
    }

    /**
     * Save a new Layer in the database (updates are not implemented).
     */
    public void save(Connection conn, Run run)
            throws SQLException {
        // Fill the run details as passed down by the parent
        if ( run != null ) {
            // A run passed in replaces run_, but run_id_ is taken from it only when still unset.
            // An already set run ID is kept even if a different run is given.
            run_ = run;
        }
        if ( run_id_ < 0 && run != null ) {
            run_id_ = run.getID();
        }

        
        // The run ID is checked before a layer ID is allocated, so a missing run does not consume
        // a sequence value.
        if ( run_id_ < 0 ) {
            throw new SQLException("Run ID out of range for Layer: " + run_id_);
        }
        // Only layers without an ID are inserted. Any layer with an ID, including one loaded by a
        // finder, reaches the RuntimeException below.
        if ( layer_id_ < 0 ) {
            if ( getNewID( conn ) < 0 ) {
                throw new SQLException("Unable to obtain layer ID");
            }
            // Column names and values grow in step, so each name lines up with its value. Columns
            // that are left out take whatever the table gives an insert that omits them.
            StringBuffer column = new StringBuffer("");
            StringBuffer values = new StringBuffer("");
            column.append("layer_id");
            values.append(layer_id_);
            column.append(",run_id");
            values.append(",").append(run_id_);
            column.append(",label");
            values.append(",'").append(quote( label_ )).append("'");
            if ( code_ != null ) {
                column.append(",code");
                values.append(",'").append(quote( code_ )).append("'");
            }
            // Fields that were never set hold 0.0, not NaN, so a label without brackets still
            // writes start, end and pulse offset as 0.0. Only a NaN value leaves a column out.
            if ( !Double.isNaN(layer_start_) ) {
                column.append(",layer_start");
                values.append(",").append(layer_start_);
            }
            if ( !Double.isNaN(layer_end_) ) {
                column.append(",layer_end");
                values.append(",").append(layer_end_);
            }
            if ( !Double.isNaN(pulse_offset_) ) {
                column.append(",pulse_offset");
                values.append(",").append(pulse_offset_);
            }
            column.append(",sublayers");
            values.append(",").append(sublayers_);
            if ( !Double.isNaN(offset_) ) {
                column.append(",offset");
                values.append(",").append(offset_);
            }
            // The defined layer is looked up on every insert. Its ID goes only into the row and
            // dlayer_id_ is not updated. With no match the column is omitted.
            int dlayer = getDefinedLayer( conn );
            if ( dlayer >= 0 ) {
                column.append(",dlayer_id");
                values.append(",").append(dlayer);
            }
            column.append(",quality");
            values.append(",").append(quality_);
            // For example, layer ID 7, run 3, label A(S1,10,50,2), no sublayers and no defined
            // layer give insert into layers
            // (layer_id,run_id,label,code,layer_start,layer_end,pulse_offset,sublayers,offset,quality)
            // values (7,3,'A(S1,10,50,2)','S1',10.0,50.0,2.0,0,0.0,0).
            String insert = "insert into layers (" + column + ") values (" + values + ")";
            Statement ins = null;
            // An insert failure is logged, the allocated ID is dropped and the error is passed to
            // the caller.
            try {
                ins = conn.createStatement();
                ins.executeUpdate( insert );
                ins.close();
            } catch (SQLException e) {
                SQLException sqle = e;
                System.err.println(insert);
                while ( sqle != null ) {
                    sqle.printStackTrace();
                    sqle = sqle.getNextException();
                }
                try {
                    if ( ins != null ) {
                        ins.close();
                    }
                } catch (SQLException e1) {
                    SQLException sqle1 = e1;
                    while ( sqle1 != null ) {
                        sqle1.printStackTrace();
                        sqle1 = sqle1.getNextException();
                    }
                }
                // Resetting the ID lets a later save allocate a fresh one instead of reaching the
                // update branch.
                layer_id_ = -1;
                throw e;
            }
        } else {
            throw new RuntimeException( "Update not implemented yet" );
        }
    }

    /**
     * Return the number of SubLayers in this layer.
     */
    public int getSubLayers() {
        return( sublayers_ );
    }

    /**
     * Fetch the label for this Layer.
     */
    public String getLabel() {
        return( label_ );
    }

    /**
     * Return the parent Run.
     */
    public Run getRun() {
        // The run is fetched on the first call and then cached. Without a stored connection, or if
        // the lookup gives null, the result is null and the next call tries again.
        if ( run_ == null && conn_ != null ) {
            run_ = Run.getRun( conn_, run_id_, null );
        }
        return( run_ );
    }

    /**
     * Return the unique ID number.
     */
    @Override
    public int getID() {
        return( layer_id_ );
    }

    /**
     * Represent this layer as a String based on label.
     */
    @Override
    public String toString() {
        return label_;
    }

    /**
     * Display for displaying rows of the Layers table.
     */
    public static class Display extends JComponent {

        /**
         * Mask for showing all details of the object.
         */
        public static final int FULL = 0;

        /**
         * An abridged summary of the layer.
         */
        public static final int SUMMARY = 1;

        /**
         * The layer details only (nothing inherited).
         */
        public static final int LAYER = 2;

        /**
         * An abridged summary of the layer without any inherited details.
         */
        public static final int LAYER_SUMMARY = 3;

        /**
         * The current detail level of display.
         */
        protected int detail_ = SUMMARY;

        /**
         * The layer being displayed
         */
        protected Layer displayed_;

        /**
         * These context fields are filled from the parent run's worksheet, survey and cruise,
         * while the rest mirror the layer's own columns. All are created once and reused by every
         * build.
         */
        protected JTextField cruiseField_;

        protected JTextField surveyField_;

        protected JTextField worksheetField_;

        protected JTextField runField_;

        protected JTextField definedLayerField_;

        protected JTextField layerIdField_;

        protected JTextField runIdField_;

        protected JTextField labelField_;

        protected JTextField codeField_;

        protected JTextField layerStartField_;

        protected JTextField layerEndField_;

        protected JTextField pulseOffsetField_;

        protected JTextField sublayersField_;

        protected JTextField offsetField_;

        protected JTextField dlayerIdField_;

        protected JTextField qualityField_;

        /**
         * Build with default detail level.
         */
        public Display() {
            this( SUMMARY );
        }

        /**
         * Layer with specific detail level.
         */
        public Display( int detail ) {
            detail_ = detail;
            // One listener serves both run fields, so a click on either opens the same details
            // window.
            MouseAdapter displayRun = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e ) {
                    runDetails();
                }
            };
            // Fields start as a single space and are read-only. display writes a space back for
            // empty values.
            cruiseField_ = new JTextField(" ");
            cruiseField_.setEditable(false);
            cruiseField_.setToolTipText("Cruise");
            surveyField_ = new JTextField(" ");
            surveyField_.setEditable(false);
            surveyField_.setToolTipText("Survey");
            worksheetField_ = new JTextField(" ");
            worksheetField_.setEditable(false);
            worksheetField_.setToolTipText("Worksheet");
            runField_ = new JTextField(" ");
            runField_.setEditable(false);
            runField_.setToolTipText("Run ID");
            runField_.addMouseListener( displayRun );

            definedLayerField_ = new JTextField(" ");
            definedLayerField_.setEditable(false);
            definedLayerField_.setToolTipText("Index");

            layerIdField_ = new JTextField(" ");
            layerIdField_.setEditable(false);
            layerIdField_.setToolTipText("Layer ID");
            runIdField_ = new JTextField(" ");
            runIdField_.setEditable(false);
            runIdField_.setToolTipText("Run ID");
            runIdField_.addMouseListener( displayRun );
            labelField_ = new JTextField(" ");
            labelField_.setEditable(false);
            labelField_.setToolTipText("Layer (index) label");
            codeField_ = new JTextField(" ");
            codeField_.setEditable(false);
            codeField_.setToolTipText("Code");
            layerStartField_ = new JTextField(" ");
            layerStartField_.setEditable(false);
            layerStartField_.setToolTipText("Layer start");
            layerEndField_ = new JTextField(" ");
            layerEndField_.setEditable(false);
            layerEndField_.setToolTipText("Layer end");
            pulseOffsetField_ = new JTextField(" ");
            pulseOffsetField_.setEditable(false);
            pulseOffsetField_.setToolTipText("Pulse offset");
            sublayersField_ = new JTextField(" ");
            sublayersField_.setEditable(false);
            sublayersField_.setToolTipText("Number of sublayers (0 indicates a single layer)");
            offsetField_ = new JTextField(" ");
            offsetField_.setEditable(false);
            offsetField_.setToolTipText("Offset");
            dlayerIdField_ = new JTextField(" ");
            dlayerIdField_.setEditable(false);
            dlayerIdField_.setToolTipText("DefinedLayer (named index?) ID");
            qualityField_ = new JTextField(" ");
            qualityField_.setEditable(false);
            qualityField_.setToolTipText("Quality flag");
            build( detail );
        }

        /**
         * Uses run_ directly rather than getRun, so a layer whose parent was never loaded opens
         * nothing. Each click opens a new frame, which is disposed when closed.
         */
        protected void runDetails() {
            if ( displayed_ != null && displayed_.run_ != null ) {
                Run.Display display = new Run.Display( 0 );
                display.display( displayed_.run_ );
                JFrame frame = new JFrame("Run details " + displayed_.run_.getID());
                frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                frame.getContentPane().add( display );
                frame.pack();
                frame.setVisible( true );
            }
        }

        /**
         * Build the Display for the specified detail (also called internally).
         */
        public void build( int detail ) {
            detail_ = detail;
            // removeAll clears the old panes, so calling build again does not stack a second pair.
            // Field contents survive because the same objects are added back.
            removeAll();

            // Labels and values go into two single-column grids in the same order, so each label
            // lines up with its field row by row.
            JPanel dataLabelPane = new JPanel( new GridLayout(0,1));
            JPanel dataValuePane = new JPanel( new GridLayout(0,1));
            // Detail works as a bit mask. The LAYER bit (2) hides the five context rows and the
            // SUMMARY bit (1) hides the seven rows from code to quality. So FULL (0) shows 16
            // rows, SUMMARY 9, LAYER 11, and LAYER_SUMMARY (3) 4.
            if ( (detail & LAYER) == 0 ) {
                dataLabelPane.add(new JLabel("Cruise: "));
                dataValuePane.add( cruiseField_ );
                dataLabelPane.add(new JLabel("Survey: "));
                dataValuePane.add( surveyField_ );
                dataLabelPane.add(new JLabel("Worksheet: "));
                dataValuePane.add( worksheetField_ );
                dataLabelPane.add(new JLabel("Run: "));
                dataValuePane.add( runField_ );
                dataLabelPane.add(new JLabel("Index: "));
                dataValuePane.add( definedLayerField_ );
            }
            dataLabelPane.add(new JLabel("Layer ID: "));
            dataValuePane.add( layerIdField_ );
            dataLabelPane.add(new JLabel("Run ID: "));
            dataValuePane.add( runIdField_ );
            dataLabelPane.add(new JLabel("Sublayers: "));
            dataValuePane.add( sublayersField_ );
            dataLabelPane.add(new JLabel("Label: "));
            dataValuePane.add( labelField_ );
            if ( (detail & SUMMARY) == 0 ) {
                dataLabelPane.add(new JLabel("Code: "));
                dataValuePane.add( codeField_ );
                dataLabelPane.add(new JLabel("Start: "));
                dataValuePane.add( layerStartField_ );
                dataLabelPane.add(new JLabel("End: "));
                dataValuePane.add( layerEndField_ );
                dataLabelPane.add(new JLabel("Pulse: "));
                dataValuePane.add( pulseOffsetField_ );
                dataLabelPane.add(new JLabel("Offset: "));
                dataValuePane.add( offsetField_ );
                dataLabelPane.add(new JLabel("Index ID: "));
                dataValuePane.add( dlayerIdField_ );
                dataLabelPane.add(new JLabel("quality: "));
                dataValuePane.add( qualityField_ );
            }
            setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
            add( dataLabelPane );
            add( dataValuePane );
        }

        /**
         * Fill the Display with the content of the specified Layer.
         */
        public void display( Layer layer ) {
            displayed_ = layer;
            // Context fields are blanked first, so a previous layer's run, worksheet, survey or
            // cruise does not linger when the new layer lacks them.
            cruiseField_.setText(" ");
            surveyField_.setText(" ");
            worksheetField_.setText(" ");
            runField_.setText(" ");
            definedLayerField_.setText(" ");
            if ( layer == null ) {
                layerIdField_.setText(" ");
                runIdField_.setText(" ");
                labelField_.setText(" ");
                codeField_.setText(" ");
                layerStartField_.setText(" ");
                layerEndField_.setText(" ");
                pulseOffsetField_.setText(" ");
                sublayersField_.setText(" ");
                offsetField_.setText(" ");
                dlayerIdField_.setText(" ");
                qualityField_.setText(" ");
            } else {
                // Concatenation shows a null label or code as the text null, and unparsed numbers
                // as 0.0.
                layerIdField_.setText( ""+layer.layer_id_ );
                runIdField_.setText( ""+layer.run_id_ );
                labelField_.setText( ""+layer.label_ );
                codeField_.setText( ""+layer.code_ );
                layerStartField_.setText( ""+layer.layer_start_ );
                layerEndField_.setText( ""+layer.layer_end_ );
                pulseOffsetField_.setText( ""+layer.pulse_offset_ );
                sublayersField_.setText( ""+layer.sublayers_ );
                offsetField_.setText( ""+layer.offset_ );
                dlayerIdField_.setText( ""+layer.dlayer_id_ );
                qualityField_.setText( ""+layer.quality_ );
                DefinedLayer dlayer = null;
                if ( dlayer != null ) {
                    definedLayerField_.setText(dlayer.toString());
                }
                // Only an already loaded run_ is shown, since getRun is not called and no query
                // runs here. The run, worksheet, survey and cruise chain stops at the first null.
                if ( layer.run_ != null ) {
                    runField_.setText(""+layer.run_.getID());
                    ClassWorksheet worksheet = layer.run_.getWorksheet();
                    if ( worksheet != null ) {
                        worksheetField_.setText(worksheet.toString());
                        Survey survey = worksheet.getSurvey();
                        if ( survey != null ) {
                            surveyField_.setText(survey.toString());
                            Cruise cruise = survey.getCruise();
                            if ( cruise != null ) {
                                cruiseField_.setText(cruise.toString());
                            }
                        }
                    }
                }
            }
        }
    }
}
