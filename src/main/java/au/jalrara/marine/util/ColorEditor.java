package au.jalrara.marine.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * ColorEditor - edits a Color table cell: a click on the cell opens a colour
 * chooser, and OK makes the chosen colour the cell's value.
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor
{
  /** The button shown in the cell while editing. */
  protected JButton button_;

  /** The colour being edited. */
  protected Color colour_;

  /** The chooser, made on first use. */
  protected JColorChooser chooser_;

  /** An editor whose chooser opens on a click in the cell. */
  public ColorEditor()
  {
    button_ = new JButton();
    button_.setBorderPainted(false);
    button_.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          choose();
        }
      });
  }

  /** Shows the chooser and ends editing with its result. */
  protected void choose()
  {
    if (chooser_ == null)
    {
      chooser_ = new JColorChooser();
    }
    // The chooser opens on the cell's current colour. It is made once and reused, so it keeps its
    // state between edits.
    chooser_.setColor(colour_);
    // The dialog is modal, so setVisible blocks until it closes. Only OK copies the choice into
    // colour_. Cancel has no listener, so the cell keeps its old colour.
    JDialog dialog = JColorChooser.createDialog(button_, "Pick a colour", true, chooser_,
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          colour_ = chooser_.getColor();
        }
      }, null);
    dialog.setVisible(true);
    // Editing stops however the dialog closed. After a cancel the value handed back is unchanged.
    fireEditingStopped();
  }

  /** @return the colour chosen */
  public Object getCellEditorValue()
  {
    return colour_;
  }

  /** @return the button that opens the chooser, in the cell's colour */
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    // A value that is not a Color fails here with ClassCastException.
    colour_ = (Color) value;
    button_.setBackground(colour_);
    return button_;
  }
}
