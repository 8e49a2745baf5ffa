/*
 * Static helpers that build stack-trace text and look up exception causes, read system properties
 * and the classpath, and load and construct classes by reflection through the calling thread's
 * context class loader. They also locate files on disk or as classpath resources and open them as
 * a File, String or Reader, write text files, parse time-period strings into milliseconds, and
 * convert Julian microsecond timestamps to Instant. The nested factories funnel into newInstance,
 * and the String and Reader loaders all resolve their path through loadFileResource(String).
 * Failures are logged and rethrown as ConfigException or GGException rather than returned as null.
 * Static fields initialise in declaration order, and is_Unix needs logger to be ready first.
 */
package oracle.goldengate.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility helper methods. */
public class Util {
    /**
     * Factory whose create returns the toString of its first argument, or an empty string when
     * args is null or empty; any further arguments are ignored.
     */
    protected static class StringFactory extends Factory<String> {
        /**
         * The class keeps no state, so this one shared instance serves every caller.
         */
        static final StringFactory instance = new StringFactory();
        public static StringFactory getInstance() {
            return instance;
        }
        public String create(Object... args) {
            return (args != null && args.length > 0) ? args[0].toString() : "";
        }
    }

   /**
    * Declared before is_Unix because static fields initialise top to bottom, and getSystemProperty
    * logs through this field while is_Unix is being computed.
    */
   private final static Logger logger = LoggerFactory.getLogger(Util.class);

   private final static String MSG_UNABLE_TO_GET_SYSTEM_PROPERTY_1s_2s = "Unable to get the system property for key: '%s'. Using the default value: %s";

   private final static String MSG_UNABLE_TO_CREATE_OBJECT_1s = "Unable to create object of class \"%s\".";
   private final static String MSG_CLASS_NOT_FOUND_1s = "Class not found: \"%s\".";
   private final static String MSG_UNABLE_TO_CREATE_OBJECT_WITH_ARGS_1s = "Unable to create object of class \"%s\".";

   /**
    * Computed once at class load. When os.name is absent, the "unix" default makes this true, so
    * only a name starting with "Windows" gives false.
    */
   public final static boolean is_Unix = !getSystemProperty("os.name", "unix").startsWith("Windows");

   /**
    * Offset between the Julian timestamp origin and the Unix epoch, counted in microseconds, as
    * fromJulianTimestamp treats it.
    */
   private final static long UNIX_EPOCH_IN_JULIAN_TIMESTAMP = 210866760000000000L;
   private final static long MICROSECONDS_IN_ONE_SECOND   = 1_000_000L;
   private final static long NANOSECONDS_IN_ONE_MICROSECOND = 1000L;

   private Util() {

   }


   /**
    * Keeps only frames whose class name starts with a fixed package prefix and drops any class
    * whose name contains Config's package; depth caps the number of kept frames, and 0 or less
    * keeps all of them.
    */
   public static String getStackTrace(int depth) {
      String myPackage = Config.class.getPackage().getName();
      return getStackTrace(depth, "oracle.goldengate.", myPackage);
   }


   public static String getStackTrace(int depth, String includePkg, String excludePkg) {

      // A fresh exception records the current thread's stack, so the result starts at this
      // method's own frame unless the filters remove it.
      StackTraceElement[] stack = (new Exception()).getStackTrace();
      StringBuilder sb = new StringBuilder();

      int tmpCount = 0;
      for (StackTraceElement frame : stack) {
         String cName = frame.getClassName();
         // A null include or exclude switches that filter off. Include matches a name prefix,
         // while exclude matches anywhere in the class name.
         if (( (includePkg == null) || (cName.startsWith(includePkg)) ) &&
             ( (excludePkg == null) || (cName.contains(excludePkg) == false)) ) {

            sb.append(" ==>").append(frame.toString()).append("\n");
            // Only kept frames count toward depth, so depth 3 yields at most three lines however
            // many frames were skipped.
            if ( (depth > 0) && (++tmpCount >= depth) ) {
               break;
            }
         }
      }

      return sb.toString();
   }


   /**
    * Formats output like Throwable.printStackTrace, but the include and exclude filters apply only
    * to the top-level frames, tested against each frame's text form; cause sections are printed
    * unfiltered.
    */
   public static String getStackTraceWithCause(Throwable t, String includePkg, String excludePkg) {

      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);
      writer.println(t);

      StackTraceElement[] trace = t.getStackTrace();
      for (int i=0; i < trace.length; i++) {
         String elem = trace[i].toString();
         if ( (includePkg == null || elem.startsWith(includePkg)) && (excludePkg == null || elem.contains(excludePkg) == false) ) {
            writer.println("\tat " + trace[i]);
         }
      }

      // The full, unfiltered trace is passed on, so the cause's shared tail is measured against
      // the whole outer stack and not against the filtered lines.
      Throwable ourCause = t.getCause();
      if (ourCause != null)
         printStackTraceAsCause(writer, trace, ourCause);

      return sw.toString();
   }


   /**
    * Prints one "Caused by" section, drops the frames the cause shares at its end with the
    * enclosing trace and reports them as "... n more", then moves down the cause chain.
    */
   private static void printStackTraceAsCause(PrintWriter writer, StackTraceElement[] causedTrace, Throwable t) {

      StackTraceElement[] trace = t.getStackTrace();
      int m = trace.length - 1;
      int n = causedTrace.length - 1;
      // Walks both traces from the bottom while frames match. Example: a cause with 10 frames, an
      // enclosing trace of 8, and a last 5 that match; m stops at 4, so frames 0 to 4 print and
      // framesInCommon is 10 - 1 - 4 = 5.
      while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
         m--;
         n--;
      }
      int framesInCommon = trace.length - 1 - m;

      writer.println("Caused by: " + t);
      for (int i = 0; i <= m; i++)
         writer.println("\tat " + trace[i]);
      if (framesInCommon != 0)
         writer.println("\t... " + framesInCommon + " more");

      // Recurse if we have a cause
      Throwable ourCause = t.getCause();
      // Each level is compared with the trace of the cause that wraps it, not with the top-level
      // trace.
      if (ourCause != null)
         printStackTraceAsCause(writer, trace, ourCause);
   }

   public static String getStackTrace() {
      return getStackTrace(0); // zero means unlimited
   }


   public static Throwable getCause(Throwable exception) {
      return getCause(exception, true);
   }


   /**
    * Without deep, returns the exception's immediate cause, or the exception itself when it has
    * none; null yields null. With deep, the innermost cause found by ExceptionUtils replaces that
    * result whenever one exists.
    */
   public static Throwable getCause(Throwable exception, boolean deep) {

      Throwable rootCause = null;
      if (exception == null) {
         rootCause = null;

      } else if (exception.getCause() == null) {
         rootCause = exception;

      } else {
         rootCause = exception.getCause();
         while (exception.getCause() != null && rootCause != exception.getCause()) {
            rootCause = exception.getCause();
         }
      }

      if (deep) {
          // ExceptionUtils returns null when the shallow result has no cause of its own, and then
          // the shallow result is kept.
          Throwable tmp = getDeepCause(rootCause);
         rootCause = (tmp == null) ? rootCause : tmp;
         if (rootCause != tmp && tmp != null) {
            rootCause = getCause(tmp, true); // recursive call
         }
      }
      return rootCause;
   }


   public static Throwable getDeepCause(Throwable rootCause) {
      // Delegates to Commons Lang, which follows the cause chain down to its last element.
      return ExceptionUtils.getRootCause(rootCause);
   }


   /**
    * Lists the system loader's URLs; where the system loader is not a URLClassLoader (Java 9 and
    * later), the java.class.path entries. A null URL is written as "null".
    */
   public static String getSystemClasspath() {

      String ret = null;
      int numUrls = -1;

      try {
         ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
         if (!(sysClassLoader instanceof URLClassLoader)) {
            // The path separator becomes a comma, so both branches return the same comma-separated
            // form.
            return System.getProperty("java.class.path", "").replace(File.pathSeparatorChar, ',');
         }
         URL[] urls = ((URLClassLoader)sysClassLoader).getURLs();
         // Stays -1 in the trace log when the loader's URLs could not be read.
         numUrls = urls.length;

         for (int i=0; i < urls.length; i++) {
            URL u = urls[i];
            logger.trace("system classpath: [{}]: {}", i, u);

            String urlStr = (u == null) ? null : u.toString();
            ret = (ret == null) ? urlStr : ret + "," + urlStr;
         }
      }
      catch (Exception ex) {
         // A failure partway through keeps the URLs already joined; a failure before the first URL
         // gives an empty string.
         logger.warn("Unable to get system classpath: " + ex.getMessage() + " =>" + ex);
      }

      logger.trace("getSystemClasspath: [{}]: return: \"{}\"", numUrls, ret);
      return (ret == null) ? "" : ret;
   }


   public static String getSystemProperty(String key) {
      return getSystemProperty(key, null);
   }


   /**
    * System.getProperty throws for a null or empty key or when a security manager denies access.
    * Any such failure is logged, and the default is returned instead.
    */
   public static String getSystemProperty(String key, String defaultVal) {
      String ret = null;
      try {
         ret = System.getProperty(key, defaultVal);
         logger.debug("getSystemProperty '{}'='{}' (defaults to '{}')", key, ret, defaultVal);

      } catch (Exception e) {
         logger.warn(String.format(MSG_UNABLE_TO_GET_SYSTEM_PROPERTY_1s_2s, key, (defaultVal==null) ? "(null)" : defaultVal));
         ret = defaultVal;
      }
      return ret;
   }


   public static boolean isUnix() {
      return is_Unix;
   }

   /**
     Application interface for factories
   */
   public static abstract class Factory<T> {
      /**
        Create an object of type 'T' based on the arguments supplied.
        @param args per factory implementation and application requirements.
        @return T
      */
      public abstract T create(Object... args);
   }


   /**
     The object factory helper.
   */
   protected static class ObjectFactory extends Factory<Object> {

      private static final ObjectFactory instance = new ObjectFactory();

      public static ObjectFactory getInstance() {
         return instance;
      }


      /**
        Create an object of the class given in args[0]; the remaining args are
        pairs of a constructor argument followed by its Class type.
        @param args the Class, optionally followed by argument/type pairs.
        @return Object created object.
        @throws ConfigException if args cannot or fails to be parsed.
      */
      public Object create(Object... args) {
         // args[0] must be a Class object, not a class name; anything else, including an empty
         // array, fails before any class is loaded.
         if (args == null || args.length == 0 || !(args[0] instanceof Class)) {
            throw new ConfigException("Unable to instantiate object, " + Convert.arrayToString(args));
         }
         Class<?> c = (Class<?>) args[0];
         Object ret = null;
         if (args.length != 1) {
            List<Object> objs = new ArrayList<>();
            List<Class<?>> types = new ArrayList<>();
            // Takes two elements per step, the value and then its type, through the ++i. Example:
            // create(Foo.class, "x", String.class, 5, Integer.class) collects ["x", 5] and
            // [String.class, Integer.class].
            for (int i = 1; i < args.length; i++) {
               objs.add(args[i]);
               types.add((Class<?>) args[++i]);
            }
            // Only the class name is passed on, so the class is loaded again by name through the
            // thread's context class loader instead of using args[0] directly.
            ret = Util.newInstance(c.getName(), objs.toArray(new Object[0]), types.toArray(new Class<?>[0]));
            return ret;
         }
         ret = Util.newInstance(c.getName());
         return ret;
      }
   }

   /**
    * Resolves the name through the thread's context class loader without creating an instance.
    */
   public static Class loadClass(String className) throws ConfigException {

      Class clazz = null;
      String errmsg = null;

      try {
         ClassLoader cl = Util.getClassLoader();
         clazz = cl.loadClass(className);

      } catch (ClassNotFoundException e) {
         errmsg = String.format(MSG_CLASS_NOT_FOUND_1s, className);
         errmsg += " " + e.getLocalizedMessage();
         throw new ConfigException(errmsg, e);

      } catch (Exception e) {
         errmsg = String.format(MSG_UNABLE_TO_CREATE_OBJECT_1s, className);
         errmsg += " " + e.getLocalizedMessage();
         throw new ConfigException(errmsg, e);

      } finally {

         // The finally block runs while the ConfigException is propagating, so each failure is
         // logged as a warning before the caller sees it.
         if (errmsg != null) {
            logger.warn(errmsg);

         } else {
            // Checked only when assertions are enabled with -ea.
            assert (clazz != null) : "class must exist, " + className;
            if (logger.isTraceEnabled()) {
               logger.trace("loaded class, \"{}\"", className);
            }
         }
      }

      return clazz;
   }


   public static Object newInstance(String className) throws ConfigException {

      Object obj = null;
      String errmsg = null;

      try {
         Class<?> clazz = getClassLoader().loadClass(className); // throws ClassNotFoundException
         // Needs an accessible no-argument constructor. Checked exceptions thrown by that
         // constructor also land in the generic catch below.
         obj = clazz.newInstance();

      } catch (ClassNotFoundException e) {
         errmsg = String.format(MSG_CLASS_NOT_FOUND_1s, className);
         errmsg += " " + e.getLocalizedMessage();
         throw new ConfigException(errmsg, e);

      } catch (Exception e) {
         errmsg = String.format(MSG_UNABLE_TO_CREATE_OBJECT_1s, className);
         errmsg += " " + e.getLocalizedMessage();
         throw new ConfigException(errmsg, e);

      } finally {

         if (errmsg != null) {
            logger.warn(errmsg);

         } else {
            assert (obj != null) : "object must exist, " + className;
            if (logger.isTraceEnabled()) {
               logger.trace("created newInstance of class, \"{}\"", className);
            }
         }
      }

      return obj;
   }


   /**
    * Finds the public constructor whose parameter types exactly equal types and invokes it with
    * args in the same order, so a primitive parameter needs int.class rather than Integer.class.
    */
   public static Object newInstance(String className, Object[] args, Class<?>[] types) throws ConfigException {

      Object obj = null;
      // Pairs the caught exception with a hint for that cause, so one block in finally builds the
      // message, logs it and throws.
      class Problem {
         final String msg;
         final Exception ex;
         Problem(Exception e, String m) {ex = e; msg = m;}
      };

      Problem p = null;
      try {
         Class<?> clazz = getClassLoader().loadClass(className); // throws ClassNotFoundException
         Constructor<?> ctor = clazz.getConstructor(types); // throws NoSuchMethodException, SecurityException
         // Exceptions raised inside the constructor arrive wrapped in InvocationTargetException,
         // and that wrapper, not the inner exception, becomes the cause of the thrown
         // ConfigException.
         obj = ctor.newInstance(args); // throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException

      } catch (ClassNotFoundException ex) {
         p = new Problem(ex, "The class was not found in the classpath.");

      } catch (NoSuchMethodException ex) {
         p = new Problem(ex, "There is class does not have a constructor matching the given arguments.");

      } catch (SecurityException ex) {
         p = new Problem(ex, "The application does not have permission to create the object.");

      } catch (InstantiationException ex) {
         p = new Problem(ex, "Unable to instantiate object.");

      } catch (IllegalAccessException ex) {
         p = new Problem(ex, "The application does not have permission to construct the object with the given arguments.");

      } catch (IllegalArgumentException ex) {
         p = new Problem(ex, "Invalid arguments used to construct the object.");

      } catch (InvocationTargetException ex) {
         p = new Problem(ex, "Unable to invoke method while constructing object.");

      } catch (Exception ex) {
         // The empty hint makes the message begin directly with the class-name sentence.
         p = new Problem(ex, "");

      } finally {
         // A Problem exists only when a catch ran. Errors are not caught, so p stays null and they
         // propagate unchanged.
         if (p != null) {
            // A non-empty hint gets a leading space, and another space precedes the class
            // sentence. For a missing class Foo this gives " The class was not found in the
            // classpath. Unable to create object of class "Foo"." followed by the exception text.
            String msg = p.msg.length() > 0 ? ' ' + p.msg : p.msg;
            msg += ' ' + String.format(MSG_UNABLE_TO_CREATE_OBJECT_1s, className);
            // Falls back to the exception's toString when it carries no message.
            msg += " " + (p.ex.getLocalizedMessage() != null ? p.ex.getLocalizedMessage() : p.ex);
            logger.error(msg, p.ex);
            throw new ConfigException(msg, p.ex);
         }
      }

      if (logger.isTraceEnabled()) {
         logger.trace("created newInstance of class, '{}'", className);
      }
      return obj;
   }


   /**
    * Lookups depend on each thread's context loader, so threads that set different loaders can
    * resolve names differently.
    */
   private static ClassLoader getClassLoader() {
      return Thread.currentThread().getContextClassLoader();
   }


   /**
      Load 'fname' from the file system; fails if the file does not exist.
   */
   public static File loadFile(String fname) throws GGException {

      // Relative names resolve against the process working directory.
      File f = new File(fname);

      String path;
      try {
         // Canonicalising can throw IOException for a path that cannot be resolved, and that case
         // is reported apart from the missing-file case.
         path = f.getCanonicalPath();
         logger.debug("loaded file: {}", path);

         // exists() is also true for a directory, so a directory name passes this check.
         if (!f.exists()) {
            throw new GGException("File does not exist: \"" + fname + "\".");
         }

      } catch (IOException e) {
         throw new GGException("Unable to load file: \"" + fname + "\".", e);
      }

      return f;
   }


   /**
    * Tries the file system and the classpath in the order tryFileFirst selects and runs the second
    * lookup only when the first gave no existing file. When both fail, the first attempt's
    * exception is preferred as the cause of the thrown GGException.
    */
   public static File loadFileResource(String fname, boolean tryFileFirst) throws GGException {

      File f = null;
      Exception origException = null;

      try {
         logger.debug("(first attempt) try to load file from {}: {}", (tryFileFirst? "file system" : "classpath"), fname);
         f = (tryFileFirst) ? loadFile(fname) : loadFileResource(fname);
         logger.debug("(first attempt) loading file (as {} resource), returned: {}", (tryFileFirst? "file" : "classpath"), f);

      } catch (GGException e) {
         logger.debug("(first attempt) loading file, returned exception: {}", e.toString());
         origException = e;

      } finally {
         try {
            // Placed in finally, so the fallback runs whether the first attempt threw or returned
            // a file that does not exist.
            if (f == null || !f.exists()) { // try again
               logger.debug("(second attempt) try again, load file as {} resource", (tryFileFirst? "classpath" : "file"));
               f = (tryFileFirst) ? loadFileResource(fname) : loadFile(fname);
            }
            logger.debug("(second attempt) loading file (as {} resource), returned: {}", (tryFileFirst? "classpath" : "file"), f);

         } catch (GGException e) {
            logger.debug("(second attempt) loading file, returned exception: {}", e.toString());
            if (origException == null) {
               origException = e;
            }

         } finally {
            // Throwing from this finally reports failure even when neither attempt threw but no
            // existing file was found.
            if (f == null || !f.exists()) {
               logger.warn("Unable to load file: {} => {}", fname, (origException != null ? origException.toString() : "File does not exist."));

               if (origException != null) {
                  throw new GGException("File not found: " + fname, origException);
               } else {
                  throw new GGException("File not found: " + fname);
               }
            }
         }
      }

      if (f == null || !f.exists()) {
         throw new GGException("Unable to load file: \"" + fname + "\"");
      }

      return f;
   }


   /**
    * Looks the name up with Class.getResource relative to this class's package, and retries from
    * the classpath root when the name starts with neither "/" nor "./". Only a resource that maps
    * to a file: URL can become a File, so one packed inside a jar fails.
    */
   public static File loadFileResource(String fname) throws GGException {

      logger.debug("load file as classpath resource: {}", fname);

      File file = null;
      String path = null;
      Exception e = null;
      String err = null;

      URL url = Util.class.getResource(fname);
      if (url == null) {
         logger.debug("unable to load file as classpath resource: {}", fname);
         err = "Resource not found, \"" + fname + "\"";

         if (!fname.startsWith("/") && !fname.startsWith("./")) {
            logger.debug("retry, prefixing with / => /{}", fname);
            url = Util.class.getResource("/" + fname);
            logger.debug("result? url={}", url);
         }
      }

      try {
         if (url == null) {
            err = "Resource not found, \"" + fname + "\"";

         } else {
            err = null;

            if (logger.isDebugEnabled()) {
               logger.debug("converting URL to URI for file; URL: {}", url);
            }

            URI uri = url.toURI();
            if (logger.isDebugEnabled()) {
               logger.debug("converted  URL to URI for file; URI: {}", uri);
            }

            // File(URI) rejects URIs that are not file URIs with IllegalArgumentException, which
            // lands in the generic catch as "Unable to load resource".
            file = new File(uri);
            if (logger.isDebugEnabled()) {
               logger.debug("URI for file:  {}", file.getAbsolutePath());
            }

            path = file.getCanonicalPath();
         }

      } catch (URISyntaxException ex) {
         err = "Unable to load file with given URI \"" + fname + "\"";
         e = ex;

      } catch (IOException ex) {
         err = "Unable to read file, \"" + fname + "\"";
         e = ex;

      } catch (Exception ex) {
         err = "Unable to load resource, \"" + fname + "\"";
         e = ex;

      } finally {
         // err is non-null whenever url stayed null or any catch ran. The path is appended when
         // known, and the URL when its text differs from the path.
         if (e != null || err != null) {
            err += (path != null) ? " path=" + path : "";
            err += (url != null && !url.toString().equals(path)) ? " URL=" + url : "";
            err += (e != null) ? " " + e.getLocalizedMessage() : ".";
            if (e != null) {
               logger.warn(err, e);
               throw new GGException(err, e);
            } else {
               logger.warn(err);
               throw new GGException(err);
            }
         }
      }

      return file;
   }


   /**
    * Reads the whole resource with Commons IO's one-argument readFileToString, which decodes with
    * the platform default charset. Lookup failures pass through as GGException, and read failures
    * become ConfigException.
    */
   public static String loadResourceAsString(String resource) throws GGException {

      try {
         File file  = Util.loadFileResource(resource);
         return FileUtils.readFileToString(file);

      } catch (IOException e) {
         String msg = "Unable to load file: \"" + resource + "\". " + e.getLocalizedMessage();
         logger.warn(msg);
         throw new ConfigException(msg, e);
      }
   }


   private static Reader loadResourceAsReaderInternal(String resource, Charset charSet) throws GGException {

      Reader reader = null;
      Exception ex = null;
      String err = null;

      try {
         File file = Util.loadFileResource(resource);
         // Without a charset, FileReader decodes with the platform default.
         reader = (charSet != null) ? new InputStreamReader(new FileInputStream(file), charSet) : new FileReader(file);

      } catch (UnsupportedCharsetException e) {
         err = "Charset name \"" + charSet + "\" not valid for file \"" + resource + "\".  "
               + "No support for charset \"" + charSet + "\" is available on this platform for this JVM.  "
               + e.getMessage();
         ex = e;

      } catch (IllegalCharsetNameException e) {
         err = "Charset name \"" + charSet + "\" not valid for file \"" + resource + "\". " + e.getMessage();
         ex = e;

      } catch (IllegalArgumentException e) {
         // Placed after the two charset catches because both of those exception types extend
         // IllegalArgumentException and would otherwise never be reached.
         err = "Unable to load file: \"" + resource + "\" with charset \"" + charSet + "\". " + e.getMessage();
         ex = e;

      } catch (FileNotFoundException e) {
         err = "Unable to load file: \"" + resource + "\". " + e.getMessage();
         ex = e;

      } catch (GGException e) {
         // A lookup failure, already logged inside loadFileResource, is wrapped again here with a
         // null message and not logged a second time.
         ex = e;

      } finally {
         if (err != null) {
            logger.warn(err, ex);
         }

         // Throws whenever an exception was caught or no reader was built, so the method never
         // returns null.
         if (ex != null || reader == null) {
            throw new GGException(err, ex);
         }
      }

      return reader;
   }


   public static Reader loadResourceAsReader(String resource) throws GGException {
      return loadResourceAsReaderInternal(resource, null);
   }


   public static Reader loadResourceAsReader(String resource, Charset c) throws GGException {
      return loadResourceAsReaderInternal(resource, c);
   }


   public static Reader loadResourceAsReader(String resource, String charSetName) throws GGException {
      // Charset.forName runs before the internal call, so an unknown or malformed name throws its
      // unchecked exception straight to the caller instead of a GGException.
      return loadResourceAsReaderInternal(resource, (charSetName==null) ? null : Charset.forName(charSetName));
   }


   /**
    * Overwrites f by copying content line by line with println, so every line ending becomes the
    * platform separator and non-empty content always ends with one.
    */
   public static void writeFile(File f, String content) throws IOException {

      logger.debug("writing file (length={}): {}", content.length(), f);
      PrintWriter pw = new PrintWriter(new FileWriter(f));

      BufferedReader in = new BufferedReader(new StringReader(content));
      String s;

      while ((s = in.readLine()) != null) {
         pw.println(s);
      }

      // Closing flushes the buffered output, and checkError is read afterwards so errors raised
      // during that flush are caught too.
      pw.close();
      if (pw.checkError()) {  // PrintWriter keeps its IOExceptions to itself
         throw new IOException("Unable to write file: " + f);
      }
   }


   /**
    * Parsing is handed to Config's Reader constructor, and the result is whatever properties that
    * constructor collected.
    */
   public static Properties getPropertiesFromString(String propertiesText) {
      StringReader strReader = new StringReader(propertiesText);
      Config c = new Config(strReader);
      return c.getProperties();
   }


   /**
    * Reads a leading number, then picks a unit from letters anywhere in the string: "ms" means
    * milliseconds, then h hours, m minutes, s seconds, and no unit milliseconds. Returns -1 for
    * null, empty or no leading number, so an input of "-1" looks the same as that failure.
    */
   public static long parseTimePeriodMilli(String timePeriod) {

      long millis = -1;

        if (timePeriod != null && !timePeriod.isEmpty()) {
            int i;
            // The scan accepts any mix of digits, '.' and '-', so text such as "1.2.3s" reaches
            // parseDouble and throws NumberFormatException.
            for (i = 0; i < timePeriod.length() && (Character.isDigit(timePeriod.charAt(i)) || timePeriod.charAt(i) == '.' || timePeriod.charAt(i) == '-'); i++) {
                // scan past the leading numeric part (digits, '.', '-')
            }

            String numStr = timePeriod.substring(0, i);
            if (numStr.isEmpty()) {
                return millis;  // return -1;
            }

            double timeDbl = Double.parseDouble(numStr);

            // This test comes first because "ms" also contains 'm' and 's'. Only exact "ms" or
            // "MS" match, so "mS" is read as minutes.
            if (timePeriod.indexOf("ms") > -1 || timePeriod.indexOf("MS") > -1) {
                millis = (long) timeDbl;

            } else {
                // Hours are tested before minutes and seconds, so "5 hours" means hours despite
                // its 's'; "1.5h" gives 1.5 × 3,600,000 = 5,400,000.
                if (timePeriod.indexOf('h') > -1 || timePeriod.indexOf('H') > -1) {
                    millis = (long) (timeDbl * 60.0 * 60.0 * 1000.0);

                } else if (timePeriod.indexOf('m') > -1 || timePeriod.indexOf('M') > -1) {
                    // Minutes are tested before seconds, so "2 mins" gives 120,000.
                    millis = (long) (timeDbl * 60.0 * 1000.0);

                } else if (timePeriod.indexOf('s') > -1 || timePeriod.indexOf('S') > -1) {
                    millis = (long) (timeDbl * 1000.0);

                } else {
                    // The cast truncates toward zero, so "2.9" gives 2.
                    millis = (long) timeDbl;  // default unit-of-measure is milliseconds
                }
            }
        }

      return millis;
   }


   /**
    * Treats the input as microseconds since the Julian origin and splits its offset from the Unix
    * epoch into whole seconds and leftover microseconds.
    */
   public static Instant fromJulianTimestamp(long julianTimestamp) {
      long microsecondsAfterEpoch = julianTimestamp - UNIX_EPOCH_IN_JULIAN_TIMESTAMP;
      long secondsAfterEpoch = microsecondsAfterEpoch / MICROSECONDS_IN_ONE_SECOND;
      // Division truncates toward zero, so an offset of 1,500,000 gives 1 second and 500,000
      // microseconds. Before the epoch the remainder is negative: -1,500,000 gives -1 second and
      // -500,000 microseconds, which Instant.ofEpochSecond normalises to 1.5 seconds before the
      // epoch.
      long microseconds = microsecondsAfterEpoch - secondsAfterEpoch * MICROSECONDS_IN_ONE_SECOND;
      return Instant.ofEpochSecond(secondsAfterEpoch, microseconds * NANOSECONDS_IN_ONE_MICROSECOND);
   }
}
