package com.selvirio.common.db.partition;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Names, finds and creates the time partitions of a table: {@code <table>_<time zone>_<period start>}.
 * A partition of a table declared {@code partition by range} is attached to it ({@code partition of});
 * of any other table it is a child that inherits it, copies its indexes and checks the constraint column's range.
 */
public class PartitionUtil extends AbstractLoggingObject {

	/**
	 * The length of the period one partition holds.
	 */
	public enum PartitionType {
		HOURLY(Calendar.HOUR_OF_DAY, "yyyyMMddHH"), DAILY(Calendar.DAY_OF_MONTH, "yyyyMMdd"),
		WEEKLY(Calendar.WEEK_OF_YEAR, "yyyyMMdd"), MONTHLY(Calendar.MONTH, "yyyyMM"), YEARLY(Calendar.YEAR, "yyyy");

		private final int field;
		private final String nameFormat;

		PartitionType(int field, String nameFormat) {
			this.field = field;
			this.nameFormat = nameFormat;
		}
	}

	private TemplateFactory templateFactory;

	public TemplateFactory getTemplateFactory() {
		return templateFactory;
	}

	public void setTemplateFactory(TemplateFactory templateFactory) {
		this.templateFactory = templateFactory;
	}

	/**
	 * The cases fall through, so each longer period also clears the fields of every shorter one.
	 * YEARLY ends at January 1, 00:00:00.000, MONTHLY at day 1, 00:00:00.000, and HOURLY clears
	 * only minutes, seconds and milliseconds.
	 */
	private Calendar getPeriodStart(PartitionType type, Date date, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTime(date);
		switch (type) {
		case YEARLY:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			// fall through
		case MONTHLY:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// fall through
		case WEEKLY:
		case DAILY:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			// fall through
		default:
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		// The first day of the week comes from the default locale that Calendar.getInstance picks
		// up. The same date can therefore fall into differently named weekly partitions under
		// different locales.
		if (type == PartitionType.WEEKLY) {
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		}
		return cal;
	}

	/**
	 * This formats in the calendar's own time zone, so partition names and range bounds follow the
	 * requested zone rather than the JVM's.
	 */
	private String format(Calendar cal, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	/**
	 * @return The name of the partition of the table holding the date, in the JVM's time zone.
	 */
	public String getPartitionName(String table, PartitionType type, Date date) {
		return getPartitionName(table, type, date, TimeZone.getDefault());
	}

	/**
	 * @return The name of the partition of the table holding the date, periods starting in the time zone; in lower
	 *         case, as the catalog holds it (the rollup looks partitions up in the database metadata).
	 */
	public String getPartitionName(String table, PartitionType type, Date date, TimeZone timeZone) {
		return (table + "_" + getTimeZoneName(timeZone) + "_"
				+ format(getPeriodStart(type, date, timeZone), type.nameFormat)).toLowerCase();
	}

	/**
	 * @return The time zone's part of a partition name: its short name, with the signs and colon of an offset such as
	 *         GMT+07:00 turned into letters a name can hold (gmtp0700 once in lower case).
	 */
	public String getTimeZoneName(TimeZone timeZone) {
		return timeZone.getDisplayName(false, TimeZone.SHORT).replace("+", "p").replace("-", "m").replace(":", "");
	}

	/**
	 * @return Whether the partition holding the date exists, in the JVM's time zone.
	 */
	public boolean doesPartitionExist(String table, PartitionType type, Date date) {
		return doesPartitionExist(table, type, date, TimeZone.getDefault());
	}

	/**
	 * @return Whether the partition of the table holding the date exists.
	 */
	public boolean doesPartitionExist(String table, PartitionType type, Date date, TimeZone timeZone) {
		// to_regclass yields null rather than an error for an unknown name, so a missing partition
		// reads as false.
		return getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).queryForObject(
				"select to_regclass(?) is not null", Boolean.class, getPartitionName(table, type, date, timeZone));
	}

	/**
	 * Creates the partition holding the date, in the JVM's time zone.
	 */
	public void createPartition(String table, PartitionType type, Date date, String constraintColumn, String additionalSql) {
		createPartition(table, type, date, constraintColumn, additionalSql, TimeZone.getDefault());
	}

	/**
	 * Creates the partition of the table holding the date, then runs the additional SQL with
	 * {@code %%PARTNAME%%} replaced by the partition's name.
	 */
	public void createPartition(String table, PartitionType type, Date date, String constraintColumn, String additionalSql,
			TimeZone timeZone) {
		Calendar start = getPeriodStart(type, date, timeZone);
		// The end is the start plus one period and is exclusive in both forms: "to" in a
		// declarative partition and "<" in the check. A DAILY partition holds 00:00:00 up to, but
		// not including, the next day's 00:00:00.
		Calendar end = (Calendar) start.clone();
		end.add(type.field, 1);
		String name = getPartitionName(table, type, date, timeZone);
		String from = "'" + format(start, "yyyy-MM-dd HH:mm:ss") + "'";
		String to = "'" + format(end, "yyyy-MM-dd HH:mm:ss") + "'";
		JdbcTemplate template = getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD);
		// relkind 'p' marks a table declared partition by range. For a table that does not exist
		// the query returns no row, and queryForObject then throws EmptyResultDataAccessException.
		boolean declarative = Boolean.TRUE.equals(template.queryForObject(
				"select relkind = 'p' from pg_class where oid = to_regclass(?)", Boolean.class, table));
		String sql = declarative
				? "create table if not exists " + name + " partition of " + table + " for values from (" + from + ") to (" + to + ")"
				: "create table if not exists " + name + " (like " + table + " including all, check (" + constraintColumn + " >= "
						+ from + " and " + constraintColumn + " < " + to + ")) inherits (" + table + ")";
		if (additionalSql != null && !additionalSql.isEmpty()) {
			// The additional SQL is appended after a semicolon and sent in the same execute call.
			// "if not exists" makes the create repeatable, but the additional SQL runs again on
			// every call.
			sql += ";" + additionalSql.replace("%%PARTNAME%%", name);
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("Creating partition: {}", sql);
		}
		template.execute(sql);
	}
}
