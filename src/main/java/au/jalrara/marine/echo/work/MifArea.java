/*
 * Reads MIF line objects from every input file and keeps those whose area, as computed by
 * Coordinate, exceeds the minimum. The accepted objects are written as PLine objects to
 * outfile.mif, with their attribute values on matching rows of outfile.mid. The column
 * declarations come from the fields of the first accepted object, skipping its first field.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.marine.dataview.loaders.MIFLine;
import au.jalrara.marine.util.Coordinate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Accept objects from a mif file if their representative area is above a threshold.
 * 
 * Output is written to two files: *.mif and *.mid (which will be overwritten)
 *
 *  java au.jalrara.marine.echo.work.MifArea  min_area  outfile  infile...
 */
public class MifArea {
    public static void usage() {
        System.out.println("Usage: java "+MifArea.class.getCanonicalName()+" min_area outfile infile...");
    }
    public static void main(String[] args) {
        if (args.length == 0) {
            usage();
            System.exit(0);
        }
        ArrayList<MIFLine> accept = new ArrayList<MIFLine>();
        // The first argument is the minimum area, the second is the output base name, and input
        // files start at the third; with fewer than three arguments nothing is accepted.
        double area = Double.parseDouble(args[0]);
        for (int i=2; i<args.length; i++) {
            MIFLine[] lines = MIFLine.read(new File(args[i]));
            // A file that yields no lines is skipped, and the remaining files are still processed.
            if (lines == null) continue;
            for (MIFLine line: lines) {
                if (Coordinate.area(line.xpoints, line.ypoints, line.npoints) > area)  accept.add(line);
            }
        }
        if (accept.size() > 0) {
            try {
                PrintWriter mif = new PrintWriter(new FileWriter(args[1]+".mif"));
                PrintWriter mid = new PrintWriter(new FileWriter(args[1]+".mid"));
                MIFLine template = accept.get(0); // assume they all match...
                String[] fields = template.getFields();
                mif.println("Version 700");
                mif.println("Charset \"WindowsLatin1\"");
                mif.println("Delimiter \",\"");
                mif.println("CoordSys Earth Projection 1, 104");
                // fields[0] is not declared as a column, so for example four fields give Columns
                // 3, each declared as Char (100).
                mif.println("Columns " + (fields.length - 1));
                for (int i=1; i<fields.length; i++) {
                    mif.println("  "+fields[i]+" Char (100)");
                }
                mif.println("Data");
                mif.println();
                for (MIFLine line : accept) {
                    mif.println("PLine " + line.npoints);
                    for (int i=0; i<line.npoints; i++) {
                        mif.println(line.xpoints[i]+"  "+line.ypoints[i]);
                    }
                    // The .mid row joins data values 1 to fields.length-1 with the comma declared
                    // as the delimiter, and the last value has no trailing comma.
                    for (int i=2; i<fields.length; i++) {
                        mid.print(line.getData(i-1) + ",");
                    }
                    mid.println(line.getData(fields.length-1));
                }
                mif.close();
                mid.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Neither output file is created or overwritten when nothing passes the threshold.
            System.err.println("No accepted objects");
        }
    }

}
