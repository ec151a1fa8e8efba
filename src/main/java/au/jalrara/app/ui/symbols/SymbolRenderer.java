/*
 * Paints list, combo box and table cells with one reused label: each call copies the container's
 * colours and font for the selection state, then show sets a symbol icon and the value's name. The
 * icon is drawn in the label's foreground, so the foreground must be set before show runs; a
 * selected entry thus draws its symbol in the selection colour.
 */
package au.jalrara.app.ui.symbols;

import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a symbol in a list, combo box or table as its icon and name.
 */
public class SymbolRenderer extends JLabel implements ListCellRenderer<Object>, TableCellRenderer
{
    /**
     * Creates a renderer.
     */
    public SymbolRenderer()
    {
        // A label is not opaque by default, so without this the cell backgrounds set below would
        // not be painted.
        setOpaque(true);
    }

    private void show(Object value)
    {
        if (value instanceof Symbol)
        {
            setIcon(new SymbolIcon((Symbol)value, getForeground()));
        }
        else
        {
            // The label is reused, so a non-symbol value must clear the icon left by an earlier
            // cell.
            setIcon(null);
        }
        // A null value shows empty text; a symbol shows its saved name.
        setText(value == null ? "" : value.toString());
    }

    /**
     * Shows a list or combo box entry.
     */
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus)
    {
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setFont(list.getFont());
        setEnabled(list.isEnabled());
        show(value);
        return this;
    }

    /**
     * Shows a table cell.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());
        show(value);
        return this;
    }
}
