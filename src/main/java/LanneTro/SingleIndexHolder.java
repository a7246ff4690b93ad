/*
 * OtpGenerator whose clearState runs the base reset first and then calls setCounterBased(1) on
 * every call.
 */
package LanneTro;

public class SingleIndexHolder extends OtpGenerator
{


  /**
   * constructor
   * @param indexCustProps
   * @param indexSemObject
   */
  public SingleIndexHolder(Object indexCustProps, Object indexSemObject)
  {
    super(indexCustProps, indexSemObject);
  }


  /**
   * clear fields
   */
  protected void clearState()
  {
    super.clearState();
    setCounterBased(1);
  }
}
