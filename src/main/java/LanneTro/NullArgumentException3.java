/*
 * IllegalArgumentException whose message names the parameter that was null.
 */
package LanneTro;

public class NullArgumentException3 extends IllegalArgumentException
{
  public NullArgumentException3(String params) {
    super("Parameter " + params + " cannot be null.");
  }
}
