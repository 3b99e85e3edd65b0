/*
 * Checked exception that can carry a cause and a suggested result code alongside its message.
 */
package cmg.tools.ffs.plugins.diameter;

public class DiameterException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int recommendedResultCode; 
  
  public DiameterException(String exceptionMessage) {
    this(exceptionMessage, null, -1);
  }
  
  public DiameterException(String exceptionMessage, Throwable cause, int recommendedResultCode) {
    super(exceptionMessage, cause);
    this.recommendedResultCode = recommendedResultCode;
  }
  
  public int getRecommendedResultCode() {
    return recommendedResultCode;
  }
  
  public boolean hasRecommendedResultCode() {
    // Zero and negative codes, including the -1 set by the one-argument constructor, count as no
    // code.
    return recommendedResultCode > 0;
  }
}
