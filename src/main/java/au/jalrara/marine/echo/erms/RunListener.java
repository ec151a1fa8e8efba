package au.jalrara.marine.echo.erms;

import java.util.EventListener;

/**
 *  Interface for listeners that want to be notified when a Run is chosen
 */
 
public interface RunListener
    extends EventListener
	{
	    /**
	     * Respond to a chosen Run
	     *
	     * @param run chosen Run
	     */
  	    public void runSelected(Run run);
	}
