package au.jalrara.marine.echo.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * TableSorter - a table model that shows the rows of another model sorted by
 * one column. A click on a column header sorts by that column; a second click
 * on the same header reverses the order. The rows are sorted again whenever
 * the wrapped model changes.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
  /** The model whose rows are shown. */
  protected TableModel model_;

  /** Model row shown at each view row. */
  protected Integer[] index_ = new Integer[0];

  /** The column sorted by, or -1 for the model's own order. */
  protected int column_ = -1;

  /** Whether the sort is ascending. */
  protected boolean ascending_ = true;

  /**
   * @param model the model to sort; this sorter listens to its changes.
   */
  public TableSorter(TableModel model)
  {
    model_ = model;
    // The sorter listens from construction, so every model change re-sorts the rows.
    model_.addTableModelListener(this);
    reindex();
  }

  /** Rebuilds the row index from the model and sorts it. */
  protected void reindex()
  {
    int rows = model_.getRowCount();
    index_ = new Integer[rows];
    for (int i = 0; i < rows; i++)
    {
      index_[i] = i;
    }
    // A stored column beyond the model's columns falls back to the model's own order.
    if (column_ >= 0 && column_ < model_.getColumnCount())
    {
      final int col = column_;
      // Arrays.sort on objects is stable, so rows with equal values keep the model's order.
      Arrays.sort(index_, new Comparator<Integer>()
        {
          public int compare(Integer a, Integer b)
          {
            int c = compareValues(model_.getValueAt(a, col), model_.getValueAt(b, col));
            // ascending_ is read at compare time, so it must be set before reindex.
            return ascending_ ? c : -c;
          }
        });
    }
  }

  /**
   * Orders two cell values: nulls first, numbers by value, comparable values
   * of one class by their own order, anything else by its text.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected static int compareValues(Object a, Object b)
  {
    if (a == null || b == null)
    {
      // Nulls sort first: null against a value gives -1, and two nulls give 0.
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    }
    if (a instanceof Number && b instanceof Number)
    {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    // Comparable values are only compared within one class; mixed classes fall back to their text.
    if (a instanceof Comparable && a.getClass() == b.getClass())
    {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareTo(b.toString());
  }

  /**
   * Sorts by a model column.
   * @param column the column; sorting by the current column again reverses the order.
   */
  public void sortByColumn(int column)
  {
    // A new column always starts ascending.
    ascending_ = column == column_ ? !ascending_ : true;
    column_ = column;
    reindex();
    fireTableDataChanged();
  }

  /**
   * Makes clicks on the table's column headers sort by that column.
   */
  public void addMouseListenerToHeaderInTable(final JTable table)
  {
    table.setColumnSelectionAllowed(false);
    final JTableHeader header = table.getTableHeader();
    header.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          int viewColumn = header.columnAtPoint(e.getPoint());
          if (viewColumn >= 0)
          {
            // A view column index differs from the model index once columns are dragged.
            sortByColumn(table.convertColumnIndexToModel(viewColumn));
          }
        }
      });
  }

  public void tableChanged(TableModelEvent e)
  {
    reindex();
    // Any row may move after a sort, so the event covers all rows. A header-row event is passed on
    // so structure changes still reach the table.
    fireTableChanged(new TableModelEvent(this, e.getFirstRow() == TableModelEvent.HEADER_ROW
      ? TableModelEvent.HEADER_ROW : 0, Integer.MAX_VALUE));
  }

  public int getRowCount()
  {
    return index_.length;
  }

  public int getColumnCount()
  {
    return model_.getColumnCount();
  }

  public String getColumnName(int column)
  {
    return model_.getColumnName(column);
  }

  public Class<?> getColumnClass(int column)
  {
    return model_.getColumnClass(column);
  }

  public Object getValueAt(int row, int column)
  {
    // View rows map to model rows through index_; edits go to the model row.
    return model_.getValueAt(index_[row], column);
  }

  public boolean isCellEditable(int row, int column)
  {
    return model_.isCellEditable(index_[row], column);
  }

  public void setValueAt(Object value, int row, int column)
  {
    model_.setValueAt(value, index_[row], column);
  }
}
