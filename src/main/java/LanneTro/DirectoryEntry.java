package LanneTro;

/**
 * One entry of a remote directory listing: the file name, the long listing line, whether it is
 * a directory, its size and its time of last change.
 */
public class DirectoryEntry {
  public String name;
  public String longName;
  public boolean sparse;
  public long size;
  public String modified;

  public DirectoryEntry(String name, String longName, boolean sparse, long size, String modified) {
    this.name = name;
    this.longName = longName;
    this.sparse = sparse;
    this.size = size;
    this.modified = modified;
  }
}
