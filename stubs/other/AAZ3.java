/*
 * Stand-in for the program's string-hiding class, which is not part of this source tree.
 * It decodes nothing: a1ef5b returns an empty string for every input, so no hidden text is
 * recovered here.
 */
package other;

public class AAZ3 {
  public static String a1ef5b(byte[] data) {
    return "";
  }
}
