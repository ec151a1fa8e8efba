/*
 * Shows a live vessel position and an optional track line on a projected plot, with Swing controls
 * to show, save, restyle and reset the track. Each point passed to addPoint also goes to a text
 * logger and to data listeners. The track only exists once showTrack(true) creates it; after that
 * each point is added both to points_, the full history used for saving, and to track_, the
 * plotted polyline that decimate thins. The plot layers are attached to a region through
 * setRegion, settings are read from Properties under a name prefix in initialise, and
 * save(Properties) writes them back under ident_.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.ShipSymbol;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataLogger;
import au.jalrara.marine.util.JTextLine;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Data module to contain a data layer plus position and allowing
 * logging.
 */
public class TrackLayerLoader extends AbstractDataLoader
{
  /**
   * Buffer of all points.
   */
  protected GeoPolyline track_;
  
  /**
   * Buffer of all points.
   */
  protected Vector<GeoPoint> points_;

  /**
   * Track data layer.
   */
  protected GeogPolylineDataLayer trackLayer_;

  /**
   * Position data layer.
   */
  protected GeogPointDataLayer posLayer_;
  

  /**
   * Symbol for position layer.
   */
  protected Symbol symbol_ = new ShipSymbol();

  /**
   * Whether to decimate the track.
   */
  protected boolean decimate_;

  /**
   * Count points since last decimation.
   */
  protected int count_;

  /**
   * File that old data was written to.
   */
  protected File saveFile_;
  
  /**
   * GUI control components.
   */
  protected JCheckBox showTrack_;
  
  /**
   * GUI control components.
   */
  protected JButton resetButton_;
  
  /**
   * GUI control components.
   */
  protected JButton saveButton_;
  
  /**
   * GUI control components.
   */
  protected JButton appearanceButton_;

  /**
   * Text output logger.
   */
  protected DataLogger logger_;

  
  /**
   * Simple constructor.
   */
  public TrackLayerLoader()
  {
    // Pink is the default until initialise or the appearance dialog replaces it; the position
    // layer, the button icon and a later track layer all take this colour.
    colour_ = Color.PINK;
    posLayer_ = new GeogPointDataLayer(null, new Color[] { colour_ },
        null, new Symbol[] { symbol_ });
    posLayer_.setSymbolSize(50.0f);
    points_ = new Vector<GeoPoint>();
    // Decimation starts enabled; initialise can turn it off through the ".decimate" property.
    decimate_ = true;
    logger_ = new DataLogger();
    
    // Ticking the box builds the track on first use, so no points are kept for the track or for
    // saving until it is ticked.
    showTrack_ = new JCheckBox("Plot track");
    showTrack_.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ie)
      {
        showTrack(showTrack_.isSelected());
      }
    });

    resetButton_ = new JButton("Reset");
    resetButton_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ie)
      {
        resetPressed(true);
      }
    });

    appearanceButton_ = new JButton("Appearance",
        new SymbolIcon(symbol_, colour_));
    appearanceButton_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ie)
      {
        settingsPressed();
      }
    });

    saveButton_ = new JButton("Save");
    saveButton_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ie)
      {
        savePressed();
      }
    });

    // The four controls sit in one row, and the glue keeps them packed to the left.
    JComponent trackPane = new Box(BoxLayout.X_AXIS);
    trackPane.add(showTrack_);
    trackPane.add(saveButton_);
    trackPane.add(appearanceButton_);
    trackPane.add(resetButton_);
    trackPane.add(Box.createGlue());
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(trackPane);
  }


  /**
   * Display / not display the track line
   * @param show
   */
  protected void showTrack(boolean show)
  {
    if (show)
    {
      // The polyline and its layer are built only once; later toggles reuse them, so the points
      // gathered so far survive hiding and showing.
      if (track_ == null)
      {
        track_ = new GeoPolyline();
        trackLayer_ = new GeogPolylineDataLayer(new GeoPolylineSet[] { new GeoPolylineSet(
            track_) }, new Color[] { colour_ }, null, null);
        resetButton_.setEnabled(true);
        saveButton_.setEnabled(true);
      }
      if (region_ != null)
      {
        try
        {
          // The layer is added at index 0, while setRegion adds the position layer at index 1; a
          // PlotException here leaves the track unplotted without telling the user.
          region_.addDataLayer(trackLayer_, 0);
        }
        catch (PlotException pe)
        {
          // Ignore
        }
      }
    }
    else
    {
      if (region_ != null)
      {
        // Hiding only removes the layer; addPoint keeps appending to track_ and points_ while it
        // is hidden.
        region_.removeDataLayer(trackLayer_);
      }
    }
  }

  
  /**
   * Called when then save button is pressed. Allow user to select a file
   * name
   */
  protected void savePressed()
  {
    // track_ is null until the track has been switched on, so there is no history to write.
    if (track_ == null)
    {
      JOptionPane.showMessageDialog(this, "Track is not being viewed",
          "Nothing to save", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (saveFile_ == null)
      saveFile_ = new File(".");
    JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(this),
        "Save track", true);
    // One-element arrays act as mutable flags the button listeners can set. The flag starts true,
    // so closing the window without a button counts as a cancel.
    final boolean[] cancelFlag = new boolean[]
    { true };
    final boolean[] resetFlag = new boolean[]
    { false };

    final JTextField fileName = new JTextLine(saveFile_.getPath());
    JCheckBox timeStamp = new JCheckBox("Add timestamp to name");
    JButton browse = new JButton("Browse");
    browse.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        String newFile = browsePressed(fileName.getText());
        if (newFile != null)
        {
          fileName.setText(newFile);
        }
      }
    });

    JRadioButton trackFormat = new JRadioButton(
        "Comma separated variable");
    trackFormat
        .setToolTipText("Comma separated longitude, latitude, time and heading");
    JRadioButton mbFormat = new JRadioButton("MB-System mb166");
    mbFormat
        .setToolTipText("MB-System navigation format (suitable for mbnavedit)");
    JRadioButton gpsFormat = new JRadioButton("Echoview .gps.csv");
    gpsFormat
        .setToolTipText("Echoview .gps.csv format (suitable for merging with ES60 data)");
    ButtonGroup formatGroup = new ButtonGroup();
    formatGroup.add(trackFormat);
    formatGroup.add(mbFormat);
    formatGroup.add(gpsFormat);
    trackFormat.setSelected(true);

    JButton save = new JButton("Save");
    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        cancelFlag[0] = false;
        dialog.dispose();
      }
    });
    JButton saveReset = new JButton("Save & Reset");
    saveReset.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        cancelFlag[0] = false;
        resetFlag[0] = true;
        dialog.dispose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        cancelFlag[0] = true;
        dialog.dispose();
      }
    });

    JComponent titlePane = new JPanel(new FlowLayout());
    titlePane.add(new JLabel("Select save file: "));

    JComponent mainPane = new Box(BoxLayout.Y_AXIS);
    mainPane.add(fileName);
    mainPane.add(browse);
    mainPane.add(timeStamp);
    mainPane.add(trackFormat);
    mainPane.add(mbFormat);
    mainPane.add(gpsFormat);

    JComponent buttonPane = new JPanel(new FlowLayout());
    buttonPane.add(save);
    buttonPane.add(saveReset);
    buttonPane.add(cancel);

    Box dialogPane = new Box(BoxLayout.Y_AXIS);
    dialogPane.setOpaque(true);
    dialogPane.add(titlePane);
    dialogPane.add(mainPane);
    dialogPane.add(buttonPane);
    dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);

    dialog.pack();
    // The dialog is modal, so this call blocks until a button disposes it, and the flags are read
    // after that.
    dialog.setVisible(true);

    if (cancelFlag[0])
      return;
    String name = fileName.getText();
    // The remembered file is the name without the timestamp, so the next dialog offers the plain
    // name again.
    saveFile_ = new File(name);
    if (timeStamp.isSelected())
    {
      // The stamp is UTC and goes before the last dot, e.g. "run.csv" becomes "run" + stamp +
      // ".csv"; a name with no dot just gets the stamp at the end.
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
      format.setTimeZone(new SimpleTimeZone(0, "GMT"));
      int dot = name.lastIndexOf('.');
      if (dot < 0)
      {
        name += format.format(new Date());
      }
      else
      {
        name = name.substring(0, dot) + format.format(new Date())
            + name.substring(dot);
      }
    }

    final String saveName = name;
    // The points are copied into an array before any reset below, so the background save writes
    // the history as it stood when Save was pressed.
    final GeoPoint[] track = points_.toArray(new GeoPoint[0]);
    final int format;
    // The format codes passed to save are 0 for comma separated, 1 for Echoview and 2 for
    // MB-System; TrackPoint turns each code into its own header and line layout.
    if (mbFormat.isSelected())
    {
      format = 2;
    }
    else if (gpsFormat.isSelected())
    {
      format = 1;
    }
    else
    {
      format = 0;
    }
    if (resetFlag[0])
    {
      points_ = new Vector<GeoPoint>();
      track_ = new GeoPolyline();
      trackLayer_.setPolylineSets(new GeoPolylineSet[] { new GeoPolylineSet(
          track_) });
    }
    // Writing runs on a new thread so the event thread is not held up by file output.
    new Thread(new Runnable()
    {
      public void run()
      {
        save(track, saveName, format);
      }
    }).start();
  }


  /**
   * Resets the provided track, optionally displaying a dialog to admit
   * mistakes.
   * @param confirm
   */
  protected void resetPressed(boolean confirm)
  {
    // With no track there is nothing to clear; passing false skips the confirmation.
    if (track_ == null)
      return;
    if (confirm)
    {
      if (JOptionPane.showConfirmDialog(this,
          "Confirm reset of track line") != JOptionPane.YES_OPTION)
      {
        return;
      }
    }
    // A new polyline and points vector replace the old ones rather than clearing them, and the
    // layer is pointed at the new polyline.
    track_ = new GeoPolyline();
    trackLayer_.setPolylineSets(new GeoPolylineSet[] { new GeoPolylineSet(
        track_) });
    points_ = new Vector<GeoPoint>();
  }


  /**
   * Pops up a file save dialog to allow user to choose a file
   * @param start - default name.
   * @return the chosen file.
   */
  protected String browsePressed(String start)
  {
    File dir = new File(start);
    // A path that is a file or does not exist is replaced by its parent directory. A bare name has
    // no parent, giving null, and JFileChooser then opens in the user's default directory.
    if (!dir.isDirectory())
    {
      start = dir.getParent();
    }
    JFileChooser chooser = new JFileChooser(start);
    chooser.setDialogTitle("Select save file");
    int returnVal = chooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      // Returns null on cancel or error, and the caller then leaves the text field as it was.
      return chooser.getSelectedFile().getPath();
    }
    return null;
  }


  /**
   * Pop up a dlalog to allow the user to customise the appearance of the track.
   */
  protected void settingsPressed()
  {
    final JDialog dialog = new JDialog(
        JOptionPane.getFrameForComponent(this), "Track settings", true);
    final JComboBox symbolBox = new JComboBox(SampleSymbols.SYMBOLS);
    symbolBox.setToolTipText("Symbol to use to display this point");
    symbolBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ie)
      {
        // Choosing a symbol applies it at once; the OK button only closes the dialog.
        setSymbol((Symbol) symbolBox.getSelectedItem());
      }
    });
    symbolBox.setRenderer(new SymbolRenderer());

    // Ensure all customised symbols available
    if (symbol_ instanceof ShipSymbol)
    {
      symbolBox.addItem(symbol_);
    }
    else
    {
      symbolBox.addItem(new ShipSymbol(90d));
    }
    symbolBox.setSelectedItem(symbol_);

    // The spinner starts at the current size and allows 1 to 100 in steps of 1.
    final JSpinner size = new JSpinner(new SpinnerNumberModel(posLayer_
        .getSymbolSize(), 1d, 100d, 1d));
    size.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent ce)
      {
        // The value is cut to a whole number before it is applied, so size changes are whole
        // steps.
        posLayer_.setSymbolSize(((Number) size.getValue()).intValue());
      }
    });

    final JColorChooser colour = new JColorChooser(colour_);
    colour.getSelectionModel().addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent ce)
      {
        // Each colour change is applied at once through setColour, so the track line changes too.
        setColour(colour.getColor());
      }
    });

    JButton done = new JButton("OK");
    done.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        dialog.setVisible(false);
        dialog.dispose();
      }
    });
    
    JComponent symbolPane = new Box(BoxLayout.X_AXIS);
    symbolPane.add(new JLabel("Symbol: "));
    symbolPane.add(symbolBox);
    symbolPane.add(new JLabel("  size: "));
    symbolPane.add(size);

    
    JComponent pane = new Box(BoxLayout.Y_AXIS);
    pane.add(symbolPane);
    pane.add(colour);

    pane.add(new CenteredBox(done));
    dialog.setContentPane(pane);
    dialog.pack();
    dialog.setVisible(true);
  }


  /**
   * Save a bunch of points to a file.
   * @param data
   * @param file
   * @param format
   */
  protected void save(GeoPoint[] data, String file, int format)
  {
    if (data == null)
      return;
    try
    {
      // The file is opened for appending, so saving again to the same name adds to the end and
      // does not overwrite.
      PrintWriter w = new PrintWriter(new BufferedOutputStream(
          new FileOutputStream(file, true)));
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof TrackPoint)
        {
          // A header line is written only when the first point is a TrackPoint; other points are
          // written with their toString output.
          if (i == 0)
            w.println(((TrackPoint) data[i]).getHeader(format));
          w.println(((TrackPoint) data[i]).toString(format));
        }
        else
        {
          w.println(data[i] + "");
        }
      }
      w.close();
    }
    catch (IOException ioe)
    {
      // Write failures are shown to the user in a dialog as well as printed to the console.
      ioe.printStackTrace();
      JOptionPane.showMessageDialog(this, ioe, "Save failed",
          JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Receive a new point, update the position and track, and pass it on.
   * @param gpoint
   */
  public void addPoint(final GeoPoint gpoint)
  {
    // Changes to the plot layers and the track run on the Swing event thread; logging and listener
    // delivery below happen at once on the calling thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The position layer always shows only the newest point, whether or not the track is on.
        posLayer_.setPointSets(new GeoPointSet[] { new GeoPointSet(gpoint) });

        if (track_ != null)
        {
          points_.add(gpoint);
          track_.addPoint(gpoint);
          int i = points_.size();
          // Only the newest segment, from the previous point to this one, is drawn, in the layer's
          // own drawing graphics, so the whole track is not redrawn for each point.
          if (i > 1)
          {
            GeoPoint lpoint = points_.elementAt(i - 2);
            Graphics g = region_.getDrawingGraphics(trackLayer_);
            g.setColor(colour_);
            region_
                .drawGeogPolyline(g, new double[] { lpoint.x, gpoint.x },
                    new double[] { lpoint.y, gpoint.y }, 2);
          }
        }
      }
    });
    // The single & means count_ is increased on every call even when decimation is off. Because
    // the test uses the old value, decimate runs on the first point and then on every 1000th
    // (counts 0, 1000, 2000...).
    if ((decimate_) & (count_++ % 1000 == 0))
    {
      decimate();
    }
    logger_.receive(gpoint);
    fireData(gpoint);
  }


  /**
   * Receive a new point for addition. If the heading is meaningful it is
   * applied to a ship symbol.
   * @param gpoint
   * @param heading
   */
  public void addPoint(final GeoPoint gpoint, final double heading)
  {
    // NaN means no heading. The heading is set on the same symbol object the position layer holds,
    // so the next draw shows it.
    if ((symbol_ instanceof ShipSymbol) && !Double.isNaN(heading))
    {
      ((ShipSymbol) symbol_).setHeading(heading);
    }
    addPoint(gpoint);
  }


  /**
   * Set location symbol.
   * @param symbol
   */
  public void setSymbol(Symbol symbol)
  {
    symbol_ = symbol;
    posLayer_.setSymbols(new Symbol[] { symbol });
    appearanceButton_.setIcon(new SymbolIcon(symbol_, colour_));
  }


  /**
   * Set location colour and trace colour.
   * @param colour
   */
  public void setColour(Color colour)
  {
    // Unlike setSymbolColour, this also recolours the track layer when it exists.
    colour_ = colour;
    posLayer_.setColours(new Color[] { colour });
    if (trackLayer_ != null)
      trackLayer_.setColours(new Color[] { colour });
    appearanceButton_.setIcon(new SymbolIcon(symbol_, colour_));
  }


  /**
   * Set location colour..
   * @param colour
   */
  public void setSymbolColour(Color colour)
  {
    // Only the position symbol and the button icon change; an existing track line keeps its old
    // colour.
    colour_ = colour;
    posLayer_.setColours(new Color[] { colour });
    appearanceButton_.setIcon(new SymbolIcon(symbol_, colour_));
  }


  @Override
  public void setSymbolSize(float size)
  {
    posLayer_.setSymbolSize(size);
  }


  /**
   * Set whether track is to be shown.
   * @param show
   */
  public void setShowing(boolean show)
  {
    // Setting the checkbox state fires its item listener when the state changes, and that listener
    // shows or hides the track.
    showTrack_.setSelected(show);
  }


  /**
   * Thin the track by dropping one point in every ten after the first ten,
   * once it holds at least 100 points.
   */
  public void decimate()
  {
    // Only track_ is thinned; points_ keeps every point, so saved files hold the full history.
    if ((track_ == null) || (track_.npoints < 100))
      return;
    int j = 10;
    // A random offset from 0 to 9 picks which index in each group of ten is dropped, so the same
    // positions are not always removed. Example: with 100 points and jitter 3, indices 13, 23 ...
    // 93 are dropped, leaving 10 + 81 = 91 points.
    int jitter = (int) (10 * Math.random());
    for (int i = 10; i < track_.npoints; i++)
    {
      if ((i % 10) == jitter)
        continue;
      track_.xpoints[j] = track_.xpoints[i];
      track_.ypoints[j] = track_.ypoints[i];
      j++;
    }
    // Points are packed down in place, so only the count shrinks; the arrays keep their length.
    track_.npoints = j;
  }


  /**
   * Set logging prefix.
   * @param log
   */
  public void setLogFile(String log)
  {
    logger_.setPrefix(log);
  }


  /**
   * @param log The log to set.
   */
  public void setLogging(boolean log)
  {
    logger_.setLogging(log);
  }


  /**
   * @return logging control.
   */
  public JComponent getLogControl()
  {
    return logger_.getSmallControl();
  }


  /**
   * Start a new log file. 
   */
  public void nextLog()
  {
    // Starts a new log file using the current prefix.
    logger_.next();
  }


  @Override
  public void setRegion(ProjectionPlotRegion region)
  {
    super.setRegion(region);
    try
    {
      // The position layer is added at index 1 and the track at index 0. The track is added only
      // if the box is ticked, since ticking it is what builds trackLayer_.
      region.addDataLayer(posLayer_, 1);
      if (showTrack_.isSelected())
        region.addDataLayer(trackLayer_, 0);
    }
    catch (PlotException pe)
    {
      pe.printStackTrace();
    }
  }


  @Override
  public void initialise(Properties prop, String name)
  {
    super.initialise(prop, name);
    // Each key is looked up under the loader's name, and the current value is the default when the
    // key is missing.
    setColour(getColor(prop, name + ".colour", colour_));
    setSymbol(getSymbol(prop, name + ".symbol", symbol_));
    posLayer_.setSymbolSize(getInt(prop, name + ".symbolsize",
        (int) posLayer_.getSymbolSize()));

    String logname = getPath(prop, name + ".logname");
    if (logname != null)
    {
      setLogFile(logname);
      // A configured log name starts a new log file at once.
      logger_.next();
    }
    String local = prop.getProperty(name + ".localtime");
    // The flags below change only when their key is present; any value other than exactly "true"
    // counts as false.
    if (local != null)
      logger_.setUseLocal("true".equals(local));
    String timestamp = prop.getProperty(name + ".timestamp");
    if (timestamp != null)
      logger_.setTimestamping("true".equals(timestamp));
    String log = prop.getProperty(name + ".log");
    if (log != null)
      logger_.setLogging("true".equals(log));
    String show = prop.getProperty(name + ".show");
    if (show != null)
    {
      boolean showTrack = "true".equals(show);
      // Builds the track if needed and adds its layer, then brings the checkbox in line with the
      // setting.
      showTrack(showTrack);
      showTrack_.setSelected(showTrack);
    }
    String decimate = prop.getProperty(name + ".decimate");
    if (decimate != null)
      decimate_ = "true".equals(decimate);
  }


  @Override
  public void save(Properties saveto)
  {
    super.save(saveto);
    String path = logger_.getPrefix();
    // A log path under the mount point is stored with "${mountpoint}" in its place. For example,
    // with mount point "/data", "/data/logs/nav" is saved as "${mountpoint}/logs/nav".
    String mountpoint = System.getProperty("mountpoint", ".");
    if (path.startsWith(mountpoint))
    {
      path = "${mountpoint}" + path.substring(mountpoint.length());
    }
    saveto.setProperty(ident_ + ".show", showTrack_.isSelected() + "");
    saveto.setProperty(ident_ + ".symbol", symbol_ + "");
    saveto.setProperty(ident_ + ".symbolsize", (int) posLayer_
        .getSymbolSize()
        + "");
    // The colour is saved as hex RGB with alpha removed and no leading zeros; pink, for example,
    // is saved as "ffafaf".
    saveto.setProperty(ident_ + ".colour", Integer.toString(colour_
        .getRGB() & 0xffffff, 16));
    saveto.setProperty(ident_ + ".logname", path);
    saveto.setProperty(ident_ + ".log", logger_.isLogging() + "");
    saveto.setProperty(ident_ + ".localtime", logger_.getUseLocal() + "");
    saveto.setProperty(ident_ + ".timestamp", logger_
        .isTimestamping()
        + "");
  }
}
