/*
 * Parses a MIF geometry file and its matching MID attribute file into MIFLine polylines, one per
 * vertex set. Each polyline holds the column names, one row of attribute values, and optionally a
 * colour and a symbol. The static read method first scans the MIF header for the column names and
 * the delimiter. After the Data line it reads objects one at a time, taking one MID row at the
 * first non-empty line that follows the previous object, and applies Pen and Symbol lines to the
 * most recent object. MIFPoint exposes a line's first vertex as a point that remembers its line,
 * and Display shows a line's fields and values side by side when a DataListener receive call
 * passes it a line or a point.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.util.DataListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;

public class MIFLine extends GeoPolyline {

    /**
     * Returns an array of MIFLine objects, each corresponding to a single set
     * of vertices stored in a MIF file.
     */
    public static MIFLine[] read(File mifFile) {
        // A null argument or a path that is not a file returns null rather than an empty array, so
        // callers must check the result.
        if (mifFile != null && mifFile.isFile()) {
            String mid = mifFile.getPath();
            // The MID path is made by replacing the last character of the MIF path: "roads.MIF"
            // becomes "roads.MID", and any other ending takes a lowercase d, so "roads.mif"
            // becomes "roads.mid".
            if (mid.endsWith("F")) {
                mid = mid.substring(0, mid.length() - 1) + "D";
            } else {
                mid = mid.substring(0, mid.length() - 1) + "d";
            }
            File midFile = new File(mid);
            // If the derived name does not exist exactly, the directory is searched ignoring case,
            // so a derived "roads.mid" still finds "ROADS.MID"; if nothing matches, no MID file is
            // opened.
            if (!midFile.isFile()) {
                File mifDir = midFile.getAbsoluteFile().getParentFile();
                final String midname = midFile.getName();
                FilenameFilter midFilter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.equalsIgnoreCase(midname);
                    }
                };
                File[] candidates = mifDir.listFiles(midFilter);
                if (candidates.length > 0) midFile = candidates[0];
            }
            // Tab is the delimiter unless a Delimiter header line replaces it.
            String delim = "\t";
            String[] fields = null;
            Vector<MIFLine> lines = new Vector<MIFLine>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mifFile)));
                BufferedReader data = null;
                // Without a MID file, data stays null and dfields keeps its one-element initial
                // array, whose slot 0 is set to the current MIF line.
                if (midFile.isFile())
                    data = new BufferedReader(new InputStreamReader(new FileInputStream(midFile)));
                String line;
                // The header loop ends at a line equal to "Data" in any case; only Columns and
                // Delimiter lines are used, and all other header lines are skipped.
                for (line = in.readLine(); line != null && !("Data".equalsIgnoreCase(line));
                    line = in.readLine()) {
                    line = line.toLowerCase();
                    if (line.startsWith("columns")) {
                        // "columns " is eight characters, so for example "columns 3" leaves "3"
                        // and gives fnum 3.
                        int fnum = Integer.parseInt(line.substring(8).trim());
                        // Slot 0 is a blank placeholder that lines up with dfields[0], which holds
                        // the MIF object line, so MID column i sits at index i in both arrays.
                        fields = new String[fnum+1];
                        fields[0] = " ";
                        for (int i = 1; i <= fnum; i += 1) {
                            line = in.readLine().trim();
                            // Column definitions are "name type"; this line is not lowercased, so
                            // "Name Char(20)" keeps "Name".
                            fields[i] = line.substring(0, line.indexOf(" "));
                        }
                    } else if (line.startsWith("delimiter")) {
                        // The delimiter is the text between the first pair of double quotes, so
                        // delimiter "," gives ",".
                        int q1 = line.indexOf("\"") + 1;
                        int q2 = line.indexOf("\"", q1);
                        delim = line.substring(q1, q2);
                    }
                }
                // mif is the most recently created object, which Pen and Symbol lines modify;
                // objStart and objEnd bound the parts made by the latest pline or region.
                MIFLine mif = null;
                int objStart = 0;
                int objEnd = 0;
                String[] dfields = new String[1];
                // True once a MID row has been read for the object about to be parsed; each object
                // branch resets it.
                boolean havedata = false;
                for (line = in.readLine(); line != null; line = in.readLine()) {
                    // Lowercasing lets the type tests ignore case, and it also means symbol names
                    // reach SampleSymbols.getSymbol in lowercase.
                    line = line.trim().toLowerCase();
                    // Blank lines are skipped before any MID row is consumed.
                    if ("".equals(line)) continue;
                    StringTokenizer ltokens = new StringTokenizer(line);
                    String type = ltokens.nextToken();
                    // The row is read on the first non-empty line after the previous object, even
                    // when that line is a style line such as Pen.
                    if (!havedata && data != null) {
                        String dline = data.readLine();
                        // A new array per row lets earlier objects keep their own values; its size
                        // matches fields, so a Columns header must precede the data.
                        dfields = new String[fields.length];
                        // If the MID file is exhausted, havedata stays false, the new array holds
                        // only nulls below slot 0, and another read is tried on the next line.
                        if (dline != null) {
                            // Delimiters are returned as tokens so that an empty column, seen as
                            // two adjacent delimiters, can be detected.
                            StringTokenizer dtokens = new StringTokenizer(dline, delim, true);
                            for (int i = 1; i < fields.length; i += 1) {
                                if (dtokens.hasMoreTokens()) {
                                    String field = dtokens.nextToken();
                                    // A token that is a delimiter marks an empty column: "a\t\tb"
                                    // yields "a", "" and "b".
                                    if (delim.indexOf(field) >= 0) {
                                        field = "";
                                    } else {
                                    String ft = field.trim();
                                    // A quoted value may itself contain the delimiter, so tokens
                                    // are rejoined until the closing quote is found; with a comma
                                    // delimiter, "a,b" arrives in several tokens and is restored
                                    // to one.
                                    if (ft.startsWith("\"")) {
                                        while (dtokens.hasMoreTokens() && !ft.endsWith("\"")) {
                                            field += dtokens.nextToken();
                                            ft = field.trim();
                                        }
                                        field = ft;
                                    }
                                    // This consumes the delimiter after a value, so the next token
                                    // starts the next column.
                                    if (dtokens.hasMoreTokens()) dtokens.nextToken();
                                    }
                                    dfields[i] = field;
                                } else {
                                    // Columns missing from the end of a row become empty strings.
                                    dfields[i] = "";
                                }
                            }
                            havedata = true;
                        }
                    }
                    // Slot 0 carries the lowercased MIF line and lines up with the blank
                    // fields[0].
                    dfields[0] = line;

                    // A pline is either "pline n" followed by n coordinate lines, or "pline
                    // multiple k" followed by k sections that each start with their own count
                    // line.
                    if ("pline".equals(type)) {
                        int nlines = 1;
                        String param = ltokens.nextToken();
                        if ("multiple".equals(param)) {
                            nlines = Integer.parseInt(ltokens.nextToken());
                            param = in.readLine().trim();
                        }
                        // Each section becomes its own MIFLine, and all sections share the same
                        // fields and dfields arrays.
                        for (int l = 0; l < nlines; l += 1) {
                            int pnum = Integer.parseInt(param);
                            if (l > 0) {
                                pnum = Integer.parseInt(in.readLine().trim());
                            }
                            double[] x = new double[pnum];
                            double[] y = new double[pnum];
                            for (int i = 0; i < pnum; i += 1) {
                                line = in.readLine().trim();
                                // Each coordinate line is split at its first space; the
                                // constructor stores x as longitude and y as latitude.
                                int space = line.indexOf(" ");
                                x[i] = java.lang.Double.parseDouble(line.substring(0, space).trim());
                                y[i] = java.lang.Double.parseDouble(line.substring(space).trim());
                            }
                            lines.add(mif = new MIFLine(fields, dfields, x, y));
                        }
                        // The range of parts just added is recorded so that a following Pen line
                        // colours every section.
                        objStart = lines.size() - nlines;
                        objEnd = lines.size();
                        havedata = false;
                    } else if ("none".equals(type)) {
                        havedata = false;
                    } else if ("point".equals(type)) {
                        double[] x = new double[1];
                        double[] y = new double[1];
                        x[0] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[0] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;
                    } else if ("line".equals(type)) {
                        double[] x = new double[2];
                        double[] y = new double[2];
                        x[0] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[0] = java.lang.Double.parseDouble(ltokens.nextToken());
                        x[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;
                    } else if ("rectangle".equals(type) || "rect".equals(type)) {
                        // Two corners (x1,y1) and (x2,y2) become a closed ring (x1,y1), (x1,y2),
                        // (x2,y2), (x2,y1), (x1,y1).
                        double[] x = new double[5];
                        double[] y = new double[5];
                        double firstX = java.lang.Double.parseDouble(ltokens.nextToken());
                        x[4] = x[1] = x[0] = firstX;
                        double firstY = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[4] = y[3] = y[0] = firstY;
                        x[2] = x[3] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[2] = y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;
                    } else if ("roundrect".equals(type)) {
                        // A roundrect is stored with the same five-vertex outline as a rectangle.
                        double[] x = new double[5];
                        double[] y = new double[5];
                        double firstX = java.lang.Double.parseDouble(ltokens.nextToken());
                        x[4] = x[1] = x[0] = firstX;
                        double firstY = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[4] = y[3] = y[0] = firstY;
                        x[2] = x[3] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[2] = y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;

                        // The line after a roundrect is consumed unparsed, so it is never read as
                        // an object.
                        line = in.readLine();
                    } else if ("region".equals(type)) {
                        // Both "region n" and "region multiple n" take the polygon count from the
                        // header; the next line gives the first ring's point count, and later
                        // rings read their own counts.
                        int nlines = 1;
                        String param = ltokens.nextToken();
                        if ("multiple".equals(param)) {
                            nlines = Integer.parseInt(ltokens.nextToken());
                        } else {
                            nlines = Integer.parseInt(param);
                        }
                            param = in.readLine().trim();
                        for (int l = 0; l < nlines; l += 1) {
                            int pnum = Integer.parseInt(param);
                            if (l > 0) {
                                pnum = Integer.parseInt(in.readLine().trim());
                            }
                            // An extra slot closes each ring by repeating its first vertex, so a
                            // 4-point ring yields 5 vertices.
                            double[] x = new double[pnum+1];
                            double[] y = new double[pnum+1];
                            for (int i = 0; i < pnum; i += 1) {
                                line = in.readLine().trim();
                                int space = line.indexOf(" ");
                                // A coordinate line with no space is reported, and that vertex
                                // keeps 0.0 for both values.
                                if (space < 0)
                                    System.err.println("Problem parsing MIF region point: " + line);
                                else {
                                    x[i] = java.lang.Double.parseDouble(line.substring(0, space).trim());
                                    y[i] = java.lang.Double.parseDouble(line.substring(space).trim());
                                }
                            }
                            x[pnum] = x[0];
                            y[pnum] = y[0];
                            lines.add(mif = new MIFLine(fields, dfields, x, y));
                        }
                        objStart = lines.size() - nlines;
                        objEnd = lines.size();
                        havedata = false;
                    } else if ("arc".equals(type)) {
                        havedata = false;
                        // An arc is reduced to the five-vertex outline of its two corner points,
                        // and the line after it is consumed unparsed.
                        double[] x = new double[5];
                        double[] y = new double[5];
                        double firstX = java.lang.Double.parseDouble(ltokens.nextToken());
                        x[4] = x[1] = x[0] = firstX;
                        double firstY = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[4] = y[3] = y[0] = firstY;
                        x[2] = x[3] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[2] = y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;

                        line = in.readLine();
                    } else if ("text".equals(type)) {
                        // The text is on the next line with its surrounding quotes removed; the
                        // line after that gives one point, which is used for both vertices.
                        String text = in.readLine().trim();
                        if (text.startsWith("\"")) {
                            text = text.substring(1, text.length()-1);
                        }
                        ltokens = new StringTokenizer(in.readLine());
                        double[] x = new double[2];
                        double[] y = new double[2];
                        x[0] = x[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[0] = y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        // The TextSymbol carries the string, so the renderer draws text instead of
                        // a line.
                        mif.symbol_ = new TextSymbol(text);
                        havedata = false;
                    } else if ("ellipse".equals(type)) {
                        // An ellipse is kept as the closed outline of its two corner points.
                        double[] x = new double[5];
                        double[] y = new double[5];
                        double firstX = java.lang.Double.parseDouble(ltokens.nextToken());
                        x[4] = x[1] = x[0] = firstX;
                        double firstY = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[4] = y[3] = y[0] = firstY;
                        x[2] = x[3] = java.lang.Double.parseDouble(ltokens.nextToken());
                        y[2] = y[1] = java.lang.Double.parseDouble(ltokens.nextToken());
                        lines.add(mif = new MIFLine(fields, dfields, x, y));
                        havedata = false;
                    } else if ("none".equals(type)) {
                        havedata = false;
                    } else if (!"".equals(type)) {
                        if ("pen".equals(type)) {
                            // For "pen (1,2,255)" the token is "(1,2,255)"; the third value is a
                            // packed RGB integer, so 255 gives blue.
                            String attr = ltokens.nextToken();
                            if (attr.startsWith("(") && attr.endsWith(")")) {
                                attr = attr.substring(1, attr.length() - 1);
                            }
                            String[] attrib = attr.split(",");
                            if (attrib.length > 2) {
                                mif.colour_ = new Color(Integer.parseInt(attrib[2]));
                                // If nothing has been added since the last pline or region, every
                                // part of that object takes the colour, not only the last part.
                                if (lines.size() == objEnd) {
                                    for (int k = objStart; k < objEnd; k += 1) {
                                        lines.get(k).colour_ = mif.colour_;
                                    }
                                }
                            }
                        } else if ("brush".equals(type)
                                   || "smooth".equals(type)
                                   || "center".equals(type)) {
                            // ignore
                        } else if ("symbol".equals(type)) {
                            // Symbol lines look like symbol ("name" ...); the quoted name is
                            // looked up, and an unknown name leaves the current symbol unchanged.
                            int par = line.indexOf("(");
                            if (par > 0 && mif != null) {
                                String sym = line.substring(par + 1).trim();
                                if (sym.startsWith("\"")) {
                                    int q = sym.indexOf("\"", 1);
                                    sym = sym.substring(1, q);
                                    Symbol symbol = SampleSymbols.getSymbol(sym);
                                    if (symbol != null) {
                                        mif.symbol_ = symbol;
                                    }
                                }
                            }
                        } else if ("font".equals(type)
                                   || "spacing".equals(type)
                                   || "justify".equals(type)
                                   || "angle".equals(type)
                                   || "label".equals(type)) {
                            // ignore
                        } else {
                            // Unrecognised types are reported on standard error and skipped.
                            System.err.println("Unrecognised MIF type: " + type);
                        }
                    }
                }
                in.close();
                if (data != null) {
                    data.close();
                }
            } catch (IOException ioe) {
                // Only IOException is caught; it discards everything read so far and returns null,
                // while a malformed number throws out of read.
                ioe.printStackTrace();
                return null;
            }
            // The array keeps the order in which objects appear in the file.
            return (MIFLine[])lines.toArray(new MIFLine[0]);
        }
        return null;
    }

    /**
     * All lines from one file share this array; MID values are in data_, with the MIF object line
     * at index 0.
     */
    protected String[] fields_;
    protected String[] data_;
    /**
     * Stays null unless a Text or Symbol line set it.
     */
    protected Symbol symbol_;
    protected Color colour_;

    /** Creates a line from the given field names, data values and vertex coordinates. */
    public MIFLine(String[] fields, String[] data, double[] longitude,
                   double[] latitude) {
        // The vertex count comes from longitude.length, so latitude must be at least that long.
        super(longitude, latitude, longitude.length);
        fields_ = fields;
        data_ = data;
    }

    public Symbol getSymbol() { return symbol_; }
    public Color getColour() { return colour_; }

    /**
     * Gets the point data value corresponding to the given index
     * @param i index to data value to be returned
     * @return specified data value (or null if index is out of bounds)
     */
    public String getData(int i) {
        // Index 0 returns the MIF object line; one surrounding pair of quotes is removed, so
        // "\"Main St\"" gives Main St, and the length check keeps a lone quote as it is.
        String retval = null;
        if (i >= 0 && i < data_.length) {
            retval = data_[i];
            if (retval != null && retval.length() > 1 && retval.startsWith("\"") && retval.endsWith("\"")) {
                retval = retval.substring(1, retval.length() - 1);
            }
        }
        return retval;
    }

    public String[] getFields() { return fields_; }

    /**
     * Each call makes a new MIFPoint at vertex 0.
     */
    public MIFPoint getPoint() {
        return new MIFPoint();
    }

    /**
     * The class is non-static so that each point can reach the line that created it.
     */
    public class MIFPoint extends GeoPoint {
        public MIFPoint() {
            super(MIFLine.this.getVertex(0));
        }

        public MIFLine getLine() {
            return MIFLine.this;
        }
    }

    /**
     * Shows names in the left column and values in the right column as read-only text fields, one
     * row for each entry of fields_, including slot 0.
     */
    public static class Display extends JComponent implements DataListener {

        protected MIFLine displayed_;
        protected int nFields_;

        JPanel dataLabelPane_ = new JPanel(new GridLayout(0, 1));
        JPanel dataValuePane_ = new JPanel(new GridLayout(0, 1));
        protected JTextField[] fieldField_;
        protected JTextField[] textField_;

        public Display() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(dataLabelPane_);
            add(dataValuePane_);
            // nFields_ starts at 0, so this first build always runs and creates a single
            // placeholder row.
            build(1);
        }

        public Display(MIFLine score) {
            this();
            display(score);
        }

        protected void build(int fields) {
            // Rows are rebuilt only when the count changes; otherwise the existing text fields are
            // reused.
            if (fields == nFields_) return;
            dataLabelPane_.removeAll();
            dataValuePane_.removeAll();
            fieldField_ = new JTextField[fields];
            for (int i = 0; i < fields; i += 1) {
                fieldField_[i] = new JTextField(" ");
                fieldField_[i].setEditable(false);
                dataLabelPane_.add(fieldField_[i]);
            }

            textField_ = new JTextField[fields];
            for (int i = 0; i < fields; i += 1) {
                textField_[i] = new JTextField(" ");
                textField_[i].setEditable(false);
                dataValuePane_.add(textField_[i]);
            }

            nFields_ = fields;

            // Revalidation makes the layout pick up the new rows.
            revalidate();
        }

        public void display(MIFLine mifline) {
            // The comparison is by identity, so passing the same object again changes nothing.
            if (displayed_ == mifline) return;
            displayed_ = mifline;

            if (nFields_ != mifline.fields_.length) {
                build(mifline.fields_.length);
            }

            for (int i = 0; i < nFields_; i += 1) {
                fieldField_[i].setText(mifline.fields_[i]);
            }
            for (int i = 0; i < nFields_; i += 1) {
                // data_ may be shorter than fields_; rows without a value show a blank.
                if (mifline.data_ != null && mifline.data_.length > i) {
                    textField_[i].setText(mifline.data_[i]);
                } else {
                    textField_[i].setText(" ");
                }
            }

            // Inside a scroll pane the view is revalidated and scrolled back to the top-left, so a
            // new record starts at its first field.
            Container c = getParent();
            if (c != null && (c instanceof JViewport)) {
                JViewport vp = (JViewport)c;
                vp.revalidate();
                vp.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
                ((JViewport)c).setViewPosition(new Point(0, 0));
            }
        }

        public void receive(Object o) {
            // A point is resolved to the line it came from; any other object is ignored.
            if (o instanceof MIFLine) display((MIFLine)o);
            if (o instanceof MIFPoint) display(((MIFPoint)o).getLine());
        }
    }
}
