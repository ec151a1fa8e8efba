package au.jalrara.marine.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/**
 * Java Swing component to select connection details to connect to an SQL database schema.
 * The displayed selection boxes, interactivity and default values are read from the properties file named by the
 * system property <code>databases</code> (default <code>databases</code>).<p>
 * Options are given as <code>[name].[item].0</code> .. <code>[name].[item].[count-1]</code> with the number of options
 * in <code>[name].[item].count</code>, where item is one of Connection, Driver, Connect or User.<p>
 * When the SelectConnection is created with forceEdit set to false then unless interaction is required by the
 * configuration file SelectConnection will not display a dialog box but will be silent and immediately return the
 * connection for the configured defaults.
 *
 * <p>The <code>${...}</code> syntax provides for placing variable substitutions into the option values.
 * The named value is read from the Java system properties, e.g. <code>-Dmountpoint=/home/oracle</code>;
 * an unset property is replaced by an empty string.
 */
public class SelectConnection extends JComponent
{ /**
   * The default Driver.
   */
  public static String defaultDriver = "oracle.jdbc.driver.OracleDriver";
  /**
   * The default connection URL.
   */
  public static String defaultConnection = "jdbc:oracle:thin:@dbhost.example:1521:echo";
  /**
   * The default user.
   */
  public static String defaultUser = "habitat";
  /**
   * System property whose value names the properties file to read; when unset, this same string is
   * used as the file name.
   */
  public static String filenameProperty = "databases";
  /**
   * Prompts to fill in for database selection.
   */
  public static final String[] ITEM =
    { "Connection",
    "Driver",
    "Connect",
    "User"
  };

  /**
   * Logger for this class.
   */
  protected static Logger log__ = Logger.getLogger(SelectConnection.class.getName());
  /**
   * Properties for how and what to display in the connection selector display.
   */
  protected static Properties defaults__;

  /**
   * A store of all the different SelectConnection s created, keyed by name.
   */
  protected static Map<String, SelectConnection> selectors__;
  /**
   * Name of the database selector in the configuration files.
   */
  protected String name_;
  /**
   * Flag to indicate whether we should try and get input when we are asked for a connection.
   */
  protected boolean interact_;
  /**
   * True once the dialog has been accepted with OK, so later getConnection calls reuse the chosen
   * values without asking again.
   */
  protected boolean shown_ = false;
  /**
   * One combo box per entry of ITEM, in the same order; getConnection reads them by index 0..3.
   */
  protected JComboBox[] box_;
  protected JPasswordField password_;
  protected JLabel messages_;
  /**
   * Return a connection based on the info in <code>defaults__</code>. If interaction is required then will popup an
   * interaction box to get the information. Returns null if the user cancels or the connection fails.
   */
  public static Connection getConnection(String name)
  {
    // The selector is cached by name, so forceEdit only matters for the first request of each
    // name.
    return getSelector(name, false).getConnection();
  }

  public static Connection getConnection(String name, boolean forceEdit)
  {
    return getSelector(name, forceEdit).getConnection();
  }

  /**
   * Returns the cached selector for name or creates one; forceEdit is ignored when a selector
   * already exists.
   */
  public static SelectConnection getSelector(String name, boolean forceEdit)
  {
    if (selectors__ == null) {
      selectors__ = new Hashtable<>();
    }
    SelectConnection selector = selectors__.get(name);
    if (selector == null) {
      selector = new SelectConnection(name, forceEdit);
      selectors__.put(name, selector);
    }
    return selector;
  }

  public static boolean hasSelector(String name)
  {
    if (selectors__ != null && selectors__.get(name) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Replaces any loaded properties with a fresh set before reading, so values from an earlier file
   * are dropped.
   */
  public static synchronized void readDefaults()
  {
    defaults__ = new Properties();
    String defaultFile = System.getProperty(filenameProperty);
    if (defaultFile == null) {
      defaultFile = filenameProperty;
    }
    readDefaults(defaultFile);
  }

  /**
   * Adds to the current properties rather than replacing them, so several files can be layered
   * with later keys winning.
   */
  public static synchronized void readDefaults(String defaultFile)
  {
    if (defaults__ == null) {
      defaults__ = new Properties();
    }
    if (defaultFile != null) {
      try {
        File defFile = new File(defaultFile);
        // A relative name that is not a file here is retried under the directory in the mountpoint
        // system property, then as a classpath resource.
        if (!defFile.isFile()) {
          defFile = new File(System.getProperty("mountpoint"), defaultFile);
        }
        if (defFile.isFile()) {
          // A missing file is only logged at INFO; the selector then falls back to the built-in
          // defaults.
          defaults__.load(new FileInputStream(defFile));
        } else {
          //try to load it as a resource
          InputStream defStream = SelectConnection.class.getClassLoader().getResourceAsStream(defaultFile);
          if (defStream == null) {
            log__.log(Level.INFO, "Database connection properties file: " + defFile.getAbsolutePath() + " does not exist");
          } else {
            defaults__.load(defStream);
          }
        }
      } catch (IOException ioe) {
        log__.log(Level.WARNING, "Problem reading defaults ", ioe);
      }
    }
  }

  public static String[] listConnections()
  {
    if (selectors__ == null) {
      return new String[0];
    }
    Set<String> keys = selectors__.keySet();
    if (keys == null) {
      return new String[0];
    }
    return keys.toArray(new String[0]);
  }

  /**
   * Writes unprefixed keys, so they apply only to names that have no prefixed .0 option for that
   * item.
   */
  public static void setDefaultsEditable(boolean edit)
  {
    if (defaults__ == null) {
      readDefaults();
    }
    for (int i = 0; i < ITEM.length; i++) {
      defaults__.setProperty(ITEM[i] + ".editable", edit + "");
    }
  }

  /**
   * Create the selector with a given name and optional flag to force whether interaction is required.
   * <p>If forceEdit is set then fields are editable unless the <code>.editable</code> property says otherwise.
   * A field is displayed if it has several options, is editable or its <code>.show</code> property is true;
   * any displayed field makes the selector interactive.
   *
   * @param name String name of the database selector.
   * @param forceEdit whether to make the fields editable and interaction required.
   */
  public SelectConnection(String name, boolean forceEdit)
  {
    name_ = name;
    interact_ = forceEdit;
    if (defaults__ == null) {
      readDefaults();
    }
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    messages_ = new JLabel(" ");
    add(messages_);
    box_ = new JComboBox[ITEM.length];
    for (int i = 0; i < ITEM.length; i++) {
      int count = 1;
      boolean editable = forceEdit;
      // Falls back to unprefixed keys when the named prefix has no .0 option, so shared settings
      // serve every name.
      String prefix = (name == null || name.length() == 0) ? "" : name + ".";
      if (defaults__.getProperty(prefix + ITEM[i] + ".0") == null) {
        prefix = "";
      }
      String item0 = defaults__.getProperty(prefix + ITEM[i] + ".0");
      String[] option;
      // With no .count property a single option is read; a count that fails to parse also keeps
      // count at 1.
      if (item0 != null && item0.length() != 0) {
        String cnt = defaults__.getProperty(prefix + ITEM[i] + ".count");
        try {
          if (null != cnt) {
            count = Integer.parseInt(cnt);
          }
        } catch (Exception e) {
          log__.log(Level.WARNING, "Count not parse "+cnt, e);
        }
        // A negative count throws here; a count of 0 gives an empty box whose selected item is
        // null.
        option = new String[count];
        for (int j = 0; j < count; j++) {
          option[j] = defaults__.getProperty(prefix + ITEM[i] + "." + j);
          // Only the first ${...} in each option is substituted; for "${mountpoint}/db" with
          // mountpoint=/home/oracle the result is "/home/oracle/db".
          int env = option[j] == null ? -1 : option[j].indexOf("${");
          if (env >= 0) {
            int env2 = option[j].indexOf("}", env);
            if (env2 > 0) {
              String prop = option[j].substring(env + 2, env2);
              String val = System.getProperty(prop);
              if (val == null) {
                val = "";
              }
              option[j] = option[j].substring(0, env) + val + option[j].substring(env2 + 1);
            }
          }

          // A missing numbered option becomes a blank entry and forces the field editable so it
          // can be filled in.
          if (option[j] == null) {
            editable = true;
            option[j] = " ";
          }
        }
      } else {
        // With no configured options the built-in default is used and the field is editable, which
        // also makes it shown.
        editable = true;
        option = new String[1];
        switch (i) {
          case 0:
            option[0] = "none";
            break;
          case 1:
            option[0] = defaultDriver;
            break;
          case 2:
            option[0] = defaultConnection;
            break;
          case 3:
            option[0] = defaultUser;
            break;
          default:
            log__.log(Level.WARNING, "Programming error, ITEM.length > 3");
        }
      }

      box_[i] = new JComboBox(option);
      String edit = defaults__.getProperty(prefix + ITEM[i] + ".editable");
      if (edit != null) {
        editable = Boolean.valueOf(edit).booleanValue();
      }
      box_[i].setEditable(editable);
      // A field with several options or one that can be edited is always shown; the .show property
      // can only add, never hide.
      boolean show = count != 1 || editable;
      String shw = defaults__.getProperty(prefix + ITEM[i] + ".show");
      if (shw != null) {
        show |= Boolean.valueOf(shw).booleanValue();
      }
      if (show) {
        add(new JLabel(ITEM[i]));
        add(box_[i]);
        interact_ = true;
      }
    }
    boolean editable = forceEdit;
    // Password keys use the raw name with no unprefixed fallback; a null name looks up
    // "null.Password".
    String edit = defaults__.getProperty(name + ".Password.editable");
    // This property can only turn editing on, never off.
    if ("true".equalsIgnoreCase(edit)) {
      editable = true;
    }

    String password = defaults__.getProperty(name + ".Password");
    // With no configured password the field is shown empty and interaction is required.
    if (password == null) {
      editable = true;
      password = "";
    } else {
      int env = password.indexOf("${");
      if (env >= 0) {
        int env2 = password.indexOf("}", env);
        if (env2 > 0) {
          String prop = password.substring(env + 2, env2);
          String val = System.getProperty(prop, "");
          password = password.substring(0, env) + val + password.substring(env2 + 1);
        }
      }
    }
    password_ = new JPasswordField(password);

    if (editable) {
      interact_ = true;
      add(new JLabel("Password"));
      add(password_);
    }
    String comment = defaults__.getProperty(name + ".Comment");
    if (comment != null && comment.length() > 0) {
      JTextArea text = new JTextArea(comment);
      text.setEditable(false);
      add(new JLabel(" "));
      add(text);
    }
  }

  public SelectConnection()
  {
    this(null, true);
  }

  public int ask()
  {
    int retval = 0;
    if (interact_) {
      retval = JOptionPane.showConfirmDialog(null, this, "Database " + name_, JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
      // Cancel or closing leaves shown_ false, so the next getConnection asks again.
      shown_ = retval == JOptionPane.OK_OPTION;
    }
    return retval;
  }

  public Connection getConnection()
  {
    if (!shown_) {
      if (ask() != JOptionPane.OK_OPTION) {
        return null;
      }
    }
    String connection = box_[0].getSelectedItem().toString();
    // "none", "other" or the selector's own name means connect with the fields below; any other
    // value names another selector to delegate to.
    if (connection == null || connection.equals("none") || connection.equals("other") || connection.equals(name_)) {
      Connection conn = null;

      String driver = box_[1].getSelectedItem().toString();
      String connect = box_[2].getSelectedItem().toString();
      String user = box_[3].getSelectedItem().toString();
      String password = new String(password_.getPassword());

      log__.log(Level.FINER, "Driver: " + driver);
      log__.log(Level.FINER, "Connect:" + connect);
      log__.log(Level.FINER, "User:   " + user);
      try {
        // Loads the driver class so older drivers register with DriverManager.
        Class.forName(driver);
        conn = DriverManager.getConnection(connect, user, password);
      } catch (ClassNotFoundException cnfe) {
        log__.log(Level.INFO, "Driver not found: " + driver, cnfe);
        if (interact_) {
          shown_ = false;
          messages_.setText(cnfe.toString());
          // When interactive, a failure shows the error and asks again; this recurses until
          // success or Cancel, which returns null.
          return getConnection();
        }
      } catch (SQLException sqle) {
        log__.log(Level.INFO, "Driver: " + driver);
        log__.log(Level.INFO, "Connect:" + connect);
        log__.log(Level.INFO, "User:   " + user);
        log__.log(Level.INFO, "Login failed", sqle);
        if (interact_) {
          shown_ = false;
          messages_.setText(sqle.toString());
          return getConnection();
        }
      }
      // Without interaction a failed connection returns null.
      return conn;
    }
    // Delegates to the selector with that name, creating it if needed; a chain of names that loops
    // back recurses without end.
    return getConnection(connection);
  }
}
