package GardeZa;

/**
 * The CSV provider's static tables under the names its callers use: the capability settings, the
 * operation classes and the pipeline of GlobalDefaults.
 */
public class CsvProviderRegistry extends GlobalDefaults {
  public static final SqliteConnectionSettings instance = capabilities;

  public static final SqliteConnectionSettings config = capabilities;

  public static final SqliteConnectionSettings settings = capabilities;

  public static final SqliteConnectionSettings current = capabilities;
}
