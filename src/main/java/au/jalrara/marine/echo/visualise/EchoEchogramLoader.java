/*
 * A Swing panel that opens an EK5 raw file, lists its device and channel pairs in a table, and
 * draws a scrollable window of pings from the selected channel. A file passes from browsePressed
 * or load to show(file, position), which rebuilds the channel table. show(position, alignment)
 * then maps a file pointer to a ping index by binary search. show(int) builds the new ping window,
 * reuses pings already read, moves the scrollbar and starts a reader thread. That thread waits for
 * the previous reader, then fills the empty slots with pings whose positions are interpolated
 * between fixes.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DrEsEchogram;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.echo.data.echo.EchoPing;
import au.jalrara.marine.echo.data.echo.EchoRawFile;
import au.jalrara.marine.echo.data.ek5.EK5Channel;
import au.jalrara.marine.util.RemovablePane;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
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

/**
 * Panel component for displaying processed EK5 echograms
 *
 */
@SuppressWarnings("serial")
public class EchoEchogramLoader extends AbstractDataLoader
{
/**
 * 24*60*60*1000 gives 86,400,000 milliseconds.
 */
public static final long MILLIS_PER_DAY = 24*60*60*1000;
/**
 * Only the first instance constructed is stored here, so getInstance returns null until one
 * exists.
 */
public static EchoEchogramLoader defaultEchoEchogramLoader;

protected EchoRawFile currFile_;
/**
 * Starts as a one-element array holding null, so code that reads pings_[0] never indexes an empty
 * array.
 */
protected EchoPing[] pings_;
protected ChannelTableModel channels_;
protected String currDevice_;
protected EK5Channel currChannel_;
/**
 * Set while show(int) moves the scrollbar itself, so the scrollbar listener's nested call to
 * show(int) returns at once instead of rebuilding the window.
 */
protected boolean updating_;
/**
 * Each new window interrupts this thread and the next reader joins it, so only one reader works on
 * the file at a time.
 */
protected Thread readThread_;
protected JTextField fileName_;
protected EchogramDisplay echogram_;
protected JScrollBar position_;
protected JTable channelTable_;

public static EchoEchogramLoader getInstance()
{
	return defaultEchoEchogramLoader;
}

public EchoEchogramLoader()
{
	this(true);
}

public EchoEchogramLoader(boolean standalone)
{
	tabName_="EK5";
	tabTooltip_="Simrad EK5 echosounder track and echograms";
	pings_ = new EchoPing[1];
	if (defaultEchoEchogramLoader==null) defaultEchoEchogramLoader=this;

	channels_ = new ChannelTableModel();
	channelTable_ = new JTable(channels_);
	channelTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent arg0)
		{
			// Re-shows from the file pointer of the first ping in the current window. Alignment 0
			// matches neither of the two alignments show(long,int) adjusts for, so that ping
			// becomes the left edge.
			if (!arg0.getValueIsAdjusting()) {
				long pos = 0;
				if (pings_!=null && pings_.length>0 && pings_[0]!=null)
					pos = pings_[0].getFilePointer();
				show(pos,0);
			}
		}
	});
	fileName_= new JTextField("");
	position_ = new JScrollBar(JScrollBar.HORIZONTAL);
	position_.addAdjustmentListener(new AdjustmentListener() {
		@Override
		public void adjustmentValueChanged(AdjustmentEvent ae)
		{
			if (!ae.getValueIsAdjusting()) {
				// The scrollbar value is a ping index, so it goes straight to the int overload. It
				// runs only once dragging has ended.
				show(position_.getValue());
			}
		}
	});
	echogram_ = new EchogramDisplay();
	// The Short.MAX_VALUE height lets the echogram take the spare vertical space in its box.
	echogram_.setPreferredSize(new Dimension(10,Short.MAX_VALUE));
	echogram_.setMinimumSize(new Dimension(0,0));
	JButton browseButton = new JButton("Browse");
	browseButton.setToolTipText("EK5 file");
	browseButton.setMnemonic('B');
	browseButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			browsePressed();
		}
	});

	setLayout(new GridLayout(1,1));
	JComponent filePane = new Box(BoxLayout.PAGE_AXIS);
	filePane.add(fileName_);
	// A standalone panel gets a border and a Browse button. Otherwise the file name field is
	// read-only, and files arrive only through load or show.
	if (standalone) {
		filePane.setBorder(new TitledBorder("File name"));
		filePane.add(browseButton);
		browseButton.setAlignmentX(RIGHT_ALIGNMENT);
	} else {
		fileName_.setEditable(false);
	}

	JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
	northPane.add(filePane);
	northPane.add(echogram_);

	JComponent southPane = new Box(BoxLayout.PAGE_AXIS);
	southPane.add(position_);
	southPane.add(echogram_.getControlPane());
	southPane.add(new JScrollPane(channelTable_));
	JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,northPane,southPane);
	// Gives 90% of any extra height to the echogram half.
	split.setResizeWeight(0.9);

	if (standalone) {
		add(new RemovablePane(split));
	} else {
		add(split);
	}
}

protected void browsePressed() {
	String dir = fileName_.getText();
	// An empty field starts the chooser at the "mountpoint" system property. A path to a file
	// starts it in that file's parent directory.
	if ("".equals(dir)) {
		dir = System.getProperty("mountpoint");
	} else {
		File dirFile = new File(dir);
		if (!dirFile.isDirectory()) dir = dirFile.getParent();
	}
	JFileChooser chooser = new JFileChooser(dir);
	chooser.setDialogTitle("Select EK5 file");
	chooser.addChoosableFileFilter(new FileFilter() {
		@Override
		public String getDescription()
		{
			return "EK5 file *.raw *.ek5";
		}
		@Override
		public boolean accept(File f)
		{
			// Directories are accepted so the user can navigate. Extension matching ignores case.
			if (f.isDirectory() ||
					f.getName().toLowerCase().endsWith(".ek5")||
					f.getName().toLowerCase().endsWith(".raw")
				) {
				return true;
			}
			return false;
		}
	});
	chooser.setApproveButtonText("Load");
	chooser.setApproveButtonToolTipText("Load selected file");
	int returnVal = chooser.showOpenDialog(this);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
		fileName_.setText(chooser.getSelectedFile().getPath());
		final EchoRawFile file = new EchoRawFile(chooser.getSelectedFile());
		// Opening runs on a new thread because show(file, ...) reads the file's positions and
		// channel lists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					show(file,0);
				} catch (IOException ioe) {
					log_.log(Level.WARNING,"Unable to open EK5 file",ioe);
				} 
			}
		}).start();
	}
}

public void load(File file) {
	// Unlike browsePressed, this opens the file on the caller's thread.
	EchoRawFile erfile = new EchoRawFile(file);
	try {
		show(erfile,0);
	} catch (IOException ioe) {
		log_.log(Level.WARNING,"Unable to open EK5 file",ioe);
	}
}

public EchoRawFile getFile() {
	return currFile_;
}

public void show(EchoRawFile file, long position) throws IOException
{
	try
	{
		// The file is switched only when it differs from the current one, or is null. The old ping
		// window is dropped, and errors from closing the old file are ignored.
		if (file==null || !file.equals(currFile_)) {
			if (currFile_!=null) {
				pings_ = new EchoPing[1];
				try {
					currFile_.close();
				} catch (IOException ioe) {};
			}
			if (file!=null) {
				fileName_.setText(file.getFile().getPath());
				DrViNavigation[] gps = file.getPositions();
				// null means no index exists. Zero or one fix means pings cannot be interpolated,
				// and they will get NaN positions.
				if (gps==null) {
					JOptionPane.showMessageDialog(this,file+" has not been indexed");
				} else if (gps.length==0) {
					JOptionPane.showMessageDialog(this,file+" has no positioning data");
				} else if (gps.length<2) {
					JOptionPane.showMessageDialog(this,file+" has insufficient position data (one fix)");
				}
				int channel = channelTable_.getSelectedRow();
				// Column -1 falls through to the model's default case, which returns the
				// EK5Channel itself. Only its channel number is kept, not its device.
				if (channel>=0) channel = ((EK5Channel)channels_.getValueAt(channel,-1)).getChannel();
				ArrayList<EK5Channel> channelList = new ArrayList<EK5Channel>();

				for (String device: file.getDevices()) {
					for (int chan: file.getChannels(device)) {
						channelList.add(new EK5Channel(device,chan));
					}
				}

				EK5Channel channels[]=channelList.toArray(new EK5Channel[0]);

				currFile_=file;
				channels_.setChannels(channels);
				// Any row with the previously selected channel number is selected again,
				// regardless of device. Selecting a row fires the table listener, which re-shows
				// the window.
				for (int i=0; i<channels.length; i++) {
					if (channels[i].getChannel()==channel) {
						channelTable_.getSelectionModel().setSelectionInterval(i,i);
					}
				}
			}
			// Also runs when file is null, clearing the current file.
			currFile_=file;
		}
	} catch (InterruptedException ie) {

	}

	show(position,JScrollBar.VERTICAL);
}

public void show(long position)
{
	show(position,JScrollBar.VERTICAL);
}

public void show(long position, int alignment)
{
	// With no row selected, the first row is used. A null channel means the table is empty.
	int channel = channelTable_.getSelectedRow();
	if (channel<0) channel=0;
	currChannel_=(EK5Channel)channels_.getValueAt(channel,-1);
	if (currChannel_==null) {
		System.err.println(currFile_+" is not indexed.");
		return;
	}
	// Returns the last index entry at or before the position, or an exact match.
	int pingno = searchIndex(currFile_.getChannel(currChannel_.getDevice(),currChannel_.getChannel()),position);

	// Alignment VERTICAL centres the ping and 2 right-aligns it. For example, with a width of 200
	// and ping 1000, the window starts at 900 or 800; any other alignment starts it at 1000.
	if (alignment==JScrollBar.VERTICAL) pingno-=echogram_.getDataWidth()/2;
	if (alignment==2) pingno-=echogram_.getDataWidth();
	show(pingno);
}

/**
 * Synchronized so two windows are never built at once. The scrollbar's nested call returns early
 * through updating_.
 */
public synchronized void show(int pingno) {
	if (updating_) return;
	if (currChannel_==null) {
		echogram_.setData(pings_);
		return;
	}
	final Thread oldThread = readThread_;
	if (oldThread!=null && oldThread.isAlive()) {
		oldThread.interrupt();
	}

	int size = echogram_.getDataWidth();
	if (size<1) size=1;

	final DrViNavigation[] gl;
	DrViNavigation[] ngl=null;
	try {
		ngl = currFile_.getPositions();
	} catch (IOException ioe) {
		log_.log(Level.WARNING,new StringBuilder("Can't read GPS for ").append(currFile_).toString(),ioe);
	} catch (InterruptedException ie) {

	}
	gl=ngl;

	final EK5Channel channel=currChannel_;
	final EchoRawFile file=currFile_;
	final long[] index = currFile_.getChannel(channel.getDevice(),channel.getChannel());

	final DrViNavigation[] gps=gl;
	// The number of pings to read, capped at the channel's ping count.
	final int fill = size<index.length?size:index.length;
	// Keeps the window inside the index. For example, with 500 pings, size 200 and pingno 400, 100
	// <= 200 gives a start of 299. An index shorter than the window is clamped to 0 on the next
	// line.
	if (index.length-pingno<=size) pingno = index.length-size-1;
	if (pingno<0) pingno=0;
	final int startPing = pingno;

	final EchoPing[] pings = new EchoPing[size];
	EchoPing[] oldPings = pings_;
	// Pings are reused only when the old window is the same device and channel. For example, an
	// old window at 100 of length 200 and a new start at 150 copies old pings 50..199 into slots
	// 0..149.
	if (oldPings[0]!=null && oldPings[0].getChannel().getChannel()==channel.getChannel()
			&& Objects.equals(oldPings[0].getChannel().getDevice(),channel.getDevice())) {
		int old = searchIndex(index,oldPings[0].getFilePointer());
		if (pingno<old+oldPings.length && old<pingno+size)
		{
			for (int i=0; i<oldPings.length; i++) {
				if (pingno<=old+i && old+i<pingno+size) {
					pings[old-pingno+i]=oldPings[i];
				}
			}
		}
	}
	pings_ = pings;
	echogram_.setData(pings);

	updating_=true;
	// The value is the first ping, the extent is the window width and the range covers every ping.
	// The block step is 80% of the window, so a width of 200 pages by 160.
	position_.setValues(pingno,size,0,index.length);
	position_.setBlockIncrement(size*4/5);
	updating_=false;

	readThread_=new Thread(new Runnable() {
		@Override
		public void run()
		{
			try
			{
				// Waiting for the interrupted reader keeps two threads from reading the file at
				// the same time.
				if (oldThread!=null) oldThread.join();	
				load(file,channel,pings,gps,index,startPing,fill);
			} catch (InterruptedException ie) {
			}
		}
	});
	readThread_.start();
}
protected void load(EchoRawFile file, EK5Channel channel,
		EchoPing[] pings, DrViNavigation[] gpsIndex, long[] index,
		int pingno, int fill) {
	try {
		// Fewer than two fixes cannot bracket a ping, so every ping keeps NaN coordinates.
		boolean hasGPS = (gpsIndex!=null && gpsIndex.length>1);
		int gps = hasGPS?searchIndex(gpsIndex,index[pingno]):-1;
		DrViNavigation gps0 = hasGPS?gpsIndex[gps]:null;
		DrViNavigation gps1 = hasGPS?gpsIndex[gps+1]:null;
		for (int i=0; i<fill; i++) {
			// Slots copied from the previous window are skipped, so a scroll reads only the newly
			// exposed pings.
			if (pings[i]!=null) continue; // already loaded
			DrEsEchogram dee = (DrEsEchogram)file.read(index[pingno+i]+10);
			double lat=Double.NaN, lon=Double.NaN;
			if (hasGPS) {
				// The search starts from the current fix, since pings are in file order. gps0 and
				// gps1 then move to the pair of fixes around this ping.
				int gpsi = searchIndex(gpsIndex, index[pingno+i], gps, gpsIndex.length-1);
				if (gpsi==gps+1) gps0=gps1;
				if (gpsi>gps+1) gps0=gpsIndex[gpsi];
				if (gpsi>gps) gps1=gpsIndex[gpsi+1];
				gps=gpsi;
				// Interruption is checked here once per ping, when positions exist, so a newer
				// window can stop this reader.
				if (Thread.interrupted()) throw new InterruptedException();
				gps = searchIndex(gpsIndex, index[pingno+i],gps,gpsIndex.length);
				// interpolate position between the surrounding fixes
				long t0 = gps0.getTime().getTime();
				long t1 = gps1.getTime().getTime();
				long t = dee.getTime().getTime();
				double lon0 = gps0.getLongitude();
				double lon1 = gps1.getLongitude();
				double lat0 = gps0.getLatitude();
				double lat1 = gps1.getLatitude();
				// Linear interpolation by time. For example, with t0=0, t1=10000 ms, lat0=-30,
				// lat1=-30.01 and t=2500, lat is -30.0025.
				lat = lat0 + (lat1-lat0)*(t-t0)/(t1-t0);
				lon = lon0 + (lon1-lon0)*(t-t0)/(t1-t0);
			}
			pings[i]=new EchoPing(channel,dee,lon,lat);
			// Repaints every 100 pings so partial results show while loading continues.
			if (i%100==0) echogram_.repaint();
		}
	} catch (InterruptedException ie) {
	} catch (IOException ioe) {
		log_.log(Level.WARNING,"Unable to read DataRecord",ioe);
	} catch(OutOfMemoryError oome) {
		System.gc();
		System.err.println("Out of Memory Error loading data");
		oome.printStackTrace();
		JOptionPane.showMessageDialog(this,
			new StringBuilder("Out of Memory Error reading EchoRawFile ").append(currFile_).toString(),
			"Out of memory",JOptionPane.ERROR_MESSAGE,null
		);
	}
	// Runs after success, interruption or failure, so the display always shows what was read.
	echogram_.repaint();

}

public void setRegion(ProjectionPlotRegion region)
{
	super.setRegion(region);
	echogram_.setRegion(region);
}

/**
 * Arrays with fewer than two entries always give 0.
 */
public int searchIndex(DataRecord[] index, long position) {
	if (index==null || index.length<2) return 0;
	return searchIndex(index,position,0,index.length-1);
}

public int searchIndex(DataRecord[] index, long position, int lo, int hi) {
	// A binary search over ascending file pointers that returns an exact match or the lower bound
	// lo. For example, with pointers [0,100,200,300] and position 250, lo goes 0→1→2, hi stays 3,
	// and the result is 2.
	while (lo+1<hi) {
		int m = (lo+hi)/2;
		if (index[m].getFilePointer()==position) return m;
		if (index[m].getFilePointer()<position) lo=m; else hi=m;
	}
	return lo;
}

public int searchIndex(long[] index, long position) {
	if (index==null || index.length<2) return 0;
	return searchIndex(index,position,0,index.length-1);
}

/**
 * The same search over a plain array of file pointers, such as a channel's ping index.
 */
public int searchIndex(long[] index, long position, int lo, int hi) {
	while (lo+1<hi) {
		int m = (lo+hi)/2;
		if (index[m]==position) return m;
		if (index[m]<position) lo=m; else hi=m;
	}
	return lo;
}

/**
 * One row per channel. Any column outside 0..5, such as -1, returns the EK5Channel object itself,
 * which the loader uses to read the selection.
 */
public class ChannelTableModel extends AbstractTableModel {
	public final int NAME=0;
	public final int FREQ=1;
	public final int START=2;
	public final int RES=3;
	public final int BEAMWIDTH=4;
	public final int PELAGIC=5;

	public final String COLUMNS[] = {"Channel","Frequency (kHz)","Start (m)","Resolution (cm)","Beamwidth (deg)","Pelagic"};

	protected EK5Channel[] channels_;

	public void setChannels(EK5Channel[] channels) {
		channels_=channels;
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
		return channels_==null?0:channels_.length;
	}
	public Object getValueAt(int row, int col)
	{
		if (row<0 || row>=channels_.length) return null;
		switch (col) {
			case NAME:
				return channels_[row].toString();
			case FREQ:
				return channels_[row].getFrequency();
			case START:
				// Channels of type 0x5100 show NaN for start and resolution and cannot edit them.
				// Only those channels can edit the Pelagic flag.
				if (channels_[row].getType()==0x5100) return Double.NaN;
				return channels_[row].getStartRange();
			case RES:
				if (channels_[row].getType()==0x5100) return Double.NaN;
				// Resolution is shown in centimetres, so a stored 0.1 displays as 10.
				return channels_[row].getResolution()*100;
			case BEAMWIDTH:
				return channels_[row].getBeamwidth();
			case PELAGIC:
				return channels_[row].isPelagic();
			default: break;
		}
		return channels_[row];
	}
	
	public Class<?> getColumnClass(int col) {
		switch (col) {
			case NAME: return String.class;
			case FREQ: return Double.class;
			case START: return Double.class;
			case RES: return Double.class;
			case BEAMWIDTH: return Double.class;
			case PELAGIC: return Boolean.class;
		}
		return EK5Channel.class;
	}
	@Override
	public String getColumnName(int col) {
		return COLUMNS[col];
	}
	@Override
	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case NAME: return false;
			case FREQ: return true;
			case START: if (channels_[row].getType() != 0x5100) return true; else return false;
			case RES: if (channels_[row].getType() != 0x5100) return true; else return false;
			case BEAMWIDTH: return true;
			case PELAGIC: if (channels_[row].getType() == 0x5100) return true; else return false;
		}
		return false;
	}
	@Override
	public void setValueAt(Object val, int row, int col) {
		switch (col) {
			case NAME:
				break;
			case FREQ:
				if (val instanceof Number) {
					double freq = ((Number)val).doubleValue();
					int transducer = channels_[row].getTransducer();
					// A new frequency is applied to every channel on the same transducer. For 12,
					// 38 and 120 it also sets the resolution to 0.4, 0.1 and 0.03, which show as
					// 40, 10 and 3 cm.
					for (int i=0; i<channels_.length; i++) {
						if (channels_[i].getTransducer()==transducer) {
							channels_[i].setFrequency(freq);
							if (freq==12) channels_[i].setResolution(0.4);
							if (freq==38) channels_[i].setResolution(0.1);
							if (freq==120) channels_[i].setResolution(0.03);
						}
						fireTableRowsUpdated(i,i);
					}
				}
				break;
			case START:
				if (val instanceof Number) {
					channels_[row].setStartRange(((Number)val).doubleValue());
				}
				echogram_.repaint();
				break;
			case RES:
				if (val instanceof Number) {
					// Entered in centimetres and stored divided by 100, so 10 becomes 0.1.
					channels_[row].setResolution(((Number)val).doubleValue()/100.0);
				}
				echogram_.repaint();
				break;
			case BEAMWIDTH:
				if (val instanceof Number) {
					channels_[row].setBeamwidth(((Number)val).doubleValue());
				}
				break;
			case PELAGIC:
				if (val instanceof Boolean) {
					channels_[row].setPelagic(((Boolean)val).booleanValue());
				}
				echogram_.repaint();
				break;
		}
	}
}

}
