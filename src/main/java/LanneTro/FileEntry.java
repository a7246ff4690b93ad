package LanneTro;

/**
 * One entry of a folder listing: its name, full path, kind ("file", "dir" or "unknown"), size and
 * time of last change.
 */
public class FileEntry {
  public String name;
  public String path;
  public String type;
  public long size;
  public long lastModified;
  public String modifiedText;
}
