package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A geolocated photo (or sample) read from a table of the database: its name, the path of its
 * image file, its position and time, the operation it was taken in, named attributes (such as
 * the sediment composition "%Mud=20;%Sand=70;%Gravel=10") and a description. The table has the
 * columns name, path, longitude, latitude, time, operation_id, attributes and description, the
 * same as the CSV lines of {@link #toCsvString()}.
 */
public class Photo extends LatLong {

    private static final Logger logger__ = Logger.getLogger(Photo.class.getName());

    /** Separates the name=value pairs of the attributes column. */
    protected static final String ATTRIBUTE_SEPARATOR = ";";

    /** The folder that relative image paths are resolved against, read once. */
    protected static File prefix__;

    protected String name_;
    protected String path_;
    protected Date time_;
    protected int operationId_;
    protected String description_;

    /** The names of the attributes, parallel to {@link #value_}. */
    protected String[] attribute_ = new String[0];

    /** The values of the attributes, parallel to {@link #attribute_}. */
    protected String[] value_ = new String[0];

    /**
     * Reads every photo of a table.
     * @param conn the database connection
     * @param table the table holding the photos (from the loader's configuration)
     * @return the photos, or null without a connection or when the query fails
     */
    public static Photo[] getImages(Connection conn, String table) {
        if (conn == null) {
            return null;
        }
        List<Photo> photos = new ArrayList<Photo>();
        try (Statement query = conn.createStatement();
             ResultSet rs = query.executeQuery("select * from " + table)) {
            while (rs.next()) {
                // One unreadable row ends the whole read, and the method returns null rather than
                // the rows read so far.
                photos.add(getImage(rs));
            }
        } catch (SQLException e) {
            logger__.log(Level.WARNING, "Unable to read photos from " + table, e);
            return null;
        }
        return photos.toArray(new Photo[0]);
    }

    /**
     * Reads the photo of the current row.
     * @param rs the result set, on a row
     * @return the photo
     * @throws SQLException when a column can't be read
     */
    protected static Photo getImage(ResultSet rs) throws SQLException {
        Photo photo = new Photo();
        photo.name_ = rs.getString("name");
        photo.path_ = rs.getString("path");
        photo.setLongitude(rs.getDouble("longitude"));
        // getDouble gives 0 for an SQL NULL, so wasNull keeps a missing position apart from a real
        // 0.
        if (rs.wasNull()) {
            photo.setLongitude(Double.NaN);
        }
        photo.setLatitude(rs.getDouble("latitude"));
        if (rs.wasNull()) {
            photo.setLatitude(Double.NaN);
        }
        Timestamp time = rs.getTimestamp("time");
        // The time is copied into a plain Date with the same milliseconds, and a NULL time stays
        // null.
        photo.time_ = time == null ? null : new Date(time.getTime());
        // A NULL operation_id reads as 0.
        photo.operationId_ = rs.getInt("operation_id");
        photo.setAttributes(rs.getString("attributes"));
        photo.description_ = rs.getString("description");
        return photo;
    }

    /**
     * Splits "name=value;name=value" into the attribute arrays.
     * @param attributes the attributes column, may be null
     */
    protected void setAttributes(String attributes) {
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        if (attributes != null) {
            // StringTokenizer returns no empty tokens, so ";;" or a trailing ";" adds no
            // attribute. For example "%Mud=20;%Sand=70" gives the names %Mud and %Sand with the
            // values 20 and 70.
            StringTokenizer pairs = new StringTokenizer(attributes, ATTRIBUTE_SEPARATOR);
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                // The split is at the first '=', so a value may itself contain '='. A pair with no
                // '=' gets an empty value.
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    names.add(pair.trim());
                    values.add("");
                } else {
                    names.add(pair.substring(0, eq).trim());
                    values.add(pair.substring(eq + 1).trim());
                }
            }
        }
        attribute_ = names.toArray(new String[0]);
        value_ = values.toArray(new String[0]);
    }

    /** @return the attributes as "name=value;name=value", empty when there are none */
    protected String getAttributes() {
        StringBuilder attributes = new StringBuilder();
        for (int i = 0; i < attribute_.length; i++) {
            // A name with an empty value is written back as "name=".
            attributes.append(i > 0 ? ATTRIBUTE_SEPARATOR : "").append(attribute_[i]).append('=').append(value_[i]);
        }
        return attributes.toString();
    }

    /** @return whether the photo names an image file */
    public boolean hasImage() {
        return path_ != null && path_.trim().length() > 0;
    }

    /**
     * The image file: the path as stored where that file exists, else the path under the folder
     * of the system property image_prefix (or mountpoint).
     * @return the file, or null when the photo has no image
     */
    public File getFile() {
        if (!hasImage()) {
            return null;
        }
        File image = new File(path_);
        // The stored path is used as it is only when it names an existing file.
        if (image.isFile()) {
            return image;
        }
        // The folder is looked up once, on first use. While neither property is set it stays null
        // and is looked up again on the next call.
        if (prefix__ == null) {
            String prefix = System.getProperty("image_prefix", System.getProperty("mountpoint"));
            if (prefix != null) {
                prefix__ = new File(prefix);
            }
        }
        if (prefix__ != null) {
            image = prefix__;
            // Rebuilt one '/' part at a time, so the path works with the platform separator. A
            // leading '/' gives no empty part: "/photos/a.jpg" under "/mnt" becomes
            // /mnt/photos/a.jpg.
            for (StringTokenizer path = new StringTokenizer(path_, "/"); path.hasMoreTokens();) {
                image = new File(image, path.nextToken());
            }
        }
        // With no folder, this is the stored path even though no file exists there.
        return image;
    }

    /**
     * @return the line of this photo in a CSV file with the header
     *         "name, path, longitude, latitude, time, operation_id, attributes, description"
     */
    public String toCsvString() {
        // A missing position is written as NaN, and a missing time as an empty field.
        return csv(name_) + "," + csv(path_) + "," + getLongitude() + "," + getLatitude() + ","
            + (time_ == null ? "" : format(time_)) + "," + operationId_ + "," + csv(getAttributes()) + ","
            + csv(description_);
    }

    /** @return a text as a CSV field: empty for null, quoted where it holds a comma or quote */
    protected static String csv(String text) {
        if (text == null) {
            return "";
        }
        // A field holding a newline is quoted as well, and each quote inside is doubled: a"b
        // becomes "a""b".
        if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /** @return a time as yyyy-MM-dd HH:mm:ss in UTC */
    protected static String format(Date time) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return format.format(time);
    }

    @Override
    public String toString() {
        return name_ + (time_ == null ? "" : " " + format(time_));
    }

    /**
     * Shows a photo: its image scaled to fit, and below it the photo's details. It shows each
     * Photo it receives as a DataListener.
     */
    public static class Display extends JComponent implements DataListener {

        protected Photo displayed_;
        protected BufferedImage image_;
        protected JComponent imagePane_;
        protected JTextArea details_;

        /** Creates an empty display. */
        public Display() {
            imagePane_ = new JComponent() {
                @Override
                protected void paintComponent(Graphics g) {
                    // The image is read once so the whole paint uses the same image even if
                    // another is set meanwhile.
                    BufferedImage image = image_;
                    if (image != null) {
                        // scaled to fit, keeping its aspect
                        double scale = Math.min((double) getWidth() / image.getWidth(),
                            (double) getHeight() / image.getHeight());
                        int w = (int) (image.getWidth() * scale);
                        int h = (int) (image.getHeight() * scale);
                        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
                    }
                }
            };
            imagePane_.setPreferredSize(new Dimension(320, 240));
            details_ = new JTextArea(6, 24);
            details_.setEditable(false);
            details_.setLineWrap(true);
            details_.setWrapStyleWord(true);
            setLayout(new BorderLayout());
            add(imagePane_, BorderLayout.CENTER);
            add(new JScrollPane(details_), BorderLayout.SOUTH);
        }

        /**
         * Shows a photo; its image is read on a thread of its own.
         * @param photo the photo, or null to clear the display
         */
        public void display(final Photo photo) {
            // Showing the same photo again does nothing and does not read its image again.
            if (photo == displayed_) {
                return;
            }
            displayed_ = photo;
            // The previous image is cleared at once, so it never appears under the new photo's
            // details.
            image_ = null;
            if (photo == null) {
                details_.setText("");
                repaint();
                return;
            }
            StringBuilder text = new StringBuilder(photo.toString());
            text.append("\nLat: ").append(photo.getLatitude()).append(" Lon: ").append(photo.getLongitude());
            text.append("\nOperation: ").append(photo.operationId_);
            for (int i = 0; i < photo.attribute_.length; i++) {
                text.append("\n").append(photo.attribute_[i]).append(": ").append(photo.value_[i]);
            }
            if (photo.description_ != null) {
                text.append("\n").append(photo.description_);
            }
            final String details = text.toString();
            details_.setText(details);
            details_.setCaretPosition(0);
            repaint();
            if (!photo.hasImage()) {
                return;
            }
            // The file is read off the event thread so a slow or large image does not block the
            // interface.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File file = photo.getFile();
                    BufferedImage read = null;
                    try {
                        // ImageIO.read gives null for a format it cannot read. That case and an
                        // IOException both end in the "not readable" message.
                        read = ImageIO.read(file);
                    } catch (IOException e) {
                        logger__.log(Level.INFO, "Unable to read image " + file, e);
                    }
                    final BufferedImage image = read;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // If another photo was shown while this one loaded, its late result is
                            // dropped.
                            if (displayed_ != photo) {
                                return;
                            }
                            image_ = image;
                            details_.append(image == null ? "\nImage " + file + " not readable"
                                : "\nImage " + file + " (" + image.getWidth() + " x " + image.getHeight() + ")");
                            imagePane_.repaint();
                        }
                    });
                }
            }, "Photo " + photo.path_).start();
        }

        /** Shows a received Photo; other data are ignored. */
        @Override
        public void receive(Object data) {
            if (data instanceof Photo) {
                display((Photo) data);
            }
        }
    }
}
