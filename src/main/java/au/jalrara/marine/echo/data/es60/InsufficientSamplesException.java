/*
 * Separate ArrayIndexOutOfBoundsException subtype that callers can catch on its own.
 */
package au.jalrara.marine.echo.data.es60;

public class InsufficientSamplesException extends ArrayIndexOutOfBoundsException {
	private static final long serialVersionUID = 1;
}
