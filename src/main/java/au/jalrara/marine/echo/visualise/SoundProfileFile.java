package au.jalrara.marine.echo.visualise;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads from a sound speed or absorption profile file.
 * 
 * This is the information for the sound profile as it
 * is held in the file.
 * 
 */

public class SoundProfileFile {
  protected File file_;
  protected BufferedReader reader_;

  public SoundProfileFile(String file) {
    this(new File(file));
  }
  
  public SoundProfileFile(File file) {
    file_ = file;
  }
  
  public void open() throws IOException {
    reader_ = new BufferedReader(new FileReader(file_));
  }
  
  public SoundProfile read() throws IOException {
    if (reader_ == null) open();
    
    SoundProfile retval = null;
    
    String line = reader_.readLine();
    while (line != null) {
      // skip blank lines.
      if (line.trim().length() > 0) break;
      line = reader_.readLine();
    }
    // return null if there aren't any more lines.
    if (line == null) return null;
    
    int ptype = SoundProfile.SOUND_SPEED;
    Date timestamp = null;
    double lat = Double.NaN;
    double lon = Double.NaN;
    String comment = null;

    // The first line might be commented
    if (line.startsWith("(")) {
      comment = line;
      // The lat long and type are in the line
      StringTokenizer tokens = new StringTokenizer(line);
      // Check the number of tokens before parsing
      if (tokens.countTokens() > 7) {
        // fragile parsing of the line.
        tokens.nextToken();
        String type = tokens.nextToken();
        if (type.equals("Absorption")) ptype = SoundProfile.SOUND_ABSORPTION;
        tokens.nextToken();
        tokens.nextToken();
        String date = tokens.nextToken();
        try {
          SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
          timestamp = format.parse(date);
        }
        catch (ParseException pe) {
          pe.printStackTrace();
        }
        String latitude = tokens.nextToken();
        lat = Double.parseDouble(latitude);
        String longitude = tokens.nextToken();
        lon = Double.parseDouble(longitude);
        
        // The header line is used up, so data parsing starts on the next line.
        line = reader_.readLine();
      }
    }
    
    Vector<Double> depths = new Vector<Double>();
    Vector<Double> data = new Vector<Double>();
    
    // Reads to end of file, so each file holds one profile and a second read() returns null.
    while (line != null) {
      // ignore any commented lines.
      while (line != null && line.startsWith("#")) line = reader_.readLine();
      // After trailing comment lines at end of file, line is null, so continue just ends the outer
      // loop.
      if (line == null) continue;

      line = line.trim();
      if (line.length() > 0) {
        // parse the line to get the profile value
        StringTokenizer tokens = new StringTokenizer(line);
        // Each data line is depth then value. Any extra tokens are ignored, and a line with only
        // one token throws NoSuchElementException.
        depths.add(Double.parseDouble(tokens.nextToken()));
        data.add(Double.parseDouble(tokens.nextToken()));
      }
      line = reader_.readLine();
    }

    // Build the sound profile
    double[] x = new double[depths.size()]; // sound speed (or absorption)
    double[] y = new double[depths.size()]; // depth
    for (int i = 0; i < depths.size(); i++) {
      x[i] = data.elementAt(i);
      y[i] = depths.elementAt(i);
    }

    // Position and time stay NaN and null when there was no usable header.
    retval = new SoundProfile(file_.getName(), lon, lat, timestamp, ptype, y, x, depths.size());
    retval.setComment(comment);
    
    return retval;
  }
  
  public void close() throws IOException {
    if (reader_ != null) reader_.close();
  }
}
