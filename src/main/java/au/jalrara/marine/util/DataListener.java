package au.jalrara.marine.util;

import java.util.EventListener;

/**
 * DataListener listens for the arrival of data objects
 */
public interface DataListener extends EventListener
{

  /**
   * Called with each arriving data object.
   */
  public void receive(Object data);
}
