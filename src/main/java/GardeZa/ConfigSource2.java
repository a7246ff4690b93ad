package GardeZa;

import java.util.Hashtable;

/**
 * The settings a provider works with, taken from its capability settings when it is created.
 */
public class ConfigSource2 {
  public String defaultCatalog;
  public String defaultSchema;
  public String ddlCapabilities;
  public String dmlCapabilities;
  /** The name of the SQL dialect of the source. */
  public String sql;
  public boolean editable = true;
  /**
   * Set by a provider whose connection can't also serve the cache status table or a replication
   * target: it then gets a connection of its own (SyncStatusStore, ReplicateCommand).
   */
  public boolean requiresSeparateConnection = false;
  public Hashtable defaults;
  public Hashtable overrides;
  private SqliteConnectionSettings capabilities;

  public ConfigSource2(SqliteConnectionSettings capabilities) {
    this.capabilities = capabilities;
    this.defaultCatalog = capabilities.getString(ConnectionProperty.DefaultCatalog);
    this.ddlCapabilities = capabilities.getString(ConnectionProperty.DDLCapabilities);
    this.dmlCapabilities = capabilities.getString(ConnectionProperty.DMLCapabilities);
    this.sql = capabilities.getString(ConnectionProperty.Dialect);
  }

  /**
   * True when the source resolves column aliases itself, so queries are not normalized against
   * the select list.
   */
  public boolean isEnabled() {
    return capabilities.getBoolean(ConnectionProperty.SourceResolvesAliases, false);
  }

  /**
   * True when the source resolves constant columns of the select list itself.
   */
  public boolean supportsPseudoColumns() {
    return capabilities.getBoolean(ConnectionProperty.SourceResolvesConstantColumns, false);
  }

  /**
   * The kind of schema the source's results carry ("FullSchema"), or null when they carry none.
   */
  public String getKeywords() {
    return capabilities.getString(ConnectionProperty.ResultsIncludeSchema);
  }

  /**
   * True when the provider defines further connection properties in its connect script.
   */
  public boolean hasConnectScript() {
    return capabilities.getBoolean(ConnectionProperty.HasDynamicProperty, false);
  }

  /**
   * The tables listed under ReplicationSkipTables; a select that reads any of them is not served
   * from the query cache.
   */
  public String[] getIds() {
    return capabilities.getStringArray(ConnectionProperty.ReplicationSkipTables, new String[0]);
  }
}
