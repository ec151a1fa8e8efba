package au.jalrara.marine.echo.er60;

import au.jalrara.marine.echo.er60.telegrams.AbstractTelegram;
import au.jalrara.marine.echo.er60.telegrams.RequestServerInfo;
import au.jalrara.marine.echo.er60.telegrams.ResponseTelegram;
import au.jalrara.marine.echo.er60.telegrams.ServerInfo2;
import au.jalrara.marine.echo.er60.telegrams.Telegram;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/***
 * Controller
 * Finds sounders on the network and forwards their state changes.
 ***/
public class Controller {
    /** Logger for this class */
    protected static final Logger log = 
      Logger.getLogger(Controller.class.getName());
    /** Factory default UDP port for Echoview client-servers */
    public static final int DEFAULT_PORT = 37655;

    // Instance Data
    /** UDP port */
    protected int udpPort_;
    /** Socket to receive datagrams */
    protected DatagramSocket socket_;
    /** Thread to read datagrams */
    protected Thread reader_;
    /** Found Sounders, keyed by InetAddress */
    protected Map<InetAddress,Sounder> sounders_;
    /** List of Listener for Property changes */
    protected Vector<PropertyChangeListener> listeners_;
    /** Address that seek() sends to */
    protected String seekAddress_ = "255.255.255.255";

    // Factory
    
    /***
     * Constructor.
     *
     ***/
    public Controller()
    {
        this(DEFAULT_PORT);
    } // constructor()
    
    /***
     * Constructor.
     * @param port UDP port.
     *
     ***/
    public Controller(int port)
    {
        udpPort_ = port;
        sounders_ = new HashMap<InetAddress,Sounder>();
        listeners_ = new Vector<PropertyChangeListener>();
    } // constructor(port)


    /***
     * Main reader loop.
     *
     ***/
    protected void read()
    { byte[] buffer = new byte[1536];
      DatagramPacket packet;
      Telegram telegram;
      Sounder sounder;

      // The loop exits only on interrupt; the 1500 ms socket timeout makes receive return so this
      // check runs at least every 1.5 s after close() interrupts the thread.
      while (!Thread.interrupted()) {

        try {
            packet=new DatagramPacket(buffer,buffer.length);
            // The same buffer is reused for every datagram, so a telegram must be parsed before
            // the next receive overwrites it.
            socket_.receive(packet);
            telegram=AbstractTelegram.getTelegram(packet);
            
            // Sounders are keyed by the packet's source address, so a second reply from the same
            // host reuses the existing Sounder.
            sounder=sounders_.get(packet.getAddress());
            // Only a ServerInfo2 reply can create a Sounder; other telegrams from unknown hosts
            // are dropped.
            if ((sounder==null)&&(telegram instanceof ServerInfo2)) {
                sounder=new Sounder((ServerInfo2)telegram, packet.getAddress());
                // The Sounder is stored under the packet source address, which may differ from its
                // own getAddress() when the host name in ServerInfo2 resolves elsewhere.
                sounders_.put(packet.getAddress(), sounder);
                sounder.addListener(
                  new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        stateChange(event);
                    }
                  }
                );
            }
            // This also runs for a newly created Sounder, so the ServerInfo2 that created it is
            // passed on to response() as well.
            if ((sounder!=null)&&(telegram instanceof ResponseTelegram))
              sounder.response((ResponseTelegram) telegram);
          } catch (SocketTimeoutException ste) {
          } catch (IOException ioe) { log.warning(ioe.toString()); }
      }
    } // read()

    
    /***
     * Forward a sounder state change to the listeners.
     * 
     * @param event
     ***/
    protected void stateChange(PropertyChangeEvent event)
    {
        // Iterating over a copy lets a listener add listeners during dispatch without a
        // ConcurrentModificationException.
        for (PropertyChangeListener listen : listeners_.toArray(
             new PropertyChangeListener[0]) )
          listen.propertyChange(event);
    } // stateChange(event)

    /***
     * Start listening on the UDP port. 
     Reader runs within a thread, waiting on the socket. 
    
     ***/
    public synchronized void open()
      throws SocketException
    { 
        // Reopening first stops the old reader and closes its socket, so only one reader thread is
        // ever active.
        if (reader_!=null)
          this.close();
        socket_=new DatagramSocket();
        // A finite timeout keeps receive from blocking forever, which would stop the reader
        // noticing an interrupt.
        socket_.setSoTimeout(1500);
        // 1048576 bytes (1 MiB) of receive buffer.
        socket_.setReceiveBufferSize(1048576);
        reader_=new Thread(new Runnable() {
            public void run() { read(); }
          });
        reader_.start();
    } // open()
    
    
    /***
     *Stop listening for packets and close the port.
     ***/
    public synchronized void close()
      throws SocketException
    { if (reader_!=null) reader_.interrupt();
      reader_=null;
      socket_.close();
    } // close()
    
    
    /***
     * Broadcast a server information request to the UDP port
     ***/
    public void seek() 
    {
        try {
            // A limited broadcast reaches every host on the local subnet that listens on udpPort_.
            InetSocketAddress addr = 
              new InetSocketAddress(seekAddress_,udpPort_);
            RequestServerInfo request = new RequestServerInfo();
            byte[] data = request.getPacketData();
            DatagramPacket packet = new DatagramPacket(data, data.length, addr);
            // Sent from the reader's socket, so that the replies come back to it; needs open().
            socket_.send(packet);
        } catch (IOException ioe) { log.warning(ioe.toString()); }
    } // seek()
    /***
     * Add a listener to this class
     ***/
    public void addListener(PropertyChangeListener listen) {
        listeners_.add(listen);
    } // addListener({PropertyChangeListener}
    
    
    /***
     * Run in background as long as possible
     * 
     * This command line allows the user to look for sounders every -i seconds
     * interval period.
     * @param args
     ***/
    public static void main(String[] args) 
    { long startDelay=1000, interval=60000;
      int port=DEFAULT_PORT;
      
      // Flags are matched case-insensitively and take the next argument as their value; a flag
      // given last with no value is ignored.
      for (int i=0; i<args.length; i++) {
          if ("-i".equalsIgnoreCase(args[i]) && (i+1<args.length))
            interval = (long) ( 1000.0*Double.parseDouble(args[i+1]) );
          if ("-s".equalsIgnoreCase(args[i]) && (i+1<args.length))
            startDelay = (long) ( 1000.0*Double.parseDouble(args[i+1]) );
          if ("-p".equalsIgnoreCase(args[i]) && (i+1<args.length))
            port=Integer.parseInt(args[i+1]);
      } // for i
      Controller cont = new Controller(port);
      for (int i=0; i+1<args.length; i++)
          if ("-a".equalsIgnoreCase(args[i])) cont.seekAddress_=args[i+1];
      cont.addListener(
        new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) { autoManage(event); }
        }
      );
      // An IOException from open() or seek() restarts the cycle after another startDelay; only an
      // interrupt ends the program.
      for (boolean seek=true; seek; ) { try {
          Thread.sleep(startDelay);
          cont.open();
          for(;;) {
              Thread.sleep(interval);
              cont.seek();
          }
        } catch (IOException ioe) {}
          catch (InterruptedException intr) { seek = false; }
      }
    } // main(String[])
    
    /**
     * <p>Utility for main() - listener that, upon creation of a Sounder,
     * activates it.</p>
     * @param event PropertyChangeEvent thrown when a <code>Sounder</code> changes state.
     */
     public static void autoManage(PropertyChangeEvent event) 
     {
      //The new value is one of the Sounder state constants
         if ((event.getSource() instanceof Sounder)
             && (event.getPropertyName().equals("State")) ) {  
           // Event values are the Sounder state constants, boxed as Integer by
           // PropertyChangeEvent.
           int state = ((Integer) event.getNewValue()).intValue();
           Sounder sounder = (Sounder) event.getSource();
           // States other than HAVE_INFO and CONNECTED send nothing.
           try { switch (state) { // Send proper command telegram
             case Sounder.HAVE_INFO:
                 sounder.connect(); // establishes connection
                 break;
             case Sounder.CONNECTED:
                 sounder.start(); // sets the operation mode
                 break;
           } } catch (IOException ioe) { log.warning(ioe.toString()); }
         }
      } // autoManage(event)
    
}// class Controller
