package oracle.goldengate.util;

import java.text.Format;
import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import oracle.goldengate.format.DateFormatAdapter;

/**
 * An internal date/time clock that, when created, is set to an arbitrary date.
 * The purpose is to allow tests to run in situations in which real time is
 * incremented. The {@link #getTime()} method will return internal time in the
 * same way a normal clock would return system time. So, if the internal time is
 * advanced a few seconds (by using {@link #setTime(int, int)}, for instance
 * then data lines that have been saved and recalled will have consistent
 * intervals between records, as if a real clock caused the data records to be
 * time stamped. The date/time format used for parsing and formatting by an
 * instance can be modified by using {@link #setDateFormat(java.lang.String)}.
 * You can also construct a new instance with a specified start time using
 * {@link #SettableClock(java.util.Date)}.
 *
 */
public class SettableClock {

    /**
     * Default pattern shared by the static DATE_FORMAT and each instance's dateFormat until
     * setDateFormat replaces it; defaultStartDate must match it or class initialization fails.
     */
    private static final String defaultDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String defaultStartDate = "2008-01-15 12:34:56.000";
    /**
     * Captured once when the class initializes, so every reader sees the same instant, not the
     * current time.
     */
    public static final Date NOW = new Date();
    public static final Date CONSTANT_STARTDATE;

    private static final Format DATE_FORMAT =
        DateFormatAdapter.getInstance(
        DateTimeFormatter.ofPattern(defaultDateFormat));

    static {
        // Must run after DATE_FORMAT is assigned; static initializers run in textual order, so
        // moving this block above DATE_FORMAT would parse with a null format.
        CONSTANT_STARTDATE = SettableClock.defaultParseDate(defaultStartDate);
    }

    /**
     * Each instance owns its own calendar, so advancing one clock never moves another.
     */
    private final Calendar calendar = new GregorianCalendar();
    private Format dateFormat =
        DateFormatAdapter.getInstance(
        DateTimeFormatter.ofPattern(defaultDateFormat));

    public SettableClock() {
        this(CONSTANT_STARTDATE);
    }

    /**
     * Parsed with the default pattern, not this instance's format, because the instance does not
     * exist yet.
     */
    public SettableClock(String date) {
        this(defaultParseDate(date));
    }

    /**
     * Copies only the current instant; the other clock's custom date format is not carried over.
     */
    public SettableClock(SettableClock c) {
        this(c.getTime());
    }

    public SettableClock(Date start) {
        calendar.setTime(start);
    }

    public void setTime(Date d) {
        calendar.setTime(d);
    }

    /**
     * Affects later parseDate, setTime(String) and format calls; the stored time is unchanged.
     */
    public void setDateFormat(String fmt) {
        dateFormat =
            DateFormatAdapter.getInstance(DateTimeFormatter.ofPattern(fmt));
    }

    /**
     * Uses this instance's pattern; a parse failure becomes a ConfigException rather than a
     * checked ParseException.
     */
    public final Date parseDate(String s) {
        try {
            return (Date) dateFormat.parseObject(s);
        } catch (ParseException ex) {
            throw new ConfigException(
                "can't parse date, " + s + ": " + ex.getLocalizedMessage());
        }
    }
    /**
     * Always uses the fixed default pattern, whatever setDateFormat has set on any instance.
     */
    static public Date defaultParseDate(String s) {
        try {
            return (Date) DATE_FORMAT.parseObject(s);
        } catch (ParseException ex) {
            throw new
            ConfigException("can't parse date, "
            + s + ": " + ex.getLocalizedMessage());
        }
    }

    public void setTime(String s) {
        calendar.setTime(parseDate(s));
    }

    /**
     * Despite the name this adds to the time: a field such as Calendar.SECOND with amount 5 moves
     * the clock 5 seconds forward; a negative amount moves it back.
     */
    public Date setTime(int field, int amount) {
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public String format(Date d) {
        return dateFormat.format(d);
    }

    public String getTimeAsStr() {
        return format(getTime());
    }

    public Date getTime() {
        return calendar.getTime();
    }
}
