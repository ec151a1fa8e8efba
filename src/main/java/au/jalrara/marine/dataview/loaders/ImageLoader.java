/*
 * Provides a panel for choosing background raster images, placing them by their north, south, east
 * and west edges, and managing them as layers of the plot region. A path and its edges can come
 * from records fetched in setConnection, from a file browser, or from a region file.
 * getUserSelection packs the path and bounds into Properties, and loadDataSet turns them into an
 * ImageDataLayer placed by projecting two corners. Each loaded ImageFile is mapped to its layer in
 * trackMap_, and imagesChanged rebuilds the image list from that map and the region's layer order,
 * which the remove, raise and lower buttons then act on.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoRectangle;
import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.ImageDataLayer;
import au.jalrara.marine.dataview.AbstractDataLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Image loading and display.
 *
 */

public class ImageLoader extends AbstractDataLoader
  {
  /**
   * Predefined image records fetched in setConnection; selecting one fills the file name and edge
   * fields through getRecord.
   */
  protected JList records_;
  protected JTextField fileName_;
  /**
   * Holds the ImageFile keys of trackMap_ whose layers are in the region, in the order
   * imagesChanged builds.
   */
  protected JList images_;
  protected JButton lowerButton_;
  protected JButton raiseButton_;
  protected JButton loadButton_;

  /**
   * Keeps track of user-selected names for loaded images
   */
  public class ImageFile implements Comparable<ImageFile>
    {
    /**
     * Pairs an image file with its lazily created Image; toString supplies the short name shown in
     * the images list.
     */
    protected File file_;
    protected Image image_;

    /** Constructor maintains File reference only */
    public ImageFile(File file)
      { file_ = file; }

    /** 
     * Constructor maintains File reference only, tries to adjust
     * filename if there is likely to have been a change of mount
     * point
     */
    public ImageFile(String filename)
      {
      // If the stored path is not an existing file, the same path components are rebuilt under the
      // "mountpoint" system property, and the rebuilt path is used only if it names an existing
      // file.
      file_ = new File(filename);
      if(!file_.isFile())
        {
        File file = new File(System.getProperty("mountpoint"));
        // Both slash and backslash act as separators, so "D:\maps\reef.png" yields "D:", "maps"
        // and "reef.png", appended in turn beneath the mount point.
        StringTokenizer tokens = new StringTokenizer(filename, "/\\");
        while(tokens.hasMoreTokens())
          file = new File(file, tokens.nextToken());
        if(file.isFile())
          file_ = file;
        }
      }

    /** Return the name of the file */
    public String toString()
      { return file_.getName(); }

    /**
     * Return the loaded Image, creating it if not yet loaded
     */
    public Image getImage() throws InterruptedException
      {
      // The Image is cached after the first successful creation, so later calls don't re-read or
      // re-prompt.
      if(image_ == null)
        return createImage();
      return image_;
      }

    /** Create an image from file */
    public Image createImage() throws InterruptedException
      {
      // When the file is still missing, the user is asked to locate it; cancelling returns null,
      // and loadDataSet then skips the dataset.
      if(!file_.isFile())
        {
        JFileChooser chooser = new JFileChooser(file_.getParentFile());
        chooser.setDialogTitle("Please locate file: "+file_.getName());
        chooser.addChoosableFileFilter(new FileFilter()
          {
          public String getDescription()
            { return "Raster images *.png *.jpg *.gif"; }
          public boolean accept(File f)
            {
            if(f.isDirectory() || f.getName().toLowerCase().endsWith(".png")
                               || f.getName().toLowerCase().endsWith(".jpg")
                               || f.getName().toLowerCase().endsWith(".gif"))
              return true;
            return false;
            }
          }
        );
        int returnVal = chooser.showOpenDialog(null);

        if(returnVal != JFileChooser.APPROVE_OPTION)
          return null;
        // The chosen file replaces file_, so later getImage calls use the located path.
        file_ = chooser.getSelectedFile();
        }

      try{
        // Clearing first means that, if createImage fails with OutOfMemoryError, the method
        // returns null rather than an older image.
        image_ = null;
        // Toolkit.createImage returns at once and decodes the pixels later; loadDataSet waits for
        // them with a MediaTracker.
        image_ = Toolkit.getDefaultToolkit().createImage(file_.getPath());
        }
      catch(OutOfMemoryError oome)
        {
        // Collects garbage before the dialog so the memory taken by the failed image can be
        // reclaimed.
        System.gc();
        log_.log(Level.WARNING, "ImageLoader: unable to load image: "
               + file_.getPath(), oome);
        JOptionPane.showMessageDialog(null,
          "Could not load image " + file_.getPath() + "\n" +
          "out of memory.\n\n" +
          "Try removing unwanted datasets or\n"+
          "restarting with -Xmx1000m or larger.",
          "Out of Memory", JOptionPane.ERROR_MESSAGE);
          }
      return image_;
      }

    /** Compare by filename */
    public int compareTo(ImageFile o)
      {
      if(o == null)
        return -1;
      if(o instanceof ImageFile)
        return file_.getPath().compareTo(((ImageFile)o).file_.getPath());
      return file_.getPath().compareTo(o.toString());
      }
    }

  /** Standard constructor */
  public ImageLoader()
    {
    super();
    // The tab name and tooltip fields are inherited and read through the DataLoader getters.
    tabName_ = "Images";
    tabTooltip_ = "background images";

    records_ = new JList();
    records_.setToolTipText("Select file name and bounds from predefined options");
    records_.addListSelectionListener(new ListSelectionListener()
      {
      public void valueChanged(ListSelectionEvent e)
        { getRecord(); }
      }
    );

    fileName_ = new JTextField("");
    fileName_.setToolTipText("Name of file containing background image");
    Dimension fndim = fileName_.getPreferredSize();
    // An unbounded maximum width with the preferred height lets the vertical BoxLayout stretch the
    // field sideways without growing it vertically.
    fndim.width = Integer.MAX_VALUE;
    fileName_.setMaximumSize(fndim);
    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("Select image file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        { browsePressed(); }
      }
    );
    JButton browseBoundsButton = new JButton("Browse");
    browseBoundsButton.setToolTipText("Select file containing image boundaries");
    browseBoundsButton.setMnemonic('W');
    browseBoundsButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        { browseBoundsPressed(); }
      }
    );
    JButton zoomBoundsButton = new JButton("Zoom");
    zoomBoundsButton.setToolTipText("Zoom to above boundaries");
    zoomBoundsButton.setMnemonic('Z');
    zoomBoundsButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        { zoomBoundsPressed(); }
      }
    );
    // Builds the edge entry pane that holds north_, south_, east_ and west_, which are then given
    // tooltips.
    JComponent boundPane = initBoundsPane();
    north_.setToolTipText("Northern edge of image - may be set from list of defined images or from region file.");
    south_.setToolTipText("Sourthern edge of image");
    east_.setToolTipText("Eastern edge of image");
    west_.setToolTipText("Western edge of image");
    images_ = new JList(new ImageFile[]{});
    images_.addListSelectionListener(new ListSelectionListener()
      {
      public void valueChanged(ListSelectionEvent e)
        { armButtons(); }
      }
    );
    loadButton_ = initLoadButton();
    removeButton_ = initRemoveButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();
    raiseButton_ = new JButton("Raise");
    raiseButton_.setToolTipText("Raise selected images one level");
    raiseButton_.setMnemonic('R');
    // Raise, lower and remove stay disabled until armButtons sees a selection in the images list.
    raiseButton_.setEnabled(false);
    raiseButton_.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        { raisePressed(); }
      }
    );
    lowerButton_ = new JButton("Lower");
    lowerButton_.setToolTipText("Lower selected images one level");
    lowerButton_.setMnemonic('O');
    lowerButton_.setEnabled(false);
    lowerButton_.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        { lowerPressed(); }
      }
    );

    // Stacks the panes top to bottom: record list, file name, image edges, loaded images, then the
    // action buttons.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    add(new JScrollPane(records_));

    JComponent filePane = new Box(BoxLayout.Y_AXIS);
    filePane.setBorder(new TitledBorder("File name"));
    filePane.add(fileName_);
    filePane.add(browseButton);
    browseButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    add(filePane);

    JComponent boundButtonPane = new JPanel(new FlowLayout());
    boundButtonPane.add(zoomBoundsButton);
    boundButtonPane.add(browseBoundsButton);
    boundButtonPane.setAlignmentX(Component.RIGHT_ALIGNMENT);

    JComponent boundPanel = new Box(BoxLayout.Y_AXIS);
    boundPanel.setBorder(new TitledBorder("Image sides"));
    boundPanel.add(boundPane);
    boundPanel.add(boundButtonPane);
    Dimension bpdim = boundPanel.getPreferredSize();
    bpdim.width = Integer.MAX_VALUE;
    boundPanel.setMaximumSize(bpdim);
    add(boundPanel);
    
    add(new JScrollPane(images_));
    add(loadButton_);
    add(removeButton_);
    add(removeAllButton_);
    add(raiseButton_);
    add(lowerButton_);

    // Sets a 200-pixel preferred width for the file name field after layout; its maximum width
    // stays unbounded.
    Dimension p = fileName_.getPreferredSize();
    p.setSize(200, p.getHeight());
    fileName_.setPreferredSize(p);
    }

  /**
   * Transfer data from the records lists to the fileName and corner fields
   */
  protected void getRecord()
    {
    ImageRecord record = (ImageRecord)records_.getSelectedValue();
    // A null selection, as when the list is cleared or refilled, leaves the fields unchanged.
    if(record == null) return;
    fileName_.setText(record.getPath());
    north_.setText(""+record.getNorth());
    south_.setText(""+record.getSouth());
    east_.setText(""+record.getEast());
    west_.setText(""+record.getWest());
    }
  
  /**
   * Transfer each selected record in turn to the fileName and corner fields
   */
  protected void loadRecords()
    {
    Object[] o = records_.getSelectedValues();
    for(int i=0; i<o.length; i++)
      {
      ImageRecord record = (ImageRecord)o[i];
      fileName_.setText(record.getPath());
      north_.setText(""+record.getNorth());
      south_.setText(""+record.getSouth());
      east_.setText(""+record.getEast());
      west_.setText(""+record.getWest());
      }
    }

  /**
   * Set enabled flags for buttons according to state of image list selection
   */
  protected void armButtons()
    {
    // Any selected image enables remove, raise and lower; with no selection all three are
    // disabled.
    Object o = images_.getSelectedValue();
    boolean enable = (o != null);
    removeButton_.setEnabled(enable);
    lowerButton_.setEnabled(enable);
    raiseButton_.setEnabled(enable);
    }
  
  /**
   * Display a file browser for image files, initialised from the
   * current file name
   */
  protected void browsePressed()
    {
    // The chooser opens in the "mountpoint" directory when no name is entered, otherwise in the
    // directory of the entered path, or that path itself if it is a directory.
    String dir = fileName_.getText();
    File old = new File(dir);
    if("".equals(dir))
      dir = System.getProperty("mountpoint");
    else if(!old.isDirectory())
      dir = old.getParent();
    JFileChooser chooser = new JFileChooser(dir);
    if(old.isFile())
      chooser.setSelectedFile(old);
    chooser.setDialogTitle("Select background image file");
    chooser.addChoosableFileFilter(new FileFilter()
      {
      public String getDescription()
        { return "Raster images *.png *.jpg *.gif"; }
      public boolean accept(File f)
        {
        if(f.isDirectory() || f.getName().toLowerCase().endsWith(".png")
                           || f.getName().toLowerCase().endsWith(".jpg")
                           || f.getName().toLowerCase().endsWith(".gif"))
          return true;
        return false;
        }
      }
    );

    // When north exceeds south, the edges are taken as already entered, so the dialog offers Load
    // and approving a file starts loading at once; otherwise it only fills in the file name.
    if(north_.getValue() > south_.getValue())
      {
      chooser.setApproveButtonText("Load");
      chooser.setApproveButtonToolTipText("Load image from selected file and position according to bounds");
      }
    else
      {
      chooser.setApproveButtonText("Select");
      chooser.setApproveButtonToolTipText("Select this file - enter geographic bounds and then Load");
      }
    int returnVal = chooser.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION)
      {
      fileName_.setText(chooser.getSelectedFile().getPath());
      if(north_.getValue() > south_.getValue())
        loadPressed();
      }
    }

  /**
   * Zoom to passed boundaries
   */
  protected void zoomBoundsPressed()
    {
    // GeoBounds takes west, east, south, north in that order; the box is projected to plot
    // coordinates and the region zooms to fit its x and y spans.
    GeoBounds bounds = new GeoBounds(west_.getValue(), east_.getValue(),
      south_.getValue(), north_.getValue());
    GeoExtent extent = GeometryUtilities.getProjExtent(bounds, region_.getProjection());
    region_.fitToExtents(new AxisExtent(extent.x, extent.x + extent.width),
                         new AxisExtent(extent.y, extent.y + extent.height));
    }
  
  /**
   * Parse a longitude from a string of degrees, minutes and seconds separated
   * by spaces or colons, with an optional leading or trailing e or w.
   */
  protected double parseLon(String string)
    {
    boolean west = false;
    // Lower-casing lets "W", "w", "E" and "e" be handled alike; a string with no tokens parses as
    // 0.0.
    string = string.trim().toLowerCase();
    
    // Strip a leading hemisphere letter
    if(string.startsWith("e"))
      string = string.substring(1);
    if(string.startsWith("w"))
      {
      string = string.substring(1);
      west = true;
      }
    // Handle hemisphere at the end instead of beginning
    if(string.endsWith("e"))
      string = string.substring(0, string.length()-1);
    if(string.endsWith("w"))
      {
      string = string.substring(0, string.length()-1);
      west = true;
      }
    
    // Now have just deg min sec with possible signs and separators
    double degrees = 0.0;
    double minutes = 0.0;
    double seconds = 0.0;
    // Up to three tokens, split on spaces or colons, are read as degrees, minutes and seconds; a
    // token that isn't a number raises NumberFormatException.
    StringTokenizer tokens = new StringTokenizer(string.trim(), " :");
    if(tokens.hasMoreTokens())
      degrees = Double.parseDouble(tokens.nextToken());
    if(tokens.hasMoreTokens())
      minutes = Double.parseDouble(tokens.nextToken());
    if(tokens.hasMoreTokens())
      seconds = Double.parseDouble(tokens.nextToken());
    
    // For example, "w 145 30 36" gives 145 + 30/60 + 36/3600 = 145.51, negated to -145.51 for the
    // western hemisphere.
    degrees = degrees + minutes / 60.0 + seconds / 3600.0;
    if(west)
      degrees *= -1.0;
    return degrees;
    }  

  /**
   * Parse a latitude from a string of degrees, minutes and seconds separated
   * by spaces or colons, with an optional leading or trailing n or s.
   */
  protected double parseLat(String string)
    {
    boolean south = false;
    // Parses latitude the same way as parseLon, with "n" and "s" as hemisphere letters and south
    // made negative.
    string = string.trim().toLowerCase();
    
    // Strip a leading hemisphere letter
    if(string.startsWith("n"))
      string = string.substring(1);
    if(string.startsWith("s"))
      {
      string = string.substring(1);
      south = true;
      }
    // Handle hemisphere at the end instead of beginning
    if(string.endsWith("n"))
      string = string.substring(0, string.length()-1);
    if(string.endsWith("s"))
      {
      string = string.substring(0, string.length()-1);
      south = true;
      }
    
    // Now have just deg min sec with possible signs and separators
    double degrees = 0.0;
    double minutes = 0.0;
    double seconds = 0.0;
    StringTokenizer tokens = new StringTokenizer(string.trim(), " :");
    if(tokens.hasMoreTokens())
      degrees = Double.parseDouble(tokens.nextToken());
    if(tokens.hasMoreTokens())
      minutes = Double.parseDouble(tokens.nextToken());
    if(tokens.hasMoreTokens())
      seconds = Double.parseDouble(tokens.nextToken());
    
    // For example, "33:52:12 s" gives 33 + 52/60 + 12/3600 = 33.87, returned as -33.87.
    degrees = degrees + minutes / 60.0 + seconds / 3600.0;
    if(south)
      degrees *= -1.0;
    return degrees;
    }

  /**
   * Display a file browser for region files.  Accept a selection and
   * read the image bounds from it
   */
  protected void browseBoundsPressed()
    {
    // The chooser starts in the same directory browsePressed would use.
    String dir = fileName_.getText();
    if("".equals(dir))
      dir = System.getProperty("mountpoint");
    else
      {
      File d = new File(dir);
      if(!d.isDirectory())
        dir = d.getParent();
      }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Choose file containing image boundaries");
    chooser.addChoosableFileFilter(new FileFilter()
      {
      public String getDescription()
        { return "Region files *.region"; }
      public boolean accept(File f)
        {
        if(f.isDirectory() || f.getName().toLowerCase().endsWith(".region"))
          return true;
        return false;
        }
      }
    );
    chooser.setApproveButtonText("Select");
    int returnVal = chooser.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION)
      {
      try
        {
        File boundFile = chooser.getSelectedFile();
        // Each line is matched case-insensitively on its leading keyword, and the rest of the line
        // is parsed as that edge, such as "north 33 52 s" setting north to -33.866...
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(boundFile)));
        while(true)
          {
          String line = in.readLine();
          if(line == null)
            break;
          line = line.toLowerCase();
          // A value that fails to parse is ignored and leaves its field as it was; if a keyword
          // repeats, the last good value wins.
          if(line.startsWith("north"))
            try
              { north_.setText(""+parseLat(line.substring(5))); }
            catch(Exception e) {}
          if(line.startsWith("south"))
            try
              { south_.setText(""+parseLat(line.substring(5))); }
            catch(Exception e) {}
          if(line.startsWith("east"))
            try
              { east_.setText(""+parseLon(line.substring(4))); }
            catch(Exception e) {}
          if(line.startsWith("west"))
            try
              { west_.setText(""+parseLon(line.substring(4))); }
            catch(Exception e) {}
          }
        in.close();
        }
      catch(IOException e) {}
      }

    }

  /**
   * Builds the selection for the file name currently entered: its path is the single entry under
   * "<ident>.datasets", and the edges are stored with "<ident>.<path>." as prefix, so ident "img"
   * and "/data/reef.png" give the prefix "img./data/reef.png.".
   */
  protected Properties getUserSelection()
    {
    Properties retval = new Properties();

    String dataset = fileName_.getText();
    String prefix = ident_ + "." + dataset + ".";
    retval.setProperty(ident_ + ".datasets", dataset);
    getBoundsSelection(retval, prefix);

    return retval;
    }

  /**
   * Load a named image to the layout and return a data layer
   */
  protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException
    {
    // The prefix matches the one getUserSelection used, so getBounds reads back the edges stored
    // for this dataset.
    String prefix = ident_ + "." + dataset + ".";
    if(region_ == null) return null;

    // The dataset name is the image path; ImageFile may remap it under the mount point or ask the
    // user to locate it.
    ImageFile imageFile = new ImageFile(dataset);
    Image image = imageFile.getImage();
    // Returns null with no layer added when the image cannot be obtained, because the locate
    // dialog was cancelled or memory ran out.
    if(image == null) return null;

    addDataSet(dataset);

    /** Determine image boundaries from selections */
    GeoBounds bounds = getBounds(selection, prefix);

    /** Establish bounding rectangle in display coordinates */
    double[] lat = new double[2];
    double[] lon = new double[2];
    double[] x = new double[2];
    double[] y = new double[2];
    // Index 0 holds the north-east corner and index 1 the south-west corner, both projected
    // together into x and y.
    lat[0] = bounds.getNorth();
    lat[1] = bounds.getSouth();
    lon[0] = bounds.getEast();
    lon[1] = bounds.getWest();
    region_.getProjection().forward(lon, lat, 2, x, y);
    // The rectangle starts at the projected south-west corner and spans to the north-east one, so
    // width is x[0] - x[1] and height is y[0] - y[1].
    GeoRectangle bound = new GeoRectangle(x[1], y[1], x[0] - x[1], y[0] - y[1]);

    ImageDataLayer layer = new ImageDataLayer(image, bound);
    // This map lets imagesChanged, removal, raise and lower find each image's layer from the
    // ImageFile shown in the list.
    trackMap_.put(imageFile, layer);

    // Blocks until the asynchronously created image has fully loaded; an interrupt escapes as
    // InterruptedException.
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    tracker.waitForID(0);
    return layer;
    }

  /**
   * Add passed data layer to view and update the image list
   */
  protected void addDataLayer(DataLayer d)
    {
    // After the layer is added to the view, the list is rebuilt so the new image appears.
    addDataLayer(d, -1);
    imagesChanged();
    }

  /**
   * Remove selected images
   */
  protected void removePressed()
    {
    Object[] images = images_.getSelectedValues();
    for(int i=0; i<images.length; i++)
      removeDataSet(images[i]);
    // Selection is lost when the list is rebuilt, so armButtons then disables the
    // selection-dependent buttons.
    imagesChanged();
    armButtons();
    }

  /**
   * Remove all loaded images
   */
  protected void removeAllPressed()
    {
    removeAllDatasets();
    imagesChanged();
    armButtons();
    }

  /**
   * Lower selected images one level to view
   */
  protected void lowerPressed()
    {
    Object[] images = images_.getSelectedValues();
    // Each selected list entry is an ImageFile key, mapped back to its layer through trackMap_.
    for(int i=0; i<images.length; i++)
      region_.raiseDataLayer((DataLayer)trackMap_.get(images[i]));
    imagesChanged();
    }

  /**
   * Raise selected images one level to view
   */
  protected void raisePressed()
    {
    Object[] images = images_.getSelectedValues();
    for(int i=0; i<images.length; i++)
      region_.lowerDataLayer((DataLayer)trackMap_.get(images[i]));
    imagesChanged();
    }

  /**
   * Update image list
   */
  public void imagesChanged()
    {
    // The selection is captured first because setListData replaces the list model, which clears
    // it.
    Object[] selected = images_.getSelectedValues();
    Vector<Object> images = new Vector<Object>();
    Object[] keys = trackMap_.keySet().toArray();
    // Walks the region's layers in order, keeping only image layers that match, by identity, a
    // layer in trackMap_; layers not loaded here are skipped.
    DataLayerIterator it = region_.getDataLayerIterator();
    while(it.hasNext())
      {
      DataLayerInterface dl = it.nextDataLayer();
      if(dl instanceof ImageDataLayer)
        for(int i=0; i<keys.length; i++)
          if(trackMap_.get(keys[i]) == dl)
            {
            images.add(keys[i]);
            break;
            }
      }
    Object[] im = images.toArray();
    Object[] rev = new Object[im.length];
    // The collected order is reversed for display, so layers met in the order A, B, C are listed
    // as C, B, A.
    for(int i=0; i<im.length; i++)
      rev[im.length-i-1] = im[i];
    images_.setListData(rev);
    for(int i=0; i<selected.length; i++)
      images_.setSelectedValue(selected[i], false);
    }

  /** Called from parent: set connection and retrieve image records info */
  public void setConnection(Connection conn)
    {
    // The connection is used only to fetch the predefined image records that fill the records
    // list.
    ImageRecord[] records = ImageRecord.getImages(conn);
    records_.setListData(records);
    }

  }
