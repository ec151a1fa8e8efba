package au.jalrara.marine.echo.video;

import java.util.EventListener;

/**
 * A class capable of displaying video scores.
 *
 * @see VideoScore
 */
public interface ScoreDisplay
    extends EventListener
{
    /** Displays the set of scores. */
    public void display(VideoScore s);
}
