package au.jalrara.marine.util;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * JTextLine - a single-line text field that does not grow taller than its
 * preferred height, so it keeps its shape in box layouts.
 */
public class JTextLine extends JTextField
{

  /**
   * A field holding some text, a given number of columns wide.
   */
  public JTextLine(String text, int columns)
  {
    super(text, columns);
  }

  /**
   * A field on a shared document, a given number of columns wide.
   */
  public JTextLine(Document doc, String text, int columns)
  {
    super(doc, text, columns);
  }

  /**
   * A field holding some text.
   */
  public JTextLine(String text)
  {
    super(text);
  }

  /**
   * An empty field a given number of columns wide.
   */
  public JTextLine(int columns)
  {
    super(columns);
  }

  /**
   * The maximum size: any width, but only the preferred height.
   */
  public Dimension getMaximumSize()
  {
    Dimension max = super.getMaximumSize();
    // Keeping the inherited width lets the field stretch sideways. Capping the height at the
    // preferred height stops BoxLayout from stretching it vertically.
    return new Dimension(max.width, getPreferredSize().height);
  }
}
