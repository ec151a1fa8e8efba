package au.jalrara.marine.echo.er60.telegrams;

/**
 * Telegrams are sent and received by the EK60/ER60/ES45 echosounder software.
 *
 * The constants below are the four byte headers identifying each telegram.
 *
 */
public interface Telegram {

  /**
   * The RequestServerInfo requests information regarding the server
   * configuration.
   */
  public static final int REQUEST_SERVER_INFO = 0x52534900;// RSI
  /**
   * The ConnectRequest provides login reference information. The message
   * contains two strings, the user name and the password.
   */
  public static final int CONNECT_REQUEST = 0x434F4E00;// CON
  /**
   * AliveReport - This telegram is sent to and from the echosounder carrying a
   * client ID and a sequence number.
   **/
  public static final int ALIVE_REPORT = 0x414C4900;// ALI
  /**
   * ServerInfo2 - This message provides information about the status of the
   * ER60 application.
   */
  public static final int SERVER_INFO_2 = 0x53493200; //  SI2
  /**
   * Response - This telegram is returned from the server to the client in
   * response to an outstanding request.
   */
  public static final int RESPONSE = 0x52455300; // RES

}
