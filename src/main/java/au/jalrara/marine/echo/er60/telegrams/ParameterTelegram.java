package au.jalrara.marine.echo.er60.telegrams;

/**
 * Marker interface for parameter telegrams.
 *
 */
public interface ParameterTelegram extends Telegram {

}
