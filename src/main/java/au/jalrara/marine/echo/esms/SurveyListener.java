/*
 * Callback fired when a survey is chosen.
 */
package au.jalrara.marine.echo.esms;

import java.util.EventListener;

public interface SurveyListener extends EventListener {
	public void surveySelected(Survey survey);
}
