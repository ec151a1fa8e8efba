package au.jalrara.marine.echo.esms;

import java.util.EventListener;

/**
 * Listen to changes in cruise selection.
 */
public interface CruiseListener extends EventListener {
	/**
	 * Event occurs when an cruise is selected.
	 * 
	 * @param v
	 *            Newly selected cruise; can be null.
	 */
	public void cruiseSelected(Cruise v);
}
