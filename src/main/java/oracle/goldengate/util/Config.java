package oracle.goldengate.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around an underlying Properties-based configuration.
 * <p>
 * Properties can be loaded from a classpath resource, a Reader, a File or a
 * Properties instance, merged with default values. Keys and values are trimmed
 * of surrounding whitespace, the order in which keys are added is kept for
 * printing, and changes made through {@link #setProperty(String, String)} are
 * reported to registered PropertyChangeListeners.
 * <p>
 * Keys which differ only by upper-case or lower-case are not considered unique;
 * setting such a key throws a ConfigException.
 */
public final class Config implements Serializable {

	protected static final class KeyLine implements
			Comparable<KeyLine>,
			Serializable {

		final Integer line;

		final String key;

		public KeyLine(int line, String key) {
			this.line = line;
			this.key = key;
		}

		@Override
		public int compareTo(KeyLine other) {
			// Ordering is by line number first and key second, so the line map keeps insertion
			// order when it is printed.
			int diff = line.compareTo(other.line);
			diff = (diff != 0 ? diff : key.compareTo(other.key));
			return diff;
		}
	}

	/**
	 * Logger shared by all instances of this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Config.class);

	private static final String MSG_CAN_NOT_FIND_RESOURCE_1s =
			"Can not find resource: \"%s\".";

	private static final String MSG_UNABLE_TO_LOAD_RESOURCE_1s =
			"Unable to load resource: \"%s\".";

	private static final String MSG_CONFIG_FILE_CAN_NOT_BE_READ_1s =
			"Config file can't be read: \"%s\".";

	private static final String MSG_INPUT_CAN_NOT_BE_READ_1s =
			"Input for properties can't be read: \"%s\".";

	private static final String MSG_KEY_NOT_UNIQUE_CASE_1s_2s =
			"Using ambiguous property key '%1$s'; two keys differ"
					+ " only by case (upper-case/lower-case). Key"
					+ " values must be unique, and keys which differ"
					+ " only by whitespace or upper-/lower-case are not"
					+ " considered unique. Given key='%1$s', existing"
					+ " key='%2$s'.";

	// Fields //

	/**
	 * Container of all properties of this Config. Defaults are only used
	 * while building it; only the resulting combination of defaults and
	 * supplied Properties is kept.
	 */
	private final Props propsFile;

	// Newline
	public static final String NL = "\n";

	public static final String CR = NL;

	public static final String R = "\r";

	// Carriage return 'newline'
	public static final String CRLF = "\r\n";

	// Platform specific end of line
	public static final String EOL = System.getProperty("line.separator");

	/**
	 * Change support to notify other objects of changes, if any occur.
	 */
	private final PropertyChangeSupport pcs;

	/**
	 * Constructor
	 */
	public Config() {
		this.propsFile = new Props();
		this.pcs = new PropertyChangeSupport(this);
	}

	public Config(Properties defaultValues) {
		this.propsFile = new Props(defaultValues);
		this.pcs = new PropertyChangeSupport(this);
	}

	public Config(String propertiesFileResourceName, Properties defaultValues) {
		super();
		logger.debug("attempt to load resource, \"" +
				propertiesFileResourceName + "\", classpath=" +
				Util.getSystemClasspath());
		propsFile = new Props(propertiesFileResourceName, defaultValues);
		this.pcs = new PropertyChangeSupport(this);
	}

	public Config(Reader propertiesInputReader) {
		super();
		this.propsFile = new Props(propertiesInputReader);
		this.pcs = new PropertyChangeSupport(this);
	}

	public Config(Reader propertiesInputReader, Properties defaultValues) {
		super();
		this.propsFile = new Props(propertiesInputReader, defaultValues);
		this.pcs = new PropertyChangeSupport(this);
	}

	public Config(File propertiesFile, Properties defaultValues)
			throws FileNotFoundException {
		// The FileReader is opened before delegating, so a missing file throws
		// FileNotFoundException before any Props are built.
		this(new FileReader(propertiesFile), defaultValues);
	}

	/*
	 * ****************************
	 * Methods
	 */

	private static final Properties copyInto(Properties source, Properties target) {
		// propertyNames also returns keys that exist only in the source's own defaults.
		Enumeration<?> e = source.propertyNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			String val = source.getProperty(key);
			target.setProperty(key, val);
		}
		return target;
	}

	public Properties getProperties() {
		return this.propsFile.getProps();
	}

	public String getProperty(String key, String defaultValue) {
		String s = this.propsFile.getProps().getProperty(key, defaultValue);
		// Values come back trimmed, and null stays null when the key is missing and no default is
		// given.
		return s == null ? s : s.trim();
	}

	public String getProperty(String key) {
		String s = this.propsFile.getProps().getProperty(key);
		return s == null ? s : s.trim();
	}

	/**
	 * Register a listener to be notified of property changes.
	 * 
	 * @param listener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Unregister given listener from notifications from this class.
	 * 
	 * @param listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Set a explicit config parameter. Updates registered listeners.
	 * <p>
	 * If the given value is null, the property will be removed from the
	 * configuration.
	 * 
	 * @param key to set
	 * @param value to set, or null to remove the property
	 * @return old value associated with key
	 */
	public String setProperty(String key, String value) {
		// A null value removes the key, because Properties cannot hold null values; the listeners
		// then get the removed value as old and null as new.
		Object oldValue = value == null ? this.propsFile.getProps().remove(key)
				: this.propsFile.getProps().setProperty(key, value);
		// PropertyChangeSupport fires nothing when old and new values are equal and non-null, so
		// setting an unchanged value notifies no one.
		this.pcs.firePropertyChange(key, oldValue, value);
		return (String) oldValue;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash =
				53 * hash +
						(this.propsFile.getProps() != null ? this.propsFile.getProps().hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Config other = (Config) obj;
		Properties thisProps = this.propsFile.getProps();
		Properties otherProps = other.propsFile.getProps();
		// Equal when both hold the same Properties object, or when their contents are equal; the
		// recorded line order is not compared.
		if (thisProps != otherProps &&
				(thisProps == null || !thisProps.equals(otherProps)))
				{
			return false;
		}
		return true;
	}

	public final void loadFromProperties(Properties p) {
		// Only keys not yet recorded in the line map are added, in default-append order; any key
		// already present is still overwritten in the stored Properties.
		this.propsFile.putAll(p);
	}

	public void list(PrintStream out) {
		this.propsFile.getProps().list(out);
	}

	public void list(PrintWriter out) {
		this.propsFile.getProps().list(out);
	}

	@Override
	public String toString() {
		return this.propsFile.getProps().toString();
	}

	/**
	 * Internal method preferred for logging only; prints all values in the
	 * underlying property map.
	 * 
	 */
	public final String print() {
		return this.propsFile.print();
	}

	/*
	 * ****************************
	 * Inner classes and interfaces
	 */

	/**
	 * Wrapper around the core container, class <code>Properties</code>,
	 * which also records the order (line number) in which keys were added.
	 */
	protected static class Props implements Serializable {

		/**
		 * Properties instance to underly this wrapper
		 */
		private final Properties props = new TrimmedProperties();

		/**
		 * Lines of config file contents
		 */
		private final TreeMap<KeyLine, String> lines =
				new TreeMap<KeyLine, String>();

		/**
		 * Constructor
		 */
		public Props() {
			super();
		}

		public Props(Properties defaultValues) {
			this();
			PropertyDecorator inserter = new PropertyDecorator(defaultValues,
					this.lines,
					this.props);
			inserter.appendRemaining();
		}

		/**
		 * Constructor
		 * 
		 * @throws ConfigException
		 */
		public Props(URL u, Properties defaultValues) throws ConfigException {
			this();
			InputStream in = null;
			try {
				PropertyDecorator inserter = new PropertyDecorator(defaultValues,
						this.lines,
						this.props);
				in = u.openStream();
				inserter.load(in);
				in.close();
				inserter.appendRemaining();
			} catch (IOException ioe) {
				String msg =
						String.format(MSG_CONFIG_FILE_CAN_NOT_BE_READ_1s,
								u) +
								" " + ioe.getLocalizedMessage();
				logger.warn(msg);
				throw new ConfigException(msg, ioe);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ioe) {
					logger.warn("Exception while closing input URL for"
							+ " properties, reading properties from '"
							+ u
							+ "', "
							+ ioe.getLocalizedMessage());
				}
			}
		}

		/**
		 * Constructor
		 * 
		 * @throws ConfigException
		 */
		public Props(String fileName, Properties defaultValues)
				throws ConfigException {
			this();
			PropertyDecorator inserter = new PropertyDecorator(defaultValues,
					this.lines,
					this.props);
			InputStream input = null;
			try {
				ClasspathResourceLoader loader = new ClasspathResourceLoader();
				// A missing resource surfaces as a ResourceNotFoundException, which is reported
				// with the resource name.
				input = loader.getResourceStream(fileName);
				inserter.load(input);
				input.close();
				// The stream is cleared after closing so the finally block does not close it a
				// second time.
				input = null;
				inserter.appendRemaining();
			} catch (ResourceNotFoundException ex) {
				String msg =
						String.format(MSG_CAN_NOT_FIND_RESOURCE_1s,
								fileName) +
								" " + ex.getLocalizedMessage();
				logger.warn(msg, ex);
				throw new ConfigException(msg, ex);
			} catch (IOException ex) {
				String msg =
						String.format(MSG_INPUT_CAN_NOT_BE_READ_1s,
								ex.getLocalizedMessage());
				logger.warn(msg, ex);
				throw new ConfigException(msg, ex);
			} catch (Exception ex) {
				String msg =
						String.format(MSG_UNABLE_TO_LOAD_RESOURCE_1s,
								fileName) +
								" " + ex.getLocalizedMessage();
				logger.warn(msg, ex);
				throw new ConfigException(msg, ex);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					logger.warn(e.getLocalizedMessage(), e);
				}
			}
		}

		/**
		 * Constructor
		 * 
		 * @throws ConfigException
		 */
		public Props(Reader input) throws ConfigException {
			this(input, new Properties());
		}

		/**
		 * Constructor
		 * 
		 * @throws ConfigException
		 */
		public Props(Reader input, Properties defaultValues)
				throws ConfigException {
			this();
			BufferedReader inBuf = null;
			try {
				inBuf = new BufferedReader(input);
				StringBuffer all = new StringBuffer();
				String s = "";
				while ((s = inBuf.readLine()) != null) {
					all.append(s + NL);
				}
				inBuf.close();
				inBuf = null;
				PropertyDecorator inserter = new PropertyDecorator(defaultValues,
						this.lines,
						this.props);
				String str = all.toString();
				// Loaded as characters, so no charset comes between the Reader and the values.
				inserter.load(new StringReader(str));
				inserter.appendRemaining();
			} catch (IOException ioe) {
				String msg =
						String.format(MSG_INPUT_CAN_NOT_BE_READ_1s,
								ioe.getLocalizedMessage());
				logger.warn(msg);
				throw new ConfigException(msg, ioe);
			} finally {
				try {
					if (inBuf != null) {
						inBuf.close();
					}
				} catch (IOException ioe) {
					logger.warn("Exception while closing stream, reading properties"
							+ " from Reader, "
							+
							ioe.getLocalizedMessage());
				}
			}
		}

		/**
		 * @return <code>Properties</code> instance of this wrapper
		 */
		public Properties getProps() {
			return this.props;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return this.props.toString();
		}

		/**
		 * @return Line numbers set for given Props
		 */
		public TreeMap<KeyLine, String> getLines() {
			return this.lines;
		}

		/**
		 * @param values The Properties to merge into the currently contained Properties object
		 */
		public void putAll(Properties values) {
			PropertyDecorator inserter = new PropertyDecorator(values,
					this.lines,
					this.props);
			// copy out any values not in file(s)
			inserter.appendRemaining();
		}

		private boolean isPassword(String key) {
			key = key.toLowerCase();
			if (!(key.contains("password") || key.contains("pwd"))) {
				return false;
			}
			return true;
		}

		/**
		 * Internal method preferred for logging only; prints all values in the
		 * underlying property map, hiding password values.
		 * 
		 */
		public final String print() {
			// The dump follows the line map, so it lists keys in the order they were added,
			// defaults last.
			String res = "";
			int i = 0;
			logger.debug("=====property dump: begin (" + getLines().size() +
					" lines) ===========");
			TreeMap<KeyLine, String> m = getLines();
			for (Map.Entry<KeyLine, String> option : m.entrySet()) {
				KeyLine key = option.getKey();
				String line = option.getValue();
				// Any key containing "password" or "pwd" in any case is written as "<hidden>",
				// both in the returned text and in the log.
				if (isPassword(key.key)) {
					line = "<hidden>";
				}
				res += key.key + "=" + line + NL;
				// Gaps in the numbering are only logged; the dump still includes every entry.
				if (key.line != i) {
					logger.warn("line numbers off: (i=" + i + ", num=" +
							key.line + "): " + key.key + "=" + line);
				}

				i++;
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("line[%1$3d][%2$3d]: ",
							key.line,
							i) +
							key.key + "=" + line);
				}
			}
			logger.debug("=====property dump: end ===========");
			return res;
		}
	}

	/**
	 * Decorator which redirects the <code>Properties</code> method
	 * <i>put</i> to the given underlying Properties, while recording a line
	 * number for each key. Default values not overridden by loaded input are
	 * appended afterwards by {@link #appendRemaining()}.
	 */
	private static class PropertyDecorator extends Properties {

		private static final long serialVersionUID = 1L;

		private final Properties copy;

		private final TreeMap<KeyLine, String> lines;

		// Properties p that is dispatched while the numbers are set in lines
		private final Properties target;

		/**
		 * Constructor
		 * 
		 * @param m Map to reflect line numbers in
		 * @param p Properties to handle insertion to/delegate to
		 */
		public PropertyDecorator(TreeMap<KeyLine, String> m, Properties p) {
			super();
			this.copy = new Properties();
			this.target = p;
			this.lines = m;
		}

		/**
		 * Constructor
		 * 
		 * @param defaultProps to initialize with; can't be null
		 * @param m TreeMap to write line numbers to
		 * @param p Properties to store everything to
		 */
		public PropertyDecorator(Properties defaultProps,
				TreeMap<KeyLine, String> m,
				Properties p) {
			super();
			this.copy = copyInto(defaultProps, new TrimmedProperties());
			this.target = p;
			this.lines = m;
		}

		/**
		 * Overrides the <i>put</i> method in <code>Properties</code>; the key
		 * is no longer taken from the defaults and the value is trimmed.
		 */
		@Override
		public Object put(Object key, Object val) {
			// A key supplied by the loaded input drops out of the pending defaults, so
			// appendRemaining only adds defaults the input did not override.
			if (this.copy.containsKey(key)) {
				this.copy.remove(key);
			}
			String trimmedValue = val.toString().trim();
			putInternal(key.toString(), trimmedValue);
			// The value is also kept in this decorator itself; the line map and the target
			// Properties are written by putInternal.
			return super.put(key, trimmedValue);
		}

		/**
		 * Internal method for puts. Writes line numbers to the TreeMap.
		 * 
		 * @param k String key
		 * @param v String value
		 */
		private final void putInternal(String k, String v) {
			this.target.put(k, v);
			// The next line number is the current count of recorded lines, so numbers run 0, 1,
			// 2... in insertion order; the same key put twice gets two entries.
			int i = this.lines.size();
			this.lines.put(new KeyLine(i, k), v);
		}

		/**
		 * Write out entries from defaults hashmap which have not been
		 * assimilated/are not already included in the target maps
		 * 
		 */
		public void appendRemaining() {
			// With no defaults left the line map and target stay untouched.
			if (this.copy.size() == 0) {
				return;
			}
			// Remaining defaults are appended by fewest '.' first, then alphabetically; "b" comes
			// before "a.x", which comes before "a.b.c".
			TreeMap<String, String> map = newPropertyMap(this.copy);
			for (Map.Entry<String, String> e : map.entrySet()) {
				putInternal(e.getKey(), e.getValue());
			}
		}

		/*
		 * Builds a sorted map of the trimmed keys and values of the given
		 * Properties, ordered by the number of '.' in the key and then
		 * alphabetically.
		 */
		private static final TreeMap<String, String> newPropertyMap(Properties p) {
			Comparator<String> comparator = new Comparator<String>() {

				@Override
				public int compare(String s1, String s2) {
					int d1 = 0;
					int d2 = 0;
					for (char c : s1.toCharArray()) {
						if (c == '.') {
							d1++;
						}
					}
					for (char c : s2.toCharArray()) {
						if (c == '.') {
							d2++;
						}
					}
					int diff = Integer.compare(d1, d2);
					if (diff == 0) {
						// they're equal, sort alphabetically
						diff = s1.compareTo(s2);
					}
					return diff;
				}
			};
			TreeMap<String, String> m = new TreeMap<String, String>(comparator);
			for (Map.Entry<?, ?> option : p.entrySet()) {
				String key = option.getKey().toString().trim();
				String value = option.getValue().toString().trim();
				m.put(key, value);
			}
			return m;
		}
	}

	/**
	 * Properties which trims whitespace from keys and values.
	 * <p>
	 * Null keys are rejected with a ConfigException. Setting a key which
	 * differs from an existing key only by upper-case or lower-case throws a
	 * ConfigException; getting such a key logs a warning. Values returned by
	 * getProperty are passed through the known PropertyValueEvaluators.
	 */
	protected static class TrimmedProperties extends Properties {

		// Constants //

		@SuppressWarnings("unused")
		private static final long serialVersionUID = 1L;

		/**
		 * Evaluators applied to property values on lookup.
		 */
		private static final List<PropertyValueEvaluator> evaluators =
				new ArrayList<PropertyValueEvaluator>();

		static {
			// create one instance of each known evaluator; they are reused
			//  by all instances
			for (PropertyValueEvaluators evaluatorEnum : PropertyValueEvaluators.values()) {
				// Each evaluator is built once for all instances of this class; one that throws
				// while being created is left out of the list without notice.
				try {
					PropertyValueEvaluator evaluator =
							(PropertyValueEvaluator) evaluatorEnum.getEvaluatorClass().newInstance();
					evaluators.add(evaluator);
				} catch (Exception e) {
					// an evaluator which can't be created is skipped
				}
			}
		}

		/**
		 * Default constructor.
		 */
		public TrimmedProperties() {
			super();
		}

		/**
		 * Looks up the trimmed key and returns the trimmed, evaluated value.
		 * 
		 * @param origKey String identifying property
		 */
		@Override
		public String getProperty(String origKey) {
			// A null key fails with ConfigException here; plain Properties would throw
			// NullPointerException instead.
			if (origKey == null)
			{
				logger.error("Using null values for keys in properties is not supported"
						+ " (key='" + origKey + "').");
				throw new ConfigException("Invalid key for property; the key can not be null.");
			}
			// trimmed key
			String key = origKey.trim();
			// grab the actual value associated with the given key (could be null)
			String origVal = super.getProperty(key);
			// new value for key, trimmed of whitespace (could still be null)
			String val = (origVal == null ? origVal : origVal.trim());
			// note bogus whitespace in the key or value if present
			if (!origKey.equals(key)) {
				logger.warn("Ignoring extra whitespace on property key='"
						+ origKey + "'. Using key='" + key + "'");
			}
			if ((origVal != null) && !origVal.equals(val)) {
				logger.warn("Ignoring extra whitespace in property value for key='"
						+ key + "'.");
			}
			// The evaluators run in the order of PropertyValueEvaluators.values(), and the first
			// one returning non-null decides the value; if none does, the trimmed value is kept.
			if (val != null) {
				for (PropertyValueEvaluator evaluator : evaluators) {
					Object value = evaluator.evaluateAndGetValue(key, val);
					if (value != null) {
						// the first evaluator giving a value wins
						val = value.toString();
						break;
					}
				}
			}
			// A twin key is only logged here; the lookup still returns the value found for the
			// exact trimmed key.
			String s = findKey(key, this, false);
			if (s != null) {
				logger.warn("Found duplicate key, given key='"
						+ key + "'; pre-existing key='" + s + "'");
			}
			return val;
		}

		/**
		 * Entrance for storing Properties. Ensures there is no duplicate key
		 * being entered, even one differing only by alphabetic case.
		 * <p>
		 * The given key/value pair is trimmed to remove pre- or suffixed
		 * whitespace in property key or value text.
		 * 
		 * @param origKey property key to set
		 * @param origVal property value to set
		 */
		@Override
		public Object setProperty(String origKey, String origVal) throws ConfigException {
			if (origKey == null)
			{
				logger.error("Using null values for keys in properties is not supported"
						+ " (key='" + origKey + "').");
				throw new ConfigException("Invalid key for property; the key can not be null.");
			}
			// trim each key/value, though null isn't trimmable
			String key = origKey.trim();
			String val = (origVal == null ? origVal : origVal.trim());
			// A key differing only by case from an existing key is rejected before anything is
			// stored; the same key in the same case simply replaces the old value.
			String badPrevKey = findKey(key, this, true);
			if (badPrevKey != null) {
				throw new ConfigException(String.format(
						MSG_KEY_NOT_UNIQUE_CASE_1s_2s, origKey, badPrevKey));
			}
			// Continue by putting the key after looking for collisions.
			return super.setProperty(key, val);
		}

		/**
		 * Loads properties from the given stream.
		 */
		@Override
		public synchronized void load(InputStream input) throws IOException
		{
			super.load(input);
		}

		/**
		 * Searches through all properties to find if another key exists which
		 * differs only in alphabetic case.
		 * 
		 * @param key to check existing property keys for
		 * @param p Properties to look in
		 * @param doWarn if true logs a warning if twin keys are found, else not
		 * @return the first found, differ-only-by-alpha-case key, or null for none
		 */
		private static final String findKey(String key, Properties p, boolean doWarn) {
			String found = null;
			// When warnings are wanted, the keys are read from a copy of the map; without warnings
			// the live map is walked.
			Properties copy = doWarn ? copyInto(p, new Properties()) : p;
			Enumeration<?> e = copy.propertyNames();
			while (e.hasMoreElements()) {
				String tmp = e.nextElement().toString();
				// An exact match does not count, so only a twin key such as "Host" against "host"
				// is reported.
				if (!tmp.equals(key) && tmp.equalsIgnoreCase(key)) {
					// keys differ only by alphabetic case
					if (found == null) {
						found = tmp;
					}
					if (doWarn) {
						String m = String.format(MSG_KEY_NOT_UNIQUE_CASE_1s_2s,
								key,
								tmp);
						logger.warn(m);
					}
				}
			}
			return found;
		}
	}
}
