package au.jalrara.marine.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * ColorRenderer - shows a Color table cell as a patch of that colour.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer
{
  /**
   * @param isBordered not used: the patch has no border (every caller passes false)
   */
  public ColorRenderer(boolean isBordered)
  {
    // A JLabel is transparent by default, and then the background set for each cell would never be
    // painted.
    setOpaque(true);
  }

  /**
   * Shows the cell's colour, with its RGB values as the tool tip.
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
  {
    Color colour = (Color) value;
    setBackground(colour);
    if (colour != null)
    {
      setToolTipText("RGB " + colour.getRed() + ", " + colour.getGreen() + ", " + colour.getBlue());
    }
    // This one label is returned for every cell. The table only paints it, so each call sets all
    // it shows.
    return this;
  }
}
