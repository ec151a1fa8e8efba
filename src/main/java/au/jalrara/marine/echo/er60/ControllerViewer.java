package au.jalrara.marine.echo.er60;

import javax.swing.JPanel;

/***
 * ControllerViewer
 * 
 ***/
public class ControllerViewer extends JPanel {

  // Instance Data
  /** Controller from which to get sounders */
  protected Controller control_;

}// class ControllerViewer
