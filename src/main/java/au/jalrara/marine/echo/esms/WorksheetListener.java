/*
 * Callback fired when a class worksheet is chosen.
 */
package au.jalrara.marine.echo.esms;

import java.util.EventListener;

public interface WorksheetListener extends EventListener {
	public void worksheetSelected(ClassWorksheet workshet);
}
