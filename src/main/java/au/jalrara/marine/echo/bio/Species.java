/*
 * Turns rows of a JDBC species table into Species objects and keeps every one with a positive ID
 * in a shared static map, so later lookups of that ID return the same instance. Rows can be
 * listed, fetched by ID or inserted through one prepared statement reused per connection, and the
 * table can be created with SQL picked by driver class. The image path of each species is resolved
 * lazily against an images_prefix system property, a remembered directory or a file chooser, then
 * kept on the object. Nested Swing classes show one species' fields and image, or draw a species
 * in a table cell by its name.
 */
package au.jalrara.marine.echo.bio;

import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;

public class Species
    implements Identifiable
{
    /**
     * ins__ is always the insert statement prepared on conn__; getInsert replaces both together
     * when handed a different connection.
     */
    protected static Connection conn__ = null;
    protected static PreparedStatement ins__ = null;
    /**
     * Keyed by species ID and built on the first row read; only IDs above zero are stored, so rows
     * with a null or zero ID are never shared.
     */
    protected static Map<Integer, Species> cache__ = null;

    /**
     * prefix__ is read from images_prefix the first time a path is resolved while it is still
     * unset; altPath__ is the folder of the last file picked by the user and is tried for species
     * whose image is not found.
     */
    protected static File prefix__ = null;
    protected static File altPath__ = null;

    protected int species_id_;
    protected String name_;
    protected String fu1_;
    /**
     * Holds -1 when the column is SQL NULL, and insert writes NULL for any negative value.
     */
    protected int fu2_;
    protected String fu2_seq_;
    protected String phylum_;
    protected String path_;
    /**
     * Set by the first successful getPath and returned on later calls without touching the file
     * system; image_ likewise caches the loaded image.
     */
    protected File alternativePath_;
    protected Image image_;

    /**
     * Reads the current row only; the caller moves the cursor. If the ID is already cached, that
     * instance is returned and the other columns are not read. A failure reading the other columns
     * is printed only when verbosity exceeds 2 and leaves later fields at Java defaults, so fu2_
     * can be 0 rather than -1; a failure reading the ID itself leaves it 0, so the object is
     * returned but not cached.
     */
    public static Species getSpecies(Connection conn, ResultSet rs) {
        Species species = new Species();
        try {
            species.species_id_ = rs.getInt("species");
            // getInt yields 0 for SQL NULL, so wasNull is needed to tell a null ID from a real
            // zero.
            if (rs.wasNull()) {
                species.species_id_ = -1;
            }
            if (cache__ == null) {
                cache__ = new Hashtable<Integer, Species>();
            }
            // For example, if two rows both carry species 37, the second call returns the instance
            // built from the first row and the second row's values are ignored.
            if (species.species_id_ > 0) {
                Species cached = cache__.get(new Integer(species.species_id_));
                if (cached != null) {
                    return cached;
                }
            }
            try {
                species.name_ = rs.getString("name");
                if (rs.wasNull()) {
                    species.name_ = null;
                }
                species.fu1_ = rs.getString("fu1");
                if (rs.wasNull()) {
                    species.fu1_ = null;
                }
                species.fu2_ = rs.getInt("fu2");
                if (rs.wasNull()) {
                    species.fu2_ = -1;
                }
                species.fu2_seq_ = rs.getString("fu2_seq");
                if (rs.wasNull()) {
                    species.fu2_seq_ = null;
                }
                species.phylum_ = rs.getString("phylum");
                if (rs.wasNull()) {
                    species.phylum_ = null;
                }
                species.path_ = rs.getString("path");
                if (rs.wasNull()) {
                    species.path_ = null;
                }
            }
            catch (SQLException sqle) {
                if (Config.verbosity > 2) {
                    while (sqle != null) {
                        sqle.printStackTrace();
                        sqle = sqle.getNextException();
                    }
                }
            }
        }
        catch (SQLException sqle) {
            while (sqle != null) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
        }
        // Put happens after all fields are read, so a cached entry holds whatever was read before
        // any column error.
        if (species.species_id_ > 0) {
            cache__.put(new Integer(species.species_id_), species);
        }
        return species;
    }

    /**
     * Each row goes through the row reader, so species already cached come back as the same
     * instances. Returns an empty array for a null connection or on any SQL error, discarding rows
     * read before the failure.
     */
    public static Species[] getSpecies(Connection conn) {
        if (conn == null) {
            return new Species[0];
        }
        try {
            Statement query = conn.createStatement();
            String q = "select * from species";

            ResultSet rs = query.executeQuery(q);
            Collection<Species> species = new Vector<Species>();
            while (rs.next()) {
                Species spec = getSpecies(conn, rs);
                species.add(spec);
            }
            rs.close();
            query.close();
            return species.toArray(new Species[0]);
        }
        catch (SQLException sqle) {
            while (sqle != null) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            return new Species[0];
        }
    }

    /**
     * The cache is checked before the connection, so a cached species is returned even when conn
     * is null. Returns null if no row matches or the query fails.
     */
    public static Species getSpecies(Connection conn, int id) {
        Species retval = null;
        if (cache__ != null && cache__.containsKey(new Integer(id))) {
            return cache__.get(new Integer(id));
        }
        if (conn == null) {
            return null;
        }
        try {
            Statement query = conn.createStatement();
            // For id 12 this builds "select * from species where species =12"; the int is appended
            // straight into the text.
            String q = new StringBuilder("select * from species where species =").append(id).toString();

            ResultSet rs = query.executeQuery(q);
            if (rs.next()) {
                retval = getSpecies(conn, rs);
            }
            rs.close();
            query.close();
            return retval;
        }
        catch (SQLException sqle) {
            while (sqle != null) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            return null;
        }

    }

    /**
     * Connections are compared by identity; conn__ starts null, so the first non-null connection
     * always prepares a statement. The old statement is closed before the new one replaces it, and
     * callers must leave the returned statement open because it is reused.
     */
    protected static PreparedStatement getInsert(Connection conn) throws SQLException {
        if (conn != conn__) {
            if (ins__ != null) {
                ins__.close();
            }
            ins__ = conn
                .prepareStatement("insert into species (species, name, fu1, fu2, fu2_seq, phylum) values (?, ?, ?, ?, ?, ?)");
            conn__ = conn;
        }
        return ins__;
    }

    /**
     * Instances come only from the static factories or from subclasses.
     */
    protected Species() {
        // Don't instantiate Species.
    }

    /**
     * A species with ID 37 and no name prints as "37 null".
     */
    public String toString() {
        return new StringBuilder(String.valueOf(species_id_)).append(" ").append(name_).toString();
    }

    public String getName() {
        return name_;
    }

    /**
     * A new panel is built on each call, and building it loads the image, which can open a file
     * chooser.
     */
    public Component getDisplay() {
        return new Display(this);
    }

    /**
     * Find the path of an image.
     */

    public String getPath() {
        if (path_ == null) {
            return null;
        }
        if (alternativePath_ != null) {
            return alternativePath_.getAbsolutePath();
        }
        if (prefix__ == null) {
            String prefix = System.getProperty("images_prefix");
            if (prefix != null) {
                prefix__ = new File(prefix);
            }
        }
        File image;
        if (prefix__ != null) {
            image = prefix__;
            // With prefix /data/img and path fish/a.png this yields /data/img/fish/a.png;
            // splitting on "/" lets File join the parts with the platform separator.
            StringTokenizer path = new StringTokenizer(path_, "/");
            while (path.hasMoreTokens()) {
                image = new File(image, path.nextToken());
            }
        }
        else {
            image = new File(path_);
        }
        if (image.isFile()) {
            // Image file found for given path
            alternativePath_ = image;
        }
        else if (( new File(altPath__, image.getName())).isFile()) {
            // Image file found in altPath__ of image name
            alternativePath_ = new File(altPath__, image.getName());
        }
        else {
            // Ask the user to find the image
            JFileChooser chooser = new JFileChooser(image.getParentFile());
            chooser.setDialogTitle(new StringBuilder("Please locate file: ").append(image.getName()).toString());
            // Directories are accepted so the user can browse into folders; extensions are matched
            // case-insensitively.
            chooser.addChoosableFileFilter(new FileFilter() {

                public String getDescription() {
                    return "Raster images *.png *.jpg *.gif";
                }

                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().toLowerCase().endsWith(".png")
                        || f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".gif")) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
            // A null parent means the dialog is not tied to any window.
            int returnVal = chooser.showOpenDialog(null);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            alternativePath_ = chooser.getSelectedFile();
            // Remembering the chosen folder lets other species whose images sit there be found
            // without asking again.
            altPath__ = alternativePath_.getParentFile();
        }
        return alternativePath_.getAbsolutePath();
    }

    /**
     * Reports only that a path is recorded, not that the file exists or can be resolved.
     */
    public boolean hasImage() {
        if (path_ != null) {
            return true;
        }
        return false;
    }

    /**
     * The image is cached only once a path resolves; while getPath returns null nothing is stored,
     * so each call tries again and may prompt again.
     */
    public Image getImage() {
        if (image_ == null) {
            String path = getPath();
            if (path == null) {
                return null;
            }
            image_ = Toolkit.getDefaultToolkit().createImage(path);
        }
        return image_;
    }

    /**
     * Binds the fields into the shared insert statement, writing SQL NULL for null strings and a
     * negative fu2_. The path and the cache are left untouched, and SQL errors are printed rather
     * than thrown.
     */
    public void insert(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            PreparedStatement ins = getInsert(conn);

            ins.setInt(1, species_id_);

            if (name_ != null) {
                ins.setString(2, name_);
            }
            else {
                ins.setNull(2, Types.VARCHAR);
            }
            if (fu1_ != null) {
                ins.setString(3, fu1_);
            }
            else {
                ins.setNull(3, Types.VARCHAR);
            }
            if (fu2_ >= 0) {
                ins.setInt(4, fu2_);
            }
            else {
                ins.setNull(4, Types.NUMERIC);
            }
            if (fu2_seq_ != null) {
                ins.setString(5, fu2_seq_);
            }
            else {
                ins.setNull(5, Types.VARCHAR);
            }
            if (phylum_ != null) {
                ins.setString(6, phylum_);
            }
            else {
                ins.setNull(6, Types.VARCHAR);
            }
            // A row count other than 1 is only reported, not treated as an error.
            if (ins.executeUpdate() != 1) {
                System.err.println("Species.insert executeUpdate did not return 1");
            }

        }
        catch (SQLException sqle) {
            while (sqle != null) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }

        }
    }

    public int getID() {
        return species_id_;
    }

    /**
     * Picks the DDL by the connection's class name. HSQLDB gets a TEXT table backed by
     * species.csv; any other driver, recognised or not, gets the VARCHAR2 form, with a warning
     * when unrecognised.
     */
    public static void create(Connection conn) {
        if (conn == null) {
            return;
        }
        String create = "CREATE TABLE SPECIES(SPECIES INTEGER,NAME VARCHAR2(50),FU1 VARCHAR2(8),FU2 INTEGER,FU2_SEQ CHAR,PHYLUM VARCHAR2(50))";
        String connClass = conn.getClass().toString();
        Statement cr = null;
        try {
            cr = conn.createStatement();
            if (connClass.equals("class org.hsqldb.jdbcConnection")) {
                create = "CREATE TEXT TABLE SPECIES(SPECIES INTEGER,NAME VARCHAR,FU1 VARCHAR,FU2 INTEGER,FU2_SEQ CHAR,PHYLUM VARCHAR)";
                cr.executeUpdate(create);
                // Binds the text table to the CSV file that holds its rows.
                cr.executeUpdate("set table species source \"species.csv\" ");
            }
            else if (connClass.equals("class com.oracle.Connection")) {
                cr.executeUpdate(create);
            }
            else {
                System.err.println(new StringBuilder("Unrecognised Connection in Species.create(): ")
                    .append(connClass).toString());
                cr.executeUpdate(create);
            }
            cr.close();
        }
        catch (SQLException sqle) {
            // The SQL that failed is printed ahead of the stack traces.
            System.err.println(create);
            while (sqle != null) {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            if (cr != null) {
                try {
                    cr.close();
                }
                catch (SQLException sqle2) {
                    while (sqle2 != null) {
                        sqle2.printStackTrace();
                        sqle2 = sqle2.getNextException();
                    }
                }
            }
        }
    }

    /**
     * Lays out read-only fields as a label column beside a value column across the top, with the
     * image in the centre; new species arrive through receive or display.
     */
    public static class Display
        extends JComponent
        implements DataListener
    {
        protected Species displayed_;
        protected JTextField speciesIdField_;
        protected JTextField nameField_;
        protected JTextField fu1Field_;
        protected JTextField fu2Field_;
        protected JTextField fu2SeqField_;
        protected JTextField phylumField_;
        protected JTextField pathField_;
        protected JLabel imageLabel_;

        public Display(Species species) {
            this();
            display(species);
        }

        public Display() {
            // GridLayout(0, 1) gives one column with any number of rows, so labels and values line
            // up because both panes get their rows in the same order.
            JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
            JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
            speciesIdField_ = new JTextField(" ");
            speciesIdField_.setEditable(false);
            speciesIdField_.setToolTipText("Codes for Australian Aquatic Biota ID (or other identifcation number)");
            dataLabelPane.add(new JLabel("CAAB ID: "));
            dataValuePane.add(speciesIdField_);

            nameField_ = new JTextField(" ");
            nameField_.setEditable(false);
            nameField_.setToolTipText("Common name");
            dataLabelPane.add(new JLabel("Name: "));
            dataValuePane.add(nameField_);

            fu1Field_ = new JTextField(" ");
            fu1Field_.setEditable(false);
            fu1Field_.setToolTipText("Functional Unit 1");
            dataLabelPane.add(new JLabel("FU1: "));
            dataValuePane.add(fu1Field_);

            fu2Field_ = new JTextField(" ");
            fu2Field_.setEditable(false);
            fu2Field_.setToolTipText("Functional Unit 2");
            dataLabelPane.add(new JLabel("FU2: "));
            dataValuePane.add(fu2Field_);

            fu2SeqField_ = new JTextField(" ");
            fu2SeqField_.setEditable(false);
            fu2SeqField_.setToolTipText("FU2 sort sequence code");
            dataLabelPane.add(new JLabel("FU2 sort: "));
            dataValuePane.add(fu2SeqField_);

            phylumField_ = new JTextField(" ");
            phylumField_.setEditable(false);
            phylumField_.setToolTipText("Phylum");
            dataLabelPane.add(new JLabel("Phylum: "));
            dataValuePane.add(phylumField_);

            pathField_ = new JTextField(" ");
            pathField_.setEditable(false);
            pathField_.setToolTipText("Path to image");
            dataLabelPane.add(new JLabel("Image: "));
            dataValuePane.add(pathField_);

            imageLabel_ = new JLabel("");
            imageLabel_.setToolTipText("Image of species");

            JComponent northPane = new Box(BoxLayout.X_AXIS);
            northPane.add(dataLabelPane);
            northPane.add(dataValuePane);
            setLayout(new BorderLayout());
            add(northPane, BorderLayout.NORTH);
            add(imageLabel_, BorderLayout.CENTER);

        }

        /**
         * Ignores null and the species already shown (compared by identity), so resending it does
         * not reload the fields or image. A null fu2 shows as -1. The second getImage call returns
         * the image cached by the first whenever that one is not null.
         */
        public void display(Species species) {
            if (species == null) {
                return;
            }
            if (displayed_ == species) {
                return;
            }
            displayed_ = species;
            speciesIdField_.setText(new StringBuilder().append(species.species_id_).toString());
            nameField_.setText(species.name_);
            fu1Field_.setText(species.fu1_);
            fu2Field_.setText(new StringBuilder().append(species.fu2_).toString());
            fu2SeqField_.setText(species.fu2_seq_);
            phylumField_.setText(species.phylum_);
            pathField_.setText(species.path_);
            Image image = species.getImage();
            if (image == null) {
                imageLabel_.setIcon(null);
            }
            else {
                imageLabel_.setIcon(new ImageIcon(species.getImage()));
            }
        }

        /**
         * Objects other than Species are ignored.
         */
        public void receive(Object o) {
            if (o instanceof Species) {
                display((Species)o);
            }
        }
    }

    /**
     * Shows a species by name only, instead of the ID-and-name text from toString; other values
     * are passed on unchanged.
     */
    public static class SpeciesTableCellRenderer
        extends DefaultTableCellRenderer
    {
        protected void setValue(Object value) {
            if (value instanceof Species) {
                value = ((Species)value).name_;
            }
            super.setValue(value);
        }
    }
}
