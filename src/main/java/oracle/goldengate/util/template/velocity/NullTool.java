package oracle.goldengate.util.template.velocity;

/**
 * Put in every Velocity context as <code>$null</code>, so that templates can test for null
 * references: <code>#if($null.isNull($value))</code>.
 */
public class NullTool {

  /**
   * Never throws; any object, null included, is accepted.
   */
  public boolean isNull(Object obj) {
    return obj == null;
  }

  public boolean isNotNull(Object obj) {
    return obj != null;
  }
}
