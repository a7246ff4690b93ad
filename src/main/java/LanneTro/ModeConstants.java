/*
 * Three public mutable static mode codes: 0, 1 and 2.
 */
package LanneTro;

public class ModeConstants
{
  public static int MODE_NONE = 0;
  public static int MODE_FIRST = 1;
  public static int MODE_SECOND = 2;
}
