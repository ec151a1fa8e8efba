/*
 * Fills in system properties for the application from several sources, without overwriting any
 * property that is already set. loadDefaults applies the process environment first, then the
 * echo.properties classpath resource, then the built-in defaults table. Because each step only
 * sets properties that are still absent, the earlier source wins. The logger is created on first
 * use.
 */
package au.jalrara.marine.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Config configures the application enviroment using a file
 * called echo.properties in the classpath
 */
public class Config
{
  public static int verbosity;
  /**
   * Each row gives a property name, an environment variable name, and a fallback value. The
   * environment variable is read through System.getProperty because executenv has already copied
   * the environment into system properties.
   */
  protected static String[][] defaults__ = {
    {"echo.presults",  "ECHO_PRESULTS", "/ws/habitat/presults"},
    {"echo.app_config", "APP_CONFIG", "/echo/home/release/config/common"},
    {"echo.ektemplate", "ECHO_TEMPLATE", "ek_template.SOLARIS"},
    {"databases", "ECHO_DB_CONNECTIONS", "/home/echo/release/config/common/echo.dbs"},
    {"echo.coast", "ECHO_COAST", "coast/world.cst"}
  };

  protected static Logger log__;
  
  public static Properties executenv()
  {
    Properties p = new Properties();
    
    try
    {
      // Runs the external env command and parses its NAME=value lines as Properties. The stream is
      // wrapped so that backslashes in values are taken literally.
      Process pro = Runtime.getRuntime().exec( "env");
      InputStream in = new EscapedInputStream( pro.getInputStream());
      p.load(in);
    }
    catch( IllegalArgumentException iae) {}
    catch( IOException ioe) {}
    catch( Exception e ) 
    {
      if(log__ == null)
        log__ = Logger.getLogger(Config.class.getName());
      log__.log(Level.WARNING, "Unexpected problem ", e);
    }
    return p;
  }
  
  /**
   * Config.loadDefaults
   */
  public static void loadDefaults()
  {
    Properties env = executenv();
    loadProperties(env);
    
    try
    {
      Properties echo = new Properties();
      
      // The resource name can be overridden by the echo.properties system property; if the
      // resource is not found, an empty set is applied.
      String propSource = System.getProperty("echo.properties", 
              "echo.properties");
      InputStream propStream = Config.class.getClassLoader().
              getResourceAsStream(propSource);
      if(propStream != null)
        echo.load(propStream);
      
      loadProperties(echo);
    }
    catch (IOException ioe)
    {
      if(log__ == null)
        log__ = Logger.getLogger(Config.class.getName());
      log__.log(Level.FINE, "Problem loading defaults ", ioe);
    }
    
    for(int i=0; i < defaults__.length; i++)
    {
      String prop = defaults__[i][0];
      
      if(System.getProperty(prop) == null)
      {
        String deflt = System.getProperty( defaults__[i][1]);
        
        if(deflt == null)
          deflt = defaults__[i][2];
      
        System.setProperty(prop, deflt);
      }
      
      if(log__ == null)
        log__ = Logger.getLogger(Config.class.getName());
      log__.log(Level.FINER, prop + "=" + System.getProperty(prop));
    }
    
    // Reads the verbosity system property, keeping the current value if it is absent or not an
    // integer.
    verbosity = Integer.getInteger("verbosity", verbosity);
  }
  
  public static void loadProperties( Properties load )
  {
    for(Enumeration<?> e = load.propertyNames(); e.hasMoreElements();)
    {
      String prop = e.nextElement().toString();

      // Existing values are kept, which is what gives earlier sources priority.
      if(System.getProperty(prop) == null)
        System.setProperty(prop, load.getProperty(prop) );

      if(log__ == null)
        log__ = Logger.getLogger(Config.class.getName());
      log__.log(Level.FINER, prop + "=" + System.getProperty(prop) + '[' +
        load.getProperty(prop) + ']');
    }
  }
  
  /**
   * Emits every backslash twice, so Properties.load turns each pair back into one literal
   * backslash instead of treating it as an escape.
   */
  protected static class EscapedInputStream extends InputStream
  {
    boolean escape = false;
    InputStream in_;
    
    EscapedInputStream( InputStream in)
    {
      in_ = in;
    }
    
    @Override
    public int read() throws IOException
    {
      if(escape)
      {
        escape = false;
        return '\\';
      }
      else
      {
        int chr = in_.read();
        // Makes the next read return a second backslash without consuming input.
        escape = (chr == '\\');
        return chr;
      }
    }
  }
}
