/*
 * A TemplateLanguage subclass that TemplateLanguageType.getEngine returns for file names ending in
 * .ftl. It keeps the base class's buffer and writer handling, but every engine operation throws
 * UnsupportedOperationException.
 */
package oracle.goldengate.util.template;

import java.io.PrintWriter;
import java.util.Properties;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

/**
 * FreeMarkerLang is the placeholder for freemarker templates; every operation
 * throws {@link UnsupportedOperationException}.<br>
 * 
 */
public class FreeMarkerLang extends TemplateLanguage {

  /**
   * Only stores the template path in the base class and builds no engine, so construction succeeds
   * even though later calls fail.
   */
  public FreeMarkerLang(String templateFile) {
    super(templateFile);
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#init(java.util.Properties)
   */
  @Override
  public void init(Properties props) {
    // Fails at setup, so a caller that runs init straight after getEngine finds out early that
    // this template type cannot be used.
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#put(java.lang.String, java.lang.Object)
   */
  @Override
  public void put(String ref, Object val) {
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#get(java.lang.String)
   */
  @Override
  public Object get(String key) {
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#remove(java.lang.String)
   */
  @Override
  public Object remove(String ref) {
    // The base clear() never reaches this method, because it fails first in iterator(), which is
    // not overridden here.
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#apply(java.io.PrintWriter)
   */
  @Override
  public void apply(PrintWriter output) throws ConfigException {
    // Both apply overloads end here, because the base apply() passes its internal writer to this
    // method.
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.goldengate.util.template.TemplateLanguage#setMetrics(oracle.goldengate.util.DsMetric)
   */
  @Override
  public void setMetrics(DsMetric metric) {
    // No NG writer is set up here, so getNgWriter keeps returning null.
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

  /*
   * (non-Javadoc)
   * @see oracle.goldengate.util.template.TemplateLanguage#getMetrics()
   */
  @Override
  public DsMetric getMetrics() {
    throw new UnsupportedOperationException("FreeMarker templates not supported.");
  }

}
