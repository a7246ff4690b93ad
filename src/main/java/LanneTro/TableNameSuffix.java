package LanneTro;

/**
 * Tells the tables the cache keeps beside a table by the suffix of their names: "#Cache",
 * "#Deleted" and "#Temp" (case insensitive).
 */
class TableNameSuffix
{
  public static boolean isCacheTable(String name) { return hasSuffix(name, SchemaMetadata.CACHE_SUFFIX); }

  public static boolean isDeletedTable(String name) { return hasSuffix(name, SchemaMetadata.DELETED_SUFFIX); }

  public static boolean isTempTable(String name) { return hasSuffix(name, SchemaMetadata.TEMP_SUFFIX); }

  private static boolean hasSuffix(String name, String suffix)
  {
    return name != null && name.length() >= suffix.length()
      && name.regionMatches(true, name.length() - suffix.length(), suffix, 0, suffix.length());
  }
}
