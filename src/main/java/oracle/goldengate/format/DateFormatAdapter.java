/*
 * Adapts a DateTimeFormatter to AbstractFormatter for java.util.Date values. Parsing and
 * formatting both go through LocalDateTime in the JVM's default time zone, so a round trip keeps
 * the instant only within one zone and to the pattern's precision.
 */
package oracle.goldengate.format;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateFormatAdapter extends AbstractFormatter {

    private static final long serialVersionUID = 1L;

    private final DateTimeFormatter parser;
    private final String formatPattern;

    public static DateFormatAdapter getInstance(String pattern) {
        return new DateFormatAdapter(pattern);
    }

    public static DateFormatAdapter getInstance(DateTimeFormatter formatter) {
        return new DateFormatAdapter(formatter);
    }

    protected DateFormatAdapter(DateTimeFormatter formatter) {
        this.formatPattern = null;
        this.parser = formatter;
    }

    protected DateFormatAdapter(String formatPattern) {
        this.formatPattern = formatPattern;
        // An invalid pattern fails here, at construction, with IllegalArgumentException.
        this.parser = DateTimeFormatter.ofPattern(formatPattern);
    }

    @Override
    protected Object parseInternal(String text) throws ParseException {
        try {
            // LocalDateTime.parse needs both date and time fields, so a pattern that yields only a
            // date fails here.
            LocalDateTime ldt = LocalDateTime.parse(text, parser);
            ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
            return Date.from(zdt.toInstant());
        } catch (Exception ex) {
            // Every failure becomes a ParseException with offset 1, which parseObject then records
            // as the error index.
            throw new ParseException(ex.getLocalizedMessage(), 1);
        }
    }

    @Override
    protected String formatInternal(Object obj) {
        // Expects a Date, since the base format has already returned early for null.
        Date date = (Date) obj;
        LocalDateTime ldt = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return ldt.format(parser);
    }

    @Override
    public String toString() {
        // formatPattern is null for an adapter built from a formatter, so it shows as format=null.
        return new StringBuilder()
                .append(parser.toString())
                .append("(format=")
                .append(formatPattern)
                .append(")")
                .toString();
    }
}
