package au.jalrara.marine.echo.er60;

import au.jalrara.marine.echo.er60.telegrams.AbstractTelegram;
import au.jalrara.marine.echo.er60.telegrams.AliveReport;
import au.jalrara.marine.echo.er60.telegrams.CommandTelegram;
import au.jalrara.marine.echo.er60.telegrams.ConnectRequest;
import au.jalrara.marine.echo.er60.telegrams.Request;
import au.jalrara.marine.echo.er60.telegrams.Response;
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
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;

/***
 * Sounder.java
 * 
 ***/
public class Sounder {

    public static final int ACCESS_DENIED = -1; // Connection rejected by sounder, cannot connect
    public static final int UNKNOWN = 0; // Sounder is in unknown state
    public static final int HAVE_INFO = 1; // Have sounder information, ready for connection
    public static final int CONNECTED = 2; // Connection has been established
    public static final int ALIVE = 3; // Sounder is alive
    public static final int NOT_ALIVE = 4; // No reply from sounder within the socket timeout
      
    
  // Class Data
  protected static final Logger log = 
    Logger.getLogger(Sounder.class.getName()); 
      
  // Instance Data
  /** Current state of Sounder */
  protected int state_;
  /** Address of sounder */
  protected InetAddress address_;
  /** ID of client */
  protected int clientID_;
  /** Port for sending command telegrams */
  protected int commandPort_;
  /** Sequence number of next command */
  protected int commandSequence_;
  /** Socket to send sounder command telegrams */
  protected DatagramSocket socket_;
  /** Thread to send keep-alive messages */
  protected Thread keepAlive_;
  /** Thread to read datagrams */
  protected Thread reader_;
  /** Command telegrams sent, keyed by sequence number */
  protected Map<Integer,CommandTelegram> commands_;
  /** Response telegrams received, keyed by sequence number */
  protected Map<Integer,Response> responses_;  
  /** Listener for state changes */
  protected Vector<PropertyChangeListener> listeners_;
  
  {
      // Sequence numbers start at 1 and rise by one for each request created through getRequest().
      commandSequence_ = 1;
      commands_ = new TreeMap<Integer,CommandTelegram>();
      responses_ = new TreeMap<Integer,Response>();
      listeners_ = new Vector<PropertyChangeListener>();
  } // instance data initializers

  // Factory

  /***
   * Constructor.
   * @param info Information about the sounder
   * @param address IP Address of the sounder
   ***/
  public Sounder(ServerInfo2 info, InetAddress address)
  {
      commandPort_ = info.getCommandPort();
      // The host name that the sounder reports is preferred; the packet's source address is used
      // only if that name cannot be resolved.
      try { address_ = InetAddress.getByName(info.getHostName()); }
      catch (UnknownHostException uhe) {
          address_ = address;
      }
  } // constructor(info,address)

  // Composition
  
  /***
   * Start a connection with this sounder.  
   * Sends a connect request and starts the reader thread.
   *  
   * @throws IOException 
   * 
   ***/
  public void connect()
    throws IOException
  { 
      // The previous reader is interrupted and its socket is closed here.
      if (reader_!=null) this.reader_.interrupt();
      if (this.socket_!=null) this.socket_.close();
      this.socket_ = new DatagramSocket();
      this.socket_.setSoTimeout(1500);
      this.socket_.setReceiveBufferSize(1048576);
      // The connect request goes out before the reader starts, so a very fast reply waits in the
      // new socket's receive buffer.
      this.socket_.send(getPacket(new ConnectRequest()));
      this.reader_ = new Thread(new Runnable() {
        public void run() { read(); }
      });
      this.reader_.start();
  } // connect()
  
  /***
   * Create a request with the next sequence number and remember it.
   * @param xml
   ***/
  public Request getRequest(String xml)
  { 
      // Post-increment: this request takes the current number, and commandSequence_ then points to
      // the next one.
      int seq = this.commandSequence_++;
      Request req = new Request(seq, xml);
      // Requests are kept so that resend() can send them again by sequence number.
      this.commands_.put(seq, req);
      return req;
  } // getRequest(xml)
  
  
  
  /***
   * Send a request setting the operation mode.
   ***/
  public void start() 
  { int operationMode = 1;
    // getClientInfo() is read before getRequest() increments commandSequence_, so the rid in the
    // XML matches this request's sequence number.
    String body = "<request>" + this.getClientInfo() +
    "<type>invokeMethod</type><targetComponent>ParameterServer</targetComponent>\n" +
    "<method>";
    Request start = this.getRequest(body +
      "<SetParameter><paramName>" + 
      "OperationControl/OperationMode" + 
      "</paramName>" + "<paramValue>" + 
      operationMode + "</paramValue>" + "</SetParameter>" + 
      "</method>" + "</request>");
    try {
        for (DatagramPacket packet : this.getPackets(start) ) {
            this.socket_.send(packet);
        }
    } catch (IOException ioe) {
        log.warning("Trouble starting: "+ioe);
    }
  } // start()
  
  /***
   * Client information block for request XML.
   ***/
  public String getClientInfo()
  {
      // rid is the next sequence number to be assigned, not the last one used.
      return "<clientInfo><cid>" + this.clientID_ + "</cid><rid>" + 
        this.commandSequence_ + "</rid></clientInfo>";
  } // getClientInfo()


  /***
   * Get the address of this sounder
   * @return An Internet address.
   *
   ***/
  public InetAddress getAddress() { return this.address_; }

  /***
   * Get the port for sending command telegrams
   *
   ***/
  public int getCommandPort() { return this.commandPort_; }

  /***
   * Handle a response telegram from the sounder.
   ***/
  public void response(ResponseTelegram response)
  {
      if (response instanceof ServerInfo2) {
          ServerInfo2 info = (ServerInfo2) response;
          // Server info is taken only when no session is known or the sounder has gone quiet;
          // otherwise it is ignored.
          if ((this.state_ == UNKNOWN) || (this.state_ == NOT_ALIVE)) {
              this.commandPort_ = info.getCommandPort();
              // A host name that does not resolve keeps the address already known.
              try { 
                  this.address_ = InetAddress.getByName(info.getHostName()); 
              }
              catch (UnknownHostException uhe) {  }
              this.fireStateChange(HAVE_INFO);
          }
      }
      if (response instanceof Response) {
          Response resp = (Response) response;
          Integer seq = new Integer(resp.getSeq());
          // Multi-part responses are put together by sequence number; each new part is merged with
          // whatever has already been stored.
          resp = resp.merge( this.responses_.get(seq) );
          this.responses_.put(seq,resp);
          // A response is handled only once all its parts have arrived.
          if (resp.isComplete()) this.receive(resp);
      }
  } // response(response)
  
  
  /***
   * Invokes the right method based on the request type
   * @param response
   ***/
  public void receive(Response response)
  {
      log.fine(response.getMessage());
      switch(response.getRequest()) {
        case 0x434F4E00: // [C][O][N]
          connect(response.getMessage());
          break;
        default:
          System.out.println(response.getMessage());
      }
  } // receive(response)
  
  /***
   * Add a listener to state changes.
   * @param listen
   ***/
  public void addListener(PropertyChangeListener listen)
  {
      this.listeners_.add(listen);
      
  } // addListener(listen)

  // Implementation

  /***
   * Construct a packet for sending a CommandTelegram.
   * @param tele
   ***/
  protected DatagramPacket getPacket(CommandTelegram tele)
    throws SocketException
  {
      InetSocketAddress addr = new InetSocketAddress(this.address_,
        this.commandPort_);
      byte[] data = tele.getPacketData();
      return new DatagramPacket(data, data.length, addr);
  } // getPacket(tele)
  
  
  /***
   * construct an array of packets for a Request
   * @param req
   ***/
  protected DatagramPacket[] getPackets(Request req) throws SocketException 
  {
    InetSocketAddress addr = 
        new InetSocketAddress(this.address_, this.commandPort_);
    
    DatagramPacket[] retval = new DatagramPacket[ req.partCount() ];
    for (int i=0; i<retval.length; i++) {
        byte[] data = req.getPacketData(i);
        retval[i] = new DatagramPacket(data, data.length, addr);
    }
    return retval;
  } // getPackets(req)
  
  /** Process response to connect
   * 
   * @param message
   */
  protected void connect(String message)
  {
      if (message.startsWith("ResultCode:S_OK")) {
          // The connect reply carries its parameters between braces, with ClientID first.
          int op = message.indexOf('{');
          int cl = message.indexOf('}');
          String params = message.substring(op+1, cl);
          String[] param = params.split(",");
          if (param[0].startsWith("ClientID:")) {
              // The offset 9 is the length of "ClientID:", so "ClientID:42" gives 42.
              this.clientID_ = Integer.parseInt(param[0].substring(9));
          } else {
              log.warning("Couldn't find ClientID: in "+message);
          }
          // A new session restarts sequence numbering at 1.
          this.commandSequence_ = 1;
          // At most one keep-alive thread runs; the old one is stopped before the new one starts.
          if (this.keepAlive_ != null) keepAlive_.interrupt();
          keepAlive_ = new Thread (new Runnable() {
            public void run() { 
                // The keep-alive is sent once a second; the loop ends after 10 send failures, or
                // at once on interrupt, because 100 exceeds the limit.
                for (int errorCount=0; errorCount<10; )  {
                   try {
                       Thread.sleep(1000);
                       Sounder.this.socket_.send(Sounder.this.getPacket
                         (new AliveReport(Sounder.this.clientID_,
                           Sounder.this.commandSequence_)));
                   } catch (InterruptedException ie) { errorCount = 100; }
                     catch (IOException ioe) { errorCount++; }
                }
            }   
        });
        this.keepAlive_.start();
        this.fireStateChange(CONNECTED);
      } else if (message.startsWith("ResultCode:E_ACCESSDENIED")) {
          log.warning(message);
          this.fireStateChange(ACCESS_DENIED);
      } else if (message.startsWith("ResultCode:E_FAIL")) {
          log.warning(message);
          this.fireStateChange(ACCESS_DENIED);
      } else {
          log.warning(message);
          this.fireStateChange(UNKNOWN);
      }
      
    } // connect(message)
  
  /***
   * Resend the command with the given sequence number.
   * @param seq
   ***/
  protected void resend(int seq)
    throws IOException
  {
    // A sequence number that was never recorded is ignored.
    Telegram missed = this.commands_.get(seq);
    if (missed!=null) 
      if (missed instanceof Request) {
          for (DatagramPacket packet : this.getPackets( (Request) missed) ) {
              this.socket_.send(packet);
          }
      } else {
          this.socket_.send(getPacket((CommandTelegram)missed));
      }
  } // resend(seq)

  /**
   * Main reader loop.
   *
   */
  protected void read() {
      byte[] buffer = new byte[1536];
      DatagramPacket packet;
      Telegram telegram;
      int badcount=0;

      while (!Thread.interrupted()) {

        try {
            packet=new DatagramPacket(buffer,buffer.length);
            this.socket_.receive(packet);
            telegram=AbstractTelegram.getTelegram(packet);
            
            if (telegram instanceof AliveReport) {
                AliveReport alive = (AliveReport) telegram;
                // A mismatched client ID is logged, but the report is still used.
                if (alive.getClientID()!=this.clientID_) 
                  log.warning("Got KeepAlive for: "+this.clientID_);
                // The sounder's reported sequence is compared with the next number to be sent;
                // more than 2 mismatches in a row resend that command.
                if (alive.getSeqNo()==this.commandSequence_) badcount = 0;
                else badcount++;
                if (badcount > 2) this.resend(alive.getSeqNo());
                // Keep-alive reports are consumed here and never reach response().
                continue;
            } // if
            if (telegram instanceof ResponseTelegram)
              this.response((ResponseTelegram) telegram);
          } catch (SocketTimeoutException ste) {
            // NOT_ALIVE is fired on every 1500 ms receive timeout, not only on the first one.
            this.fireStateChange(NOT_ALIVE);
          } catch (IOException ioe) { log.warning(ioe.toString()); }
      } // while (!Thread.interrupted())
  } // read()

  /**
   * Send a propertyChangeEvent to listeners.
   *
   * @param state
   ***/
  protected void fireStateChange(int state) 
  { 
      // The old state is captured before it is overwritten, so listeners see the transition.
      PropertyChangeEvent event = new PropertyChangeEvent(this, "State", this.state_, state);
      this.state_ = state; 
      
      // A copy of the listener list is used, so listeners can be added while the event is being
      // dispatched.
      for (PropertyChangeListener listen : 
           this.listeners_.toArray(new PropertyChangeListener[0]) ) {
       listen.propertyChange(event);
      }
  } // fireStateChange(state)

}// class Sounder
