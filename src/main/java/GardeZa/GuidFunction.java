/*
 * Formatter returning a random identifier of 32 hex digits, or 36 characters grouped 8-4-4-4-12
 * when its first argument is true.
 */
package GardeZa;

import java.util.Date;
import java.util.Random;

public class GuidFunction extends SingleValueFormatter implements Formatter2 {
  /**
   * Created on first use, seeded with the current time, and shared by every instance.
   */
  private static Random random;

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | guid([printslashes])]' " +
        "desc='Returns a new GUID.  If true is specified as a parameter, the slashes will be included.'>" +
        "<ns prefix=Miscellaneous    " +
               "name=http://www.vendor.example/formatters/misc />" +
      "<input name='printslashes' desc='The optional boolean value specifying whether to include slashes in the new GUID.' default='False'/>" +
      "<output desc='The new GUID.'/>" +
    "</rsb:info>";
  }

  @Override
  public String format(String s, String[] args) throws ApiException2 {
    boolean printSlashes = false;
    if (args != null && args.length > 0) {
      printSlashes = StringUtil.toBoolean(args[0], false);
    }
    String guid = newGuid();
    if (!printSlashes) {
      guid = guid.replaceAll("-", "");
    }
    return guid;
  }

  private static String newGuid() {
    if (random == null) {
      random = new Random(new Date().getTime());
    }

    String guid = "";
    for (int i = 0; i < 8; i++) {
      String next = Integer.toHexString(random.nextInt(65536));
      // nextInt(65536) yields 0 to ffff, and padding keeps each group at four digits, so 2a
      // becomes 002a.
      while (next.length() < 4) {
        next = "0" + next;
      }
      guid += next;
      // Dashes after groups 1 to 4 give the 8-4-4-4-12 layout: groups 0 and 1 form the first eight
      // digits, and groups 5 to 7 form the last twelve.
      if (i == 1 || i == 2 || i == 3 || i == 4) {
        guid += "-";
      }
    }
    return guid;
  }
}
