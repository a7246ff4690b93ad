/*
 * IllegalArgumentException whose message names the parameter that was null.
 */
package LanneTro;

public class NullParameterException2 extends IllegalArgumentException
{
      public NullParameterException2(final String pParameterName) {
            super("Parameter " + pParameterName + " cannot be null.");
      }
}
