/*
 * Holds a resource name with an optional namespace prefix and folder, and a qualified name kept as
 * prefix:name. getFullPath joins the folder and name, and matches compares a string
 * case-insensitively against the qualified name, the bare name and the full path.
 */
package GardeZa;

class ResourcePath {
    public String name;
    public String prefix;
    public String folder;
    public String qualifiedName;
    private String label;

    public ResourcePath() {
        this.name = "";
        this.prefix = "";
        this.folder = "";
        this.qualifiedName = "";
    }

    public ResourcePath(String name) {
        this.name = name;
        this.prefix = "";
        this.folder = "";
        this.qualifiedName = name;
    }

    /**
     * name must be assigned before setPrefix runs, because setPrefix derives qualifiedName from
     * it.
     */
    public ResourcePath(String prefix, String name, String folder) {
        this.name = name;
        this.folder = folder;
        setPrefix(prefix);
    }

    /**
     * qualifiedName is taken as given here, so it can differ from prefix:name until setPrefix or
     * setName is called.
     */
    public ResourcePath(String prefix, String name, String folder, String qualifiedName) {
        this.name = name;
        this.prefix = prefix;
        this.folder = folder;
        this.qualifiedName = qualifiedName;
    }

    public ResourcePath(ResourcePath other) {
        this.name = other.name;
        this.prefix = other.prefix;
        this.folder = other.folder;
        this.qualifiedName = other.qualifiedName;
    }

    /**
     * Adds a slash only when the folder is non-empty and lacks one. For example folder "a/b" gives
     * "a/b/c", folder "a/" gives "a/c", and an empty folder gives plain "c".
     */
    public String getFullPath() {
        String fullName = this.name;
        if ((this.folder.length() > 0) &&
            (!this.folder.endsWith("/"))) {
            fullName = "/" + fullName;
        }
        return this.folder + fullName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        if (prefix.length() > 0) {
            this.qualifiedName = (prefix + ':' + this.name);
        } else
            this.qualifiedName = this.name;
    }

    /**
     * Re-running setPrefix keeps qualifiedName in step with the new name.
     */
    public void setName(String name) {
        this.name = name;
        setPrefix(this.prefix);
    }

    /**
     * s must not be null, because the last test calls a method on it.
     */
    public boolean matches(String s) {
        return (this.qualifiedName.equalsIgnoreCase(s)) || (this.name.equalsIgnoreCase(s)) || (s.equalsIgnoreCase(getFullPath()));
    }
}
