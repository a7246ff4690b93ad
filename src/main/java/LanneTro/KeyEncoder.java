package LanneTro;

class KeyEncoder extends IndexedEntry {
   public String buildKey(String container, String appName, String moduleName) {
      String name = moduleName + '\u0000' + container + '\u0000' + appName;
      if (this.index != -1) {
         name = StringUtil5.encode(this.index, name);
      }

      return name;
   }
}
