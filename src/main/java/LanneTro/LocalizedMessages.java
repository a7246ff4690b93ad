/*
 * Reads a string value from the Windows registry under a fixed root; other operating systems get
 * an empty string.
 */
package LanneTro;

class LocalizedMessages {

  public static String getLocalizedText(String keyPath, String valueName) {

    return lookupMessage(-2147483647, keyPath, valueName);
  }

  private static String lookupMessage(int root, String keyPath, String valueName) {

    if (!BaseControl.isOs("windows")) {
      return "";
    }
    return WindowsRegistry.readString(root, keyPath, valueName);
  }
}
