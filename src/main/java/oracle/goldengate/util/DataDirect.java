package oracle.goldengate.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for unlocking DataDirect JDBC drivers.
 */
public class DataDirect {

  private static final Logger logger = LoggerFactory.getLogger(DataDirect.class);

  /**
   * Unlock the DataDirect JDBC driver with the given key
   * @param key the unlock key to the jdbc driver
   * @param connection the connection object with the jdbc driver
   */
  public static void unlockDriver(String key, Connection connection) {
    String extEmbeddedConnectionClassName = "com.ddtek.jdbc.extensions.ExtEmbeddedConnection";
    try {
      // The driver extension class is loaded and invoked by reflection, so it is not needed at compile time.
      Object extEmbeddedConnectionObject = Class.forName(extEmbeddedConnectionClassName).cast(connection);
      Method unlockMethod = extEmbeddedConnectionObject.getClass().getMethod("unlock", String.class);
      boolean status = (boolean) unlockMethod.invoke(extEmbeddedConnectionObject, key);
      if (!status) {
        logger.error("JDBC driver unlock was unsuccessful, check the validity of the unlock key.");
        throw new ConfigException("JDBC driver unlock was unsuccessful, check the validity of the unlock key.");
      }
    } catch (ClassNotFoundException exception) {
      String errorMessage = new StringBuilder().append("Unable to load class[").append(extEmbeddedConnectionClassName).append("]").toString();
      logger.error(errorMessage);
      throw new ConfigException(errorMessage, exception);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
      // An InvocationTargetException wraps an exception thrown by unlock itself. It is kept as the
      // cause.
      throw new ConfigException("Unable to invoke unlock method", exception);
    }
  }
}
