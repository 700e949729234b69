/*
 * Parses ISO-8601-style timestamps by trying four shared patterns in a fixed order, and formats
 * dates with the first pattern. The two patterns ending in Z read the zone offset from the text.
 * The two with a literal 'Z' are set to UTC in the static block. parseDate and parseCalendar share
 * the parsing loop, while toStringSafe and formatIso fall back step by step instead of throwing.
 */
package app.net;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils {

	/**
	 * Order is significant.
	 */
	private static final SimpleDateFormat formats[] = {
			new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("en", "US")),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US")),
			new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("en", "US")),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en", "US")) };

	static {
		// A literal 'Z' carries no zone information, so without this the two patterns would read
		// times in the JVM default zone.
		formats[2].setTimeZone(TimeZone.getTimeZone("UTC"));
		formats[3].setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// Tries each format in turn; the last ParseException is rethrown unchecked.
	public static Calendar parseCalendar(String date) {
		// The array is never empty, so ex is non-null whenever the loop ends without returning.
		ParseException ex = null;

		for (DateFormat format : formats) {
			try {
				Date d = format.parse(date);
				Calendar cal = Calendar.getInstance();

				cal.setTime(d);
				return cal;
			} catch (ParseException e) {
				ex = e;
			}
		}

		// The error comes from the last pattern tried, the literal-'Z' one without millis.
		throw sneakyThrow(ex);
	}

	public static Date parseDate(String date) {
		// Null or empty input returns null instead of throwing.
		if (date == null || date.isEmpty()) {
			return null;
		}

		return parseCalendar(date).getTime();
	}

	/**
	 * Falls back to ISO formatting if toString fails.
	 */
	public static String toStringSafe(Date d) {
		try {
			return d != null ? d.toString() : "null";
		} catch (Throwable e) {
			return formatIso(d);
		}
	}

	/**
	 * Falls back to the current time, then to a fixed epoch string, if formatting fails.
	 */
	public static String formatIso(Date d) {
		if (d == null) {
			return "null";
		}

		try {
			return formats[0].format(d);
		} catch (Throwable ex) {
			Date now = new Date(System.currentTimeMillis());

			try {
				return formats[0].format(now);
			} catch (Throwable e) {
				return "1970-01-01T00:00:00.000-0000";
			}
		}
	}

	/**
	 * The cast is erased at runtime, so a checked exception propagates without a throws clause.
	 * Callers use "throw sneakyThrow(x)" only so the compiler sees the method end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
