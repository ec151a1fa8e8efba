/*
 * Receives live sonar telegrams over UDP on a background thread. Each one is decoded, counted by
 * kind and passed to data listeners, while seven map tracks are built: the ship's position, and
 * the port and starboard swath edges at one, two and a user-set multiple of coverage. The
 * Start/Stop button label doubles as the run state. startPressed opens a socket and launches read;
 * stopping clears running_, so read exits at its next receive or timeout, closes the socket and
 * restores the label. Depth pings are queued until the next position fix, then placed by
 * interpolating in time between the last two fixes. getDisplay builds record and water-column
 * views that are fed through the same listener mechanism.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.em.EMDepth;
import au.jalrara.marine.echo.data.em.EMPoint;
import au.jalrara.marine.echo.data.em.EMPosition;
import au.jalrara.marine.echo.data.em.EMRecord;
import au.jalrara.marine.echo.data.em.EMRuntime;
import au.jalrara.marine.echo.data.em.EMWaterColumn;
import au.jalrara.marine.echo.data.em.EMXYZ;
import au.jalrara.marine.echo.visualise.EchogramDisplay;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.RemovablePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class SwathLoader extends AbstractDataLoader
{
	/**
	 * Index 0 is the ship's track, 1 to 3 the port edge at one, two and coverScale_ times
	 * coverage, and 4 to 6 the same for starboard; startColours and trackName follow the same
	 * indexing.
	 */
	protected TrackLayerLoader[] tracks_;
	protected Thread listener_;
	/**
	 * Set true by read when it starts and false by the Stop branch of startPressed; read checks it
	 * after each receive or timeout to decide whether to leave its loop.
	 */
	protected boolean running_;
	
	public Color[] startColours = new Color[] { Color.BLUE, Color.RED, new Color(255,128,128), new Color(255,196,196), Color.GREEN, new Color(128,255,128), new Color(196,255,196)};
	public String[] trackName = new String[] { "Ship's track", "Port swath coverage", "Twice port swath coverage", "Multiples of port swath coverage", "Starboard swath coverage", "Twice starboard swath coverage", "Multiples of starboard swath coverage"};
	/**
	 * Running totals over the loader's lifetime; they are never reset between Start and Stop, and
	 * the labels only show them when a position telegram arrives.
	 */
	protected int positionCount_, depthCount_, runtimeCount_, waterColumnCount_;
	
	protected JButton startButton_;
	protected JLabel message_;
	protected JComboBox host_;
	protected IntegerSpinner udpPort_;
	protected DoubleSpinner coverScale_;
	protected JLabel depthField_, positionField_, runtimeField_, waterColumnField_;

	public SwathLoader()
	{
		super();
		tabName_ = "Swath";
		tabTooltip_ = "Live EM300 swath data";
		
		// The blank first entry means no address, so startPressed binds to all interfaces; the
		// combo is editable so a host name or multicast group can be typed in. If name lookup
		// fails, the entries added before the failure remain.
		host_ = new JComboBox();
		host_.addItem("");
		host_.setEditable(true);
		try
		{
			host_.addItem(InetAddress.getLocalHost());
			for (InetAddress ip : InetAddress.getAllByName("localhost"))
			{
				host_.addItem(ip);
			}
		}
		catch (UnknownHostException e){}

		// Defaults to port 50018 and is limited to the valid UDP range 0 to 65535.
		udpPort_ = new IntegerSpinner(50018, 5, "UDP port for swath broadcasts");
		udpPort_.setMinimumValue(0);
		udpPort_.setMaximumValue(65535);
		udpPort_.setMaximumSize(udpPort_.getPreferredSize());
		
		JComponent portPane = new Box(BoxLayout.X_AXIS);
		portPane.add(Box.createHorizontalGlue());
		portPane.add(new JLabel("Port"));
		portPane.add(udpPort_);
		portPane.add(Box.createHorizontalGlue());
		
		startButton_ = new JButton("Start");
		startButton_.setToolTipText("Click to start/stop receiving data");
		startButton_.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ae){startPressed();}});

		message_= new JLabel(" ");
		depthField_ = new JLabel(" ");
		positionField_ = new JLabel(" ");
		runtimeField_ = new JLabel(" ");
		waterColumnField_ = new JLabel(" ");
		
		JComponent trackPane = new Box(BoxLayout.Y_AXIS);
		
		coverScale_ = new DoubleSpinner(1.5, 5, "Multiples of swath coverage to display");
		
		tracks_ = new TrackLayerLoader[7];
		for (int i = 0; i < tracks_.length; i++)
		{
			tracks_[i] = new TrackLayerLoader();
			tracks_[i].setColour(startColours[i]);
			tracks_[i].setSymbol(SampleSymbols.DOT);
			tracks_[i].setBorder(new TitledBorder(trackName[i]));
		}

		// Tracks are laid out by kind rather than by index: single coverage for port then
		// starboard, then twice coverage, then the scale spinner just above the two
		// multiple-coverage tracks it controls.
		trackPane.add(runtimeField_);
		trackPane.add(positionField_);
		trackPane.add(depthField_);
		trackPane.add(waterColumnField_);
		trackPane.add(tracks_[0]);
		trackPane.add(tracks_[1]);
		trackPane.add(tracks_[4]);
		trackPane.add(tracks_[2]);
		trackPane.add(tracks_[5]);
		trackPane.add(coverScale_);
		trackPane.add(tracks_[3]);
		trackPane.add(tracks_[6]);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(host_);
		add(portPane);
		add(startButton_);
		add(new CenteredBox(message_));
		add(new JPanel(new BorderLayout()));
		add(new JScrollPane(trackPane));
	}
	
	
	/**
	 * The button label selects the action. Start opens the socket and spawns the reader thread,
	 * then relabels the button Stop. Stop only signals the reader; the label returns to Start when
	 * read finishes.
	 */
	protected void startPressed()
	{
		if (startButton_.getText().equals("Start"))
		{
			message_.setText("");
			try
			{
				final int port = udpPort_.getValue();
				Object host = host_.getSelectedItem();
				InetAddress addr = null;
				if (host instanceof InetAddress)
				{
					addr = (InetAddress)host;
				}
				else if (host instanceof String && !"".equals(host))
				{
					addr = InetAddress.getByName((String)host);
				}
				final DatagramSocket socket;
				// A null address gives a wildcard-bound socket. A multicast address is joined as a
				// group on the port. Any other address binds the socket to that local address.
				if (addr == null)
				{
					socket = new DatagramSocket(port);
				}
				else if (addr.isMulticastAddress())
				{
					MulticastSocket msocket = new MulticastSocket(port);
					msocket.joinGroup(addr);
					socket = msocket;
				}
				else
				{
					socket = new DatagramSocket(port, addr);
				}
				// The socket is final so the anonymous Runnable can capture it; read owns it from
				// here on and closes it when it exits.
				Thread listener = new Thread(new Runnable(){public void run(){read(socket);}}, "EM300 Reader on port " + port);
				listener.start();
				listener_ = listener;
				startButton_.setText("Stop");
			}
			catch (BindException be)
			{
				// BindException is caught before the general handler so a busy port gets a
				// specific explanation.
				message_.setText("This port is not available " + be.getMessage());
				JOptionPane.showMessageDialog(this, be.getMessage() + "\nThis port may already be in use by another process.\nChoose another port, or stop the other process", "Port Unavailable", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				message_.setText(e.toString());
				JOptionPane.showMessageDialog(this, e.toString(), "Unable to Start", JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			Thread listener = listener_;
			if (listener != null)
			{
				// Clearing the flag is what ends the loop; the reader sees it after the current
				// receive returns or after its 1.5 s timeout.
				running_ = false;
				listener.interrupt();
			}
			else
			{
				System.err.println("Attempt to stop null listener");
			}
        }
    }
	

	/**
	 * Runs on the listener thread until running_ is false or a socket error escapes the inner
	 * handler. Decode errors for a single packet are printed and skipped.
	 */
	protected void read(DatagramSocket socket)
	{
		running_ = true;
		// Byte order learned from each decoded telegram is fed into decoding the next one.
		boolean swap = false;
		EMPosition pos0 = null, pos1 = null;
		
		// Depth and XYZ pings waiting for the next position fix so they can be placed between two
		// fixes.
		Vector<EMRecord> pings = new Vector<EMRecord>();
		
		try
		{
			final int timeout = 1500;
			// The timeout makes receive return regularly, so a Stop request is noticed even when
			// no data arrives.
			socket.setSoTimeout(timeout);
			// A large receive buffer lets datagrams queue while earlier ones are being decoded.
			// The 1 MiB packet buffer is larger than any UDP datagram, so none is truncated.
			socket.setReceiveBufferSize(16*1024*1024);
			boolean stopped = false;
			byte[] buffer = new byte[1024*1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (!stopped)
			{
				try
				{
					socket.receive(packet);
					buffer = packet.getData();
					int length = packet.getLength();
					try
					{
						EMRecord telegram = EMRecord.read(buffer, length, swap);
						if (telegram != null)
						{
							if (telegram instanceof EMPosition)
							{
								positionCount_++;

									// use longitude and latitude plus time to interpolate position
								if (pos1 != null)
								{
										// new position pair
									pos0 = pos1;
									// Pings queued before the very first fix are also placed here.
									// Their time is before t0, so dtd is negative and their
									// positions are extrapolated backwards.
									pos1 = (EMPosition)telegram;
										// calculate intermediate position for pings
									for (int i = 0; i < pings.size(); i++)
									{
										EMRecord depth = pings.elementAt(i);
										Date time = depth.getTime();
										long t0 = pos0.getTime().getTime(); // in millis
										long t1 = pos1.getTime().getTime(); // in millis
										long td = time.getTime(); // in millis
										long dt = t1 - t0;
										long dtd = td - t0;
										// Two fixes with the same timestamp would divide by zero;
										// a 1 ms interval is used instead.
										if (dt == 0)
										{
											dt = 1;
										}
										double l0 = pos0.getLatitude();
										double l1 = pos1.getLatitude();
										double g0 = pos0.getLongitude();
										double g1 = pos1.getLongitude();
										// Linear interpolation: with t0 = 1000 ms, t1 = 2000 ms
										// and a ping at 1500 ms, dtd/dt is 0.5, so the ping lands
										// midway between the two fixes.
										double latitude = l0 + (l1 - l0) / dt * dtd;
										double longitude = g0 + (g1 - g0) / dt * dtd;
										
											// generate points for twice and multiples of swath coverage
										double m2g = Coordinate.m2deglongitude(latitude);
										double m2l = Coordinate.m2deglatitude(latitude);
										// Read per ping, so changing the spinner affects only
										// points added afterwards.
										double value = coverScale_.getValue();
										
										Point2D p = null, s = null;
										
										if (depth instanceof EMDepth)
										{
											EMDepth emdepth = (EMDepth)depth;
											p = emdepth.getCoverage(true);
											s = emdepth.getCoverage(false);
										}
										else if (depth instanceof EMXYZ)
										{
											EMXYZ emxyz = (EMXYZ)depth;
											p = emxyz.getCoverage(true);
											s = emxyz.getCoverage(false);
										}
										
										// The coverage offsets are scaled by metre-to-degree
										// factors at the interpolated latitude. For example, with
										// coverScale_ at 1.5, track 3 is placed 1.5 times as far
										// from the ship as track 1.
										tracks_[1].addPoint(new EMPoint(longitude + m2g * p.getX(), latitude + m2l * p.getY(), time));
										tracks_[2].addPoint(new EMPoint(longitude + 2.0 * m2g * p.getX(), latitude + 2.0 * m2l * p.getY(), time));
										tracks_[3].addPoint(new EMPoint(longitude + value * m2g * p.getX(), latitude + value * m2l * p.getY(), time));
										tracks_[4].addPoint(new EMPoint(longitude + m2g * s.getX(), latitude + m2l * s.getY(), time));
										tracks_[5].addPoint(new EMPoint(longitude + 2.0 * m2g * s.getX(), latitude + 2.0 * m2l * s.getY(), time));
										tracks_[6].addPoint(new EMPoint(longitude + value * m2g * s.getX(), latitude + value * m2l * s.getY(), time));
									}
									// Cleared only after a second fix, so each ping is plotted
									// exactly once.
									pings.clear();
								}
								else
								{
									pos1 = (EMPosition)telegram; // first position pair has arrived
								}
									// update centre position track
								tracks_[0].addPoint(new EMPoint(pos1));
								// All four counter labels are refreshed here and nowhere else, so
								// their shown values lag until the next position fix.
								positionField_.setText("P: " + positionCount_);
								depthField_.setText("X: " + depthCount_);
								runtimeField_.setText("R: " + runtimeCount_);
								waterColumnField_.setText("k: " + waterColumnCount_);
							}
							else if (telegram instanceof EMDepth || telegram instanceof EMXYZ)
							{
								// queue depth telegram
								pings.add(telegram);
								depthCount_++;
							}
							else if (telegram instanceof EMRuntime)
							{
								runtimeCount_++;
							}
							else if (telegram instanceof EMWaterColumn)
							{
								waterColumnCount_++;
							}
							swap = telegram.getSwap();
							// Every decoded telegram, of any kind, goes to the listeners,
							// including those added by getDisplay.
							fireData(telegram);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (SocketTimeoutException ste)
				{
				}
				// Checked after both received packets and timeouts, so the loop ends within about
				// one timeout of Stop.
				if (!running_)
				{
					stopped = true;
				}
			}
		}
		catch (Exception e)
		{
			message_.setText(e.toString());
			JOptionPane.showMessageDialog(SwathLoader.this, e.toString(), "EM300 reader crashed", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			socket.close();
		}
		// Queued on the event thread so the label change happens on the Swing thread after the
		// socket is closed.
		SwingUtilities.invokeLater(new Runnable(){public void run(){startButton_.setText("Start");}});
	}

	
	/**
	 * Passes the plot region on to each of the seven tracks so they draw in the same projection as
	 * the loader.
	 */
	public void setRegion(ProjectionPlotRegion region)
	{
		super.setRegion(region);
		for (TrackLayerLoader track : tracks_)
		{
			track.setRegion(region);
		}
	}
	
	
	/**
	 * Builds a vertical split: the top half shows each record, and the bottom half is a removable
	 * water-column echogram with its controls. Both are registered as data listeners, so read
	 * feeds them through fireData.
	 */
	public Component getDisplay()
	{
		EMRecord.Display retval = new EMRecord.Display();
		addDataListener(new DataListener(){public void receive(Object o)
		{
			if (o instanceof EMRecord)
			{
				retval.display((EMRecord)o);
			}
		}});
		WaterColumnDisplay wcd = new WaterColumnDisplay();
		addDataListener(wcd);
		JComponent wcp = new JPanel(new BorderLayout());
		wcp.add(wcd, BorderLayout.CENTER);
		wcp.add(wcd.getControlPane(), BorderLayout.SOUTH);
		wcp.setMinimumSize(new Dimension(0,0));
		JComponent wcr = new RemovablePane(wcp);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, retval, wcr);
		return split;
	}
	
	
	public Component getDisplayPane()
	{
		return getDisplay();
	}
	
	
	/**
	 * Reads name.port, name.trackN for each track, name.start and name.scale from the properties;
	 * absent keys leave current values unchanged.
	 */
	public void initialise(Properties prop, String name)
	{
		super.initialise(prop, name);
		
		String port = prop.getProperty(name + ".port");
		if (port != null)
		{
			udpPort_.setValue(Integer.parseInt(port));
		}
		for (int i = 0; i < tracks_.length; i++)
		{
			tracks_[i].initialise(prop, name + ".track" + i);
		}
		String start = prop.getProperty(name + ".start");
		if ("true".equals(start))
		{
			if (startButton_.getText().equals("Start"))
			{
				// Deferred to the event thread, so it runs after initialise returns and after
				// name.scale has been applied below.
				SwingUtilities.invokeLater(new Runnable(){public void run(){startPressed();}});
			}
		}
		String scale = prop.getProperty(name + ".scale");
		if (scale != null)
		{
			coverScale_.setValue(Double.parseDouble(scale));
		}
	}
	
	
	/**
	 * Keeps the latest runtime, position and XYZ telegrams and joins them to incoming water-column
	 * telegrams to draw an echogram.
	 */
	public class WaterColumnDisplay extends EchogramDisplay implements DataListener
	{
		public EMRuntime runtime;
		public EMPosition point;
		public EMXYZ depth;
		public EMWaterColumn wc;
		
		public void receive(Object o)
		{
			if (o instanceof EMRuntime)
			{
				runtime = (EMRuntime)o;
			}
			else if (o instanceof EMPosition)
			{
				point = (EMPosition)o;
			}
			else if (o instanceof EMXYZ)
			{
				depth = (EMXYZ)o;
				// Telegrams belong together only when their counts match; a depth arriving after
				// its water column is attached here.
				if (this.wc != null && this.depth.getCount() == wc.getCount())
				{
					wc.setDepth(this.depth);
				}
			}
			else if (o instanceof EMWaterColumn)
			{
				EMWaterColumn col = (EMWaterColumn)o;
				col.setRuntime(runtime);
				if (this.depth != null && this.depth.getCount() == col.getCount())
				{
					col.setDepth(this.depth);
				}
				// A water column with the same count as the stored one is chained onto it as a
				// further part; any other count starts a new column.
				if (this.wc != null && this.wc.getCount() == col.getCount())
				{
					this.wc = this.wc.setNext(col);
				}
				else
				{
					this.wc = col;
				}
					// display as soon as have first water column
				if (this.wc == col)
				{
					// Runs when the stored column is the one just received. It builds one point
					// per beam at the latest ship position and hands them to the echogram.
					int n = col.getNBeams();
					EMPoint[] beams = new EMPoint[n];
					for (int i = 0; i < n; i++)
					{
						beams[i] = new EMPoint(col, runtime, point.getLongitude(), point.getLatitude(), i);
					}
					setData(beams);
				}
				// Repaints on every water-column telegram, including parts chained onto an
				// existing column.
				repaint();
			}
		}
	}
}
