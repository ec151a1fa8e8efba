/*
 * Maps a time to an x coordinate, here an echogram column.
 */
package au.jalrara.marine.echo.aos;

import java.util.Date;

public interface TimeLine {
    public int getX(Date time);
}
