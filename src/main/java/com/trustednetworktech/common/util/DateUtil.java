package com.trustednetworktech.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * @param date A date.
	 * @param fields The {@link Calendar} fields to clear, such as {@link Calendar#MILLISECOND}.
	 * @return The date with those fields cleared in the default time zone.
	 */
	public static Date clearDateFields(Date date, int... fields) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		for (int field : fields) {
			calendar.set(field, field == Calendar.HOUR_OF_DAY || field == Calendar.HOUR ? 0 : calendar.getActualMinimum(field));
		}
		return calendar.getTime();
	}

	/**
	 * Moves a date so that its wall-clock reading in one zone becomes the same reading in another.
	 *
	 * @param date The date.
	 * @param from The zone of its reading; null for the default zone.
	 * @param to The zone of the result's reading; null for the default zone.
	 * @return The moved date.
	 */
	public static Date convertTimeZone(Date date, TimeZone from, TimeZone to) {
		TimeZone source = from != null ? from : TimeZone.getDefault();
		TimeZone target = to != null ? to : TimeZone.getDefault();
		long time = date.getTime();
		return new Date(time + source.getOffset(time) - target.getOffset(time));
	}
}
