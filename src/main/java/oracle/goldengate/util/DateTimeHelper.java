/*
 * Turns a free-form date, date-time, year or time string into a pattern and a normalized value
 * built side by side, then parses the value with that pattern. extractDateTime tries a full date
 * first, then a bare four-digit year, then a bare time. The time path runs through extractTime,
 * extractSubSecondsAndTZ and extractTZ, and each step appends to the same two StringBuilders, so
 * pattern letters and value characters stay in step. The public entry points differ in the
 * fraction limit they pass: 3 for the SimpleDateFormat-based Date, and 9 for java.time types. An
 * empty pattern after extraction means nothing was recognized, and it ends in GGException.
 */
package oracle.goldengate.util;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to parse the different formats of Date, DateTime and Time and return an appropriate handle.
 * <p>
 * <p>   See {@link <a href="http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html">
 * http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html</a>} for different
 * supported formats.
 *
 * </p>
 */
@SuppressWarnings("nls")
public class DateTimeHelper
{
    private static final Logger logger = LoggerFactory.getLogger(DateTimeHelper.class);

    /**
     * Each field must have exactly two digits; group 4 holds everything after the seconds
     * (fraction and/or offset) for the later steps.
     */
    private static final Pattern timePattern =
            Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})(.*)");
    /**
     * Allows up to nine fraction digits; any further digits land in group 2 with the offset text,
     * where the offset pattern no longer matches, so both are dropped.
     */
    private static final Pattern subSecondsPattern =
            Pattern.compile("\\.(\\d{0,9})(.*)");
    /**
     * The offset must follow a single space and contain a colon, e.g. " +5:30"; extractTZ rewrites
     * it as "+0530" for the Z pattern letter.
     */
    private static final Pattern tzPattern =
            Pattern.compile(" (\\+|-)(\\d{1,2}):(\\d{2})");
    /**
     * Group 4 is whatever follows the date; its first character is taken as the date/time
     * delimiter.
     */
    private static final Pattern dateTimePattern =
            Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(.*)");
    public static final DateTimeFormatter dateOnlyFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Reads or writes "yyyy-MM-dd HH:mm:ss" with an optional fraction of 0 to 9 digits after a
     * decimal point, e.g. "2020-01-02 03:04:05.5".
     */
    public static final DateTimeFormatter timestampFormatter =
            new DateTimeFormatterBuilder()
                    .appendPattern("yyyy-MM-dd HH:mm:ss")
                    .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                    .toFormatter();

    /**
     * Same as timestampFormatter plus a space and an offset such as "+05:30"; a zero offset is
     * written as "Z".
     */
    public static final DateTimeFormatter timestampWithZoneFormatter =
            new DateTimeFormatterBuilder()
                    .append(timestampFormatter)
                    .appendLiteral(' ')
                    .appendOffset("+HH:mm", "Z")
                    .toFormatter();

    /**
     * Fills dateFormat and dateValue in place; callers pass empty builders, because the later
     * steps test dateFormat's length to learn whether an earlier branch matched.
     */
    private static void extractDateTime(
            String val, StringBuilder dateFormat, StringBuilder dateValue,
            int maxSubSecondDigits
    ) {
        Matcher matcher = dateTimePattern.matcher(val);
        if (matcher.matches() && matcher.groupCount() == 4) {
            dateFormat.append("yyyy-MM-dd");
            dateValue.append(matcher.group(1));
            dateValue.append("-");
            dateValue.append(matcher.group(2));
            dateValue.append("-");
            dateValue.append(matcher.group(3));

            String timePart = matcher.group(4);
            if (!timePart.isEmpty()) {
                // Whatever single character follows the date is kept as the separator in both
                // pattern (quoted, as a literal) and value, so "T" and " " both work.
                dateFormat.append('\'').append(timePart.charAt(0)).append('\''); // Add the delimiter
                dateValue.append(timePart.charAt(0)); // Add the delimiter
                // Only the text after the delimiter is passed on, so extractTime sees
                // "03:04:05..." and not the whole string; when nothing follows the date, the whole
                // string goes on and cannot match the time pattern.
                val = timePart.substring(1);
            }
            extractTime(val, dateFormat, dateValue, maxSubSecondDigits);
        }
        // The pattern is still empty here only when no full date matched; a lone "2020" then
        // yields the pattern "yyyy".
        if (dateFormat.length() == 0) {
            Pattern yearPattern =
                    Pattern.compile("(\\d{4})");
            matcher = yearPattern.matcher(val);
            if (matcher.matches() && matcher.groupCount() == 1) {
                dateFormat.append("yyyy");
                dateValue.append(matcher.group(1));
            }
        }
        // Last resort: a time with no date, e.g. "03:04:05.25 +05:30".
        if (dateFormat.length() == 0) {
            extractTime(val, dateFormat, dateValue, maxSubSecondDigits);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("DateValue: " + dateValue + " DateFormat: "
                    + dateFormat);
        }
    }

    /**
     * A string that does not start with hh:mm:ss leaves both builders unchanged.
     */
    private static void extractTime(
            String val, StringBuilder dateFormat, StringBuilder dateValue,
            int maxSubSecondDigits
    ) {
        Matcher matcher = timePattern.matcher(val);
        if (matcher.matches() && matcher.groupCount() == 4) {
            dateFormat.append("HH:mm:ss");
            dateValue.append(matcher.group(1));
            dateValue.append(":");
            dateValue.append(matcher.group(2));
            dateValue.append(":");
            dateValue.append(matcher.group(3));

            String subSecondsTZ = matcher.group(4);
            extractSubSecondsAndTZ(subSecondsTZ, maxSubSecondDigits, dateFormat,
                    dateValue);
        }
    }

    /**
     * Trace with maxSubSecondDigits 9: ".1234 +5:30" appends ".1234" to the value and ".SSSS" to
     * the pattern, then the offset. With 3, ".12345" is cut to ".123"/".SSS", and ".1" becomes
     * ".100"/".SSS".
     */
    private static void extractSubSecondsAndTZ(
            String subSecondsTZ, int maxSubSecondDigits, StringBuilder dateFormat,
            StringBuilder dateValue
    ) {
        if (!subSecondsTZ.isEmpty()) {
            Matcher matcher = subSecondsPattern.matcher(subSecondsTZ);
            if (matcher.matches() && matcher.groupCount() == 2) {
                String subSeconds = matcher.group(1);
                // A bare "." with no digits adds nothing and also skips any offset that follows
                // it.
                if (!subSeconds.isEmpty()) {
                    dateValue.append(".");
                    int subSecondsLength = subSeconds.length();
                    if (subSecondsLength > maxSubSecondDigits) {
                        subSecondsLength = maxSubSecondDigits;
                        dateValue.append(subSeconds.substring(0,
                                maxSubSecondDigits));
                    }
                    else {
                        dateValue.append(subSeconds);
                        if (maxSubSecondDigits == 3) {
                            // SimpleDateFormat reads the digits as a count of milliseconds, so a
                            // shorter fraction is padded to three digits: ".1" is 100 ms.
                            dateValue.append("000".substring(subSecondsLength));
                            // The pattern width follows the padded length, so three S letters
                            // match the three value digits.
                            subSecondsLength = maxSubSecondDigits;
                        }
                    }
                    dateFormat.append(".");
                    for (int i = 0; i < subSecondsLength; i++) {
                        dateFormat.append("S");
                    }

                    String timeZone = matcher.group(2);
                    if (!timeZone.isEmpty()) {
                        extractTZ(timeZone, dateFormat, dateValue);
                    }
                }
            }
            else {
                // No fraction: an offset may follow the seconds directly, as in "03:04:05 +05:30".
                extractTZ(subSecondsTZ, dateFormat, dateValue);
            }
        }
    }

    /**
     * Rewrites " -8:00" as "-0800": the sign, the hour padded to two digits, then the minutes
     * without a colon. This is the form that pattern letter Z reads in both SimpleDateFormat and
     * DateTimeFormatter. An offset that does not match leaves both builders unchanged.
     */
    private static void extractTZ(
            String timeZone, StringBuilder dateFormat, StringBuilder dateValue
    ) {
        if (!timeZone.isEmpty()) {
            Matcher matcher = tzPattern.matcher(timeZone);
            if (matcher.matches() && matcher.groupCount() == 3) {
                dateFormat.append("Z");
                dateValue.append(matcher.group(1));
                if (matcher.group(2).length() == 1) {
                    dateValue.append(0);
                }
                dateValue.append(matcher.group(2));
                dateValue.append(matcher.group(3));
            }
        }
    }

    /**
     * Identify the Date, DateTime or Time format and value from the specified string
     * and create a java.util.Date object based on the same.
     *
     * @return Date handle based on the specified date value string.
     */
    public static Date getDate(String val) {
        if (logger.isDebugEnabled()) {
            logger.debug("getDate(): Input Date string [" + val + "]");
        }
        StringBuilder dateFormat = new StringBuilder();
        StringBuilder dateValue = new StringBuilder();
        // The limit is three digits because SimpleDateFormat counts the fraction as milliseconds;
        // when the pattern has no Z, the parser uses the JVM default time zone.
        extractDateTime(val, dateFormat, dateValue, 3);
        if (dateFormat.length() == 0) {
            throw new GGException(
                    "The DateTime value cannot be parsed. Value[" + val + "]");
        }
        Format parser = new SimpleDateFormat(dateFormat.toString());
        String dateStr =dateValue.toString();
        Date date = null;
        try {
            // parseObject throws ParseException when the value cannot be parsed from its start;
            // the exception is logged and rethrown as GGException.
            date = (Date) parser.parseObject(dateStr);
        }
        catch (ParseException exception) {
            String errorMessage = "Could not parse timestamp '" + dateStr + "': "
                    + exception.getLocalizedMessage();
            logger.error(errorMessage);
            throw new GGException(errorMessage);
        }
        return date;
    }


    /**
     * Identify the Date, DateTime or Time format and create an appropriate DateTimeFormatter
     * to parse it.
     *
     * @return DateTimeFormatter to parse the specified date/time string.
     */
    public static DateTimeFormatter getDateTimeFormatter(String value)
    {
        StringBuilder dateFormat = new StringBuilder();
        StringBuilder dateValue = new StringBuilder();
        // Only the pattern is returned and the normalized value is discarded; e.g.
        // "2020-01-02T03:04:05.123" gives "yyyy-MM-dd'T'HH:mm:ss.SSS".
        extractDateTime(value, dateFormat, dateValue, 9);
        if (dateFormat.length() == 0) {
            throw new GGException(
                    "The DateTime value cannot be parsed. Value[" + value + "]");
        }

        return DateTimeFormatter.ofPattern(dateFormat.toString());
    }

    /**
     * Identify the Date, DateTime or Time format and value from the specified string
     * and create a Temporal object based on the same.
     *
     * @return Temporal handle based on the specified date value string.
     */
    public static Temporal getTemporalDateTime(String val) {
        if (logger.isDebugEnabled()) {
            logger.debug("getTemporalDate(): Input Date string [" + val + "]");
        }
        StringBuilder dateFormat = new StringBuilder();
        StringBuilder dateValue = new StringBuilder();
        extractDateTime(val, dateFormat, dateValue, 9);
        if (dateFormat.length() == 0) {
            throw new GGException(
                    "The DateTime value cannot be parsed. Value[" + val + "]");
        }

        String dateFormatString = dateFormat.toString();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormatString);
        // The result type is chosen from the pattern's shape: a date pattern begins with yyyy, a
        // time adds HH:mm:ss, and an offset is the trailing Z.
        boolean foundDateComponent = dateFormatString.startsWith("yyyy");
        boolean foundTimeComponent = dateFormatString.contains("HH:mm:ss");
        boolean foundTZComponent = dateFormatString.endsWith("Z");

        // Examples: "2020-01-02 03:04:05 +05:30" gives ZonedDateTime, "2020-01-02T03:04:05"
        // LocalDateTime, "2020" Year, "2020-01-02" LocalDate, "03:04:05 +05:30" OffsetTime and
        // "03:04:05" LocalTime.
        if (foundDateComponent && foundTimeComponent && foundTZComponent) {
            return ZonedDateTime.parse(dateValue.toString(), formatter);
        }
        else if (foundDateComponent && foundTimeComponent) {
            return LocalDateTime.parse(dateValue.toString(), formatter);
        }
        else if (foundDateComponent) {
            if (dateFormatString.equals("yyyy")) {
                return Year.parse(dateValue.toString(), formatter);
            }
            else {
                return LocalDate.parse(dateValue.toString(), formatter);
            }
        }
        else if (foundTimeComponent) {
            if (foundTZComponent) {
                return OffsetTime.parse(dateValue.toString(), formatter);
            }
            return LocalTime.parse(dateValue.toString(), formatter);
        }

        throw new GGException(
                "The DateTime value cannot be parsed. Value[" + val + "]");
    }
}
