/*
 * Models a sampling station stored in a "stations" table over JDBC, holding its centre position
 * through LatLong, the tow's start and end points, voyage, operation, gear and its catch.
 * getStations runs one query and builds each row with getStation, which also loads the catch
 * through Catch.getCatchs. insert writes through a prepared statement cached per connection in
 * static fields, and create makes the table. Display is a Swing component that displays one
 * station's fields, a sortable catch table and a log-scale bar chart of biomass per functional
 * unit. In memory, missing numbers are held as NaN or -1, and insert turns them back into SQL
 * NULLs.
 */
package au.jalrara.marine.echo.bio;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.BarChartDataLayer;
import au.jalrara.dmpl.plot.primitives.CategoricalAxisView;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataSelectionEvent;
import au.jalrara.dmpl.plot.primitives.DataSelectionListener;
import au.jalrara.dmpl.plot.primitives.IndexSelectionEvent;
import au.jalrara.dmpl.plot.primitives.LogAxisView;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.TransformFunction;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.echo.util.TableSorter;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A sampling point such as the centre of a trawl.
 */

public class Station extends LatLong
{
	/**
	 * Shared by all instances: the connection for which ins__ was last prepared, compared by
	 * identity in getInsert.
	 */
	static protected Connection conn__ = null;
	static protected PreparedStatement ins__ = null;
	protected String name_;
	protected String voyage_;
	/**
	 * Set to -1 when the column is NULL; insert writes a NULL for any negative value.
	 */
	protected int operation_;
	/**
	 * Tow start and end coordinates are NaN when the database value is NULL, and display and
	 * insert test for NaN.
	 */
	protected double slat_;
	protected double slong_;
	protected double elat_;
	protected double elong_;

	protected String gear_;
	/**
	 * Set by getStation to the connection the row was read from.
	 */
	protected Connection conn_;
	/**
	 * Stays null if the catch was never loaded; getFU then returns an empty array.
	 */
	protected Catch[] catch_;

	/**
	 * Reads the current row of rs without advancing it. If the station name or centre position
	 * fails, the stack traces are printed and a partly filled station is still returned. If a
	 * later column fails in the inner block, every field after it keeps its Java default (0, 0.0
	 * or null) rather than the NaN or -1 markers.
	 */
	public static Station getStation(Connection conn, ResultSet rs)
	{
		Station station = new Station();
		station.conn_ = conn;
		try
		{
			station.name_ = rs.getString("station");
			if (rs.wasNull())
			{
				station.name_ = null;
			}
			station.setLatitude(rs.getDouble("clat"));
			station.setLongitude(rs.getDouble("clong"));
			try
			{
				station.voyage_ = rs.getString("voyage");
				if (rs.wasNull())
				{
					station.voyage_ = null;
				}
				station.operation_ = rs.getInt("operation");
				// getInt gives 0 for SQL NULL, so wasNull is the only way to tell a missing
				// operation from operation 0.
				if (rs.wasNull())
				{
					station.operation_ = -1;
				}
				station.slong_ = rs.getDouble("slong");
				// getDouble gives 0.0 for NULL, which is a valid coordinate, so NULL is mapped to
				// NaN instead.
				if (rs.wasNull())
				{
					station.slong_ = Double.NaN;
				}
				station.slat_ = rs.getDouble("slat");
				if (rs.wasNull())
				{
					station.slat_ = Double.NaN;
				}
				station.elong_ = rs.getDouble("elong");
				if (rs.wasNull())
				{
					station.elong_ = Double.NaN;
				}
				station.elat_ = rs.getDouble("elat");
				if (rs.wasNull())
				{
					station.elat_ = Double.NaN;
				}
				station.gear_ = rs.getString("gear");
				if (rs.wasNull())
				{
					station.gear_ = null;
				}
				// Loads this station's catch with the same connection, so each station read here
				// also reads its catch.
				station.catch_ = Catch.getCatchs(conn, station);
			}
			catch (SQLException e)
			{
				SQLException sqle = e;
				// Errors among the optional columns are reported only at verbosity above 2;
				// otherwise they are silently dropped.
				if (Config.verbosity > 2)
				{
					for (; sqle != null; sqle = sqle.getNextException())
					{
						sqle.printStackTrace();
					}
				}
			}
		}
		catch (SQLException e)
		{
			// Walks the chained exceptions so that each driver error in the chain is printed.
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			{
				sqle.printStackTrace();
			}
		}
		return station;
	}

	/**
	 * Loads every row of the stations table. Any SQL error gives null rather than a partial
	 * list.
	 */
	public static Station[] getStations(Connection conn)
	{
		Statement query;
		ResultSet rs;

		String q;
		try
		{
			if (conn == null)
			{
				// No database, nothing to load.
				return new Station[0];
			}
			query = conn.createStatement();
			q = "select * from stations";
			rs = query.executeQuery(q);
			Collection<Station> stations = new Vector<Station>();
			// Each row goes through getStation, which also fetches that station's catch before the
			// next row is read.
			while (rs.next())
			{
				Station station = Station.getStation(conn, rs);
				stations.add(station);
			}
			rs.close();
			query.close();
			return stations.toArray(new Station[0]);
		}
		catch (SQLException e)
		{
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			{
				sqle.printStackTrace();
			}
		}
		return null;
	}

	/** Insert statement, prepared once per connection. */
	protected static PreparedStatement getInsert(Connection conn) throws SQLException
	{
		// A different connection object closes the old statement and prepares a new one; the same
		// connection reuses the cached statement.
		if (conn != conn__)
		{
			if (ins__ != null)
			{
				ins__.close();
			}
			// The column order here fixes the parameter indexes 1 to 10 that insert sets.
			ins__ = conn.prepareStatement("insert into stations (station, voyage, operation, clat, clong, slat, slong, elat, elong, gear ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			conn__ = conn;
		}
		return ins__;
	}

	/**
	 * Instances come from getStation, which fills the fields straight from a result row.
	 */
	protected Station()
	{
	}

	/** Functional unit breakdown. */
	public double[] getFU()
	{
		// With no catch the result is empty rather than a zero for every FU, so Display then fills
		// no FU fields and plots no bars.
		if (catch_ == null)
		{
			return new double[0];
		}
		// One slot per FU.SEQ entry, summing the biomass of each catch whose getFud equals that
		// entry. For example, catches of 2 and 3 in FU.SEQ[0] give 5 in slot 0, and a catch
		// matching no entry adds nothing.
		double[] retval = new double[FU.SEQ.length];
		for (int i = 0; i < catch_.length; i++)
		{
			for (int j = 0; j < FU.SEQ.length; j++)
			{
				if (FU.SEQ[j].equals(catch_[i].getFud()))
				{
					retval[j] += catch_[i].getBiomass();
				}
			}
		}
		return retval;
	}

	/** Gear. **/
	public String getGear()
	{
		return gear_;
	}

	/** Line representation of the tow path. */
	public GeoPolyline getLine()
	{
		// Longitude comes before latitude, and either end may be NaN if the tow ends were NULL.
		return new GeoPolyline(slong_, slat_, elong_, elat_);
	}

	/** Name of the station. */
	public String toString()
	{
		// Null when the station column was NULL.
		return name_;
	}

	/** Display panel for this station. */
	public Component getDisplay()
	{
		return new Display(this);
	}

	/** Writes this station to the stations table; missing values are stored as NULL. */
	public void insert(Connection conn)
	{
		if (conn == null)
		{
			return;
		}
		try
		{
			PreparedStatement ins = getInsert(conn);
			if (name_ != null)
			{
				ins.setString(1, name_);
			}
			else
			{
				ins.setNull(1, Types.VARCHAR);
			}
			if (voyage_ != null)
			{
				ins.setString(2, voyage_);
			}
			else
			{
				ins.setNull(2, Types.VARCHAR);
			}
			// Operation 0 is written as 0 here, although Display shows it as blank.
			if (operation_ >= 0)
			{
				ins.setInt(3, operation_);
			}
			else
			{
				ins.setNull(3, Types.NUMERIC);
			}
			// The centre position is always written as a number, with no NULL mapping.
			ins.setDouble(4, getLatitude());
			ins.setDouble(5, getLongitude());
			if (Double.isNaN(slat_))
			{
				ins.setNull(6, Types.DOUBLE);
			}
			else
			{
				ins.setDouble(6, slat_);
			}
			if (Double.isNaN(slong_))
			{
				ins.setNull(7, Types.DOUBLE);
			}
			else
			{
				ins.setDouble(7, slong_);
			}
			if (Double.isNaN(elat_))
			{
				ins.setNull(8, Types.DOUBLE);
			}
			else
			{
				ins.setDouble(8, elat_);
			}
			if (Double.isNaN(elong_))
			{
				ins.setNull(9, Types.DOUBLE);
			}
			else
			{
				ins.setDouble(9, elong_);
			}
			if (gear_ != null)
			{
				ins.setString(10, gear_);
			}
			else
			{
				ins.setNull(10, Types.VARCHAR);
			}
			// A row count other than 1 is only logged; nothing is thrown or retried.
			if (ins.executeUpdate() != 1)
			{
				System.err.println("Station.insert executeUpdate did not return 1");
			}
		}
		catch (SQLException e)
		{
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			{
				sqle.printStackTrace();
			}
		}
	}

	/** Creates the stations table, using a text table for HSQLDB. */
	public static void create(Connection conn)
	{
		if (conn == null)
		{
			return;
		}
		String create = "CREATE TABLE STATIONS (station              varchar2(10),voyage              varchar2(6),OPERATION INTEGER,CLONG DOUBLE,CLAT DOUBLE,SLONG DOUBLE,SLAT DOUBLE,ELONG DOUBLE,ELAT DOUBLE,GEAR VARCHAR2(4))";
		// The driver is chosen by comparing the text from Class.toString, which has the form
		// "class" plus the fully qualified name.
		String connClass = conn.getClass().toString();
		Statement cr = null;
		try
		{
			cr = conn.createStatement();
			if (connClass.equals("class org.hsqldb.jdbcConnection"))
			{
				// For HSQLDB the table is a text table stored in stations.csv, set by the
				// following statement.
				create = "CREATE TEXT TABLE  STATIONS(STATION VARCHAR,VOYAGE VARCHAR,OPERATION INTEGER,CLONG DOUBLE,CLAT DOUBLE,SLONG DOUBLE,SLAT DOUBLE,ELONG DOUBLE,ELAT DOUBLE,GEAR VARCHAR)";
				cr.executeUpdate(create);
				cr.executeUpdate("set table stations source \"stations.csv\" ");
			}
			else if (connClass.equals("class com.oracle.Connection"))
			{
				cr.executeUpdate(create);
			}
			else
			{
				// An unknown driver still gets the generic statement, after a warning.
				System.err.println("Unrecognised Connection in Station.create(): " + connClass);
				cr.executeUpdate(create);
			}
			cr.close();
		}
		catch (SQLException e)
		{
			// On failure the statement text is printed next to the errors so the statement that
			// failed can be seen.
			System.err.println(create);
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			{
				sqle.printStackTrace();
			}
			if (cr != null)
			{
				try
				{
					// Closed here as well, because an exception skips the close in the try block.
					cr.close();
				}
				catch (SQLException e1)
				{
					for (SQLException sqle = e1; sqle != null; sqle = sqle.getNextException())
					{
						sqle.printStackTrace();
					}
				}
			}
		}
	}

	/** Display panel for Stations. */
	public static class Display extends JComponent implements DataListener,
			DataSelectionListener
	{
		/** Displayed station. */
		protected Station displayed_;

		/** Panels for the station data. */
		protected JPanel dataLabelPane_ = new JPanel(new GridLayout(0, 1));
		/**
		 * Labels and values go into two one-column grids, so a row lines up only if both panes get
		 * one component per row in the same order.
		 */
		protected JPanel dataValuePane_ = new JPanel(new GridLayout(0, 1));

		/** Table model for the station's catch. */
		protected Catch.CatchTableModel catchTable_;
		/**
		 * Bar layer with one series per FU colour, each holding a single value.
		 */
		protected BarChartDataLayer displayPlotData_;
		protected PlotAxis yAxis_;
		protected LogAxisView yAxisView_;
		protected CategoricalAxisView xAxisView_;
		/**
		 * Breakdown of the station shown last; null until display has run, which makes
		 * dataSelected do nothing.
		 */
		protected double[] fu_;

		/** Display areas for the station data. */
		protected JTextField nameField_ = new JTextField(" ");
		protected JTextField latitudeField_;
		protected JTextField longitudeField_;
		protected JTextField voyageField_;
		protected JTextField operationField_;
		protected JTextField gearField_;
		protected JTextField slatField_;
		protected JTextField slongField_;
		protected JTextField elatField_;
		protected JTextField elongField_;

		/**
		 * One read-only field per FU colour, tinted with that colour.
		 */
		protected JTextField[] fuField_;

		/**
		 * Builds the empty layout first, then fills it from station.
		 */
		public Display(Station station)
		{
			this();
			display(station);
		}

		/**
		 * Builds every widget with blank text; nothing is filled in until display is called.
		 */
		public Display()
		{
			nameField_.setEditable(false);
			nameField_.setToolTipText("Station name");
			latitudeField_ = new JTextField(" ");
			latitudeField_.setEditable(false);
			latitudeField_.setToolTipText("Latitude");
			longitudeField_ = new JTextField(" ");
			longitudeField_.setEditable(false);
			longitudeField_.setToolTipText("Longitude");
			voyageField_ = new JTextField(" ");
			voyageField_.setEditable(false);
			voyageField_.setToolTipText("Voyage");
			operationField_ = new JTextField(" ");
			operationField_.setEditable(false);
			operationField_.setToolTipText("Operation ID");
			gearField_ = new JTextField(" ");
			gearField_.setEditable(false);
			gearField_.setToolTipText("Gear code");
			slatField_ = new JTextField(" ");
			slatField_.setEditable(false);
			slatField_.setToolTipText("Start latitude");
			slongField_ = new JTextField(" ");
			slongField_.setEditable(false);
			slongField_.setToolTipText("Start longitude");
			elatField_ = new JTextField(" ");
			elatField_.setEditable(false);
			elatField_.setToolTipText("End latitude");
			elongField_ = new JTextField(" ");
			elongField_.setEditable(false);
			elongField_.setToolTipText("End longitude");

			// Start and end each take two rows, latitude then longitude, with a blank label on the
			// second row.
			dataLabelPane_.add(new JLabel("Station: "));
			dataValuePane_.add(nameField_);
			dataLabelPane_.add(new JLabel("Latitude: "));
			dataValuePane_.add(latitudeField_);
			dataLabelPane_.add(new JLabel("Longitude: "));
			dataValuePane_.add(longitudeField_);
			dataLabelPane_.add(new JLabel("Voyage: "));
			dataValuePane_.add(voyageField_);
			dataLabelPane_.add(new JLabel("Op: "));
			dataValuePane_.add(operationField_);
			dataLabelPane_.add(new JLabel("Gear: "));
			dataValuePane_.add(gearField_);
			dataLabelPane_.add(new JLabel("Start: "));
			dataValuePane_.add(slatField_);
			dataLabelPane_.add(new JLabel(" "));
			dataValuePane_.add(slongField_);
			dataLabelPane_.add(new JLabel("End: "));
			dataValuePane_.add(elatField_);
			dataLabelPane_.add(new JLabel(" "));
			dataValuePane_.add(elongField_);
			Box fieldBox = new Box(BoxLayout.X_AXIS);
			fieldBox.add(dataLabelPane_);
			fieldBox.add(dataValuePane_);
			catchTable_ = new Catch.CatchTableModel();
			TableSorter sorter = new TableSorter(catchTable_);
			final JTable catchTable = new JTable(sorter);
			sorter.addMouseListenerToHeaderInTable(catchTable);
			DefaultTableCellRenderer caabRenderer = new DefaultTableCellRenderer();
			caabRenderer.setToolTipText("Code for Australian Aquatic Biota");
			// Columns are found by the model's names at indexes 0 to 3. The code column width is
			// sized to an eight-character label.
			TableColumn caab = catchTable
					.getColumn(catchTable_.getColumnName(0));
			caab.setCellRenderer(caabRenderer);
			caab.setPreferredWidth((new JLabel("12345678")).getPreferredSize().width);

			DefaultTableCellRenderer speciesRenderer = new Species.SpeciesTableCellRenderer();
			speciesRenderer.setToolTipText("Species, click for details");
			TableColumn species = catchTable.getColumn(catchTable_
					.getColumnName(1));
			species.setCellRenderer(speciesRenderer);
			TableColumn fu = catchTable
					.getColumn(catchTable_.getColumnName(2));
			DefaultTableCellRenderer fuRenderer = new FU.FUTableCellRenderer(fu);
			fuRenderer.setToolTipText("Functional Unit, click for details");
			fu.setCellRenderer(fuRenderer);
			fu.setPreferredWidth((new JLabel("FU")).getPreferredSize().width);
			DefaultTableCellRenderer biomassRenderer = new DefaultTableCellRenderer();
			biomassRenderer.setToolTipText("Biomass (g/m2)");
			TableColumn biomass = catchTable.getColumn(catchTable_
					.getColumnName(3));
			biomass.setCellRenderer(biomassRenderer);
			catchTable.addMouseListener(new MouseAdapter()
			{
				// A click in column 1 opens the species detail and a click in column 2 opens the
				// FU detail, each in a new frame that is disposed when closed. Other columns and
				// clicks outside any row are ignored.
				public void mouseClicked(MouseEvent me)
				{
					int row = catchTable.rowAtPoint(me.getPoint());
					if (row >= 0)
					{
						int col = catchTable.columnAtPoint(me.getPoint());
						if (col == 1)
						{
							Object o = catchTable.getValueAt(row, col);
							if (o instanceof Species)
							{
								Component display = ((Species) o).getDisplay();
								JFrame frame = new JFrame("Species " + o);
								frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
								frame.getContentPane().add(display);
								frame.pack();
								frame.setVisible(true);
							}
						}
						else if (col == 2)
						{
							Object o = catchTable.getValueAt(row, col);
							if (o instanceof FU)
							{
								Component display = ((FU) o).getDisplay();
								JFrame frame = new JFrame("Function Unit " + o);
								frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
								frame.getContentPane().add(display);
								frame.pack();
								frame.setVisible(true);
							}
						}
					}
				}
			});

			// One category axis running from 0 to 1 with a single blank label, against a log10
			// biomass axis that starts at 1 to 100.
			PlotPanel displayPlot = new PlotPanel();
			PlotAxis xaxis = new PlotAxis(0, 1);
			yAxis_ = new PlotAxis(1, 100, false);
			yAxis_.setTransformFunction(TransformFunction.LOG10);
			xAxisView_ = new CategoricalAxisView(displayPlot, xaxis,
					2, 3);
			yAxisView_ = new LogAxisView(displayPlot, yAxis_,
					3, 1);
			xAxisView_.setCategoryLabels(new String[]
			{
				" "
			});
			xAxisView_.setTitle("FU2");
			yAxisView_.setTitle("Biomass");
			yAxisView_.setUnits("g/m2");
			try
			{
				// With auto interval off, the range comes only from setAxisExtent in display.
				yAxisView_.setMajorStep(1);
				yAxisView_.setMinorBins(10);
				yAxisView_.setAutoInterval(false);
			}
			catch (PropertyVetoException pve)
			{
				pve.printStackTrace();
			}
			xAxisView_.setTickVisible(false);
			PlotRegion pr = new PlotRegion(xaxis, yAxis_);
			// Starts as FU.COLOUR.length series of one zero each until display supplies data.
			displayPlotData_ = new BarChartDataLayer(new double[FU.COLOUR.length][1],
					FU.COLOUR, null, xaxis);
			displayPlotData_.addDataSelectionListener(this);
			try
			{
				displayPlot.addPlotRegion(pr);
				pr.addDataLayer(displayPlotData_);
				displayPlot
						.addPlotAxisView(xAxisView_, 2);
				displayPlot.addPlotAxisView(yAxisView_, 0);
			}
			catch (PlotException pe)
			{
				pe.printStackTrace();
			}

			JScrollPane catchPane = new JScrollPane(catchTable);
			JSplitPane centerPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					catchPane, displayPlot);
			// The catch table gets 70% of any extra height and the plot gets the rest.
			centerPane.setResizeWeight(0.7);
			// Two rows, with as many columns as the FU fields need.
			JPanel fuPanel = new JPanel(new GridLayout(2, 0));
			fuField_ = new JTextField[FU.COLOUR.length];
			for (int i = 0; i < fuField_.length; i++)
			{
				fuField_[i] = new JTextField(" ");
				fuField_[i].setBackground(FU.COLOUR[i]);
				fuField_[i].setEditable(false);
				fuPanel.add(fuField_[i]);
			}

			this.setLayout(new BorderLayout());
			this.add(fieldBox, BorderLayout.NORTH);
			this.add(centerPane, BorderLayout.CENTER);
			this.add(fuPanel, BorderLayout.SOUTH);
		}

		public void display(Station station)
		{
			// A null station is ignored. The same instance is also ignored, so a station whose
			// data changed is not redrawn by passing it again.
			if (station == null)
			{
				return;
			}
			if (displayed_ == station)
			{
				return;
			}
			displayed_ = station;
			NumberFormat latFormat = NumberFormat.getInstance();
			latFormat.setMaximumFractionDigits(6);

			// A null name leaves the previous station's name in the field.
			if (station.name_ != null)
			{
				nameField_.setText(station.name_);
			}
			latitudeField_.setText(latFormat.format(station.getLatitude()));
			longitudeField_.setText(latFormat.format(station.getLongitude()));
			if (station.voyage_ == null)
			{
				voyageField_.setText(" ");
			}
			else
			{
				voyageField_.setText(station.voyage_);
			}
			// Only positive operations are shown; 0 and the -1 marker both show as blank.
			if (station.operation_ > 0)
			{
				operationField_.setText("" + station.operation_);
			}
			else
			{
				operationField_.setText(" ");
			}
			if (station.gear_ == null)
			{
				gearField_.setText(" ");
			}
			else
			{
				gearField_.setText(station.gear_);
			}
			if (Double.isNaN(station.slat_))
			{
				slatField_.setText(" ");
			}
			else
			{
				slatField_.setText(latFormat.format(station.slat_));
			}
			if (Double.isNaN(station.slong_))
			{
				slongField_.setText(" ");
			}
			else
			{
				slongField_.setText(latFormat.format(station.slong_));
			}
			if (Double.isNaN(station.elat_))
			{
				elatField_.setText(" ");
			}
			else
			{
				elatField_.setText(latFormat.format(station.elat_));
			}
			if (Double.isNaN(station.elong_))
			{
				elongField_.setText(" ");
			}
			else
			{
				elongField_.setText(latFormat.format(station.elong_));
			}

			catchTable_.setData(station.catch_);
			fu_ = station.getFU();
			// Assumes fu_ has no more entries than fuField_ and FU.FU2, because the loop indexes
			// all three by i.
			double[][] plotData = new double[fu_.length][1];
			// max is the largest value and min the smallest positive one, since a log axis cannot
			// show zero.
			double min = Double.MAX_VALUE;
			double max = 0;
			for (int i = 0; i < fu_.length; i++)
			{
				fuField_[i].setText("" + fu_[i]);
				fuField_[i].setToolTipText(FU.FU2[i].getID() + ": " + fu_[i]);
				fuField_[i].setCaretPosition(0);
				plotData[i][0] = fu_[i];
				if (fu_[i] > max)
				{
					max = fu_[i];
				}
				if (fu_[i] < min && fu_[i] > 0)
				{
					min = fu_[i];
				}
			}
			// No positive biomass, including the empty array from a station with no catch, falls
			// back to the range 1 to 100.
			if (max == 0)
			{
				min = 1.0;
				max = 100.0;
			}
			// Subtracting 101 before truncating toward zero and adding 100 back gives the power of
			// ten just below min. For example, 3.5 becomes 1 and 0.05 becomes 0.01, while an exact
			// 10 drops a whole decade to 1, and the fallback 1 becomes 0.1.
			int minl = (int) (Math.log(min) / Math.log(10) - 101.) + 100;
			min = Math.pow(10, minl);
			// maxl is the decade above max, and the top is then 2 times the decade below when that
			// covers max. For example, 150 gives 200, but 350 gives 1000.
			int maxl = (int) (Math.log(max) / Math.log(10) - 100.) + 100;
			if (2 * Math.pow(10, maxl - 1) > max)
			{
				max = 2 * Math.pow(10, maxl - 1);
			}
			else
			{
				max = Math.pow(10, maxl);
			}
			try
			{
				yAxis_.setAxisExtent(min, max);
			}
			catch (PropertyVetoException pve)
			{
				pve.printStackTrace();
			}
			// Clears any value label that an earlier bar click put on the x axis.
			xAxisView_.setCategoryLabels(new String[]
			{
				" "
			});
			displayPlotData_.setData(plotData);
		}

		public void receive(Object o)
		{
			// Any other kind of object passed to receive is ignored.
			if (o instanceof Station)
			{
				display((Station) o);
			}
		}

		/** Tooltips, breakdown. */
		public void dataSelected(DataSelectionEvent dse)
		{
			// Does nothing before the first station is shown, since there is no breakdown to
			// report.
			if (fu_ == null)
			{
				return;
			}
			DataLayerInterface source = dse.getDataLayer();
			if (source instanceof BarChartDataLayer
					&& dse instanceof IndexSelectionEvent)
			{
				int[][] index = ((IndexSelectionEvent) dse).getIndices();
				if (index == null || index.length < 1)
				{
					return;
				}
				// The second element of the first selected index pair is used as the FU position
				// in both FU.FU2 and fu_.
				int[] which = index[0];
				String value = FU.FU2[which[1]].getID() + ": " + fu_[which[1]];
				InputEvent ie = dse.getInputEvent();
				// A click writes the value under the x axis and a mouse move sets it as the plot's
				// tooltip; other events change nothing.
				switch (ie.getID())
				{
				case MouseEvent.MOUSE_CLICKED:
					xAxisView_.setCategoryLabels(new String[]
					{
						value
					});
					xAxisView_.repaint();
					break;
				case MouseEvent.MOUSE_MOVED:
					Component c = source.getPlotRegion().getDrawingComponent();
					if (c instanceof JComponent)
					{
						((JComponent) c).setToolTipText(value);
					}
					break;
				default:
					break;
				}
			}
		}
	}

};
