package au.jalrara.marine.dataview;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.ComputableExtents;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataSelectionEvent;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.PolygonDataLayer;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.ColorEditor;
import au.jalrara.marine.util.ColorRenderer;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.MapChangeEvent;
import au.jalrara.marine.util.MapChangeListener;
import au.jalrara.marine.util.NotifyingMap;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.SelectConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Base class for configurable data load components.
 *
 */
public abstract class AbstractDataLoader extends JPanel implements DataLoader {

   /** The minimum size to constrain the view to */
   public static final double MIN_ZOOM = 1.0d;

   /** Default colour palette for categorised and unknown data */
   protected static Color[] PALETTE= new Color[] { Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.CYAN, Color.PINK, Color.YELLOW, Color.GRAY, Color.LIGHT_GRAY, Color.DARK_GRAY, Color.BLACK };
   
   /** Logger */
   protected Logger log_;

   /** Database connection to use */
   protected Connection conn_;

   /** Geographically projected plot region to display data */
   protected ProjectionPlotRegion region_;
   
   /** Record of datasets that have been loaded */
   protected Properties loaded_;

   /** The currently loaded data sets */
   protected NotifyingMap<Object,DataLayer> trackMap_;

   /** A list of display components for the currently loaded data sets */
   protected Map<Object,Component> displayMap_;

   /** Collection of currently running load threads. */
   protected Collection<Thread> loadThreads_;
   
   /** String identifying this component, used as the prefix of its properties */
   protected String ident_;

   /** The label for the tab presenting the data */
   protected String tabName_;

   /** The icon for the tab presenting the data */
   protected Icon tabIcon_;

   /** The tooltip for the tab presenting the data */
   protected String tabTooltip_;

   /** Default data colour */
   protected Color colour_ = Color.BLACK;

   /** Default level in the plot region at which data layers are added */
   protected int level_ = 4;

   /** The last point tested against */
   protected Point lastPoint_;

   /** The last nearest object found */
   protected Object lastNearest_;

   /** The layer of the last nearest object found */
   protected DataLayer lastLayer_;

   /** The data set of the last nearest object found */
   protected int lastSet_;


   /** Grouping for display components and labels for each dataset, for map layer view */
   protected JComponent displayContainer_;


   /** Button to load selected datasets */
   protected JButton loadButton_;

   /** Button to remove selected datasets */
   protected JButton removeButton_;

   /** Button to remove selected dataset from datasetTable_ */
   protected JButton removeDatasetButton_;

   /** Button to remove all datasets */
   protected JButton removeAllButton_;

   /** Button to cancel a loading operation */
   protected JButton cancelButton_;

   /** Button to recolour a dataset */
   protected JButton recolourButton_;

   /** Button to recolour all datasets */
   protected JButton recolourAllButton_;

   /** Presentation of currently loaded dataset selections */
   protected JList datasetList_;
   
   /** Presentation of currently loaded dataset selections with attribute editing and removal support */
   protected JTable datasetTable_;
   
   /** Northern bounds to constrain loaded data. */
   protected DoubleSpinner north_;

   /** Southern bounds to constrain loaded data. */
   protected DoubleSpinner south_;

   /** Eastern bounds to constrain loaded data. */
   protected DoubleSpinner east_;

   /** Western bounds to constrain loaded data. */
   protected DoubleSpinner west_;

   /** Combobox allowing user to select a colour table */
   protected JComboBox colourTables_;

   /** Fixed/auto range colour */
   protected JRadioButton autoRange_;

   /** Checkbox allowing user to specify log applied to data range */
   protected JCheckBox logRange_;

   /** Minimum value of data range for colour */
   protected DoubleSpinner rangeMin_;

   /** Maximum value of data range for colour */
   protected DoubleSpinner rangeMax_;

   /** Button allowing user to select data colour */
   protected JButton colourButton_;



   /**
    * Constructor.
    */
   public AbstractDataLoader(){
      // Keys are kept in TreeMap order, so row indices in the table and list match the sorted key
      // order; any code that maps a row number to a key relies on this ordering staying stable
      // between reads.
      trackMap_ = new NotifyingMap<Object, DataLayer>(new TreeMap<Object, DataLayer>());
      displayMap_ = new java.util.Hashtable<Object, Component>();
      loadThreads_ = java.util.Collections.synchronizedList(new java.util.ArrayList<Thread>());
      loaded_ = new Properties();
      ident_ = getClass().getName();
      log_ = Logger.getLogger(ident_);
      setMinimumSize(new java.awt.Dimension(0, 0));
   }


   /**
    * Create the load button with apropriate action listener.
    * @return The load button.
    */
   protected JButton initLoadButton(){
      loadButton_ = new JButton("Load");
      loadButton_.setToolTipText("Load selected data");
      Font font = loadButton_.getFont();
      loadButton_.setFont(font.deriveFont((float)(font.getSize() + 4)));
      loadButton_.setMnemonic('L');
      loadButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            loadPressed();
         }
      });
      return loadButton_;
   }


   /**
    * Create the remove button with apropriate action listener.
    * @return The remove button.
    */
   protected JButton initRemoveButton(){
      removeButton_ = new JButton("Remove");
      removeButton_.setToolTipText("Remove selected data");
      removeButton_.setMnemonic('M');
      removeButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            removePressed();
         }
      });
      return removeButton_;
   }


   /**
    * Create the dataset remove button with appropriate action listener.
    * @return The remove button.
    */
   protected JButton initRemoveDatasetButton(){
      removeDatasetButton_ = new JButton("Remove");
      removeDatasetButton_.setToolTipText("Remove selected dataset");
      removeDatasetButton_.setMnemonic('M');
      removeDatasetButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            removeDatasetPressed();
         }
      });
      return removeDatasetButton_;
   }


   /**
    * Create the remove-all button with apropriate action listener.
    * @return The remove button.
    */
   protected JButton initRemoveAllButton(){
      removeAllButton_ = new JButton("RemoveAll");
      removeAllButton_.setToolTipText("Remove all selected data");
      removeAllButton_.setMnemonic('A');
      removeAllButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            removeAllPressed();
         }
      });
      return removeAllButton_;
   }


   /**
    * Create the cancel button with apropriate action listener.
    * @return The cancel button.
    */
   protected JButton initCancelButton(){
      cancelButton_ = new JButton("Cancel");
      cancelButton_.setToolTipText("Abort all current load operations");
      cancelButton_.setMnemonic('C');
      cancelButton_.setEnabled(false);
      cancelButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            cancelPressed();
         }
      });
      return cancelButton_;
   }


   /**
    * Create the recolour button with appropriate action listener.
    * @return The recolour button.
    */
   protected JButton initRecolourButton(){
      recolourButton_ = new JButton("Re-colour");
      recolourButton_.setToolTipText("Apply colour settings to selected data set");
      recolourButton_.setMnemonic('O');
      recolourButton_.setEnabled(false);
      recolourButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            recolourPressed();
         }
      });
      return recolourButton_;
   }


   /**
    * Create the recolour button with appropriate action listener.
    * @return The recolour button.
    */
   protected JButton initRecolourAllButton(){
      recolourAllButton_ = new JButton("Re-colour");
      recolourAllButton_.setToolTipText("Apply colour settings to selected data sets");
      recolourAllButton_.setMnemonic('O');
      recolourAllButton_.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            recolourAllPressed();
         }
      });
      return recolourAllButton_;
   }


   /**
    * Create the bounds pane.
    * @return The bounds pane
    */
   protected JComponent initBoundsPane(){

      north_ = new DoubleSpinner(0.0d, 8, "Northern limit of data to load (optional)");
      south_ = new DoubleSpinner(0.0d, 8, "Southern limit of data to load (optional)");
      west_ = new DoubleSpinner(0.0d, 8, "Western limit of data to load (optional)");
      east_ = new DoubleSpinner(0.0d, 8, "Eastern limit of data to load (optional)");

      north_.setMaximumSize(north_.getPreferredSize());
      south_.setMaximumSize(south_.getPreferredSize());
      west_.setMaximumSize(west_.getPreferredSize());
      east_.setMaximumSize(east_.getPreferredSize());

      north_.setFraction(4);
      south_.setFraction(4);
      west_.setFraction(4);
      east_.setFraction(4);

      JComponent boundPane = new Box(BoxLayout.Y_AXIS);
      JComponent ewPane = new Box(BoxLayout.X_AXIS);

      boundPane.add(new CenteredBox(north_));
      ewPane.add(west_);
      ewPane.add(Box.createGlue());
      ewPane.add(east_);
      boundPane.add(ewPane);
      boundPane.add(new CenteredBox(south_));

      return boundPane;
   }


   /**
    * Create the colour table pane.
    * @return The colour table pane
    */
   protected JComponent initColourPane(){

      colourTables_ = new JComboBox(ScaledColourTable.getColourTableNames());
      colourTables_.setToolTipText("Select a colour table for displaying data values");
      colourTables_.setSelectedIndex(0);
      JLabel colourLabel = new JLabel("Table:");
      colourLabel.setLabelFor(colourTables_);
      colourLabel.setDisplayedMnemonic('T');

      autoRange_ = new JRadioButton("Auto");
      autoRange_.setToolTipText("Set colour range according to range of data values");
      autoRange_.setSelected(true);
      JRadioButton manual = new JRadioButton("");
      manual.setToolTipText("Set colour range according to min and max range");
      ButtonGroup group = new ButtonGroup();
      group.add(autoRange_);
      group.add(manual);
      autoRange_.addChangeListener(new ChangeListener(){
         public void stateChanged(ChangeEvent e){
            boolean enable = !autoRange_.isSelected();
            rangeMin_.setEnabled(enable);
            rangeMax_.setEnabled(enable);
         }
      });

      logRange_ = new JCheckBox("Log scale");
      logRange_.setToolTipText("Use a logarithmic scale to determine colour");

      rangeMin_ = new DoubleSpinner(0.0d, 4, "Minimum data value for colour range - all values below this will be the same colour");
      JLabel minLabel = new JLabel("Min");
      minLabel.setLabelFor(rangeMin_);
      minLabel.setDisplayedMnemonic('N');
      rangeMin_.setEnabled(false);

      rangeMax_ = new DoubleSpinner(1.0d, 4, "Maximum data value for colour range - all values above this will be the same colour");
      JLabel maxLabel = new JLabel("Max");
      maxLabel.setLabelFor(rangeMax_);
      maxLabel.setDisplayedMnemonic('X');
      rangeMax_.setEnabled(false);

      JComponent tablePane = new Box(BoxLayout.LINE_AXIS);
      tablePane.add(colourLabel);
      tablePane.add(colourTables_);
      Box rangeBox = new Box(BoxLayout.X_AXIS);
      rangeBox.add(new JLabel("Range:"));
      rangeBox.add(autoRange_);
      rangeBox.add(manual);
      rangeBox.add(minLabel);
      rangeBox.add(rangeMin_);
      rangeBox.add(maxLabel);
      rangeBox.add(rangeMax_);
      Dimension rbdim = rangeBox.getPreferredSize();
      rbdim.width = Integer.MAX_VALUE;
      rangeBox.setMaximumSize(rbdim);
      JComponent logPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
      logPane.add(logRange_);

      JComponent colourPane = new JPanel();
      colourPane.setLayout(new BoxLayout(colourPane, BoxLayout.PAGE_AXIS));
      colourPane.add(tablePane);
      colourPane.add(rangeBox);
      colourPane.add(logPane);
      colourPane.setBorder(new TitledBorder("Colour Table"));
      colourPane.setOpaque(true);

      return colourPane;
   }


   /**
    * Create a colour selection button with the default label.
    * @return The colour selection button
    */
   public JButton initColourButton(){
      return initColourButton("Colour");
   }


   /**
    * Create a dataset colour selection button with appropriate action
    * listeners.
    * @return The colour selection button
    */
   public JButton initColourButton(String text){
      final JButton colourButton = new JButton(text);
      colourButton.setToolTipText("Select the colour to use.");
      colourButton.setForeground(colour_);
      colourButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            Color colour = JColorChooser.showDialog(AbstractDataLoader.this, "Select Colour", colourButton.getForeground());
            if(colour == null) return;
            colourButton.setForeground(colour);
         }
      });
      return colourButton;
   }


   /**
    * Create a list of loaded data sets, ensuring it is kept up to date.
    * @return The dataset list.
    */
   public JList initDatasetList(){
      final JList datasetList = new JList();
      trackMap_.addMapChangeListener(new MapChangeListener(){
         public void mapChange(final MapChangeEvent event){
            SwingUtilities.invokeLater(new Runnable(){
               public void run(){
                  // The selection is captured before the list data is replaced, because
                  // setListData clears it; items are then reselected by value and not by index.
                  Object[] selection = datasetList.getSelectedValues();
                  datasetList.setListData(event.getKeySet().toArray());
                  if(selection == null) return;
                  for (int i = 0; i < selection.length; i++) {
                     datasetList.setSelectedValue(selection[i], false);
                  }
               }
            });
         }
      });
      datasetList_ = datasetList;
      return datasetList_;
   }


   /**
    * Create a table of loaded data sets, ensuring it is kept up to date.
    * @return The dataset table.
    */
   public JTable initDatasetTable(){
      return initDatasetTable(new TrackMapTableModel());
   }


   /**
    * Create a table of loaded data sets, ensuring it is kept up to date.
    * @param header the title label for the table
    * @return The dataset table.
    */
   public JTable initDatasetTable(String header){
      return initDatasetTable(new TrackMapTableModel(header));
   }


   /**
    * Create a table of loaded data sets, ensuring it is kept up to date.
    * @param supportSize whether a variable symbol size is supported
    * @return The dataset table.
    * @deprecated
    */
   @Deprecated
   public JTable initDatasetTable(boolean supportSize){
      return initDatasetTable(new TrackMapTableModel("Layer", supportSize));
   }


   /**
    * Create a table of loaded data sets, ensuring it is kept up to date.
    * @param model the model for table data
    * @return The dataset table.
    */
   public JTable initDatasetTable(TrackMapTableModel model){
      if(model == null) model = new TrackMapTableModel();
      datasetTable_ = new JTable(model);
      // The wide first column and narrow others let the layer name take most of the space; this
      // assumes the model has at least one column.
      datasetTable_.getColumnModel().getColumn(0).setPreferredWidth(500);
      for(int i = 1; i < model.getColumnCount(); i++){
         datasetTable_.getColumnModel().getColumn(i).setPreferredWidth(10);
      }
      JComboBox symbolChoice = new JComboBox(SampleSymbols.SYMBOLS);
      symbolChoice.setRenderer(new SymbolRenderer());
      datasetTable_.setDefaultEditor(Symbol.class, new DefaultCellEditor(symbolChoice));
      datasetTable_.setDefaultRenderer(Symbol.class, new SymbolRenderer());
      datasetTable_.setDefaultEditor(Color.class, new ColorEditor());
      datasetTable_.setDefaultRenderer(Color.class, new ColorRenderer(false));
      ZoomButton zoom = new ZoomButton();
      // Separate ZoomButtons serve as editor and as renderer, so rendering other rows does not
      // change the layer that the editor zooms to.
      datasetTable_.setDefaultEditor(ComputableExtents.class, zoom);
      datasetTable_.setDefaultRenderer(ComputableExtents.class, new ZoomButton());
      datasetTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
               // Buttons that act on a dataset are enabled only while a row is selected.
               armDatasetButtons(datasetTable_.getSelectedRows().length > 0);
            }
      });
      datasetTable_.setMinimumSize(new Dimension(0,0));
      return datasetTable_;
   }


   /**
    * This call-back is invoked when the user presses the load button. The
    * default implementation calls the load() method, passing in the
    * properties returned by the getUserSelection() method.
    */
   protected void loadPressed(){
      load(getUserSelection());
   }


   /**
    * This call-back is invoked when the user presses the remove-all button.
    * The default implementation removes all datasets and disarms the dataset
    * buttons.
    */
   protected void removeAllPressed(){
      removeAllDatasets();
      armDatasetButtons(false);
   }


   /**
    * This call-back is invoked when the user presses the remove button. The
    * default implementation removes the datasets identified in the properties
    * returned by the getUserSelection() method.
    */
   protected void removePressed(){
      // The selection is read before the region check, though only the region check decides
      // whether anything is removed.
      Properties remove = getUserSelection();
      if(region_ == null) return;
      String datasets = remove.getProperty(ident_ + ".datasets");
      if(datasets != null){
         StringTokenizer datasetsList = new StringTokenizer(datasets, ",");
         while(datasetsList.hasMoreTokens()){
            String dataset = datasetsList.nextToken();
            removeDataSet(dataset);
         }
      }
   }


   /**
    * This call-back is invoked when the user presses the dataset remove
    * button associated with getEditor. The default implementation removes
    * datasets as selected in datasetTable_ or datasetList_.
    */
   protected void removeDatasetPressed(){
      if(datasetTable_ != null){
         int[] rows = datasetTable_.getSelectedRows();
         // Row numbers index into the sorted key array, so the row order and key order must agree.
         // Removing by key, rather than by row, keeps later indices valid while earlier rows are
         // being removed.
         Object[] keys = trackMap_.keySet().toArray();
         for(int i = 0; i < rows.length; i++){
            // Removal changes trackMap_, but the key array was copied beforehand, so later rows
            // still map to the keys they had when the button was pressed.
            removeDataSet(keys[rows[i]]);
         }
         armDatasetButtons(false);
      }
      if(datasetList_ != null && region_ != null){
         Object[] selection = datasetList_.getSelectedValues();
         if(selection == null) return;
         for(int i = 0; i < selection.length; i++){
            removeDataSet(selection[i]);
         }
      }
   }


   /**
    * This call-back is invoked when the user presses the cancel button. The
    * default implementation aborts all in-progress loading operations.
    */
   protected void cancelPressed(){
      // Event type 4 is sent once for each running thread rather than once per press.
      LoadEvent event = new LoadEvent(this, 4);
      for(Iterator<Thread> i = java.util.Arrays.asList(loadThreads_.toArray(new Thread[0])).iterator(); i.hasNext();){
         // Interrupting only asks each thread to stop; a thread ends at its next interrupted check
         // or blocking call, so the list is usually not empty yet when it is tested below.
         i.next().interrupt();
         fireLoadEvent(event);
      }
      // yield gives interrupted threads a chance to finish, but nothing guarantees it; if threads
      // are still listed, the finally block in loadData disables the button later.
      Thread.yield();
      if(loadThreads_.isEmpty() && cancelButton_ != null) cancelButton_.setEnabled(false);
   }


   /**
    * This call-back is invoked when the user presses the re-colour button. The
    * default implementation does nothing.
    */
   protected void recolourPressed(){
   }


   /**
    * This call-back is invoked when the user presses the re-colour all
    * button. The default implementation does nothing.
    */
   protected void recolourAllPressed(){
   }


   /**
    * Enable or disable sensitive dataset control buttons.
    */
   protected void armDatasetButtons(boolean enable){
      if(removeDatasetButton_ != null) removeDatasetButton_.setEnabled(enable);
      if(recolourButton_ != null) recolourButton_.setEnabled(enable);
   }


   /**
    * Returns a set of user choices from the enclosing GUI. Sub-classes will
    * need to provide appropriate querying of the GUI state.
    * @return The user selection.
    */
   protected Properties getUserSelection(){
      Properties retval = new Properties();
      retval.setProperty(ident_ + ".datasets", "data");
      retval.setProperty(ident_ + ".data", "true");
      return retval;
   }


   /**
    * Set user bounds choice into properties collection. The previous
    * prefix will be used for each of the direction names.
    * bounds appropriate for use with load() or save().
    * @param prefix The prefix to the property name.
    * @param selection The selection properties.
    */
   protected void getBoundsSelection(Properties selection, String prefix){
      if(north_ == null) return;
      double north = north_.getValue();
      double south = south_.getValue();
      double east = east_.getValue();
      double west = west_.getValue();
      selection.setProperty(prefix + "north", north + "");
      selection.setProperty(prefix + "south", south + "");
      selection.setProperty(prefix + "east", east + "");
      selection.setProperty(prefix + "west", west + "");
   }


   /**
    * Returns user bounds choice from selection properties object. The
    * previous prefix will be used for each of the direction names.
    * @param selection The selection properties.
    * @param prefix The prefix to the property name.
    * @return The bounds, or null if not found.
    */
   protected GeoBounds getBounds(Properties selection, String prefix){
      double north = getDouble(selection, prefix + "north", 0);
      double south = getDouble(selection, prefix + "south", 0);
      double east = getDouble(selection, prefix + "east", 0);
      double west = getDouble(selection, prefix + "west", 0);
      // Zero bounds (the spinner default) or an inverted north/south give null, meaning no limit.
      // East may be less than west, so an area crossing the antimeridian is passed through.
      if(north <= south || east == west) return null;
      GeoBounds retval = new GeoBounds(west, east, south, north);
      return retval;
   }


   /**
    * Set colour rage into properties collection. The previous prefix will be
    * used for each of the direction names. bounds appropriate for use with
    * load() or save().
    * @param prefix The prefix to the property name.
    * @param selection The selection properties.
    */
   protected void getColourTableSelection(Properties selection, String prefix){
      if(colourTables_ == null) return;
      Object colourSelect = colourTables_.getSelectedItem();
      if(colourSelect != null){
         selection.setProperty(prefix + "table", colourSelect.toString());
      }
      selection.setProperty(prefix + "min", rangeMin_.getValue() + "");
      selection.setProperty(prefix + "max", rangeMax_.getValue() + "");
      selection.setProperty(prefix + "log", logRange_.isSelected() + "");
      selection.setProperty(prefix + "auto", autoRange_.isSelected() + "");
   }


   /**
    * Create an instance from colour table selection from properties collection.
    * @param selection The selection properties.
    * @param prefix The prefix to the property name.
    * @return the colour table or a default if none found.
    */
   protected ScaledColourTable getColourTable(Properties selection, String prefix){
      String tableP = selection.getProperty(prefix + "table");
      ScaledColourTable retval;
      if(tableP == null){
         retval = new ScaledColourTable();
      }else{
         retval = new ScaledColourTable(tableP);
         // Only an explicit table name is recorded in loaded_; the default table leaves no entry
         // behind.
         loaded_.setProperty(prefix + "table", tableP);
      }
      double min = getDouble(selection, prefix + "min", 0);
      double max = getDouble(selection, prefix + "max", 0);
      boolean auto = getBoolean(selection, prefix + "auto", true);
      boolean log = getBoolean(selection, prefix + "log", false);
      retval.enableDataRange(auto);
      // With auto on, the min and max stored here are assumed to be replaced by the data range
      // once data is applied.
      retval.setRange(min, max, log);
      return retval;
   }


   /**
    * Gets the String for the given name from the given properties. If found
    * the String value is also stored in loaded_ under the given key.
    * @param selection Collection of properties.
    * @param property The property key.
    * @return The String value of such a property, or null if not found.
    */
   protected String getString(Properties selection, String property){
      String retval = selection.getProperty(property);
      if(retval != null) loaded_.setProperty(property, retval);
      return retval;
   }


   /**
    * Gets the path for the given name from the given properties. If found
    * the path value is also stored in loaded_ under the given key. A leading
    * ${mountpoint} in the returned path is replaced with the value of
    * System.getProperty("mountpoint"), and a leading mount point in the
    * stored path is replaced with ${mountpoint}.
    * @param selection Collection of properties.
    * @param property The property key.
    * @return The String value of such a property, or null if not found.
    */
   protected String getPath(Properties selection, String property){
      String retval = selection.getProperty(property);
      String mp = "${mountpoint}";
      if(retval != null){
         String mountpoint = System.getProperty("mountpoint");
         String path = retval;
         if(mountpoint != null){
            // The two rewrites are one-way: the returned path has the placeholder expanded, and
            // the stored path has a literal mount point replaced, so saved settings stay portable.
            // For example, with mountpoint /data, "/data/x" is stored as "${mountpoint}/x".
            if(retval.startsWith(mp)) retval = mountpoint + retval.substring(mp.length());
            if(path.startsWith(mountpoint)) path = mp + path.substring(mountpoint.length());
         }
         loaded_.setProperty(property, path);
      }
      return retval;
   }


   /**
    * Gets the int for the given name from the given properties. If found
    * the int value is also stored in loaded_ under the given key as a string.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The int value of such a property, or default if not found.
    */
   protected int getInt(Properties selection, String property, int deflt){
      int retval = deflt;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         // A malformed value throws NumberFormatException after the raw string has already been
         // recorded in loaded_.
         retval = Integer.parseInt(string);
      }
      return retval;
   }


   /**
    * Gets the boolean for the given name from the given properties. If found
    * the boolean value is also stored in loaded_ under the given key as a string.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The boolean value of such a property, or default if not found.
    */
   protected boolean getBoolean(Properties selection, String property, boolean deflt){
      boolean retval = deflt;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         // Any value other than "true", in any case, reads as false; it does not fall back to the
         // default.
         retval =  "true".equalsIgnoreCase(string);
      }
      return retval;
   }


   /**
    * Gets the double for the given name from the given properties. If found
    * the double value is also stored in loaded_ under the given key as a string.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The double value of such a property, or default if not found.
    */
   protected double getDouble(Properties selection, String property, double deflt){
      double retval = deflt;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         retval =  Double.valueOf(string);
      }
      return retval;
   }


   /**
    * Gets the Color for the given name from the given properties. If found
    * the Color value is also stored in loaded_ under the given key as a string.
    * The hex value is read as RGB; any alpha component is ignored.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The Color value of such a property, or default if not found.
    */
   protected Color getColor(Properties selection, String property, int deflt){
      int retval = deflt;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         // The hex value is read as RGB, so "ff0000" is red; a value with eight hex digits such as
         // "ffff0000" overflows int and throws NumberFormatException.
         retval =  Integer.parseInt(string, 16);
      }
      return new Color(retval);
   }


   /**
    * Gets the Color for the given name from the given properties. If found
    * the Color value is also stored in loaded_ under the given key as a string.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The Color value of such a property, or default if not found.
    */
   protected Color getColor(Properties selection, String property, Color deflt){
      int retval;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         retval =  Integer.parseInt(string, 16);
         return new Color(retval);
      }
      return deflt;
   }


   /**
    * Advance the colour of the component to the next preferred colour on the
    * palette.
    * @param comp The component to set the colour of
    * @param colour the default colour if not set.
    */
   protected void advanceColour(Component comp, Color colour){
      Color cColour = comp.getForeground();
      // Only a component still showing the given default colour is advanced; a colour the user has
      // chosen is kept.
      if(colour != null && !colour.equals(cColour)) return;
      int i = 0;
      // Finds the current colour in the palette; if it is absent, i ends at PALETTE.length and the
      // pre-increment below wraps it to index 1, so the colour becomes red, not blue.
      for(i = 0; i < PALETTE.length && !PALETTE[i].equals(cColour); i++) ;
      // Wraps around: from the last entry, black, the next colour is blue at index 0.
      Color newColour = PALETTE[++i % PALETTE.length];
      comp.setForeground(newColour);
   }


   /**
    * Gets the Symbol for the given name from the given properties. If found
    * the symbol value is also stored in loaded_ under the given key as a string.
    * @param selection Collection of properties.
    * @param property The property key.
    * @param deflt Default value if property does not exist
    * @return The symbol for the given name from the given properties, or the
    * default if none found.
    */
   protected Symbol getSymbol(Properties selection, String property, Symbol deflt){
      Symbol retval = deflt;
      String string = selection.getProperty(property);
      if(string != null){
         loaded_.setProperty(property, string);
         retval =  SampleSymbols.getSymbol(string, deflt);
      }
      return retval;
   }


   /**
    * Method invoked in a separate thread when the user requests loading of
    * configured data set(s). This default implementation iterates through the
    * selected datasets, loading each sequentially and interruptibly into a
    * DataLayer, adding the layer to the region. Will not add the new layer if
    * the provided dataLayer reference is null. The properties must be
    * maintained as a collection of datasets, each having the properties
    * returned by a call to the dataset-identifying property.
    * @param selection The user dataset selection properties.
    */
   protected void loadData(Properties selection){
      try{
         if(selection == null) return;
         final String datasetId = ident_ + ".datasets";
         String datasetsP = selection.getProperty(datasetId);
         if(datasetsP != null){
            try{
               StringTokenizer datasets = new StringTokenizer(datasetsP, ",");
               while(datasets.hasMoreTokens()){
                  // Thread.interrupted clears the flag while testing it; the cancel event (3) is
                  // fired here, and the finally block still fires the done event (2) as well.
                  if(Thread.interrupted()){
                     // remove this thread from the currently active list
                     loadThreads_.remove(Thread.currentThread());
                     fireLoadEvent(new LoadEvent(this, 3));
                     return;
                  }
                  String dataset = datasets.nextToken();
                  final DataLayer newDataLayer = loadDataSet(selection, dataset);
                  if(newDataLayer != null){
                     // Layers are added to the region on the event thread, so the Swing and plot
                     // state is changed only there while loading continues in the background.
                     SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                           addDataLayer(newDataLayer);
                        }
                     });
                  }
               }
            }catch(InterruptedException ie){ 
               // cancelled: nothing more to load
            }catch(RuntimeException rte){
               log_.log(Level.WARNING, "Exception while loading data", rte);
               JComponent message = new Box(BoxLayout.PAGE_AXIS);
               message.add(new JLabel(rte.toString()));
               ByteArrayOutputStream text = new ByteArrayOutputStream();
               rte.printStackTrace(new PrintStream(text));
               JTextArea trace = new JTextArea(text.toString());
               trace.setEditable(false);
               message.add(new JScrollPane(trace));
               // This dialog is shown from the loader thread, not the event thread.
               JOptionPane.showMessageDialog(this, message, "Load error", JOptionPane.ERROR_MESSAGE);
            }catch(OutOfMemoryError oome){
               System.gc();
               log_.log(Level.WARNING, "Out of Memory Error loading data", oome);
               JOptionPane.showMessageDialog(this, "Out of Memory Error loading data", "Out of memory", JOptionPane.ERROR_MESSAGE, null);
            }catch(Error error){
               log_.log(Level.SEVERE, "Error loading data", error);
               JOptionPane.showMessageDialog(this, error.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE, null);
               throw error;
            }
         }
      }finally{
         // remove this thread from the currently active list
         loadThreads_.remove(Thread.currentThread());
         fireLoadEvent(new LoadEvent(this, 2));
         // The cancel button is switched off on the event thread, and only once no other load
         // threads remain.
         SwingUtilities.invokeLater(new Runnable(){
            public void run(){
               if(loadThreads_.size() == 0 && cancelButton_ != null) cancelButton_.setEnabled(false);
            }
         });
      }
   }


   /**
    * Load a named data set into a DataLayer and return it. If the load cannot
    * be performed, null should be returned, though in most cases InterruptedExceptions will be encountered.
    * @param selection The selection properties.
    * @param dataset The dataset name
    * @return The newly loaded data
    * @throws InterruptedException Thrown if interrupt received during load operation 
    */
   protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException{
      DataLayer dlayer = null;
      if(Thread.interrupted()) throw new InterruptedException();
      // Loader threads and the event thread both change trackMap_, so every compound
      // read-then-write on it is done under this lock.
      synchronized(trackMap_){
         // This stores a null layer under the dataset key; any layer already held under that name
         // is taken off the region, so reloading a name replaces its previous layer.
         DataLayer old = trackMap_.put(dataset, dlayer);
         if(null != old) {
        	 // The lookup and the removal share the map lock, so a concurrent removeDataSet cannot
        	 // take out the same old layer twice.
        	 region_.removeDataLayer(old);
         }
      }
      return dlayer;
   }


   /**
    * Add the passed data layer to the region.
    * @param d The data layer to add
    */
   protected void addDataLayer(DataLayer d){
      addDataLayer(d, level_);
   }

   
   /**
    * Add the passed data layer to the region.
    * @param d The data layer to add
    * @param level The level in the data section pane to place this layer.
    */
   protected void addDataLayer(DataLayer d, int level){
      try{
         region_.addDataLayer(d, level);
         // The loader registers as a selection listener so clicks on the layer reach dataSelected;
         // hiding the layer from the table removes this listener again.
         d.addDataSelectionListener(this);
         // Clears the nearest-point cache so the next query searches again and includes the new
         // layer.
         lastPoint_ = null; // invalidate the lastPoint so nearest will be determined if required
         // Assumes the table was built with a TrackMapTableModel; any other model causes a
         // ClassCastException here.
         if(datasetTable_ != null) ((TrackMapTableModel)datasetTable_.getModel()).fireTableDataChanged();
      }catch(PlotException pe){
         log_.log(Level.WARNING, "Problem adding DataLayer " + d, pe);
      }
   }


   /**
    * Add a dataset to list of those loaded. See loadData() for detail.
    * @param name The name of the dataset
    */
   protected void addDataSet(String name){
      String loadedDatasets = loaded_.getProperty(ident_ + ".datasets");
      if(loadedDatasets == null){
         loaded_.setProperty(ident_ + ".datasets", name);
      }else{
         // A name is appended even if it is already present, so adding the same dataset twice
         // lists it twice; hasDataSet can be used to check first.
         loaded_.setProperty(ident_ + ".datasets", loadedDatasets + "," + name);
      }
   }


   /**
    * Add a display component to the presentation pane. If a key is provided,
    * the component added will be placed into the displayMap_ associated with
    * that key, replaceing any existing component for the given key. If
    * displayContainer_ is a JTabbedPane, and a key is provided, then the
    * component is also added to the container as a new tab.
    * @param display The component to add to the display pane.
    * @param key The object reference to use as a key for the display map
    */
   protected void addDisplay(Component display, Object key){
      if(displayContainer_ == null) return;
      if(displayContainer_ instanceof JTabbedPane && key != null){
         ((JTabbedPane)displayContainer_).addTab(key.toString(), display);
      }else{
         displayContainer_.add(display);
      }
      if(key != null){
         // A key that is reused replaces the old component, and the old one is taken out of the
         // container after the new one has been added.
         Component oldDisplay = displayMap_.put(key, display);
         // When the container is a tabbed pane, removing the old component also removes its tab.
         if(oldDisplay != null) displayContainer_.remove(oldDisplay);
      }
   }


   /**
    * Test whether the layer for the given name has already been added without
    * reference to the service. (I.e. search for the name in the loaded
    * properties.)
    * @param name the data set name to test for
    * @return true if this data set is already loaded
    */
   protected boolean hasDataSet(String name){
      if(loaded_ == null) return false;
      String loadedDatasets = loaded_.getProperty(ident_ + ".datasets");
      if(loadedDatasets == null) return false;
      // The dataset list is a comma-joined string, so a match must be the whole value, the first,
      // last or a middle element; this stops "ab" from matching "abc". The middle test uses <= 0,
      // so a match at index 0 counts as absent, but that case is already caught by startsWith.
      if(!loadedDatasets.equals(name) && !loadedDatasets.startsWith(name + ",") && !loadedDatasets.endsWith("," + name) && loadedDatasets.indexOf("," + name + ",") <= 0) return false;
      return true;
   }


   /**
    * Remove the dataset uniquely identified by reference, this also removes
    * the associated name. If the behaviour in your class depends upon the
    * mapping between dataset keys and names, you should override this method
    * to call the two-arged implementation
    * @param dataset The dataset reference to remove.
    */
   protected void removeDataSet(Object dataset){
      if(dataset != null) removeDataSet(dataset, dataset.toString());
   }


   /**
    * Remove the dataset identified by dataset and name. The dataset reference
    * is used as a key into the trackMap_, its value contained being the
    * DataLayer to remove. The name is used in removing the dataset name from
    * the loaded properties. Furthermore, loaded properties associated with
    * this dataset are removed.
    * @param dataset The dataset reference to remove.
    * @param name The dataset name to remove.
    */
   protected void removeDataSet(Object dataset, final String name){
      synchronized(trackMap_){
         final DataLayer dl = trackMap_.get(dataset);
         if(dl != null){
            // The region is changed on the event thread, while the map entry is removed at once
            // under the lock; for a short time the layer may still be drawn after it has left the
            // map.
            SwingUtilities.invokeLater(new Runnable(){
               public void run(){
                  region_.removeDataLayer(dl);
               }
            });
            trackMap_.remove(dataset);
         }
      }
      synchronized(displayMap_){
         Component oldDisplay = displayMap_.remove(dataset);
         if(oldDisplay != null){
            displayContainer_.remove(oldDisplay);
            if(oldDisplay instanceof RemovablePane){
               ((RemovablePane)oldDisplay).setParent(null);
            }
         }
      }
      // The name is taken out of the comma list token by token; if nothing remains, the key is
      // removed entirely so the saved properties do not list an empty dataset set.
      String loadedDatasets = loaded_.getProperty(ident_ + ".datasets");
      if(loadedDatasets == null) return;
      String keep = null;
      StringTokenizer datasets = new StringTokenizer(loadedDatasets, ",");
      while(datasets.hasMoreTokens()){
         String token = datasets.nextToken();
         if(!token.equals(name)){
            if(keep == null){
               keep = token;
            }else{
               keep += "," + token;
            }
         }
      }
      if(keep == null) loaded_.remove(ident_ + ".datasets");
      else loaded_.setProperty(ident_ + ".datasets", keep);
      String prop = null;
      // Properties.remove is called while its key enumeration is being walked; Properties is a
      // Hashtable, whose enumerations do not fail fast, so iteration goes on without an error.
      for(Enumeration<?> e = loaded_.propertyNames(); e.hasMoreElements();){
         prop = e.nextElement().toString();
         // Deletes every per-dataset attribute stored under the prefix identifier.name., for
         // example the symbol, size and colour settings written by the table model.
         if(prop.startsWith(ident_ + "." + name + ".")) loaded_.remove(prop);
      }
   }


   /**
    * Fire a load event to all LoadListeners that have registered interest in
    * LoadEvents with this object.
    * @param le the LoadEvent to pass on.
    */
   protected void fireLoadEvent(LoadEvent le){
      // The listener list stores class and listener in alternating slots; walking backward by two
      // visits listeners from the most recently added, as Swing's own event firing does.
      Object[] listeners = listenerList.getListenerList();
      for(int i = listeners.length - 2; i >= 0; i -= 2){
         if(listeners[i] == LoadListener.class){
            ((LoadListener)listeners[i + 1]).loadChange(le);
         }
      }
   }


   /**
    * Fire a data object to all DataListeners that have registered interest in
    * these events with this object. The default implementation publishes only
    * the nearest point, though descendant classes could choose to publish
    * other objects associated with nearest mouse click.
    * @param data the object to send to listeners.
    */
   protected void fireData(Object data){
      // A click with nothing nearby yields null, which is never published.
      if(data == null) return;
      Object[] listeners = listenerList.getListenerList();
      for(int i = listeners.length - 2; i >= 0; i -= 2){
         if(listeners[i] == DataListener.class){
            ((DataListener)listeners[i + 1]).receive(data);
         }
      }
   }


   /**
    * Get a list of currently selected objects in the dataset table, or if none
    * are selected, all loaded datasets.
    * @return a list of currently selected objects in the dataset table, or if none are selected, all loaded datasets.
    */
   protected Object[] getSelected(){
      // Assumes the dataset table was created; with none selected, every loaded key is returned.
      int[] rows = datasetTable_.getSelectedRows();
      Object[] keys; 
      synchronized(trackMap_){
         keys = trackMap_.keySet().toArray();
      }
      Object[] retval;
      if(rows.length == 0){
         retval = keys;
      }else{
         retval = new Object[rows.length];
         for(int i = 0; i < rows.length; i++){
            retval[i] = keys[rows[i]];
         }
      }
      return retval;
   }


   /**
    * Utility method to ensure the given component does not stretch vertically.
    */
   protected void nostretch(JComponent comp){
      Dimension pref = comp.getPreferredSize();
      Dimension max = comp.getMaximumSize();
      // Keeps the maximum width but caps the height at the preferred height.
      max.height = pref.height;
      comp.setMaximumSize(max);
   }


   /**
    * Set up from the given set of properties, in which the data load component is identified with the given name.
    * @param prop properties containing appropriate initialisation parameters
    * @param name the identifier used to retrieve parameters specific to the data load component
    */
   public void initialise(Properties prop, String name){
      String connName = prop.getProperty(name + ".connection");
      // A null connection is ignored by setConnection, so an unknown name leaves the existing
      // connection in place.
      if(connName != null) setConnection(SelectConnection.getConnection(connName));
      // Changing the identifier changes the prefix of every property key, so it must be set before
      // any datasets are recorded.
      ident_ = prop.getProperty(name + ".identifier", ident_);
      tabName_ = prop.getProperty(name + ".name", name);
      tabTooltip_ = prop.getProperty(name + ".tooltip", tabTooltip_);
      // The current colour is passed as its RGB int; that constructor of Color ignores the alpha
      // bits, so the result is opaque.
      colour_ = getColor(prop, name + ".colour", colour_.getRGB());
      String level = prop.getProperty(name + ".level");
      if(level != null) level_ = Integer.parseInt(level);
   }


   /**
    * Remove and tidy up after all loaded data sets. A reference to
    * the dataset "name" is found in the loaded property under the key indicated by the full
    * class name followed by the string ".datasets". To remove references to a
    * specific dataset, search the set of properties for this key and replace
    * the dataset name with, for example an empty string. If no vestigial
    * references are found, ensure the property is removed otherwise the load
    * properties will describe datasets which aren't actually loaded.
    */
   public void removeAllDatasets(){
      synchronized(trackMap_){
         if(null != region_) {
        	 // Every layer is taken off the region at once, on the calling thread, unlike
        	 // removeDataSet, which defers the removal to the event thread.
        	 for(DataLayer layer: trackMap_.values()) {
         	    region_.removeDataLayer(layer);
         	 }
         }
         trackMap_.clear();
         // Clears every recorded property, not only the dataset list, so a later save writes none
         // of this loader's settings.
         loaded_.clear();
      }
      synchronized(displayMap_){
         for(Component c: displayMap_.values()){
            if(c != null){
               // Assumes displayContainer_ is set whenever displayMap_ holds entries; addDisplay
               // never stores into the map without a container.
               displayContainer_.remove(c);
               if(c instanceof RemovablePane) ((RemovablePane)c).setParent(null);
            }
         }
         displayMap_.clear();
      }
   }


   /**
    * Load the set of datasets configured in the supplied properties.
    * @param selection The dataset selection properties.
    */
   public void load(final Properties selection){
      Thread t = new Thread(new Runnable(){
         public void run(){
            loadData(selection);
         }
      });
      // The thread is registered before it starts, so a cancel pressed straight away will still
      // reach it, and its own removal in finally cannot run before the add.
      loadThreads_.add(t);
      // Event type 1 marks the start of a load; each start is paired with a type 2 when the thread
      // ends.
      fireLoadEvent(new LoadEvent(this, 1));
      if(cancelButton_ != null) cancelButton_.setEnabled(true);
      t.start();
   }


   /**
    * Load a named data set defined by the given properties.
    * @param selection The dataset selection properties.
    * @param dataset The name of the dataset to load.
    */
   public void load(final Properties selection, final String dataset){
      Thread t = new Thread(new Runnable(){
         public void run(){
            try{
               final DataLayer newDataLayer = loadDataSet(selection, dataset);
               if(newDataLayer != null){
                  SwingUtilities.invokeLater(new Runnable(){
                     public void run(){
                        addDataLayer(newDataLayer);
                     }
                  });
               }
            }catch(InterruptedException ie){
               // cancelled: nothing more to load
            }catch(Exception e){
               log_.log(Level.WARNING, "Problem loading data", e);
            }catch(OutOfMemoryError oome){
               System.gc();
               log_.log(Level.WARNING, "Out of Memory Error loading data", oome);
               JOptionPane.showMessageDialog(AbstractDataLoader.this, "Out of Memory Error loading data", "Out of memory", JOptionPane.ERROR_MESSAGE, null);
            }
            // remove this thread from the currently active list
            loadThreads_.remove(Thread.currentThread());
            fireLoadEvent(new LoadEvent(AbstractDataLoader.this, 2));
            SwingUtilities.invokeLater(new Runnable(){
               public void run(){
                  if(loadThreads_.size() == 0 && cancelButton_ != null) cancelButton_.setEnabled(false);
               }
            });
         }
      });
      loadThreads_.add(t);
      fireLoadEvent(new LoadEvent(this, 1));
      // Unlike the multi-dataset load, the button is enabled through invokeLater, so this overload
      // can be called from outside the event thread.
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            if(cancelButton_ != null) cancelButton_.setEnabled(true);
         }
      });
      t.start();
   }


   /**
    * Returns the nearest point to the supplied point.
    * @param point The reference point.
    * @return The nearest point to the supplied point.
    */
   public Object getNearest(Point point){
      // Repeat queries at the same screen point reuse the cached result; adding a layer clears
      // lastPoint_ so new data is taken into account.
      if(point.equals(lastPoint_)) return lastNearest_;
      double min = Double.MAX_VALUE;
      Object near = null;
      int set = -1;
      DataLayer layer = null;
      // The screen point is turned into logical pixels before projection, while the layer searches
      // below take the raw point.
      GeoPoint gpoint = region_.geogFromScreen(Screen.toLogical(point));
      synchronized(trackMap_){
         for(Object op: trackMap_.keySet()){
            DataLayer dlayer = trackMap_.get(op);
            // Layers that are loaded but hidden are skipped, so only visible data can be picked.
            if(dlayer == null || !region_.contains(dlayer)) continue;
            if(dlayer instanceof PolylineDataLayer){
               PolylineDataLayer pdlayer = (PolylineDataLayer)dlayer;
               // The candidate is found in screen space within the given limit, but compared
               // across layers by geographic distance.
               int[] which = pdlayer.findNearestLine(point, 500);
               if(which == null) continue;
               GeoPolyline p = pdlayer.getPolylineByIndex(which);
               if(p == null) continue;
               double dist = p.distanceFromLine(gpoint);
               if(dist < min){
                  min = dist;
                  near = p;
                  // The first index element is kept as the set number, which getNearestSymbol and
                  // getNearestColour use for lookups on the layer.
                  set = which[0];
                  layer = dlayer;
               }
            }else if(dlayer instanceof PointDataLayer){
               PointDataLayer pdlayer = (PointDataLayer)dlayer;
               int[] which = pdlayer.findNearestPoint(point, 500);
               if(which == null) continue;
               GeoPoint p = pdlayer.getPointByIndex(which);
               if(p == null) continue;
               double dist = p.distance(gpoint);
               if(dist < min){
                  min = dist;
                  near = p;
                  set = which[0];
                  layer = dlayer;
               }
            }
         }
      }
      // The cache fields are written without a lock and are read back by getNearestSymbol and
      // getNearestColour right after the call.
      lastPoint_ = point;
      lastNearest_ = near;
      lastSet_ = set;
      lastLayer_ = layer;
      return near;
   }


   /**
    * Returns the Symbol of the item represented by the data at the nearest
    * point to the supplied Point, where the given point is a logical pixel in
    * the plot canvas coordinate system.
    * @param point the point to select nearest symbol of a data layer.
    * @return the nearest data item.
    */
   public Symbol getNearestSymbol(Point point){
      getNearest(point);
      if(lastLayer_ != null){
         if(lastLayer_ instanceof PolylineDataLayer) return ((PolylineDataLayer)lastLayer_).getSymbol(lastSet_);
         if(lastLayer_ instanceof PointDataLayer) return ((PointDataLayer)lastLayer_).getSymbol(lastSet_);
      }
      return null;
   }


   /**
    * Returns the colour of the item represented by the data at the nearest
    * point to the supplied Point, where the given point is a logical pixel in
    * the plot canvas coordinate system.
    * @param point the point to select nearest symbol of a data layer.
    * @return the nearest data item.
    */
   public Color getNearestColour(Point point){
      getNearest(point);
      if(lastLayer_ != null){
         if(lastLayer_ instanceof PolylineDataLayer) return ((PolylineDataLayer)lastLayer_).getColour(lastSet_);
         if(lastLayer_ instanceof PointDataLayer) return ((PointDataLayer)lastLayer_).getColour(lastSet_);
      }
      return null;
   }


   /**
    * Saves the load parameters to the supplied properties collection.
    * @param saveto The properties object to save to.
    */
   public void save(Properties saveto){
      Enumeration<?> properties = loaded_.propertyNames();
      String property;
      while(properties.hasMoreElements()){
         property = properties.nextElement().toString();
         saveto.setProperty(property, loaded_.getProperty(property));
      }
   }


   /**
    * Set the symbol size in pixels for all loaded point and polyline layers.
    * @param symSize the size to set.
    */
   public void setSymbolSize(float symSize){
      synchronized(trackMap_){
         for(DataLayer dlayer: trackMap_.values()){
            if(dlayer == null) continue;
            if(dlayer instanceof PolylineDataLayer){
               ((PolylineDataLayer)dlayer).setSymbolSize(symSize);
            }else if(dlayer instanceof PointDataLayer){
               ((PointDataLayer)dlayer).setSymbolSize(symSize);
            }
         }
      }
   }


   /**
    * Set the geographical region to which data will be added.
    * @param region The geographical region to add data to.
    */
   public void setRegion(ProjectionPlotRegion region){
      region_ = region;
   }


   /**
    * Set the database connection to configure load GUI components.
    * @param conn The database connection
    */
   public void setConnection(Connection conn){
      if(conn != null) conn_ = conn;
   }


   /**
    * Register the passed DataListener with this object for receiving data
    * objects.
    * @param dl The data listener to add.
    */
   public void addDataListener(DataListener dl){
      listenerList.add(DataListener.class, dl);
   }


   /**
    * Deregister the passed DataListener with this object for receiving data
    * objects.
    * @param dl The data listener to remove
    */
   public void removeDataListener(DataListener dl){
      listenerList.remove(DataListener.class, dl);
   }


   /**
    * Register the passed LoadListener with this object for receiving load
    * events.
    * @param ll The load listener to add.
    */
   public void addLoadListener(LoadListener ll){
      listenerList.add(LoadListener.class, ll);
   }


   /**
    * Deregister the passed LoadListener with this object for receiving load
    * events.
    * @param ll The load listener to remove.
    */
   public void removeLoadListener(LoadListener ll){
      listenerList.remove(LoadListener.class, ll);
   }


   /**
    * Returns an editing component for datasets requiring manual clean-up, in
    * the form of a list of loaded datasets with remove and remove-all buttons.
    * @return A suitable component for editing datasets.
    */
   public JComponent getEditor(){
      Box retval = new Box(BoxLayout.Y_AXIS);
      retval.add(new JScrollPane(initDatasetList()));
      JComponent buttonPane = new JPanel(new FlowLayout());
      buttonPane.add(initRemoveDatasetButton());
      buttonPane.add(initRemoveAllButton());
      retval.add(buttonPane);
      return retval;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public Component getLoadPane(){
      return this;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public Component getDisplay(){
      return displayContainer_;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public Component getDisplayPane(){
      Component display = getDisplay();
      if(display == null) return null;
      Box retval = new Box(BoxLayout.PAGE_AXIS);
      retval.add(display);
      retval.add(Box.createGlue());
      return retval;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public Component getMouseDisplay(){
      return null;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public Action getLoadWizard(){
      return null;
   }


   /**
    * @see au.jalrara.marine.dataview.DataLoader
    */
   public JButton getToolBarButton(){
      return null;
   }


   /**
    * Return the tab name for this loader.
    * @return the tab name
    */
   public String getTabName(){
      return tabName_;
   }


   /**
    * Set the tab name for this loader.
    */
   public void setTabName(String tabName){
      tabName_ = tabName;
   }


   /**
    * Return the tab icon for this loader.
    * @return the tab icon
    */
   public Icon getTabIcon(){
      return tabIcon_;
   }


   /**
    * Set the tab icon for this loader.
    * @param tabIcon the icon to use to display as loader tab.
    */
   public void setTabIcon(Icon tabIcon){
      tabIcon_ = tabIcon;
   }


   /**
    * Return the tab tooltip for this loader.
    * @return the tab tooltip
    */
   public String getTabTooltip(){
      return tabTooltip_;
   }


   /**
    * Set the tab tooltip for this loader.
    * @param tabTooltip the label to use as a tooltip for loader tab.
    */
   public void setTabTooltip(String tabTooltip){
      tabTooltip_ = tabTooltip;
   }


   /**
    * Expects bounds for values in latitude and longitude.
    * @param bounds The bounds to set.
    */
   public void setBounds(GeoBounds bounds){
      if(north_ == null) return;
      north_.setValue(bounds.getNorth());
      south_.setValue(bounds.getSouth());
      east_.setValue(bounds.getEast());
      west_.setValue(bounds.getWest());
   }


   /**
    * Implemented to return description including subclass of dataloader.
    */
   @Override
   public String toString(){
      return tabName_ + "   - " + getClass().getName();
   }


   /**
    * @see au.jalrara.dmpl.plot.primitives.DataSelectionListener
    */
   public void dataSelected(DataSelectionEvent dse){
      InputEvent ie = dse.getInputEvent();
      // Only click events are acted on; presses, drags and other input are ignored.
      switch(ie.getID()){
      case MouseEvent.MOUSE_CLICKED:
         if(ie instanceof MouseEvent){
            try{
               MouseEvent me = (MouseEvent)ie;
               Object nearest = getNearest(me.getPoint());
               fireData(nearest);
            }catch(Exception e){
               log_.log(Level.WARNING, "Unexpected error viewing data", e);
            }
         }
         break;
      }
   }


   /**
    * Simple table model for presenting the set of loaded track maps.
    *
    */
   public class TrackMapTableModel extends javax.swing.table.AbstractTableModel {

      /** layer column constant */
      protected static final int LAYER_COL = 0;

      /** show column constant */
      protected static final int SHOW_COL = 1;

      /** Symbol column */
      protected int symbolCol_ = -1;
      
      /** Size column */
      protected int sizeCol_ = -1;
      
      /** Colour column */
      protected int colourCol_ = -1;
      
      /** Zoom column */
      protected int zoomCol_ = -1;
      
      /** number of columns */
      protected int columns_;

      /** Header for layer column */
      protected String header_;


      /**
       * Construct with default layer column header "Layer" and no support for additional
       * columns.
       */
      public TrackMapTableModel(){
         this("Layer");
      }


      /**
       * Construct with the given layer column header and no support for additional columns
       * @param header label to use for table column header
       */
      public TrackMapTableModel(String header){
         this(header, false, false, false);
      }


      /**
       * Construct with the given layer column header and any additional columns.
       * @param header label to use for table column header
       * @param supportSize whether a variable symbol size is supported
       * @deprecated
       */
      @Deprecated
      public TrackMapTableModel(String header, boolean supportSize){
         this(header, false, supportSize, false);
      }


      /**
       * Construct with the given layer column header and any additional columns.
       * @param header label to use for table column header
       * @param supportSymbol whether a variable symbol is supported
       * @param supportSize whether a variable symbol size is supported
       * @param supportColour whether a variable colour is supported
       */
      public TrackMapTableModel(String header, boolean supportSymbol, boolean supportSize, boolean supportColour){
         this(header, supportSymbol, supportSize, supportColour, true);
      }


      /**
       * Construct with the given layer column header and any additional columns.
       * @param header label to use for table column header
       * @param supportSymbol whether a variable symbol is supported
       * @param supportSize whether a variable symbol size is supported
       * @param supportColour whether a variable colour is supported
       * @param supportZoom whether a zoom capability should exist
       */
      public TrackMapTableModel(String header, boolean supportSymbol, boolean supportSize, boolean supportColour, boolean supportZoom){
         header_ = header;
         // Columns 0 and 1 are always layer and show; optional columns then get consecutive
         // indices in a fixed order. For example, with symbol and zoom only, symbol is column 2
         // and zoom is column 3. Unused columns stay -1 and match no real index.
         columns_ = 2; // no additional by default
         if(supportSymbol) symbolCol_ = columns_++;
         if(supportSize) sizeCol_ = columns_++;
         if(supportColour) colourCol_ = columns_++;
         if(supportZoom) zoomCol_ = columns_++;
         trackMap_.addMapChangeListener(new MapChangeListener(){
            public void mapChange(MapChangeEvent mce){
               SwingUtilities.invokeLater(new Runnable(){
                  public void run(){
                     // The whole table is refreshed on each map change, on the event thread,
                     // because rows are derived from sorted key order.
                     fireTableDataChanged();
                  }
               });
            }
         });
      }

      
      /**
       * @see javax.swing.table.TableModel
       */
      public int getRowCount(){
         return trackMap_.size();
      }


      /**
       * @see javax.swing.table.TableModel
       */
      public int getColumnCount(){
         return columns_;
      }


      /**
       * @see javax.swing.table.TableModel
       */
      public String getColumnName(int columnIndex){
         if(columnIndex == LAYER_COL) return header_;
         if(columnIndex == SHOW_COL) return "Show";
         if(columnIndex == symbolCol_) return "Symbol";
         if(columnIndex == sizeCol_) return "Size";
         if(columnIndex == colourCol_) return "Colour";
         if(columnIndex == zoomCol_) return "Zoom";
         return "";
      }


      /**
       * @see javax.swing.table.TableModel
       */
      public Class<?> getColumnClass(int columnIndex){
         if(columnIndex == LAYER_COL) return String.class;
         if(columnIndex == SHOW_COL) return Boolean.class;
         if(columnIndex == symbolCol_) return Symbol.class;
         if(columnIndex == sizeCol_) return Integer.class;
         if(columnIndex == colourCol_) return Color.class;
         if(columnIndex == zoomCol_) return au.jalrara.dmpl.plot.primitives.ComputableExtents.class;
         return String.class;
      }


      /**
       * Only the layer column is not editable.
       * @see javax.swing.table.TableModel
       */
      public boolean isCellEditable(int rowIndex, int columnIndex){
         // Every column past the layer name is editable, including any unnamed extra columns.
         if(columnIndex > LAYER_COL) return true;
         return false;
      }


      /**
       * @see javax.swing.table.TableModel
       */
      public Object getValueAt(int rowIndex, int columnIndex){
         if(columnIndex == LAYER_COL){
            synchronized(trackMap_){
               // The key array is rebuilt on every call, so a cell lookup costs a full copy of the
               // key set; row indices are only meaningful while the map is not changed between the
               // table's row count and this call.
               return trackMap_.keySet().toArray()[rowIndex];
            }
         }
         Object[] layers;
         synchronized(trackMap_){
            // Values come out in the same sorted-key order as keySet, which is what lets the row
            // index pick the layer that matches the layer name in the first column.
            layers = trackMap_.values().toArray();
         }
         // A load or removal on another thread can shrink the map after the table has read its row
         // count, so an out-of-range row yields null rather than an exception.
         if(rowIndex >= layers.length) return null;
         DataLayer layer = (DataLayer)layers[rowIndex];
         if(columnIndex == SHOW_COL){
            return region_.contains(layer);
         }
         if(columnIndex == symbolCol_){
            Symbol symbol = null;
            try{
               if(layer instanceof PolylineDataLayer){
                  symbol =  ((PolylineDataLayer)layer).getSymbol(0);
               }else if(layer instanceof PointDataLayer){
                  symbol =  ((PointDataLayer)layer).getSymbol(0);
               }
            }catch(RuntimeException rte){
               log_.log(Level.WARNING, "Problem determining layer symbol", rte);
            }
            // A layer with no symbol, or one whose lookup fails, is shown as a dot.
            if(symbol == null) symbol = SampleSymbols.DOT;
            return symbol;
         }
         if(columnIndex == sizeCol_){
            // 10 is shown when the layer has no symbol size.
            int size = 10;
            try{
               if(layer instanceof PolylineDataLayer){
                  size = (int)((PolylineDataLayer)layer).getSymbolSize();
               }else if(layer instanceof PointDataLayer){
                  size = (int)((PointDataLayer)layer).getSymbolSize();
               }
            }catch(RuntimeException rte){
               log_.log(Level.WARNING, "Problem determining layer symbol size", rte);
            }
            return size;
         }
         if(columnIndex == colourCol_){
            Color colour = colour_;
            try{
               if(layer instanceof PolylineDataLayer){
                  colour = ((PolylineDataLayer)layer).getColour(0);
               }else if(layer instanceof PointDataLayer){
                  colour = ((PointDataLayer)layer).getColour(0);
               }else if(layer instanceof PolygonDataLayer){
                  colour = ((PolygonDataLayer)layer).getColour(0);
               }
               // A missing colour shows as white; if the lookup throws, the default loader colour
               // is kept.
               if(colour == null) colour = Color.WHITE;
            }catch(RuntimeException rte){
               log_.log(Level.WARNING, "Problem determining layer colour", rte);
            }
            return colour;
         }
         if(columnIndex == zoomCol_){
            return layer;
         }
         return "";
      }


      /**
       * @see javax.swing.table.TableModel
       */
      public void setValueAt(Object value, int rowIndex, int columnIndex){
         if(columnIndex == SHOW_COL && value instanceof Boolean){
            // This path reads the map without holding its lock, so a concurrent load or removal
            // can shift which layer sits at this row.
            DataLayer layer = (DataLayer)trackMap_.values().toArray()[rowIndex];
            if(((Boolean)value).booleanValue()){
               addDataLayer(layer);
            }else{
               region_.removeDataLayer(layer);
               layer.removeDataSelectionListener(AbstractDataLoader.this);
            }
         }
         if(columnIndex == symbolCol_ && value instanceof Symbol){
            Object dlayer = trackMap_.values().toArray()[rowIndex];
            Symbol symbol = (Symbol)value;
            if(dlayer instanceof PolylineDataLayer){
               ((PolylineDataLayer)dlayer).setSymbols(new Symbol[]{symbol});
            }else if(dlayer instanceof PointDataLayer){
               ((PointDataLayer)dlayer).setSymbols(new Symbol[]{symbol});
            }
            // The property key is built as identifier, dataset key, then attribute, which is the
            // same prefix that removeDataSet deletes when the dataset is removed.
            loaded_.setProperty(ident_ + "." + trackMap_.keySet().toArray()[rowIndex] + ".symbol", symbol.toString());
         }
         if(columnIndex == sizeCol_ && value instanceof Number){
            Object dlayer = trackMap_.values().toArray()[rowIndex];
            float size = ((Number)value).floatValue();
            if(dlayer instanceof PolylineDataLayer){
               ((PolylineDataLayer)dlayer).setSymbolSize(size);
            }else if(dlayer instanceof PointDataLayer){
               ((PointDataLayer)dlayer).setSymbolSize(size);
            }
            loaded_.setProperty(ident_ + "." + trackMap_.keySet().toArray()[rowIndex] + ".symbolsize", size + "");
         }
         if(columnIndex == colourCol_ && value instanceof Color){
            Object dlayer = trackMap_.values().toArray()[rowIndex];
            Color colour = (Color)value;
            if(dlayer instanceof PolylineDataLayer){
               ((PolylineDataLayer)dlayer).setColours(new Color[]{colour});
            }else if(dlayer instanceof PointDataLayer){
               ((PointDataLayer)dlayer).setColours(new Color[]{colour});
            }else if(dlayer instanceof PolygonDataLayer){
               ((PolygonDataLayer)dlayer).setColours(new Color[]{colour});
            }
            // The alpha byte is masked off and the value is written in hex, matching what getColor
            // parses; for example, opaque red gives the string "ff0000".
            loaded_.setProperty(ident_ + "." + trackMap_.keySet().toArray()[rowIndex] + ".colour", Integer.toString(colour.getRGB() & 0xffffff, 16));
         }
      }
   }


   /**
    * Simple button to zoom into the extents of a dataset.
    *
    */
   public class ZoomButton extends AbstractCellEditor implements TableCellEditor, TableCellRenderer{

      /** The dataset to zoom into */
      protected ComputableExtents dataLayer_;

      /** Button to use as editor and renderer */
      protected JButton button_;


      /**
       * Constructor.
       */
      public ZoomButton(){
         ImageIcon image = GUIUtilities.getImageIcon("zoom_in.gif", "Zoom");
         button_ = new JButton(image);
         button_.setMargin(new Insets(0, 0, 0, 0));
         button_.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
               zoomPressed();
            }
         });
      }


      /**
       * Method invoked when the user has requested a zoom on the data dataset.
       */
      protected void zoomPressed(){
         if(region_ == null || dataLayer_ == null) return;
         try{
            // Auto-scaling is switched off first so the explicit extents are not replaced at once
            // by an automatic rescale.
            region_.getXPlotAxis().setAutoScaling(false);
            region_.getYPlotAxis().setAutoScaling(false);
         }catch(PropertyVetoException pve){
            log_.log(Level.WARNING, "Unexpected problem scaling region", pve);
         }
         AxisExtent xExtent = dataLayer_.computeXAxisExtent();
         AxisExtent yExtent = dataLayer_.computeYAxisExtent();
         if(xExtent == null || yExtent == null){
            log_.log(Level.WARNING, "Null extent scaling region");
            return;
         }
         // Very small extents in both directions would zoom in too far, so the view is only moved
         // to the lower corner and the scale is left unchanged.
         if(xExtent.getRange() < MIN_ZOOM && yExtent.getRange() < MIN_ZOOM){
            region_.setOrigin(new GeoPoint(xExtent.getLower(), yExtent.getLower()));
         }else{
            region_.fitToExtents(xExtent, yExtent);
         }
      }


      /**
       * @see javax.swing.CellEditor
       */
      public Object getCellEditorValue(){
         return dataLayer_;
      }


      /**
       * @see javax.swing.table.TableCellEditor
       */
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
         if(value instanceof ComputableExtents) dataLayer_ = (ComputableExtents)value;
         return button_;
      }


      /**
       * @see javax.swing.table.TableCellRenderer
       */
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col){
         // Only the renderer's own ZoomButton takes the rendered row's layer; the editor is a
         // separate ZoomButton, so its zoom target stays the edited row.
         if(value instanceof ComputableExtents) dataLayer_ = (ComputableExtents)value;
         return button_;
      }
   }
}
