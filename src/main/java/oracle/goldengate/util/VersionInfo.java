package oracle.goldengate.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse the app.properties file from the classpath. This class will load in an
 * app.properties file containing data such as version, description and build
 * information. A {@link Config} object is used to read the file.
 *
 */
public class VersionInfo {

    /**
     * Keys to access standard version values from the properties file.
     */
    public static enum KEY {

        APP_VERSION("app.version"),
        APP_DESCRIPTION("app.description"),
        APP_COPYRIGHT("app.copyright"),
        APP_JAVA_VERSION("app.java.version"),
        APP_JAVA_CLASS_VERSION("app.java.class.version"),
        APP_MODULE_NAME("app.module.name");

        private String key;

        /**
         * With no explicit key, key() derives one from the name, for example APP_VERSION becomes
         * "app.version"; every current constant passes its key explicitly.
         */
        KEY() {
            key = null;
        }

        KEY(String s) {
            key = s;
        }

        public String key() {
            return key != null ? key
                : name().toLowerCase().replaceAll("_", ".");
        }

        @Override
        public String toString() {
            return key();
        }
    };
    /**
     * Must stay above the version field, because the constructor logs while that field is being
     * initialized.
     */
    private static final Logger logger =
        LoggerFactory.getLogger(VersionInfo.class);

    private static final String defaultModulePropertyFile =
        "/app.properties";
    /**
     * Must stay above the version field too, since the constructor passes it to Config and it
     * would still be null if declared later.
     */
    private static final Properties defaultProps = new Properties();
    /**
     * Built during class initialization, so getVersion returns this same instance on every call.
     */
    private static final VersionInfo version = new VersionInfo();
    private final String modulePropertyFile;

    private Map<String, String> propMap = new TreeMap<String, String>();

    private VersionInfo() {
        this(defaultModulePropertyFile);
        logger.debug("Created a default VersionInfo instance with the"
            + " default property file: "
            + defaultModulePropertyFile);
    }

    private VersionInfo(String propsFileName) {
        logger.debug("Creating VersionInfo instance the property file: "
            + propsFileName + " => " + Util.getStackTrace());
        modulePropertyFile = propsFileName;
        Config c = new Config(modulePropertyFile, defaultProps);
        // Copies one entry per KEY constant, looked up by its property name.
        for (KEY k : KEY.values()) {
            logger.debug("...setting versionInfo property: " + k + "="
                + c.getProperty(k.key()));
            put(k, c.getProperty(k.key()));
            logger.trace("   verify: versionInfo property: " + k + "="
                + get(k));
        }
    }

    private void put(KEY key, String value) {
        propMap.put(key.key(), value);
    }

    private String get(KEY key) {
        return propMap.get(key.key());
    }

    /**
     * Return the VersionInfo object for this runtime JVM application, loaded
     * from the default properties file.
     *
     * @return The VersionInfo instance.
     */
    public static VersionInfo getVersion() {
        // The assert is checked only when assertions are enabled with -ea.
        assert version != null : "versionInfo instance must have been created";
        return version;
    }

    public String getVersionNumber() {
        return get(KEY.APP_VERSION);
    }

    public String getDescription() {
        return get(KEY.APP_DESCRIPTION);
    }

    /**
     * Produces "Built with Java " plus the Java version, then "  (class version: " plus the class
     * version and ")", with two spaces before the parenthesis.
     */
    public String getBuildInfo() {
        String s = "Built with Java "
            + get(KEY.APP_JAVA_VERSION)
            + "  (class version: "
            + get(KEY.APP_JAVA_CLASS_VERSION)
            + ")";
        return s;
    }

    @Override
    public String toString() {
        return get(KEY.APP_DESCRIPTION) + ", "
            + get(KEY.APP_VERSION) + "\n"
            + get(KEY.APP_COPYRIGHT) + "\n"
            + getBuildInfo();
    }

    /**
     * Printing the description forces class initialization, so the properties file is loaded
     * before output.
     */
    public static void main(String[] args) {
        System.out.println(VersionInfo.getVersion().getDescription());
    }
}
