package au.jalrara.marine.echo.er60.telegrams;

/**
 * Marker interface for data telegrams.
 *
 */
public interface DataTelegram extends Telegram {

}
