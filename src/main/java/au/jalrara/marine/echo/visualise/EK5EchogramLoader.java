/*
 * A Swing panel for EK5 echosounder files: the user picks a file, chooses one of its channels in a
 * table, and views a window of pings as an echogram that a horizontal scroll bar moves through.
 * Opening a file goes through show(EK5File, long), which closes the previous file, refills the
 * channel table and then positions the view. Positioning turns a file pointer into a ping number
 * by binary search over the channel's record index. show(int) then builds a new ping array, copies
 * in any already loaded pings that overlap the new window, and starts a background thread that
 * reads the rest and places each ping by interpolating GPS fixes in time. The fields pings_,
 * currChannel_ and currFile_ are shared between the Swing thread and these reader threads.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.ek5.EK5Channel;
import au.jalrara.marine.echo.data.ek5.EK5File;
import au.jalrara.marine.echo.data.ek5.EK5GL;
import au.jalrara.marine.echo.data.ek5.EK5Point;
import au.jalrara.marine.echo.data.ek5.EK5Record;
import au.jalrara.marine.util.RemovablePane;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

public class EK5EchogramLoader extends AbstractDataLoader
{

  // ==========================================================================
  // Constants
  // ==========================================================================

  public static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

  // ==========================================================================
  // Static
  // ==========================================================================

  public static EK5EchogramLoader defaultEK5EchogramLoader;

  public static EK5EchogramLoader getInstance()
  {
    return defaultEK5EchogramLoader;
  }

  // ==========================================================================
  // Variables
  // ==========================================================================

  // Data
  protected EK5File currFile_;
  /**
   * Pings of the window on screen, where slot 0 is the window's first ping; it starts as a
   * one-slot array holding null so that show(int) can test pings_[0] without checking the length.
   */
  protected EK5Point[] pings_;
  protected ChannelTableModel channels_;
  protected EK5Channel currChannel_;
  /**
   * True while show(int) sets the scroll bar itself, so the adjustment events fired then do not
   * re-enter show; synchronized alone would not stop this, because the re-entry happens on the
   * same thread.
   */
  protected boolean updating_;
  /**
   * Most recently started reader; the next call to show(int) interrupts it and makes its own
   * reader wait for it.
   */
  protected Thread readThread_;

  // Components
  protected JTextField fileName_;
  protected EchogramDisplay echogram_;
  protected JScrollBar position_;
  protected JTable channelTable_;

  // ==========================================================================
  // constructors
  // ==========================================================================

  public EK5EchogramLoader()
  {
    this(true);
  }

  /**
   * When standalone, the panel gets a Browse button, a titled border and a RemovablePane wrapper;
   * otherwise the file name field is read-only.
   */
  public EK5EchogramLoader(boolean standalone)
  {
    super();

    tabName_ = "EK5";
    tabTooltip_ = "Simrad EK5 echosounder track and echograms";

    pings_ = new EK5Point[1];

    if (defaultEK5EchogramLoader == null)
      defaultEK5EchogramLoader = this;

    // We create channel pane
    channels_ = new ChannelTableModel();
    channelTable_ = new JTable(channels_);
    channelTable_.getSelectionModel().addListSelectionListener(
        new ListSelectionListener()
        {

          @Override
          public void valueChanged(ListSelectionEvent e)
          {
            // Only the final selection counts; the new channel is shown starting at the file
            // pointer of the current window's first ping with alignment 0, so the view stays at
            // about the same place in the file.
            if (!e.getValueIsAdjusting())
            {
              long pos = 0;
              if (pings_ != null && pings_.length > 0 && pings_[0] != null)
                pos = pings_[0].getFilePointer();
              show(pos, 0);
            }

          }
        });

    // We create file name text field
    fileName_ = new JTextField("");

    // We add scroll bar for data
    position_ = new JScrollBar(JScrollBar.HORIZONTAL);
    position_.addAdjustmentListener(new AdjustmentListener()
    {

      @Override
      public void adjustmentValueChanged(AdjustmentEvent ae)
      {
        // The scroll bar value is a ping number, and it is only acted on once a drag is released.
        if (!ae.getValueIsAdjusting())
          show(position_.getValue());
      }
    });

    // We create echogram component
    echogram_ = new EchogramDisplay();
    // A preferred height of Short.MAX_VALUE lets the echogram take the vertical room in the Box,
    // and the zero minimum lets the split pane shrink it.
    echogram_.setPreferredSize(new Dimension(10, Short.MAX_VALUE));
    echogram_.setMinimumSize(new Dimension(0, 0));

    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("EK5 file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        browsePressed();
      }
    });

    setLayout(new GridLayout(1, 1));

    JComponent filePane = new Box(BoxLayout.PAGE_AXIS);
    filePane.add(fileName_);
    if (standalone)
    {
      filePane.setBorder(new TitledBorder("File name"));
      filePane.add(browseButton);
      browseButton.setAlignmentX(RIGHT_ALIGNMENT);
    }
    else
    {
      fileName_.setEditable(false);
    }

    JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
    northPane.add(filePane);
    northPane.add(echogram_);

    JComponent southPane = new Box(BoxLayout.PAGE_AXIS);
    southPane.add(position_);
    southPane.add(echogram_.getControlPane());
    southPane.add(new JScrollPane(channelTable_));

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, northPane,
        southPane);
    // 90% of any extra height goes to the echogram side.
    split.setResizeWeight(0.9);
    if (standalone)
      add(new RemovablePane(split));
    else
      add(split);
  }

  // ==========================================================================
  // Interactivity
  // ==========================================================================

  protected void browsePressed()
  {
    // The chooser starts in the "mountpoint" system property directory when the field is empty, in
    // the field's own directory when it names a directory, and otherwise in the parent of the file
    // it names.
    String dir = fileName_.getText();

    if ("".equals(dir))
    {
      dir = System.getProperty("mountpoint");
    }
    else
    {
      File d = new File(dir);
      if (!d.isDirectory())
        dir = d.getParent();
    }

    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select EK5 file");
    chooser.addChoosableFileFilter(new FileFilter()
    {
      @Override
      public String getDescription()
      {
        return "EK5 file *.raw *.ek5";
      }

      @Override
      public boolean accept(File f)
      {
        if (f.isDirectory()
            || f.getName().toLowerCase().endsWith(".ek5")
            || f.getName().toLowerCase().endsWith(".raw"))
        {
          return true;
        }
        else
          return false;
      }
    });
    chooser.setApproveButtonText("Load");
    chooser.setApproveButtonToolTipText("Load selected file");
    int returnVal = chooser.showOpenDialog(this);

    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      fileName_.setText(chooser.getSelectedFile().getPath());
      File chosen = chooser.getSelectedFile();
      final EK5File file = new EK5File(chosen);
      // The file is opened off the event thread, so reading channels and positions does not freeze
      // the UI.
      new Thread(new Runnable()
        {

          @Override
          public void run()
          {
            try
            {
              show(file, 0);
            }
            catch (IOException ioe)
            {
              log_.log(Level.WARNING, "Unable to open EK5 file", ioe);
            }
          }
            
        }).start();

    }
  }

  /**
   * Unlike browsePressed, this runs show on the caller's thread.
   */
  public void load(File f)
  {
    EK5File file = new EK5File(f);
    try
    {
      show(file, 0);
    }
    catch (IOException ioe)
    {
    	log_.log(Level.WARNING, "Unable to open EK5 file", ioe);
    }
  }

  public EK5File getFile()
  {
    return currFile_;
  }

  /**
   * Nothing is reopened when the same file is shown again; only the position changes. A file with
   * missing or too few GPS fixes is still shown, after a warning.
   */
  public void show(EK5File file, long position) throws IOException
  {
    try
    {
      if (file == null || !file.equals(currFile_))
      {
        if (currFile_ != null)
        {
          // Reset so that no pings from the old file are reused for the new one.
          pings_ = new EK5Point[1];
          try
          {
            currFile_.close();
          }
          catch (IOException ioe)
          {
          }
        }
          
        if (file != null)
        {
          
          fileName_.setText(file.getFile().getPath());
          EK5GL[] gps = file.getPositions();
          if (gps == null)
            JOptionPane.showMessageDialog(this, file + " has not been indexed");
          else if (gps.length == 0)
            JOptionPane.showMessageDialog(this, file
                + " has no positioning data");
          else if (gps.length < 2)
            JOptionPane.showMessageDialog(this, file
                + " has insufficient position data (one fix)");

          // Existing selection?
          int channel = channelTable_.getSelectedRow();
          // Column -1 falls through to the model's default case and returns the EK5Channel itself.
          // Its channel number is kept so that the same channel can be selected again in the new
          // file.
          if (channel >= 0)
            channel = ((EK5Channel)channels_.getValueAt(channel, -1)).getChannel();

          EK5Channel[] channels = file.getChannels();
          currFile_ = file;
          channels_.setChannels(channels);

          for (int i = 0; i < channels.length; i++)
          {
            if (channels[i].getChannel() == channel)
              channelTable_.getSelectionModel().setSelectionInterval(i, i);
          }
        }
        // Also runs for a null file, which clears the current file.
        currFile_ = file;
      }
    }
    catch (InterruptedException e)
    {
    }

    // Centres the view on the requested position.
    show(position, 1);
  }

  public void show(long position)
  {
    show(position, 1);
  }
  
  /**
   * Alignment 0 puts the ping at the left edge, 1 centres it and 2 puts it at the right. Example:
   * with a data width of 600 and the position found at ping 1000, alignment 1 asks for ping 700
   * and show(int) clamps the result.
   */
  public void show(long position, int alignment)
  {
    int channel = channelTable_.getSelectedRow();
    if (channel < 0)
      channel = 0;
    // Falls back to row 0 when nothing is selected; null means the table holds no channels.
    currChannel_ = (EK5Channel) channels_.getValueAt(channel, -1);

    if (currChannel_ == null)
    {
      System.err.println(currFile_ + " is not indexed.");
      return;
    }

    // Ping at the file pointer, then shifted by the alignment
    // (1 = centred, 2 = right aligned)
    int pingno = searchIndex(currFile_.getChannel(currChannel_), position);

    if (alignment == 1)
      pingno = pingno - echogram_.getDataWidth() / 2;
    if (alignment == 2)
      pingno = pingno - echogram_.getDataWidth();

    show(pingno);
  }

  /**
   * Clamps pingno so that the window of size pings fits the index. Example: with 1000 records, a
   * size of 300 and pingno 800, 1000 - 800 = 200 ≤ 300, so pingno becomes 699 and the window
   * covers pings 699 to 998. With only 100 records, pingno goes negative and becomes 0, and fill
   * limits reading to 100 pings.
   */
  public synchronized void show(int pingno)
  {
    if (updating_)
      return;

    if (currChannel_ == null)
    {
      echogram_.setData(pings_);
      return;
    }

    // Stop current read thread if its alive
    final Thread oldThread = readThread_;
    if (oldThread != null && oldThread.isAlive())
    {
      oldThread.interrupt();
    }

    // We have "size" pings
    int size = echogram_.getDataWidth();
    if (size < 1)
      size = 1;

    // We load the GPS positions
    EK5GL[] gl = null;
    try
    {
      gl = currFile_.getPositions();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Can't read GPS for "+currFile_, ioe);
    }
    catch (InterruptedException e)
    {
    }

    // We capture the relevant variables to launch the loading thread
    // put everything in locals now.
    final EK5Channel channel = currChannel_;
    final EK5File file = currFile_;
    final EK5Record[] index = currFile_.getChannel(channel);
    final EK5GL[] gps = gl;
    // Number of slots the reader fills: the smaller of the window size and the record count.
    final int fill = size < index.length ? size : index.length;

    // if it's beond end, make it end
    if (index.length - pingno <= size)
      pingno = index.length - size - 1;

    // If it's before start, make it start
    if (pingno < 0)
      pingno = 0;

    final int startPing = pingno;

    final EK5Point[] pings = new EK5Point[size];
    final EK5Point[] oldPings = pings_;

    // We try to see if we can use any old data
    if (oldPings[0] != null
        && oldPings[0].getChannel().getChannel() == index[0].getChannel())
    {
      // Ping number of the old window's first ping.
      int old = searchIndex(index, oldPings[0].getFilePointer());

      // Copies pings only if the old window [old, old + oldLen) overlaps the new one [pingno,
      // pingno + size). Example: old = 100, oldLen = 300, pingno = 250, size = 300: old slots 150
      // to 299 go to new slots 0 to 149, and the reader fills only the remaining slots.
      if (!(pingno >= old + oldPings.length || old >= pingno + size))
      {
        for (int i = 0; i < oldPings.length; i++)
        {
          if (!(pingno > old + i || old + i >= pingno + size))
            pings[old - pingno + i] = oldPings[i];
        }
      }
    }
    // The same array is handed to the display and to the reader, so pings appear on screen as the
    // reader stores them.
    pings_ = pings;

    // Adjust the GUI as if the data were loaded
    echogram_.setData(pings);

    updating_ = true;
    // The value is the first ping, the extent the window width, and the range runs from 0 to the
    // record count.
    position_.setValues(pingno, size, 0, index.length);
    // A page step of 4/5 of the window keeps some overlap, for example 240 of 300 pings, so 60
    // remain on screen.
    position_.setBlockIncrement(size * 4 / 5);
    updating_ = false;

    // Launch the loading of the non cached data
    readThread_ = new Thread(new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          // Waits for the interrupted reader to stop before filling; if this reader is itself
          // interrupted while waiting, it exits without loading.
          if (oldThread!=null)
            oldThread.join();
          load(file, channel, pings, gps, index, startPing, fill);
        }
        catch (InterruptedException ie)
        {
        }

      }
    });
    readThread_.start();
  }

  /**
   * Fills only the null slots of pings, reading record pingno + i into slot i. gps0 and gps1 hold
   * the fixes at or before and after the current ping, found by the same file pointer search used
   * for records.
   */
  protected void load(EK5File file, EK5Channel channel, EK5Point[] pings,
      EK5GL[] gpsIndex, EK5Record[] index, int pingno, int fill)
  {
    try
    {
      boolean hasGPS = gpsIndex != null && gpsIndex.length > 1;
      // The two-argument search returns at most length - 2, so gps + 1 is always a valid fix.
      int gps = hasGPS ? searchIndex(gpsIndex, index[pingno].getFilePointer())
          : -1;
      EK5GL gps0 = hasGPS ? gpsIndex[gps] : null;
      EK5GL gps1 = hasGPS ? gpsIndex[gps + 1] : null;

      for (int i = 0; i < fill; i++)
      {
        if (pings[i] == null)
        {
          index[pingno + i].readFully(file);
          double lat = Double.NaN;
          double lon = Double.NaN;

          if (hasGPS)
          { // We interpolate the GPS positions
            int gpsi = searchIndex(gpsIndex, index[pingno + i]
                .getFilePointer(), gps, gpsIndex.length - 1);

            // If next then we cache the +1
            if (gpsi == gps + 1)
              gps0 = gps1;

            // If further ahead, take the fix found
            if (gpsi > gps + 1)
              gps0 = gpsIndex[gpsi];

            // Moved on, so take the following fix too
            if (gpsi > gps)
              gps1 = gpsIndex[gpsi + 1];

            // We cache this value over 
            gps = gpsi;

            // If the thread has been interrupted, we stop
            if (Thread.interrupted())
              throw new InterruptedException();

            // Search again from the current fix to the end of the index
            gps = searchIndex(gpsIndex, index[pingno + i].getFilePointer(), gps,
                gpsIndex.length);

            // Linear interpolation in time between the two fixes. Example: t0 = 0, t1 = 10000 ms,
            // t = 2500 ms, lat0 = -30 and lat1 = -31 give lat = -30 + (-1)(2500/10000) = -30.25.
            long t0 = gps0.getTime().getTime();
            long t1 = gps1.getTime().getTime();
            long t = index[pingno + i].getTime().getTime();
            double lon0 = gps0.getLongitude();
            double lon1 = gps1.getLongitude();
            double lat0 = gps0.getLatitude();
            double lat1 = gps1.getLatitude();
            lat = lat0 + (lat1 - lat0) * (t - t0) / (t1 - t0);
            lon = lon0 + (lon1 - lon0) * (t - t0) / (t1 - t0);
          }

          // Without GPS the ping keeps NaN for latitude and longitude.
          pings[i] = new EK5Point(channel, index[pingno + i], lon, lat);
          // Repaints at pings 0, 100, 200 and so on, so a long read shows progress.
          if (i % 100 == 0)
            echogram_.repaint();
        }
      }
    }
    catch (InterruptedException e)
    {
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Unable to read EK5Telegram", ioe);
    }
    catch (OutOfMemoryError oome)
    {
      // Pings read before the error stay in the array and are shown by the repaint below.
      System.gc();
      System.err.println("Out of Memory Error loading data");
      oome.printStackTrace();
      JOptionPane.showMessageDialog(this,
          "Out of Memory Error reading EK5File " + currFile_,
          "Out of memory", JOptionPane.ERROR_MESSAGE, null);
    }

    // Runs after a complete read, an interrupt or an error alike.
    echogram_.repaint();
  }

  @Override
  public void setRegion(ProjectionPlotRegion region)
  {
    super.setRegion(region);
    echogram_.setRegion(region);
  }

  // ==========================================================================
  // Search
  // ==========================================================================

  public int searchIndex(EK5Record[] index, long position)
  {
    // With fewer than two records the answer is always 0.
    if (index == null || index.length < 2)
      return 0;
    return searchIndex(index, position, 0, index.length - 1);
  }

  /**
   * Binary search over file pointers in ascending order. It returns the matching index, or else
   * the last index in [low, hi) whose pointer is below the position, and never hi itself. Example:
   * pointers 0, 100, 200, 300 and position 250 narrow low to 1 and then 2, and the search returns
   * 2. A position below every pointer returns low.
   */
  public int searchIndex(EK5Record[] index, long position, int low, int hi)
  {
    while (low + 1 < hi)
    {
      int mid = (low + hi) / 2;

      if (index[mid].getFilePointer() == position)
        return mid;
      else if (index[mid].getFilePointer() < position)
        low = mid;
      else
        hi = mid;
    }

    return low;
  }

  // ==========================================================================
  // Table Model
  // ==========================================================================

  public class ChannelTableModel extends AbstractTableModel
  {

    /**
     * Column indices; any other column, such as -1, makes getValueAt return the EK5Channel object
     * and getColumnClass return EK5Channel.class.
     */
    public final int NAME = 0, FREQ = 1, START = 2, RES = 3, BEAMWIDTH = 4,
        PELAGIC = 5;
    public final String[] COLUMNS = new String[]
      { "Channel", "Frequency (kHz)", "Start (m)", "Resolution (cm)",
          "Beamwidth (deg)", "Pelagic" };

    protected EK5Channel[] channels_;

    public void setChannels(EK5Channel[] channels)
    {
      this.channels_ = channels;

      fireTableDataChanged();
    }

    @Override
    public int getColumnCount()
    {
      return COLUMNS.length;
    }

    @Override
    public int getRowCount()
    {
      return channels_ == null ? 0 : channels_.length;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
      // Rows outside the table give null, which show(long, int) treats as "not indexed".
      if (row < 0 || row >= channels_.length)
        return null;

      switch (col)
      {
        case NAME:
          return channels_[row].toString();
        case FREQ:
          return channels_[row].getFrequency();
        case START:

          // The start range does not apply to channels of type 20736
          if (channels_[row].getType() == 20736)
            return Double.NaN;

          return channels_[row].getStartRange();
        case RES:

          // The resolution does not apply to channels of type 20736
          if (channels_[row].getType() == 20736)
            return Double.NaN;

          // The value is held in metres and shown in centimetres, so 0.1 shows as 10.
          return channels_[row].getResolution() * 100;
        case BEAMWIDTH:
          return channels_[row].getBeamwidth();
        case PELAGIC:
          return channels_[row].isPelagic();
      }
      return channels_[row];
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
      switch (col)
      {
        case NAME:
          return String.class;
        case FREQ:
          // Numeric classes make JTable use number editors, so setValueAt receives a Number; the
          // Boolean class gives a check box.
          return Double.class;
        case START:
          return Double.class;
        case RES:
          return Double.class;
        case BEAMWIDTH:
          return Double.class;
        case PELAGIC:
          return Boolean.class;
      }
      return EK5Channel.class;
    }

    @Override
    public String getColumnName(int col)
    {
      return COLUMNS[col];
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      
      switch (col)
      {
        case NAME:
          return false;
        case FREQ:
          return true;
        case START:

          // The start range does not apply to channels of type 20736
          if (channels_[row].getType() == 20736)
            return false;
          return true;
        case RES:

          // The resolution does not apply to channels of type 20736
          if (channels_[row].getType() == 20736)
            return false;
          return true;
        case BEAMWIDTH:
          return true;
        case PELAGIC:

          // Only channels of type 20736 can be set pelagic
          if (channels_[row].getType() == 20736)
            return true;
          return false;
      }
      return false;
    }

    @Override
    public void setValueAt(Object val, int row, int col)
    {
      switch (col)
      {
        // The frequency is applied to every channel on the same transducer. At 12, 38 or 120 kHz
        // the resolution is also preset to 0.4, 0.1 or 0.03 m (40, 10 or 3 cm in the table). Every
        // row is marked updated, whether it changed or not.
        case FREQ:
          if (val instanceof Number)
          {
            double freq = ((Number) val).doubleValue();
            int transducer = channels_[row].getTransducer();

            // Apply to all channels of the same transducer
            for (int i = 0; i < channels_.length; i++)
            {
              if (channels_[i].getTransducer() == transducer)
              {
                channels_[i].setFrequency(freq);
                if (freq == 12)
                  channels_[i].setResolution(0.4);
                if (freq == 38)
                  channels_[i].setResolution(0.1);
                if (freq == 120)
                  channels_[i].setResolution(0.03);
              }
              fireTableRowsUpdated(i, i);
            }
          }
          break;

        // Start range, resolution and pelagic changes affect the drawing, so the echogram is
        // repainted; frequency and beamwidth edits are not repainted here.
        case START:
          if (val instanceof Number)
            channels_[row].setStartRange(((Number) val).doubleValue());
          echogram_.repaint();
          break;

        case RES:
          if (val instanceof Number)
            channels_[row].setResolution(((Number) val).doubleValue() / 100.0);
          echogram_.repaint();
          break;

        case BEAMWIDTH:
          if (val instanceof Number)
            channels_[row].setBeamwidth(((Number) val).doubleValue());
          break;

        case PELAGIC:
          if (val instanceof Boolean)
            channels_[row].setPelagic((Boolean) val);
          echogram_.repaint();
          break;
      }

    }
  }
}
