/*
 * Sends the Velocity engine's log calls to an slf4j logger. init swaps the default logger, which
 * is keyed to this class, for one named by the engine property when that property is set. Both log
 * methods and isLevelEnabled then map Velocity level ids onto that logger.
 */
package oracle.goldengate.util.template.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the Velocity engine's log messages, at their levels, to the slf4j logger named by the
 * engine property <code>runtime.log.logsystem.slf4j.logger</code>.
 */
public class SLF4JLogChute implements LogChute {
  /** The engine property naming the slf4j logger */
  public static final String LOGGER_KEY = "runtime.log.logsystem.slf4j.logger";

  private Logger logger = LoggerFactory.getLogger(SLF4JLogChute.class);

  @Override
  public void init(RuntimeServices rs) {
    String name = rs.getString(LOGGER_KEY);
    // A null, empty or whitespace-only name keeps the class logger; otherwise the name is trimmed
    // first, so " velocity " selects the logger "velocity".
    if (name != null && !name.trim().isEmpty()) {
      logger = LoggerFactory.getLogger(name.trim());
    }
  }

  @Override
  public void log(int level, String message) {
    log(level, message, null);
  }

  @Override
  public void log(int level, String message, Throwable t) {
    switch (level) {
      case LogChute.TRACE_ID:
        logger.trace(message, t);
        break;
      case LogChute.DEBUG_ID:
        logger.debug(message, t);
        break;
      case LogChute.INFO_ID:
        logger.info(message, t);
        break;
      case LogChute.WARN_ID:
        logger.warn(message, t);
        break;
      // The error level and any unknown id both go to error; isLevelEnabled below falls back the
      // same way, so the check and the write agree.
      default:
        logger.error(message, t);
    }
  }

  @Override
  public boolean isLevelEnabled(int level) {
    switch (level) {
      case LogChute.TRACE_ID:
        return logger.isTraceEnabled();
      case LogChute.DEBUG_ID:
        return logger.isDebugEnabled();
      case LogChute.INFO_ID:
        return logger.isInfoEnabled();
      case LogChute.WARN_ID:
        return logger.isWarnEnabled();
      default:
        return logger.isErrorEnabled();
    }
  }
}
