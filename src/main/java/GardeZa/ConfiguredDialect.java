/*
 * Dialect whose settings come from the mapper's database type, or from a clone of
 * IdentifierQuoting.DEFAULT when the mapper or its type is null.
 */
package GardeZa;

/**
 * Database dialect configured from the name mapper's database type
 */
class ConfiguredDialect extends DialectFactory {
  public ConfiguredDialect(SqlTranslator nameMapper) {
    super(nameMapper);
    if (nameMapper != null && nameMapper.getDatabaseType()!=null) {
      settings.configure(nameMapper.getDatabaseType());
    } else {
      settings.configure(IdentifierQuoting.DEFAULT.clone());
    }
  }

  public DialectFactory clone() {
    return new ConfiguredDialect(getConfig());
  }
}
