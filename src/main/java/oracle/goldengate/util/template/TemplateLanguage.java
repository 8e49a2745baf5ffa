package oracle.goldengate.util.template;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TemplateLanguage is responsible for populating and managing a template of a
 * template language<br>
 * <br>
 * 
 * Merging a template involves simple steps:<br>
 * 
 * <ul>
 * <li>put object into context map with key (put(String reference,
 * Object value))</li>
 * <li>apply context map to template (apply(PrintWriter output), apply())</li>
 * <li>retrieve transformed template from Output (typically, a buffer) (getWriter(),
 * getString())</li>
 * </ul>
 * 
 * put()s should match keys in template.<br>
 * <br>
 * 
 */
public abstract class TemplateLanguage implements Iterable<TemplateLanguage.ContextEntry> {
  private final static Logger logger = LoggerFactory.getLogger(TemplateLanguage.class);
  private final String templateFilename;

  /**
   * Shared by writer and the NG writer; clearNgWriter empties it in place.
   */
  private StringWriter dataBuffer = new StringWriter();
  /**
   * Buffered, so text written here only reaches dataBuffer on flush; getString flushes before it
   * reads.
   */
  private final PrintWriter writer = new PrintWriter(new BufferedWriter(dataBuffer));
  private NgPrintWriterDecorator ngWriter = null;

  private boolean closed = false;

  /**
   * Switched on by the first getWriter call and never switched off; getString refuses to run until
   * it is on.
   */
  private boolean useInternalWriter = false;

  /**
   * The ContextEntry is convenience container for context key and value pairs.
   */
  public class ContextEntry {
    private String ref;
    private Object val;

    public ContextEntry(String ref, Object val) {
      this.ref = ref;
      this.val = val;
    }

    public String getKey() {
      return ref;
    }

    public Object getValue() {
      return val;
    }

    @Override
    public String toString() {
      // Only the value's class name is printed, not the value; a null value prints as null.
      return new StringBuilder().append("key:").append(ref).append(", value:").append(val == null ? null : val.getClass().getSimpleName()).toString();
    }
  }

  /**
   * Create a new interface to template language (Velocity or Freemarker) with the
   * given filename.
   * 
   * @param pathToTemplateFile
   * The path into the classloader to load the template.
   */
  public TemplateLanguage(String pathToTemplateFile) {
    this.templateFilename = pathToTemplateFile;
  }

  /**
   * Initializes the template language with the given properties.
   */
  public abstract void init(Properties props);

  /**
   * Get the (absolute) template filename (that is used as a lookup reference)
   * 
   * @return the name of the template file
   */
  public String getTemplateName() {
    return templateFilename;
  }

  /**
   * The template engine needs a {@link PrintWriter} used to apply the
   * context to. This printwriter should not be closed until the end of program.
   * 
   * @return the PrintWriter that is used internally by the Template Language for
   * buffered info
   */
  public PrintWriter getWriter() {
    // Marks the internal buffer as in use before the closed check, so the flag is set even when
    // this call then throws.
    if (!useInternalWriter) {
      useInternalWriter = true;
    }
    if (closed) {
      throw new ConfigException("Internal PrintWriter buffer has been closed; the stream can no longer be written to nor retreived.  (Do not call close() until shutdown.)");
    }
    return writer;
  }

  /**
   * Add an object to the Templates Context
   * 
   * @param ref
   * The reference key used to access the object
   * @param val
   * The object to insert into the map
   */
  public abstract void put(String ref, Object val);

  /**
   * Retreive an object to the Templates Context.
   * 
   * @param key
   * The key string the object is maped to.
   * 
   * @return The object that is associated with the given key.
   */
  public abstract Object get(String key);

  /**
   * Remove an object from the Context
   * 
   * @param ref
   * The reference string of the object to remove.
   * @return
   * The object that is removed or 'null' if not found.
   */
  public abstract Object remove(String ref);

  /**
   * Removes all entries from the template language's context (any context
   * variables set used by templates).
   */
  public void clear() {
    // Removes through the context while iterating over it; the base iterator throws
    // UnsupportedOperationException, so clear works only in subclasses that override iterator().
    for (ContextEntry c : this) {
      logger.debug(new StringBuilder("removing entry from TemplateLanguage context: ").append(c).toString());
      remove(c.getKey());
    }
  }

  /**
   * Apply the map of object to the template and send the template to the given
   * output
   * 
   * @param output
   * PrintWriter to send contents to
   */
  public abstract void apply(PrintWriter output) throws ConfigException;

  /**
   * Apply the map of objects to the template and send the resulting template to
   * the PrintWriter
   */
  public void apply() throws ConfigException {
    // Calling getWriter here turns on useInternalWriter, which getString later needs.
    PrintWriter w = getWriter();
    assert w != null : new StringBuilder("Printwriter for template engine can't be null: '").append(templateFilename).append("'").toString();
    apply(w);
  }

  /**
   * Retrieves the current result of the template buffer (from a prior call to
   * 'apply()') and resets the buffer.
   * 
   * @return the String of the internal buffer (from a prior call to 'apply()')
   */
  public String getString() {
    if (!useInternalWriter) {
      throw new ConfigException(new StringBuilder("The template engine is not managing its own internal string buffer; unable to generate result for template: ").append(templateFilename).toString());
    }
    // Pushes out whatever the BufferedWriter still holds; without this the result can be cut
    // short.
    writer.flush();
    StringBuffer msg = dataBuffer.getBuffer();
    String s = msg.toString();
    // Empties the StringBuffer in place so the next apply starts clean; a second call with no
    // apply in between returns "".
    msg.setLength(0); // clear
    return s;
  }

  /**
   * Closes the internal writer class that may be used by the TemplateLanguage
   * implementation. This should be used to shutdown the Templage, but should
   * not be invoked until the end of program if the writer is being
   * used.
   */
  public void close() {
    // writer is final and set when the object is built, so this check always passes.
    if (writer != null) {
      writer.close();
    }
    // Set even if close failed, so getWriter throws from then on.
    closed = true;
  }

  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Prevent memory leaks by closing the writer if necessary
   */
  protected void finalize() {
    // Skips close when it has already run, so the writer is not closed twice.
    if (!closed) {
      close();
    }
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<ContextEntry> iterator() {
    String msg = new StringBuilder("Context iterator not implemented for Template Language ").append(getClass().getSimpleName()).toString();
    throw new UnsupportedOperationException(msg);
  }

  public abstract void setMetrics(DsMetric metric);

  public abstract DsMetric getMetrics();

  /**
   * @return the NG writer, or null if it has not been set up
   */
  public NgPrintWriterDecorator getNgWriter() {
    return ngWriter;
  }

  /**
   * Sets the NG writer.
   * 
   * @param ngOutputWriter
   * The NG writer to use.
   */
  protected void setNgWriter(NgPrintWriterDecorator ngOutputWriter) {
    this.ngWriter = ngOutputWriter;
  }

  /**
   * Creates the NG writer over the data buffer, using the current metrics.
   */
  protected void initNgWriter() {
    // Wraps the same dataBuffer as writer but through its own BufferedWriter, so the two writers
    // buffer and flush on their own. getMetrics is read once here; a later setMetrics does not
    // reach this writer.
    this.ngWriter = new NgPrintWriterDecorator(new PrintWriter(new BufferedWriter(dataBuffer)), getMetrics());
  }

  /**
   * Empties the data buffer, which the writers keep using, and resets the helpers
   * of the NG writer.
   */
  public void clearNgWriter() {
    // Throws NullPointerException if the NG writer was never set; the buffer is emptied before
    // that call, so it is empty already.
    this.dataBuffer.getBuffer().setLength(0);
    ngWriter.resetHelpers();
  }

}
