/*
 * JMX-style management interface reporting two int sizes: request manager and callback references.
 */
package cmg.tools.ffs.plugins.diameter;

public interface DiameterMBean {
  public int getRequestManagerSize();
  public int getCallbackReferencesSize();
}
