package oracle.goldengate.util.template;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DsMetric;
import oracle.goldengate.util.template.velocity.NullTool;
import oracle.goldengate.util.template.velocity.SLF4JLogChute;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * <pre>
 * 
 * 	Class :            VelocityLang [VelocityEngine wrapper]
 * 	Description:
 * 
 * The Velocity wrapper around the VelocityEngine.
 *     
 *   {@link http://velocity.apache.org/engine/devel/user-guide.html}
 * 	  This is a wrapper class around the Velocity Template Engine that is responsible for
 *   1) Initializing Velocity      -> init()
 *   2) Adding Context Information -> put(), remove()
 *    
 * </pre>
 */
public class VelocityLang extends TemplateLanguage {
  /**
   * Iterates over the contents of a velocity context
   */
  private class VelocityContextIterator implements Iterator<TemplateLanguage.ContextEntry> {
    final VelocityContext ctx;
    final Object[] keys;
    int cnt = 0;

    public VelocityContextIterator(VelocityContext c) {
      this.ctx = c;
      // The keys are copied once here, so keys added after this point are not seen.
      this.keys = ctx.getKeys();
      cnt = 0;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      // Returns true only while cnt is inside the copied keys.
      if (cnt < keys.length) { return true; }
      return false;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public TemplateLanguage.ContextEntry next() {
      if (hasNext()) {
        String key = (String) keys[cnt];
        // A key removed after the copy still returns here, with a null value.
        Object val = ctx.get(key);

        TemplateLanguage.ContextEntry c = new ContextEntry(key, val);
        cnt++;

        return c;
      }

      // Returns null when there are no more entries, in place of throwing NoSuchElementException,
      // so callers must use hasNext.
      return null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
      // next() has already moved cnt past the returned entry, which is the one removed.
      String key = (String) keys[cnt - 1];
      ctx.remove(key);
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(VelocityLang.class);
  private final VelocityEngine engine = new VelocityEngine();
  private static String MSG_VELOCITY_ENGINE_COULD_NOT_BE_CONFIGURED = "Velocity Engine could not be configured.";

  /** The GG-specific property used to configure velocity properties* */
  public static final String VELOCITY_PROPERTIES_KEY = "gg.velocity.properties";
  /** The default Velocity properties file */
  public static final String VELOCITY_PROPERTIES_DEFAULT = "/velocity.properties";

  private VelocityContext ctx = new VelocityContext();
  private Template tp;
  private Properties defaultEngineProps = new Properties();

  /**
   * A list of properties to set for the default for the Velocity Engine when using strict
   * checking of variables and to log engine messages from the template engine with the
   * logging system.<br>
   * <br>
   * 
   * A list of Names and values is used, rather than a properties file.<br>
   * <br>
   * {@link http
   * ://velocity.apache.org/engine/releases/velocity-1.7/apidocs/org/apache/velocity/runtime
   * /RuntimeConstants.html}
   */
  private String[][] engineProps = new String[][]
  {
      { "resource.loader", "file, class" },
      { "file.resource.loader.description", "Velocity File Resource Loader" },
      { "file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader" },
      { "file.resource.loader.path", "." },
      { "file.resource.loader.cache", "true" },
      { "file.resource.loader.modificationCheckInterval", "0" },
      { "class.resource.loader.description", "Velocity Classpath Resource Loader" },
      { "class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" },
      { "class.resource.loader.cache", "true" },
      { "class.resource.loader.modificationCheckInterval", "0" },
      { "runtime.references.strict", "true" },
      { "velocimacro.arguments.strict", "true" },
      { "runtime.log.logsystem.class", SLF4JLogChute.class.getName() },
      { SLF4JLogChute.LOGGER_KEY, VelocityLang.class.getName() },
  };

  private DsMetric formatterMetrics;

  /**
   * Create a Velocity template language for the given template file and collect the
   * default engine properties. The engine itself is set up by init().
   * 
   * @param templateFile
   * The template file to use
   */
  public VelocityLang(String templateFile) {
    super(templateFile);
    for (String[] s : engineProps) {
      // Checked only when assertions are enabled; a row with more than two entries would quietly
      // drop the extra ones.
      assert s.length == 2 : new StringBuilder("setting velocity engine properties must have key/value pair: ").append(s).toString();
      defaultEngineProps.setProperty(s[0], s[1]);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#init(java.util.Properties)
   */
  @Override
  public void init(Properties props) {

    try {
      // Without gg.velocity.properties, /velocity.properties is loaded, with the built-in
      // engineProps as the fallback values.
      String velocity_properties = props.getProperty(VELOCITY_PROPERTIES_KEY, VELOCITY_PROPERTIES_DEFAULT);

      logger.debug(new StringBuilder().append("Velocity properties file loaded: ").append(VELOCITY_PROPERTIES_KEY).append("=").append(velocity_properties).toString());
      Config defaultProps = new Config(velocity_properties, defaultEngineProps);
      // Every entry in props, including non-Velocity keys, is laid over the file values; a later
      // entry wins, and each override is logged with the value it replaced.
      for (Map.Entry<Object, Object> entry : props.entrySet()) {
        String key = entry.getKey().toString();
        Object obj = entry.getValue();
        // A null value becomes "", which replaces the earlier value and does not remove it.
        String value = obj != null ? obj.toString() : "";
        String old = defaultProps.setProperty(key, value);
        if (old != null) {
          logger.info(new StringBuilder().append("Overriding velocity property (from file:\"").append(velocity_properties).append("\"): ").append(key).append("=").append(value).append(" (original: \"").append(old).append("\")").toString());
        }
      }

      Properties p = defaultProps.getProperties();
      logger.debug(new StringBuilder("Velocity Template properties: ").append(Convert.mapToString(p)).toString());

      engine.init(p);
      // tp is set only when both init and lookup succeed; apply checks tp for null to find an
      // engine that was never initialized.
      tp = engine.getTemplate(getTemplateName());
    } catch (Exception e) {
      // Any load or lookup failure becomes a ConfigException, and the context below is left
      // unchanged.
      throw new ConfigException(new StringBuilder().append(MSG_VELOCITY_ENGINE_COULD_NOT_BE_CONFIGURED).append(" ").append(e.getLocalizedMessage()).toString(), e);
    }

    // construct an empty context
    ctx = new VelocityContext();

    // Add a NullTool to the context under the reference "null".
    ctx.put("null", new NullTool());
  }

  public String toString() {
    return new StringBuilder().append(getClass().getSimpleName()).append(", template=").append(getTemplateName()).append(", context: {").append(Convert.arrayToString(ctx.getKeys())).append("}").toString();
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#put(java.lang.String, java.lang.Object)
   */
  @Override
  public void put(String ref, Object val) {
    ctx.put(ref, val);
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#get(java.lang.String)
   */
  @Override
  public Object get(String key) {
    return ctx.get(key);
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#remove(java.lang.String)
   */
  @Override
  public Object remove(String ref) {
    return ctx.remove(ref);
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#apply(java.io.PrintWriter)
   */
  @Override
  public void apply(PrintWriter output) throws ConfigException {
    // tp is null until init has succeeded.
    if (tp == null) {
      String msg = new StringBuilder("Could not format transaction using template: ").append(getTemplateName()).append("; template language engine not initialized.  (The 'init' method must be called before using the template.)").toString();
      logger.error(msg);
      throw new ConfigException(msg);
    }

    try {
      tp.merge(ctx, output);
    } catch (ResourceNotFoundException ex) {
      logger.error(new StringBuilder("Resource not found.  Could not format transaction using template: ").append(getTemplateName()).append(", ").append(ex.getLocalizedMessage()).toString());
      throw new ConfigException(ex);
    } catch (ParseErrorException ex) {
      logger.error(new StringBuilder("Parsing exception.  Could not format transaction using template: ").append(getTemplateName()).append(", ").append(ex.getLocalizedMessage()).toString());
      throw new ConfigException(ex);
    } catch (org.apache.velocity.exception.MethodInvocationException ex) {
      String msg = new StringBuilder("Could not format transaction using template: \"").append(getTemplateName()).append("\". ").append(ex.getLocalizedMessage()).toString();
      logger.error(msg);
      throw new MethodInvocationException(msg, ex);
    } catch (Exception ex) {
      logger.error(new StringBuilder("Could not format transaction using template: ").append(getTemplateName()).append(", ").append(ex.getLocalizedMessage()).toString());
      throw new ConfigException(ex);
    }
  }

  /**
   * Iterates through context
   */
  @Override
  public Iterator<TemplateLanguage.ContextEntry> iterator() {
    return new VelocityContextIterator(ctx);
  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.goldengate.util.template.TemplateLanguage#setMetrics(oracle.goldengate.util.DsMetric)
   */
  @Override
  public void setMetrics(DsMetric metric) {
    this.formatterMetrics = metric;
    if (getNgWriter() == null) {
      // The NG writer is created only once, on the first call, and gets the metric passed here;
      // later calls change only getMetrics().
      initNgWriter();
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#getMetrics()
   */
  @Override
  public DsMetric getMetrics() {
    return formatterMetrics;
  }
}
