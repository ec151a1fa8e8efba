/*
 * Date subclass that converts between Java milliseconds and a day count plus a millisecond time of
 * day counted from EPOCH, and formats itself as GMT text.
 */
package au.jalrara.marine.echo.data.echo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateTime extends Date {

	public static final long MILLI_PER_DAY = 86400000L;
	public static final long EPOCH = 631065600000L;

	public DateTime() {
		super();
	}

	public DateTime(long time) {
		super(time);
	}

	public DateTime(Date time) {
		super(time.getTime());
	}

	/**
	 * Example: days 2 and time 3600000 give EPOCH + 172800000 + 3600000; getDays and getTimeOfDay
	 * then return 2 and 3600000.
	 */
	public DateTime(long days_since_base, long time_of_day) {
		super(days_since_base * MILLI_PER_DAY + time_of_day + EPOCH);
	}

	public int getDays() {
		return (int) ((this.getTime() - EPOCH) / MILLI_PER_DAY);
	}

	public int getTimeOfDay() {
		// EPOCH is an exact multiple of MILLI_PER_DAY, so the remainder does not need it
		// subtracted.
		return (int) (this.getTime() % MILLI_PER_DAY);
	}

	@Override
	public String toString() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return format.format(this);
	}

	public String getDateString() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return format.format(this);
	}

	public String getTimeString() {
		DateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return format.format(this);
	}
}
