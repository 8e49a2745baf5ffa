/*
 * VelocityLang.apply wraps Velocity method-invocation failures in this type, with the original
 * exception as the cause.
 */
package oracle.goldengate.util.template;

import oracle.goldengate.util.GGException;

public class MethodInvocationException extends GGException {
  private static final long serialVersionUID = 1L;

  public MethodInvocationException(String msg) {
    super(msg);
  }

  public MethodInvocationException(String msg, Exception cause) {
    super(msg, cause);
  }
}
