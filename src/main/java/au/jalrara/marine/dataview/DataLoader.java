package au.jalrara.marine.dataview;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.plot.primitives.DataSelectionListener;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A DataLoader object represents a UI component for loading
 * data into a DataViewer
 */
public interface DataLoader extends DataSelectionListener
  {
  /**
   * Retrieve the component containing any tools for loading this data type
   */
  public Component getLoadPane();

  /**
   * Retrieve the component used to display data of this data type
   */
  public Component getDisplay();

  /**
   * Retrieve a component based on {@link javax.swing.JScrollPane} used to display data of this data type.
   * This is normally the display returned by {@link #getDisplay}, within
   * a JScrollPane.
   */
  public Component getDisplayPane();

  /**
   * Retrieve the component used to display description of the data under the mouse.
   */
  public Component getMouseDisplay();

  /**
   * Retrieve the action used to initiate this loader
   */
  public Action getLoadWizard();

  /**
   * Return a toolbar button to invoke this loader - may be null
   */
  public JButton getToolBarButton();

  /**
   * Return the name of this loader for use in a tabbed display
   */
  public String getTabName();

  /**
   * Set the name of this loader for use in a tabbed display
   */
  public void setTabName(String xname);

  /**
   * Return the icon used to identify this loader in its name tab
   */
  public Icon getTabIcon();

  /**
   * Return the tooltip describing this loader
   */
  public String getTabTooltip();

  /**
   * Add a listener that will receive LoadEvents.
   */
  public void addLoadListener(LoadListener cback);

  /**
   * Return the unique object (or list of objects) closest to the given
   * region
   * 
   * @param screenPoint - the screen pixel to query
   * @return the nearest objects to the requested pixel, or null
   * @see #getNearestSymbol(Point)
   * @see #getNearestColour(Point)
   */
  public Object getNearest(Point screenPoint);

  /**
   * Return the symbol closest to the given region in use by this data loader
   */
  public Symbol getNearestSymbol(Point screenPoint);

  /**
   * Return the colour closest to the given region in use by this data loader
   */
  public Color getNearestColour(Point screenPoint);

  /**
   * Recover data saved to the properties file, subject to the
   * selection in the passed properties file
   */
  public void initialise(Properties props, String ident);

  /**
   * Load data from the properties file, subject to the
   * selection in the passed properties file
   */
  public void load(Properties props);

  /**
   * Load data for only the named database.
   */
  public void load(Properties props, String key);

  /**
   * Save data to the properties file
   */
  public void save(Properties props);

  /**
   * Remove all currently loaded datasets
   */
  public void removeAllDatasets();

  /**
   * Set the region (display object) which this loader will plot to
   * @param region - the object to use for plotting
   */
  public void setRegion(ProjectionPlotRegion region);

  /**
   * Set the database connection in use
   */
  public void setConnection(Connection conn);

  /**
   * Set initial bounds to use when loading datasets.  This may be null to use
   * the default from the level 0 ancestor
   */
  public void setBounds(GeoBounds gb);

  /**
   * Set the default size of the data used to render the data layers (e.g. circles or squares)
   * @param symbolSize default size of symbols in points
   */
  public void setSymbolSize(float symbolSize);

  }
