package GardeZa;

class ResourceRef
{
  // The name, combined with the directory in getFullPath().
  public String name;
  // A descriptive label.
  public String label;
  // The folder the name is relative to.
  public String directory;
  // An alternative name that can be matched.
  public String alias;

  public ResourceRef()
  {
    this.name = "";
    this.label = "";
    this.directory = "";
    this.alias = "";
  }

  public ResourceRef(String aliasName)
  {
    this.name = aliasName;
    this.label = "";
    this.directory = "";
    this.alias = aliasName;
  }

  public ResourceRef(String label, String name, String directory,
    String alias)
  {
    this.name = name;
    this.label = label;
    this.directory = directory;
    this.alias = alias;
  }

  public String getFullPath()
  {
    String path = this.name;
    // A separator is added only when the directory is non-empty and lacks a trailing slash; "a"
    // with "dir" gives "dir/a".
    if (this.directory.length() > 0 && this.directory.endsWith("/") == false)
      path = "/" + path;
    return this.directory + path;
  }

  /** Returns true if the alias, the name or the full path matches,
    * ignoring case.
    */
  public boolean matches(String aliasOrPath)
  {
    // A null argument returns false if the alias is checked first, but throws at the full-path
    // step.
    return (this.alias.equalsIgnoreCase(aliasOrPath)
      || this.name.equalsIgnoreCase(aliasOrPath)
      || aliasOrPath.equalsIgnoreCase(this.getFullPath()));
  }
}
