package au.jalrara.dmpl.plot.primitives;

/**
 * Thrown when a plot cannot be assembled: a region, axis view or data layer that is null or
 * cannot be added where it was asked to go.
 */
@SuppressWarnings("serial")
public class PlotException extends Exception
{
    /**
     * Create an exception.
     *
     * @param message what went wrong
     */
    public PlotException(String message)
    {
        // Only a message is kept; there is no cause.
        super(message);
    }
}
