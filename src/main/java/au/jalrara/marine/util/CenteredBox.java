package au.jalrara.marine.util;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * CenteredBox - Provide a horizontal box with the subject in the centre between
 * horizontal glue.
 */
public class CenteredBox extends Box
{
  
  /**
   * Centres the component along the line axis, between two equal glues.
   */
  public CenteredBox(Component comp)
  {
    this(comp, BoxLayout.LINE_AXIS);
  }
  
  public CenteredBox(Component comp, int axis)
  {
   super(axis);
    
    add(Box.createGlue());
    add(comp);
    add(Box.createGlue());
  }

}
