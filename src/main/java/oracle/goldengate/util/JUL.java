/*
 * Configures java.util.logging from system properties read once at class load: level, process
 * name, log directory and file rotation settings. The properties table maps these onto the root,
 * "org" and package logger levels, a rotating file handler and a console handler. The constructor
 * copies the table into a Properties object, serialises it to a byte buffer and feeds that to
 * LogManager.readConfiguration, which resets logging and reads the new settings. The two level
 * helpers translate between the short names accepted in gg.log.level and java.util.logging level
 * names.
 */
package oracle.goldengate.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.LogManager;

public class JUL extends Properties {
    protected static final String logLevel = System.getProperty("gg.log.level", "info");
    /**
     * Example: gg.log.level=debug gives "FINER" for the handlers and package logger, and
     * logLevel_normal maps that back to "debug" for the header comment.
     */
    protected static final String logLevel_JUL = getConvertedLogLevel(logLevel);
    protected static final String logLevel_normal = getNormalLogLevel(logLevel_JUL);

    /**
     * Without a GROUPNAME property the process name is "ggjava".
     */
    protected static final String procName = System.getProperty("GROUPNAME", "ggjava");
    protected static final String logDebug = System.getProperty("gg.log.debug", "false");
    protected static final String logDir = System.getProperty("gg.log.dir", "dirrpt");
    protected static final String fileCount = System.getProperty("gg.log.file.count", "5");
    /**
     * 52428800 bytes is 50 MiB per log file before rotation, with fileCount files kept.
     */
    protected static final String fileSize = System.getProperty("gg.log.file.size", "52428800");

    /**
     * Example: the defaults give "dirrpt/ggjava_info_%u.log", where FileHandler replaces %u with a
     * number that keeps concurrent handlers apart. The raw gg.log.level text is used, so "DEBUG"
     * and "debug" produce different file names.
     */
    protected static final String output = logDir + '/' + procName + "_" + logLevel + "_%u" + ".log";

    /**
     * The root logger stays at INFO and "org" loggers at WARNING whatever gg.log.level says; only
     * the package's own logger and both handlers follow it.
     */
    protected static String[][] properties =
            new String[][] {
                    new String[] { "handlers", "java.util.logging.FileHandler,java.util.logging.ConsoleHandler" },
                    new String[] { ".level", "INFO" },
                    new String[] { "org.level", "WARNING" },
                    new String[] { "oracle.goldengate.level", logLevel_JUL },
                    new String[] { "java.util.logging.ConsoleHandler.formatter",
                            "java.util.logging.SimpleFormatter" },
                    new String[] { "java.util.logging.ConsoleHandler.level", logLevel_JUL },
                    new String[] { "java.util.logging.FileHandler.formatter",
                            "java.util.logging.SimpleFormatter" },
                    new String[] { "java.util.logging.FileHandler.level", logLevel_JUL },
                    new String[] { "java.util.logging.FileHandler.pattern", output },
                    new String[] { "java.util.logging.FileHandler.limit",
                            fileSize },
                    new String[] { "java.util.logging.FileHandler.count", fileCount } };


    public static String getConvertedLogLevel(String level) {
        String s = level.toUpperCase();

        // Matching ignores case. Unrecognised names pass through upper-cased, so java.util.logging
        // names such as "FINE" or "INFO" also work.
        if (s.equals("NONE"))
            return "OFF";
        else if (s.equals("ERROR"))
            return "SEVERE";
        else if (s.equals("WARN"))
            return "WARNING";
        else if (s.equals("DEFAULT"))
            return "INFO";
        else if (s.equals("DEBUG"))
            return "FINER";
        else if (s.equals("TRACE"))
            return "FINEST";

        return s;
    }

    public static String getNormalLogLevel(String level) {
        String s = level.toLowerCase();

        // Reverses getConvertedLogLevel for its six mapped levels, with "DEFAULT" coming back as
        // "info". Any other name comes back lower-cased.
        if (s.equals("off"))
            return "none";
        else if (s.equals("severe"))
            return "error";
        else if (s.equals("warning"))
            return "warn";
        else if (s.equals("info"))
            return "info";
        else if (s.equals("finer"))
            return "debug";
        else if (s.equals("finest"))
            return "trace";

        return s;
    }

    public JUL() throws IOException {
        try {
            Properties props = new Properties();

            for (String[] s : properties)
                props.setProperty(s[0], s[1]);

            ByteArrayOutputStream bOut = new ByteArrayOutputStream(200);
            // Properties.store writes ISO-8859-1 with escapes, which matches what
            // readConfiguration reads back. The header comment records the process, both level
            // spellings, the current time and the file pattern.
            props.store(bOut, "Logging properties generated: " + procName + " [" + logLevel_normal + " (" + logLevel_JUL + ")][" + new Date() + "] " + output);
            ByteArrayInputStream bIn = new ByteArrayInputStream(
                    bOut.toByteArray());

            // With gg.log.debug=true the generated table is printed to standard output before it
            // is applied.
            if ("true".equalsIgnoreCase(logDebug)) {
                System.out.println("=====logging configuration===============");
                props.list(System.out);
                System.out.println("=========================================");
            }

            LogManager.getLogManager().readConfiguration(bIn);
        } catch (IOException e) {
            // The banner lines go to standard output and the trace to standard error, then the
            // exception is rethrown to the caller.
            System.out.println("=====logging configuration exception======");
            e.printStackTrace();
            System.out.println("=========================================");
            throw e;
        }
    }

    /**
     * Prints the table as computed from the current system properties without applying it.
     */
    public static void main(String[] args)
    {
        System.out.println("props: ");
        for (String[] s : properties)
            System.out.println(s[0] + "=" + s[1]);
    }
}
