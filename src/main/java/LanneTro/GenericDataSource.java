package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * The provider of any JDBC driver that has no provider of its own. The driver class comes from
 * the "providername" property; catalogs and schemas are read from the sys_catalogs and
 * sys_schemas views.
 */
public class GenericDataSource extends ConnectionFactory2 {
  private static final String PROVIDER_NAME_PROPERTY = "providername";

  /**
   * Set by the constructor and replaced by the provider name when the provider is created.
   */
  private String providerName;

  public GenericDataSource(String providerName) {
    this.providerName = providerName;
  }

  @Override
  public String[] getCatalogs3() throws Exception {
    ensureOpen();
    return readCatalogs(queryResultSet("SELECT TABLE_CAT FROM sys_catalogs", null));
  }

  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception {
    ensureOpen();
    return readSchemas(queryResultSet("SELECT TABLE_SCHEM as TABLE_SCHEM, TABLE_CAT as TABLE_CAT FROM sys_schemas", null), catalog);
  }

  @Override
  protected String getProviderName() {
    return providerName;
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
    throw new FunctionException("GenericDataSource", "The GenericDataSource does not support build connection by properties.");
  }

  @Override
  protected Dialect2 createProvider(String providerName, String connectionString, HashMap<String, String> settings) throws Exception {
    // The provider name is the driver class and must not be empty.
    this.providerName = providerName;
    if (StringUtil.isNullOrEmpty(providerName))
      throw new FunctionException("GenericDataSource", "Please set \"" + PROVIDER_NAME_PROPERTY + "\" connection property.");

    Dialect2 dialect = Dialect2.forType(detectType(providerName));
    dialect.setDriverName(providerName);
    return dialect;
  }

  @Override
  protected NameFilterTransform createQueryRewriter() {
    return new NameFilterTransform(true, true);
  }

  @Override
  protected Object convertParamValue(Object value, int sqlType, int scale) throws Exception {
    // Dates are bound as UTC timestamps, matching the UTC calendar used when reading.
    if (value instanceof Context3)
      return new Timestamp(((Context3) value).toUtc().getDate().getTime());
    return value;
  }

  @Override
  protected Object getColumnValue(ResultSet rs, int index, int sqlType) throws Exception {
    // The index is zero-based; JDBC columns start at 1.
    if (sqlType == Types.TIMESTAMP)
      return rs.getTimestamp(index + 1, UTC_CALENDAR);
    return super.getColumnValue(rs, index, sqlType);
  }

  @Override
  protected String readTableCatalog(ResultSetReader reader) throws Exception {
    return reader.getString("TABLE_CAT");
  }

  /**
   * The dialect follows a case-insensitive part of the driver name, e.g. "com.mysql.Driver"
   * gives MySQL; other names are generic.
   */
  private CacheDbType detectType(String providerName) {
    String name = providerName.toLowerCase();
    if (name.contains("mysql"))
      return CacheDbType.MySQL;
    if (name.contains("sqlserver"))
      return CacheDbType.SQLServer;
    return CacheDbType.Generic;
  }
}
