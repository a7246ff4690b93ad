package LanneTro;

class PostgresqlProvider extends ProviderBase {
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgresqlDriver";

  @Override
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  }

  @Override
  protected Dialect2 createDriver() {
    return new PostgresqlProvider();
  }
}
