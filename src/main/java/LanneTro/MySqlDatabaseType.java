/*
 * Provides the MySQL flavour of the SQL builder, built with a MySQL type mapper and the shared
 * connection defaults.
 */
package LanneTro;

class MySqlDatabaseType extends SqlBuilder
{
  public MySqlDatabaseType()
  {
    super(new MysqlTypeMapper());
    this.settings.setAll(DbConnection.defaults.clone());
  }

  @Override
    public String getName()
    {
        return "MySQL";
    }

  @Override
    public SqlBuilder clone()
    {
        // Builds a new instance, so settings changed on this one are not carried into the copy.
        return new MySqlDatabaseType();
    }
}
