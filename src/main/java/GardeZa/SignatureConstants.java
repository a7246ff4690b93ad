/*
 * Defines OFF, ON and ALWAYS as the static int values 0, 1 and 2.
 */
package GardeZa;

//------------------------------------------------------------------------------
public class SignatureConstants
{
  //----------------------------------------------------------------------------
  public static int OFF    = 0;
  public static int ON     = 1;
  public static int ALWAYS = 2;
}
