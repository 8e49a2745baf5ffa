/*
 * A java.util.logging handler that adds itself, when constructed, to the logger named after the
 * given class. It records each published message in a copy-on-write list, which can be read while
 * other threads log, until close removes the handler.
 */
package oracle.goldengate.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects the messages that the java.util.logging logger of a class publishes, until closed.
 */
public class LogCapture extends Handler {

	public final List<String> messages = new CopyOnWriteArrayList<String>();

	private final Logger log;

	public LogCapture(Class<?> c) {
		log = Logger.getLogger(c.getName());
		log.addHandler(this);
	}

	@Override
	public void publish(LogRecord record) {
		// getMessage is the raw text, so any parameters are not filled in.
		messages.add(record.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		log.removeHandler(this);
	}
}
