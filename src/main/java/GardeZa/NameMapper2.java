package GardeZa;

/**
 * Maps between the class names of operations and formatters and the names scripts use for them.
 */
class NameMapper2 {

  /**
   * Turns "blehBleh" into "blehops.Bleh"; a name with a dot, starting uppercase, or without any
   * uppercase letter after the first character gives null.
   */
  static String mapAlias(String name) {
    if (name == null || name.length() == 0) return null;

    // a dotted name is already a class name
    if (name.lastIndexOf('.') != -1) return null;

    char chars[] = name.toCharArray();
    // a name starting with an uppercase letter has no prefix
    if (chars[0] >= 'A' && chars[0] <= 'Z') return null;

    int upperIdx = -1;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] >= 'A' && chars[i] <= 'Z') {
        upperIdx = i;
        break;
      }
    }
    if (upperIdx == -1 || upperIdx == 0) return null;

    return new String(chars, 0, upperIdx) + "ops." + name.substring(upperIdx);
  }

  /**
   * Gives the label of a class of the given kind (OperationRef.KIND_*). A class in a package whose
   * last part is "&lt;prefix&gt;ops" becomes prefix + simple name, so "x.blehops.Bleh" gives
   * "blehBleh". Formatter kinds then drop their package prefix and are lowercased.
   */
  static String mapName(String className, int kind) {
    String label = className;

    String parts[] = className.split("\\.");
    if (parts.length > 1) {
      // the prefix must start with a lowercase letter and be at least two characters long
      int opsIdx = parts[parts.length - 2].indexOf("ops");
      if (opsIdx != -1) {
        String prefix = parts[parts.length - 2].substring(0, opsIdx);
        if (prefix.length() > 1 && prefix.charAt(0) >= 'a' && prefix.charAt(0) <= 'z') {
          label = prefix + parts[parts.length - 1];
        }
      }
    }

    String packagePrefix = null;
    switch (kind) {
      case OperationRef.KIND_ATTRIBUTE:
        packagePrefix = "rssbus.formatters."; break;
      case OperationRef.KIND_ITEM:
        packagePrefix = "rssbus.itemformatters."; break;
      case OperationRef.KIND_FEED:
        packagePrefix = "rssbus.feedformatters."; break;
    }

    if (packagePrefix != null) {
      int idx = label.indexOf(packagePrefix);
      if (idx != -1) {
        label = label.substring(idx + packagePrefix.length()).toLowerCase();
      }
    }

    return label;
  }
}
