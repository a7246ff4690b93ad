package GardeZa;

/**
 * Tells the tables the cache keeps beside a table by the suffix of their names: "#Cache",
 * "#Deleted" and "#Temp" (case insensitive).
 */
class LeafUtil2
{
  public static boolean isCacheName(String name) { return hasSuffix(name, NameNormalizer.CACHE_SUFFIX); }

  public static boolean isDeletedName(String name) { return hasSuffix(name, NameNormalizer.DELETED_SUFFIX); }

  public static boolean isTempName(String name) { return hasSuffix(name, NameNormalizer.TEMP_SUFFIX); }

  private static boolean hasSuffix(String name, String suffix)
  {
    return name != null && name.length() >= suffix.length()
      && name.regionMatches(true, name.length() - suffix.length(), suffix, 0, suffix.length());
  }
}
