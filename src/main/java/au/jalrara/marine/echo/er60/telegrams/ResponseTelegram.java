/*
 * Marker for telegrams received as replies; it adds no methods.
 */
package au.jalrara.marine.echo.er60.telegrams;

public interface ResponseTelegram extends Telegram {
}
