/*
 * Parses decimal text to an int; malformed or out-of-range text throws NumberFormatException.
 */
package GardeZa;

public class ByteBuf
{

  public static int parse(String text)
      throws NumberFormatException
  {
    return Integer.parseInt(text);
  }

}
