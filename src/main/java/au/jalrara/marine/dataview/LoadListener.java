/*
 * Defines the callback that receives a LoadEvent whenever a data loader's load state changes.
 */
package au.jalrara.marine.dataview;

import java.util.EventListener;

public interface LoadListener extends EventListener
  {
  public void loadChange(LoadEvent le);
  }
