package oracle.goldengate.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable abstract type of formatters. Derived classes override {@link #formatInternal(Object)},
 * {@link #parseInternal(String)} and {@link #checkArgument(Object)} to supply the type-specific behavior.
 */
public abstract class AbstractFormatter extends Format {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFormatter.class);

    protected AbstractFormatter() {
    }

    /**
     * Formats an object to its String representation and appends it to the given StringBuffer.
     * 
     * @see java.text.Format#format(Object, StringBuffer, FieldPosition)
     * @param object - The object to format; if null, nothing is appended
     * @param stringBuffer - The StringBuffer to which the formatted text is appended, must be non-null.
     * @return the StringBuffer passed in.
     * 
     */
    @Override
    public final StringBuffer format(Object object, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        // Java's Format contract requires a non-null buffer and field position, so both are
        // rejected even when the object is null and nothing would be written.
        if (stringBuffer == null) {
            throw new NullPointerException("stringBuffer == null");
        }

        if (fieldPosition == null) {
            throw new NullPointerException("fieldPosition == null");
        }

        // A null object appends nothing and returns the buffer unchanged, so checkArgument and
        // formatInternal never see null.
        if (object == null) {
            return stringBuffer;
        }

        // Runs before formatting so a subclass can reject an unsupported type with
        // IllegalArgumentException before anything is appended.
        checkArgument(object);

        stringBuffer.append(formatInternal(object));
        return stringBuffer;
    }

    /**
     * Override to check any object argument conditions during format.
     * 
     * @param object
     * @throws IllegalArgumentException
     */
    protected void checkArgument(Object object) throws IllegalArgumentException {
        return;
    }

    /**
     * Core implementation of the formatting behavior.
     * 
     * @param object - non-null input object to format
     * @return the String representation of the Object
     */
    protected String formatInternal(Object object) {
        return object.toString();
    }

    /**
     * Core implementation of the parsing behavior.
     * 
     * @param source - non-null input string to parse
     * @return the Object parsed from the String
     */
    protected Object parseInternal(String source) throws ParseException {
        return source;
    }

    /**
     * Wraps parseObject with try-catch and populates/throws exceptions properly.
     * 
     * @param source - The String to parse
     * @return Object derived from the String within a specific parser implementation, e.g. Long.
     * @throws ParseException
     * @throws GGException
     */
    @Override
    public final Object parseObject(String source) throws ParseException {
        // There are 2 parsePosition indices: index where reading begins, and
        // the error index where parsing errors can be set if parsing fails.
        // An index of 0 after parsing means nothing was parsed.
        ParsePosition parsePosition = new ParsePosition(0);
        // Parsing stops at the first failure; an index still at 0 afterwards means nothing was
        // consumed.
        Object result = null;
        try {
            result = parseObject(source, parsePosition);
            // Null or blank input sets the index to -1, not 0, so it returns null here without
            // raising an error.
            if (parsePosition.getIndex() == 0) {
                throw new ParseException("Unable to parse string, \"" + source + "\".", parsePosition.getErrorIndex());
            }
        } catch (ParseException px) {
            logger.warn(px.toString());
            throw px;
        } catch (Exception ex) {
            throw new GGException("Unable to parse string, \"" + source + "\".", ex);
        }
        return result;

    }

    /**
     * Parses the source string, starting at the parse position, into an object.
     * 
     * @see java.text.Format#parseObject(String, ParsePosition)
     * @param source - the string to parse
     * @parm parsePosition - the current 0-based index to parse and the error index, if any, in the input source. If
     * errorIndex is set, return null.
     * @return the parsed object or null if not successful with errorIndex set.
     */
    @Override
    public final Object parseObject(String source, ParsePosition parsePosition) {

        if (parsePosition == null) {
            throw new NullPointerException("parsePosition == null");
        }
        // An error already recorded on the position short-circuits, so a failed position cannot be
        // reused for another parse.
        if (parsePosition.getErrorIndex() != -1) {
            return null;
        }
        // A negative start index is reported as the error index; an index past the end is handled
        // after the blank check below.
        final int startIndex = parsePosition.getIndex();
        if (startIndex < 0) {
            parsePosition.setErrorIndex(startIndex);
            return null;
        }
        if (source == null) {
            parsePosition.setIndex(-1);
            parsePosition.setErrorIndex(-1);
            return null;
        }

        // Empty or blank input yields null with no error.
        int len = source.length();
        // trim() also treats a string of only spaces as blank, e.g. "   " returns null with the
        // index at -1.
        if (len <= 0 || source.trim().length() <= 0) {
            parsePosition.setIndex(-1);
            parsePosition.setErrorIndex(-1);
            return null;
        }
        if (startIndex >= len) {
            parsePosition.setErrorIndex(startIndex);
            return null;
        }

        // Child classes are responsible for parsing the string
        try {
            // The subclass sees only the text from the start index onward, and success marks the
            // whole string consumed; e.g. start 3 on "ab 2024" parses "2024" and sets the index to
            // 7.
            Object obj = parseInternal(source.substring(startIndex));
            parsePosition.setIndex(len);
            parsePosition.setErrorIndex(-1);
            return obj;
        } catch (ParseException pe) {
            // As documented: null, with the error offset recorded on the position and the index
            // left where it was.
            parsePosition.setErrorIndex(pe.getErrorOffset());
            return null;
        }
    }
}
