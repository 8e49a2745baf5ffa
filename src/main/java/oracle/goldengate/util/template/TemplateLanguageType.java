package oracle.goldengate.util.template;

/**
 * TemplateLanguage is an enumeration of the different template languages that
 * can be used to marshall log text. Currently Velocity is only supported.<br>
 * <br>
 * 
 * 
 */
public enum TemplateLanguageType {
  VELOCITY(".vm", VelocityLang.class),
  FREEMARKER(".ftl", FreeMarkerLang.class);

  private final String extension;
  private final Class engineType;

  private TemplateLanguageType(String ext, Class clz) {
    this.extension = ext;
    this.engineType = clz;
  }

  /**
   * Determines if a given template is valid for use as a template
   * based on its extension.
   * 
   * @param filename
   * The filename of the template to check
   * 
   * @return True if the extension of the file matches the type.
   * False otherwise.
   */
  public boolean isValid(String filename) {
    // A plain suffix test with case counted: "a.VM" matches no type, and null matches none.
    if (filename != null && filename.endsWith(extension)) {
      return true;
    }
    return false;
  }

  /**
   * Retreive a description of this template engine type.
   * 
   * @return The description of the template engine.
   */
  public String getDesc() {
    return new StringBuilder().append(name()).append(" (extension ").append(extension).append(")").toString();
  }

  /**
   * Checks that the given file is the extension of a recognizable
   * template language.
   * 
   * @param filename
   * The filename to check the extension of.
   * 
   * @return returns true if the filename matches one of the available
   * template languages. False otherwise.
   */
  public static boolean isValidTemplate(String filename) {
    boolean ret = false;
    for (TemplateLanguageType t : values()) {
      ret = t.isValid(filename);
      // Stops at the first match; the types are tried in the order they are declared.
      if (ret) { return ret; }
    }
    return ret;
  }

  /**
   * Factory method that returns the correct engine for a given template
   * 
   * @param filename
   * The filename of the template file
   * 
   * @return The correct template language engine for parsing the template
   * file.
   */
  public static TemplateLanguage getEngine(String filename) {
    // VELOCITY is tested first. The extensions do not overlap, so at most one type can match.
    if (VELOCITY.isValid(filename)) {
      return new VelocityLang(filename);
    } else if (FREEMARKER.isValid(filename)) {
      return new FreeMarkerLang(filename);
    }
    // Thrown for null or an unknown extension, before any engine exists.
    throw new UnsupportedOperationException(new StringBuilder("Unable to find template engine for markup file : ").append(filename).toString());
  }
}
