package GardeZa;

/**
 * A connector module the operation registry found: its name and the path of its file.
 */
class SourceFile {
  private String name;
  private String path;

  SourceFile(String name, String path) {
    this.name = name;
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }
}
