package oracle.goldengate.format;

import java.text.Format;
import java.text.ParseException;

import oracle.goldengate.util.GGException;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Pairs a parser with a separate formatter, so text can be read in one form and written in
 * another.
 */
public class GGDateFormat extends AbstractFormatter {

    private static final long serialVersionUID = 1L;
    private final Format parser;
    private final Format format;

    /**
     * Used by both parser and formatter when no pattern is given, e.g. "2024-01-31 13:45:00.123".
     */
    private static final String defaultFmt = "yyyy-MM-dd HH:mm:ss.SSS";


    GGDateFormat() {
        this.parser = new DateFormatAdapter(defaultFmt);
        this.format = FastDateFormat.getInstance(defaultFmt);        
    }

    GGDateFormat(String fmtStr) {
        // The same pattern string feeds both the java.time parser and the commons-lang
        // FastDateFormat, so it must be valid in both syntaxes.
        this.parser = new DateFormatAdapter(fmtStr);
        this.format = FastDateFormat.getInstance(fmtStr);        
    }

    /**
     * Extension point to allow Formatter users to define their own parse/format functionality.
     * 
     * @param customParser
     * @param customFormat
     */
    private GGDateFormat(Format customParser, Format customFormat) {
        this.parser = customParser;
        this.format = customFormat;
    }

    /**
     * Debug helper method.
     */
    public String toString() {
        return new StringBuilder("formatter: ")
                .append(format == null ? "none" : format)
                .append(", ")
                .append("parser: ").append(parser == null ? "none" : parser)
                .toString();        
    }
    
    @Override
    protected String formatInternal(Object obj) {
        // A null formatter falls back to toString().
        return format == null ? obj.toString() : format.format(obj);
    }

    @Override
    protected Object parseInternal(String text) throws ParseException {
        // A null parser returns the text unchanged as a String.
        return parser == null ? text : parser.parseObject(text);
    }

    /**
     * Parses the text with the parser, then formats the result with the formatter.
     * @param text
     * @return
     * @throws GGException
     */
    public final String parseAndFormat(String text) throws GGException {
        try {
            // Unlike parseObject, this skips the null and blank checks, so blank text reaches the
            // parser directly; the null it gives back fails in the formatter, like a parse error.
            Object instance = parser == null ? text : parser.parseObject(text);
            return format == null ? instance.toString() : format.format(instance);
        } catch (ParseException | IllegalArgumentException ex){
            throw new GGException("Unable to parse and format value=" + text + ", using formatter=(" + toString() + ")", ex);
        }
    }
    
    /**
     * Accepts any type; a wrong type surfaces from the underlying formatter instead.
     */
    @Override
    protected void checkArgument(Object object) throws IllegalArgumentException {
    }

    /**
     * @return a format that parses and formats dates with the given pattern
     */
    public static GGDateFormat getInstance(String fmt) {
        return new GGDateFormat(fmt);
    }
    
    public static GGDateFormat getInstance() {
        return new GGDateFormat();
    }
    
    /**
     * This allows clients to supply their own parser and formatter.
     * 
     * @param customParser
     * @param customFormat
     * @return
     */
    public static GGDateFormat getInstance(Format customParser, Format customFormat) {
        return new GGDateFormat(customParser, customFormat);
    }

    
    /**
     * Format handler for trail timestamps, which replaces the ':' at offset 10 with a space.
     */
    public static GGDateFormat getInstanceTrailDateParser() {
        // One instance serves as both parser and formatter, so parseAndFormat turns
        // "2024-01-31:13:45:00" into "2024-01-31 13:45:00".
        AbstractFormatter fmt = new TrailDateParser();
        return new GGDateFormat(fmt, fmt);
    }
    
    protected static class TrailDateParser extends AbstractFormatter {

        protected static final int colonOffset = 10;
        protected static final char colonDelim = ':', replaceChar = ' ';

        private static final long serialVersionUID = 1L;

        @Override
        protected Object parseInternal(String text) throws ParseException {
            String ret = text;
            // Knock off the (:) in pos 10
            if (text.length() > colonOffset && text.charAt(colonOffset) == colonDelim) {
                ret = new StringBuilder().append(text.substring(0, colonOffset)).append(replaceChar)
                        .append(text.substring(colonOffset + 1)).toString();
            }
            return ret;
        }

        @Override
        protected String formatInternal(Object obj) {
            return obj.toString();
        }

        @Override
        public String toString() {
            return "parse/format trail dates: replace charAt(10) => ':' to ' ')";
        }
    }
}
