package oracle.goldengate.util.taskmanager;

import java.lang.management.ManagementFactory;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static formatting and measuring helpers shared by the task manager's reports.
 */
class TaskUtilities {

	private TaskUtilities() {
	}

	/**
	 * @return the number with grouping separators, e.g. 1,234,567
	 */
	static String format(long value) {
		// The grouping separator follows the default locale, so the same value may print as
		// 1.234.567.
		return NumberFormat.getIntegerInstance().format(value);
	}

	/**
	 * @return the number with grouping separators and the given number of decimals
	 */
	static String format(double value, int decimals) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Equal minimum and maximum fix the decimal count; with default HALF_EVEN rounding,
		// format(2.5, 0) gives "2" and format(1.0, 2) gives "1.00".
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		return nf.format(value);
	}

	static String formatTimeStamp(long millis) {
		return formatTimeStamp(millis, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	static String formatTimeStamp(long millis, String pattern) {
		// A new SimpleDateFormat each call, since one instance is not safe to share between
		// threads; the default time zone applies.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * @return the thread's stack, one frame a line; empty for a null thread
	 */
	static String formatStackTrace(Thread thread) {
		StringBuilder sb = new StringBuilder();
		if (thread != null) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				sb.append("\tat ").append(frame).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * @return the bytes allocated on the heap by the current thread, or -1 where unsupported
	 */
	static long getThreadAllocatedBytes() {
		try {
			// The cast fails on a VM whose bean lacks the com.sun.management interface; a missing
			// class shows as LinkageError.
			com.sun.management.ThreadMXBean bean = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();
			if (bean.isThreadAllocatedMemorySupported() && bean.isThreadAllocatedMemoryEnabled()) {
				// The count is cumulative over the thread's life.
				return bean.getThreadAllocatedBytes(Thread.currentThread().getId());
			}
		} catch (ClassCastException | LinkageError e) {
			// not a HotSpot-compatible VM
		}
		return -1L;
	}
}
