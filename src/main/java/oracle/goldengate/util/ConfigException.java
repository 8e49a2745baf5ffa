package oracle.goldengate.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is thrown when there is an error 
 * reading from or writing to a {@link Config Config} object. 
 * The {@link Config Config} implementation uses this to notify the user of
 * errors in reading from/writing to the configuration source.
 *  
 */
public class ConfigException extends RuntimeException {
	/**
	 * Stays null unless one of the Config constructors is used; the accessors below handle that
	 * case.
	 */
	private Config config = null;

	/**
	 * Constructs a ConfigException object with a specific message.
	 *
	 * @param msg  Informative text on the cause of this exception.
	 */
	public ConfigException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a ConfigException object with a specific message and a root cause.
	 *
	 * @param msg  Informative text on the cause of this exception.
	 * @param cause Underlying exception cause.
	 */
	public ConfigException(String msg, Exception cause) {
		super(msg, cause);
	}

	/**
	 * Constructs a ConfigException object with a Config object and a specific message.
	 * 
	 * @param c Config source object.
	 * @param msg Informative text on the cause of this exception.
	 */
	public ConfigException(Config c, String msg){
		super(msg);
		this.config = c;
	}

	/**
	 * Constructs a ConfigException object with a root cause.
	 * 
	 * @param cause Underlying exception cause.
	 */
	public ConfigException(Exception cause) {
		super(cause);
	}

	/**
	 * Constructs a ConfigException object with a Config object, a specific message, and a root cause.
	 * 
	 * @param c Config source object.
	 * @param msg Informative text on the cause of this exception.
	 * @param cause Root cause.
	 */
	public ConfigException(Config c, String msg, Exception cause){
		super(msg, cause);
		this.config = c;
	}
	
	/**
	 * Returns the Config object associated with this ConfigException object.
	 * 
	 * @return the Config object associated with this ConfigException object.
	 */
	Config getConfig() {
		return config;
	}

	/**
	 * Gets a property for the specified key and returns its associated value.
	 * @param key Property name.
	 * @return the value associated with the key.
	 */
	public String getProperty(String key) {
		// Returns null when no Config is attached, so propertyExists is then false for every key.
		return (config != null) ? config.getProperty(key) : null;
	}

	/**
	 * Searches the config and returns true if the specified key exists; 
	 * false otherwise.
	 *
	 * @param key Name to search for.
	 * @return true if this key exists; false otherwise.
	 */	
	public boolean propertyExists(String key) {
		return (getProperty(key)!=null);
	}

	/**
	 * Writes the attached configuration to the stream, or a placeholder line when none is
	 * attached.
	 */
	public void list(PrintStream out) {
		if(config != null)
			config.list(out);
		else
			out.println("Configuration is empty.");
	}
	
	/**
	 * Same as the PrintStream form, but for writers.
	 */
	public void list(PrintWriter out) {
		if(config != null)
			config.list(out);
		else
			out.println("Configuration is empty.");
	
	}
}
