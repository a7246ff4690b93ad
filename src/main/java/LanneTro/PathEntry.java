/*
 * Holds a path split into a prefix and a name, together with a label and the path as first given,
 * and matches other paths against it, ignoring case.
 */
package LanneTro;

class PathEntry {
   public String name;
   public String label;
   public String prefix;
   public String original;

   public PathEntry() {
      this.name = "";
      this.label = "";
      this.prefix = "";
      this.original = "";
   }

   public PathEntry(String path) {
      this.name = path;
      this.label = "";
      this.prefix = "";
      this.original = path;
   }

   public PathEntry(String label, String name, String prefix, String original) {
      this.name = name;
      this.label = label;
      this.prefix = prefix;
      this.original = original;
   }

   public String getFullPath() {
      String relativeName = this.name;
      // A slash is added only when the prefix is non-empty and lacks one: prefix 'dir' or 'dir/'
      // with name 'a.txt' gives 'dir/a.txt', and an empty prefix gives 'a.txt'.
      if (this.prefix.length() > 0 && !this.prefix.endsWith("/")) {
         relativeName = "/" + relativeName;
      }

      return this.prefix + relativeName;
   }

   public boolean matchesName(String alternativePath) {
      // Matches, ignoring case, against the original path, the bare name or the joined full path.
      return this.original.equalsIgnoreCase(alternativePath) || this.name.equalsIgnoreCase(alternativePath) || alternativePath.equalsIgnoreCase(this.getFullPath());
   }
}
