/*
 * Modal dialog that browses a database through JDBC DatabaseMetaData and returns a text selection.
 * The constructor fills a schema combo and a list of tables and views, trying the login user's
 * schema first. Changing the schema reloads the tables through schemaChange, and selecting exactly
 * one table lists its columns through tableChange. browse shows the dialog and blocks until OK or
 * Cancel disposes it; it then reads cancel_ and calls getSelection, which joins the chosen tables
 * or columns into comma-separated names. getQuery turns the same choices into a SELECT statement.
 */
package au.jalrara.marine.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SchemaBrowser extends JDialog
{
    protected static Logger log__;

    /**
     * Opens the dialog with no owner frame, passes an empty connection string to SelectConnection,
     * and prints whatever browse returns.
     */
    public static void main(String[] args)
    {
        System.out.println(SchemaBrowser.browse(null, "SchemaBrowser", ""));
    }

    public static String browse(Frame owner, String title, String connection)
    {
        return browse(owner, title, SelectConnection.getConnection(connection));
    }

    /**
     * Returns null when there is no connection, and an empty string on Cancel or when building the
     * dialog throws a SQLException; otherwise it returns the selection text. setVisible blocks
     * here because the dialog is modal.
     */
    public static String browse(Frame owner, String title, Connection conn)
    {
        if (conn == null)
        {
            return null;
        }

        try
        {
            SchemaBrowser browser = new SchemaBrowser(owner, title, conn);
            browser.setVisible(true);
            if (browser.cancel_)
            {
                return "";
            }

            return browser.getSelection();
        }
        catch (SQLException sqle)
        {
            // The logger is created the first time a failure occurs.
            if (log__ == null)
            {
                log__ = Logger.getLogger(SchemaBrowser.class.getName());
            }

            log__.log(Level.WARNING, "Unexpected problem ", sqle);
            return "";
        }
    }

    protected DatabaseMetaData meta_;

    /**
     * Starts true so that closing the window by its frame controls counts as a cancel; only the OK
     * button sets it to false.
     */
    protected boolean cancel_ = true;

    protected JComboBox schema_;

    /**
     * JList allows multiple selection by default, which getSelection relies on to join several
     * tables.
     */
    protected JList tables_, columns_;

    public SchemaBrowser(Frame owner, String title, String connection)
            throws SQLException
    {
        this(owner, title, SelectConnection.getConnection(connection));
    }

    public SchemaBrowser(Frame owner, String title, Connection conn)
            throws SQLException
    {
        super(owner, title, true);

        if (conn == null)
        {
            throw new SQLException("Null connection");
        }

        meta_ = conn.getMetaData();

        Vector<String> schemaNames = new Vector<String>();
        ResultSet schemaResults = meta_.getSchemas();
        while (schemaResults.next())
        {
            schemaNames.add(schemaResults.getString("TABLE_SCHEM"));
        }
        schema_ = new JComboBox(schemaNames);
        // With no schemas reported, an empty entry gives the combo something to select; otherwise
        // getSelectedItem below could return null.
        if (schemaNames.size() == 0)
        {
            schema_.addItem("");
        }
        // Selects the schema named after the login user when one exists, or else an empty entry,
        // since the tables listed then come from every schema.
        schema_.setSelectedItem(meta_.getUserName());
        // A non-editable combo ignores a name that is not in its list, so the first schema stays
        // selected; in that case an empty entry is added and chosen, unless the selected entry is
        // already empty.
        if (!schema_.getSelectedItem().equals(meta_.getUserName())
                && !"".equals(schema_.getSelectedItem()))
        {
            schema_.addItem("");
            schema_.setSelectedItem("");
        }
        schema_.setToolTipText("Select schema to browse");
        // Item events arrive for both the deselected and the newly selected entry, so one change
        // reloads the tables twice.
        schema_.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ae)
            {
                schemaChange();
            }
        });
        Box schemaPane = new Box(BoxLayout.X_AXIS);
        schemaPane.add(new JLabel("Schema: "));
        schemaPane.add(schema_);

        Vector<String> tableNames = new Vector<String>();
        // Lists tables and views in the login user's schema first; isBeforeFirst returns false for
        // an empty result, which triggers a search across all schemas.
        ResultSet tableResults = meta_.getTables(null, meta_.getUserName(),
                null, new String[] { "TABLE", "VIEW" });
        // If the driver cannot answer isBeforeFirst, the user-schema result is kept as it is.
        try
        {
            if (!tableResults.isBeforeFirst())
            {
                tableResults = meta_.getTables(null, null, null, new String[] { "TABLE", "VIEW" });
            }
        }
        catch (SQLException e) {}

        while (tableResults.next())
        {
            tableNames.add(tableResults.getString("TABLE_NAME"));
        }
        tables_ = new JList(tableNames);
        tables_.setToolTipText("Select tables");
        tables_.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                tableChange();
            }
        });

        JComponent tablePane = new JScrollPane(tables_);
        tablePane.setBorder(new TitledBorder("Tables"));

        // Stays empty until exactly one table is selected.
        columns_ = new JList();
        JComponent listPane = new JScrollPane(columns_);
        listPane.setBorder(new TitledBorder("Columns"));

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Clearing cancel_ before dispose lets browse return the selection once setVisible
                // returns.
                cancel_ = false;
                dispose();
            }
        });

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                cancel_ = true;
                dispose();
            }
        });

        JComponent buttonPane = new JPanel(new FlowLayout());
        buttonPane.add(ok);
        buttonPane.add(cancel);

        JComponent dialogPane = new JPanel(new BorderLayout());
        dialogPane.add(schemaPane, BorderLayout.NORTH);
        // Added without a constraint, the split goes into BorderLayout's center, between the
        // schema row and the buttons.
        dialogPane.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePane,
                listPane));
        dialogPane.add(buttonPane, BorderLayout.SOUTH);
        getContentPane().add(dialogPane, BorderLayout.CENTER);

        pack();
    }

    /**
     * Reloads tables and views for the selected schema; under JDBC an empty schema pattern matches
     * only tables without a schema, not every schema. Any SQLException empties the list.
     */
    protected void schemaChange()
    {
        String schema = schema_.getSelectedItem().toString();
        Vector<String> tableNames = new Vector<String>();
        ResultSet tableResults;

        try
        {
            tableResults = meta_.getTables(null, schema, null, new String[] { "TABLE", "VIEW" });
            while (tableResults.next())
            {
                tableNames.add(tableResults.getString("TABLE_NAME"));
            }
            tables_.setListData(tableNames);
        }
        catch (SQLException sqle)
        {
            tables_.setListData(new String[0]);
        }
    }

    /**
     * Lists columns only when exactly one table is selected; zero or several selected tables clear
     * the list.
     */
    protected void tableChange()
    {
        Object[] selection = tables_.getSelectedValues();
        if (selection.length == 1)
        {
            try
            {
                Vector<String> columnNames = new Vector<String>();
                // Looks in the login user's schema first and falls back to a null schema, which
                // matches the table name in any schema.
                ResultSet columnResults = meta_.getColumns(null, meta_
                        .getUserName(), selection[0].toString(), null);
                try
                {
                    if (!columnResults.isBeforeFirst())
                    {
                        columnResults = meta_.getColumns(null, null, selection[0].toString(), null);
                    }
                }
                catch (SQLException e) {}

                while (columnResults.next())
                {
                    // Each entry looks like "DEPTH  [NUMBER]"; getSelection and getQuery cut it at
                    // the first space to recover "DEPTH".
                    columnNames
                            .add(columnResults.getString("COLUMN_NAME") + "  ["
                                    + columnResults.getString("TYPE_NAME")
                                    + "]");
                }
                columns_.setListData(columnNames);
            }
            catch (SQLException sqle)
            {
                columns_.setListData(new String[0]);
            }
        }
        else
        {
            columns_.setListData(new String[0]);
        }
    }

    /**
     * Returns true unless OK was pressed.
     */
    public boolean wasCancelled()
    {
        return cancel_;
    }

    public String getSelection()
    {
        String schema = schema_.getSelectedItem().toString();
        try
        {
            // The schema prefix is dropped for the user's own schema, an empty entry or
            // information_schema (in any case); otherwise a dot is appended, so "NAV" becomes
            // "NAV.".
            if (schema.equals(meta_.getUserName()) || "".equals(schema)
                    || "information_schema".equalsIgnoreCase(schema))
            {
                schema = "";
            }
            else
            {
                schema += ".";
            }
        }
        catch (SQLException sqle)
        {
            schema = "";
        }

        Object[] columnSelection = columns_.getSelectedValues();
        // With columns selected on table BUOY in schema NAV, entries "ID  [INT]" and "LAT
        // [FLOAT]" give "NAV.BUOY.ID, NAV.BUOY.LAT"; the table is the first selected value.
        if (columnSelection.length > 0)
        {
            String table = schema + tables_.getSelectedValue();
            String retval = null;
            for (int i = 0 ; i < columnSelection.length ; i++)
            {
                String column = columnSelection[i].toString();
                // A name with no space is used whole; the type suffix is cut only when a space
                // follows at least one character.
                if (column.indexOf(' ') > 0)
                {
                    column = column.substring(0, column.indexOf(' '));
                }
                if (i == 0)
                {
                    retval = table + '.' + column;
                }
                else
                {
                    retval += ", " + table + '.' + column;
                }
            }
            return retval;
        }

        // With no columns selected, the chosen tables are joined instead: BUOY and LIGHT in NAV
        // give "NAV.BUOY, NAV.LIGHT". No selection at all gives an empty string.
        Object[] tableSelection = tables_.getSelectedValues();
        String retval = "";
        for (int i = 0 ; i < tableSelection.length ; i++)
        {
            if (i == 0)
            {
                retval = schema + tableSelection[0];
            }
            else
            {
                retval += ", " + schema + tableSelection[i];
            }
        }
        return retval;
    }

    public String getQuery()
    {
        String schema = schema_.getSelectedItem().toString();
        try
        {
            // Unlike getSelection, information_schema keeps its prefix here.
            if (schema.equals(meta_.getUserName()) || "".equals(schema))
            {
                schema = "";
            }
            else
            {
                schema += ".";
            }
        }
        catch (SQLException sqle)
        {
            schema = "";
        }

        String retval = "SELECT ";
        String table = schema + tables_.getSelectedValue();
        Object[] columnSelection = columns_.getSelectedValues();
        // Columns ID and LAT on table BUOY give "SELECT BUOY.ID, BUOY.LAT FROM BUOY"; with no
        // columns selected, the result is "SELECT * FROM BUOY".
        if (columnSelection.length > 0)
        {
            for (int i = 0 ; i < columnSelection.length ; ++i)
            {
                String column = columnSelection[i].toString();
                if (column.indexOf(' ') > 0)
                {
                    column = column.substring(0, column.indexOf(' '));
                }
                if (i == 0)
                {
                    retval += table + '.' + column;
                }
                else
                {
                    retval += ", " + table + '.' + column;
                }
            }
            retval += " FROM " + table;
            return retval;
        }

        retval = "SELECT * FROM " + table;
        return retval;
    }
}
