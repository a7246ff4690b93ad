package GardeZa;

/**
 * Database dialect configured from the name mapper's database type
 */
class ConfiguredDialect extends DatabaseDialect2 {
  public ConfiguredDialect(NameMapper nameMapper) {
    super(nameMapper);
    if (nameMapper != null && nameMapper.getDatabaseType()!=null) {
      settings.configure(nameMapper.getDatabaseType());
    } else {
      // Configures from a clone, so the shared default is never changed by configure.
      settings.configure(DatabaseType.DEFAULT.clone());
    }
  }

  public DatabaseDialect2 clone() {
    // The copy is rebuilt from getConfig, so the settings are configured again from the database
    // type.
    return new ConfiguredDialect(getConfig());
  }
}
