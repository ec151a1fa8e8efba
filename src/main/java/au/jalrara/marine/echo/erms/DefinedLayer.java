/*
 * Represents one row of the defined_layers table. It is built either by loading every row or by
 * parsing a layer label of the form "Name(type,start,end,offset)". Loaded rows are sorted by
 * IdentifiableCollator. save inserts the current fields as a new row, listing only the columns
 * that have values. getLabel rebuilds the parameter text in brackets from the parsed fields.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class represents a layer definition in the database.
 *
 */
public class DefinedLayer implements Identifiable {

    /**
     * -1 means the object has no database ID, and save refuses to write it until one is set.
     */
    protected int dlayer_id_ = -1;
    protected String label_type_;
    /**
     * These doubles default to 0.0, not NaN, so save writes them even when the label did not
     * supply them.
     */
    protected double layer_start_;
    protected double layer_end_;
    protected double pulse_offset_;
    protected int frequency_;
    protected String indice_name_;
    protected String description_;
    protected String comments_;
    /**
     * Set only on rows loaded by getDefinedLayers.
     */
    protected Connection conn_;

    /**
     * Returns null for a null connection or on any SQL error, after printing the whole exception
     * chain; otherwise it returns the rows in collator order.
     */
    public static DefinedLayer[] getDefinedLayers(Connection conn) {
        try {
            if (conn == null) {
                return null;
            }
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery("select * from defined_layers");
            // The TreeSet keeps rows sorted by the collator and keeps only one of any rows it
            // compares as equal.
            Collection<DefinedLayer> results = new TreeSet<>(new IdentifiableCollator());
            while (rs.next()) {
                DefinedLayer dl = new DefinedLayer();
                dl.dlayer_id_ = rs.getInt("dlayer_id");
                dl.label_type_ = rs.getString("label_type");
                dl.layer_start_ = rs.getDouble("layer_start");
                dl.layer_end_ = rs.getDouble("layer_end");
                dl.pulse_offset_ = rs.getDouble("pulse_offset");
                dl.frequency_ = rs.getInt("frequency");
                dl.indice_name_ = rs.getString("indice_name");
                dl.description_ = rs.getString("description");
                dl.comments_ = rs.getString("comments");
                dl.conn_ = conn;
                results.add(dl);
            }
            rs.close();
            query.close();
            return results.toArray(new DefinedLayer[0]);
        } catch (SQLException sqle) {
            // SQLExceptions can be chained, so each linked exception is printed in turn.
            do {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            } while (sqle != null);
        }
        return null;
    }

    /**
     * Parses the text between the first '(' and the first ')' as comma-separated values, with the
     * first taken as the type when there are three or more. E.g. "X(predefined,100.0,200.0,4.0)"
     * gives type predefined, start 100, end 200 and offset 4, while "X(100,200)" sets only start
     * and end.
     */
    public DefinedLayer(String label, int frequency) {
        indice_name_ = label;
        frequency_ = frequency;
        int open = label.indexOf('(');
        int close = label.indexOf(')');
        // A missing or misordered bracket only prints a warning, leaving the type null and start,
        // end and offset at zero.
        if (open < 0 || close < open) {
            System.err.println("Corrupt layer label: " + label);
        } else {
            StringTokenizer params = new StringTokenizer(label.substring(open + 1, close), ",");
            if (params.countTokens() > 2) {
                label_type_ = params.nextToken();
            }
            // Fewer than two values make nextToken throw NoSuchElementException, and text that is
            // not a number makes valueOf throw NumberFormatException.
            layer_start_ = Double.valueOf(params.nextToken());
            layer_end_ = Double.valueOf(params.nextToken());
            if (params.hasMoreTokens()) {
                pulse_offset_ = Double.valueOf(params.nextToken());
            }
        }
    }

    public DefinedLayer(Connection conn, int layerID) throws SQLException {
        throw new RuntimeException("Method not implemented.");
    }

    /**
     * Used by getDefinedLayers, which fills the fields directly from the result set.
     */
    protected DefinedLayer() {
    }

    /**
     * Write the current object to the database. This requires an object ID.
     *
     * @param conn the database connection
     * @throws SQLException if the object has no ID
     */
    public void save(Connection conn) throws SQLException {
        if (dlayer_id_ < 0) {
            throw new SQLException("Unable to obtain layer ID");
        }
        // Columns and placeholders grow in step with params, so the i-th '?' binds params.get(i).
        // E.g. with type and name set, the insert lists dlayer_id, label_type, layer_start,
        // layer_end, pulse_offset, frequency and indice_name.
        StringBuffer column = new StringBuffer("");
        StringBuffer values = new StringBuffer("");
        List<Object> params = new ArrayList<>();
        column.append("dlayer_id");
        values.append("?");
        params.add(dlayer_id_);

        if (label_type_ != null) {
            column.append(",label_type");
            values.append(",?");
            params.add(label_type_);
        }
        // A NaN value leaves its column out of the insert.
        if (!Double.isNaN(layer_start_)) {
            column.append(",layer_start");
            values.append(",?");
            params.add(layer_start_);
        }
        if (!Double.isNaN(layer_end_)) {
            column.append(",layer_end");
            values.append(",?");
            params.add(layer_end_);
        }
        if (!Double.isNaN(pulse_offset_)) {
            column.append(",pulse_offset");
            values.append(",?");
            params.add(pulse_offset_);
        }
        // dlayer_id and frequency are always written; the other object fields are written only
        // when not null.
        column.append(",frequency");
        values.append(",?");
        params.add(frequency_);
        if (indice_name_ != null) {
            column.append(",indice_name");
            values.append(",?");
            params.add(indice_name_);
        }
        if (description_ != null) {
            column.append(",description");
            values.append(",?");
            params.add(description_);
        }
        if (comments_ != null) {
            column.append(",comments");
            values.append(",?");
            params.add(comments_);
        }

        String insert = "insert into defined_layers (" + column + ") values (" + values + ")";
        PreparedStatement ins = null;
        // Values are bound as parameters rather than spliced into the SQL text.
        try {
            ins = conn.prepareStatement(insert);
            for (int i = 0; i < params.size(); i++) {
                ins.setObject(i + 1, params.get(i));
            }
            ins.executeUpdate();
            ins.close();
        } catch (SQLException sqle) {
            // The first exception is kept because the loop below walks sqle down the chain to
            // null.
            SQLException cause = sqle;
            System.err.println(insert);
            do {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            } while (sqle != null);
            // The statement is closed on failure too; a close error is only printed, so the
            // insert's exception is still the one thrown.
            if (ins != null) {
                try {
                    ins.close();
                } catch (SQLException sqle2) {
                    do {
                        sqle2.printStackTrace();
                        sqle2 = sqle2.getNextException();

                    } while (sqle2 != null);
                }
            }
            throw cause;
        }
    }

    public int getFrequency() {
        return frequency_;
    }

    /**
     * Rebuilds only the part in brackets, without the name before it; an unset type prints as
     * "null".
     */
    public String getLabel() {
        // (predefined,100.0,200.0,4.0)
        return "(" + label_type_ + "," + layer_start_ + "," + layer_end_ + "," + pulse_offset_ + ")";
    }

    @Override
    public String toString() {
        // Returns the full label as given to the constructor, or the indice_name column for loaded
        // rows.
        return indice_name_;
    }

    @Override
    public int getID() {
        return dlayer_id_;
    }
}
