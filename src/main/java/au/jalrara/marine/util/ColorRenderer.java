package au.jalrara.marine.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * ColorRenderer - shows a Color table cell as a patch of that colour.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer
{
  private final boolean isBordered_;
  private Border selectedBorder_;
  private Border unselectedBorder_;

  /**
   * @param isBordered whether the patch has a border in the table's background
   * (or selection) colour.
   */
  public ColorRenderer(boolean isBordered)
  {
    isBordered_ = isBordered;
    setOpaque(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
  {
    Color colour = (Color) value;
    setBackground(colour);
    if (isBordered_)
    {
      if (isSelected)
      {
        if (selectedBorder_ == null)
        {
          selectedBorder_ = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
        }
        setBorder(selectedBorder_);
      }
      else
      {
        if (unselectedBorder_ == null)
        {
          unselectedBorder_ = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
        }
        setBorder(unselectedBorder_);
      }
    }
    if (colour != null)
    {
      setToolTipText("RGB " + colour.getRed() + ", " + colour.getGreen() + ", " + colour.getBlue());
    }
    return this;
  }
}
