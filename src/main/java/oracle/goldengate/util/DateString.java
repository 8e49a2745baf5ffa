package oracle.goldengate.util;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 *
 * A DateString provides Serializable access to the formatted date value represented by an
 * instance of Instant.
 * <p>
 * The default formatter pattern is "yyyy-MM-dd HH:mm:ss.SSSSSS" whose output can be customized
 * using a {@link DateTimeFormatter} instance.
 *
 */
public class DateString implements Serializable {
    /**
     * The pattern keeps six fractional digits, so an Instant with nanosecond precision is
     * truncated to microseconds in the default output.
     */
    private static final String DEFAULT_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    /** Pattern for formatting a timestamp into a string in the system default timezone. */
    private static final DateTimeFormatter DEFAULT_FORMATTER =
            DateTimeFormatter.ofPattern(
                    DEFAULT_FORMAT_PATTERN).withZone(ZoneId.systemDefault());

    /** Pattern for formatting a timestamp into a string in the canonical UTC timezone. */
    private static final DateTimeFormatter DEFAULT_FORMATTER_UTC =
            DateTimeFormatter.ofPattern(
                    DEFAULT_FORMAT_PATTERN).withZone(ZoneId.of("Z"));

    /** Pattern for formatting a timestamp into a String.  ZonedDateTime objects also
     * use this pattern, unless a timestamp_with_tz formatter is configured. */
    private static DateTimeFormatter formatter = DEFAULT_FORMATTER;

    /** Pattern for formatting a timestamp_with_tz into a string. */
    private static DateTimeFormatter timestampWithTimeZoneFormatter = null;

    /** Encapsulated Instant, or null if not yet known. */
    private Instant instant;

    /** Encapsulated String, or null until it has been formatted. */
    private String stringValue;

    /** Encapsulated ZonedDateTime, or null if not constructed from one. */
    private ZonedDateTime zonedDateTime;


    /**
     * Has the global {@link DateTimeFormatter} formatter been configured
     * with something other than one of the defaults?
     */
    public static boolean isFormatterConfigured() {
        // Identity comparison is enough here because the two defaults are single static instances;
        // any other formatter, or any time-zone formatter, counts as configured.
        if(
                (formatter != DEFAULT_FORMATTER && formatter != DEFAULT_FORMATTER_UTC)
                || timestampWithTimeZoneFormatter != null) {
            return true;
        }
        return false;
    }


    /**
     * Force the default datetime format in UTC for Instant timestamps.
     */
    public static void setUtcLegacyFormatter() {
        // This replaces whatever formatter was set before, including one from
        // setTimestampFormatter, and it is process-wide for every instance formatted afterwards.
        formatter = DEFAULT_FORMATTER_UTC;
    }


    /**
     * Configure a custom DateTimeFormatter to be used by all DateString instances
     * created with a non-ZonedDateTime.
     *
     * @param dtf the DateTimeFormatter
     */
    public static void setTimestampFormatter(DateTimeFormatter dtf) {
        // The formatter is static and shared, so instances that have not yet produced their string
        // pick up the new formatter on their first toString call.
        formatter = dtf;
    }

    /**
     * Configure a custom DateTimeFormatter to be used by all DateString instances
     * created with a ZonedDateTime.
     *
     * @param dtf the DateTimeFormatter
     */
    public static void setTimestampWithTimeZoneFormatter(DateTimeFormatter dtf) {
        timestampWithTimeZoneFormatter = dtf;
    }

    /**
     * Return a string representation of the Instant, formatted based on
     * the most recent call to {@link #setTimestampFormatter(DateTimeFormatter)}.
     *
     * @param instant the Instant to be formatted
     * @return a formatted String representation of the Instant
     */
    public static String format(final Instant instant) {
        // A formatter without a zone cannot format an Instant and throws, so a custom formatter
        // passed to setTimestampFormatter needs a zone if Instants are formatted.
        return formatter.format(instant);
    }

    /**
     * Constructor which takes an Instant value.
     *
     * @param instant the timestamp value to be encapsulated
     */
    public DateString(final Instant instant) {
        this.instant = instant;
        this.stringValue = null;
        this.zonedDateTime = null;
    }

    /**
     * Constructor which takes a ZonedDateTime value.
     *
     * @param zonedDateTime the timestamp and timezone to be encapsulated
     */
    public DateString(final ZonedDateTime zonedDateTime) {
        this.instant = null;
        this.stringValue = null;
        this.zonedDateTime = zonedDateTime;
    }


    /**
     * Constructor which takes a String value.
     *
     * @param string the timestamp string to be encapsulated
     */
    public DateString(final String string) {
        this.instant = null;
        this.stringValue = string;
        this.zonedDateTime = null;
    }

    /**
     * Return the string representation of the encapsulated timestamp value.
     */
    @Override
    public String toString () {
        // The string is computed once and cached; later formatter changes do not affect an
        // instance that has already been formatted.
        if (stringValue == null) {
            // A ZonedDateTime keeps its own zone only when a time-zone formatter is set; otherwise
            // it is converted to an Instant and shown in the Instant formatter's zone.
            if (zonedDateTime != null && timestampWithTimeZoneFormatter != null) {
                stringValue = timestampWithTimeZoneFormatter.format(zonedDateTime);
            }
            else {
                // When constructed from a ZonedDateTime the Instant is derived here and cached; a
                // null Instant with a null ZonedDateTime throws a NullPointerException.
                if (instant == null) {
                    instant = zonedDateTime.toInstant();
                }
                stringValue = format(instant);
            }
        }
        return stringValue;
    }

    /**
     * Overridden equality to compare toString() values.
     */
    @Override
    public boolean equals (final Object obj){

        // A null argument fails this instanceof test, so equals returns false for null.
        if(!(obj instanceof DateString)  ) {
          return false;
        }

        // trivial reference equality return true;
        if(this == obj) {
          return true;
        }

        // Two values are equal when their formatted strings match, so an Instant and a
        // ZonedDateTime for the same moment compare equal only if they format the same.
        final DateString rhs = (DateString) obj;
        // Compare toString values.
        return this.toString().equals(rhs.toString());
      }

    @Override
    public int hashCode(){
        // The hash is built from the same string that equals compares, keeping the two consistent;
        // calling it forces formatting and caching.
        int hash = 3;
        hash = 41 * hash + (this.toString() != null ? this.toString().hashCode() : 0);
        return hash;
    }


    /**
     * Return the Instant instance representing the encapsulated timestamp value.
     */
    public Instant getInstant() {
        if (instant == null) {
            if (zonedDateTime != null) {
                instant = zonedDateTime.toInstant();
            }
            else {
                // An instance built from a String has no Instant, so this accessor cannot derive
                // one.
                throw new IllegalStateException (
                        "Unexpected call to getInstant() on a DateString " +
                                "which was constructed from String."
                );
            }
        }
        return instant;
    }

    /**
     * Return the ZonedDateTime instance representing the encapsulated timestamp value.
     */
    public ZonedDateTime getZonedDateTime() {
        if (zonedDateTime == null) {
            throw new IllegalStateException (
                    "Unexpected call to getZonedDateTime() on a DateString " +
                            "which was constructed from a non-ZonedDateTime instance."
            );
        }
        return zonedDateTime;
    }
}
