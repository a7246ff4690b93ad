/*
 * Holds a name and a file's absolute path; getPackagePrefix returns the text before the last dot,
 * so "a.b.C" gives "a.b", or "anonymous" when there is no dot.
 */
package GardeZa;

import java.io.File;

class Decompressor {
  private String name;
  private String path;

  public Decompressor(String name, File library) {
    this.name = name;
    this.path = library.getAbsolutePath();
  }

  public String getName() {
    return this.name;
  }

  public String getPath() {
    return this.path;
  }

  public static String getPackagePrefix(String name) {
    String packageName = "";
    int index = name.lastIndexOf('.');
    packageName = index != - 1 ? name.substring(0, index) : "anonymous";

    return packageName;
  }

}
