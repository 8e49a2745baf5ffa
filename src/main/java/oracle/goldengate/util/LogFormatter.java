/*
 * Formats each java.util.logging record as one line. The line holds a millisecond timestamp, the
 * source class (or logger name when the class is unknown), the method name if present, the
 * localized level and the formatted message. The stack trace of any attached throwable follows on
 * the next lines. One Date object is reused across format calls by resetting its time.
 */
package oracle.goldengate.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang.time.FastDateFormat;

public class LogFormatter extends Formatter
{

	/**
	 * Only the starting StringBuilder capacity; longer records still grow it. setMsgSize changes
	 * it.
	 */
	private int initialCapacity = 100;
	private Date dat = new Date();

    private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The pattern gives year-month-day, 24-hour time and milliseconds.
     */
    private static final FastDateFormat DEFAULT_DATE_FORMATTER = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT_PATTERN);

    private Format timestampFormat = DEFAULT_DATE_FORMATTER;

	public void setMsgSize (int initCapacity)
	{
		initialCapacity = initCapacity;
	}

	@Override
	public String format(final LogRecord rec)
	{
		StringBuilder sb = new StringBuilder(initialCapacity);
		// Minimize memory allocations here.
		dat.setTime (rec.getMillis ());
        sb.append(timestampFormat.format(dat));
		sb.append (" ");

		// Class name
		sb.append ( rec.getSourceClassName () != null ? rec.getSourceClassName () : rec.getLoggerName ());
		// Method name
		sb.append ( rec.getSourceMethodName () == null ? " " : " " + rec.getSourceMethodName () + " " );
		// formatMessage applies the record's localization and parameter substitution.
		String message = formatMessage(rec);
		// Level
		sb.append (rec.getLevel ().getLocalizedName ());
		sb.append (": ");
		sb.append (message);

		// Each record ends its line; a stack trace follows on the lines after its message.
		sb.append (System.lineSeparator ());
		if (rec.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter ();
				PrintWriter pw = new PrintWriter (sw);
				rec.getThrown ().printStackTrace (pw);
				pw.close ();
				sb.append (sw.toString ());
			} catch (Exception ex) {
			}
		}
		return sb.toString ();
	}
}
