/*
 * Executable whose execute ignores both arguments and returns null.
 */
package LanneTro;

class NullEvaluator
implements Executable
{
  public ODataAnnotations execute(RequestContext outbound_self, RequestInfo arguemnts)
  throws FunctionException
  {
    return null;
  }
}
