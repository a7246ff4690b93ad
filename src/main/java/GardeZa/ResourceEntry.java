/*
 * Names a resource by label, alias and a path relative to a base path, and tests names against
 * them.
 */
package GardeZa;

class ResourceEntry
{
   public String relPath;
   public String label;
   public String basePath;
   public String alias;

   public ResourceEntry() 
   {
      this.relPath = "";
      this.label = "";
      this.basePath = "";
      this.alias = "";
   }

   public ResourceEntry(String path) 
   {
      this.relPath = path;
      this.label = "";
      this.basePath = "";
      this.alias = path;
   }

   public ResourceEntry(String label, String path, String basePath, String alias) 
   {
      this.relPath = path;
      this.label = label;
      this.basePath = basePath;
      this.alias = alias;
   }

   /**
    * Adds "/" only when the base is non-empty and lacks one: base "a" with path "b.rsd" gives
    * "a/b.rsd", base "" gives "b.rsd".
    */
   public String getFullPath() 
   {
      String sep = "";
      if (!this.basePath.endsWith("/") && 
          (this.basePath.length() > 0)) 
	  {
         sep = "/";
      }
      return this.basePath + sep + this.relPath;
   }

   /**
    * Case-insensitive match on alias, relative path or full path.
    */
   public boolean matches(String name) 
   {
      return
         alias.equalsIgnoreCase(name) ||
         relPath.equalsIgnoreCase(name) ||
         name.equalsIgnoreCase(getFullPath());
   }
}
