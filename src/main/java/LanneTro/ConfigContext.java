package LanneTro;

import java.util.Hashtable;

/**
 * The settings a provider works with, taken from its capability settings when it is created.
 */
public class ConfigContext {
  public String defaultCatalog;
  public String defaultSchema;
  public String ddlCapabilities;
  public String dmlCapabilities;
  public boolean useQueryParameters = true;
  /**
   * Set by a provider whose connection can't also serve the cache status table: the status
   * table then gets a connection of its own (KeyValue).
   */
  public boolean useSeparateConnection = false;
  public Hashtable baseSettings;
  public Hashtable extraSettings;
  private CapabilitySettings capabilities;

  public ConfigContext(CapabilitySettings capabilities) {
    this.capabilities = capabilities;
    this.defaultCatalog = capabilities.getString(ConfigKey.DefaultCatalog);
    this.ddlCapabilities = capabilities.getString(ConfigKey.DDLCapabilities);
    this.dmlCapabilities = capabilities.getString(ConfigKey.DMLCapabilities);
  }

  /**
   * True when the source resolves functions itself, so the columns of a query are passed through
   * without being resolved here.
   */
  public boolean isPassThrough() {
    return capabilities.getBoolean(ConfigKey.SourceResolvesFunctions, false);
  }

  /**
   * The kind of schema the source's results carry ("FullSchema"), or null when they carry none.
   */
  public String getSchemaType() {
    return capabilities.getString(ConfigKey.ResultsIncludeSchema);
  }

  /**
   * True when the driver has a connect script whose properties give the connection's defaults.
   */
  public boolean isSet() {
    return capabilities.getBoolean(ConfigKey.HasDynamicProperty, false);
  }

  /**
   * True when the source resolves constant columns itself, so reference columns stay in the select
   * list.
   */
  public boolean includeReferences() {
    return capabilities.getBoolean(ConfigKey.SourceResolvesConstantColumns, false);
  }

  /**
   * The tables the source leaves out of replication: they have no rows in the cache, so a query
   * on any of them is sent to the source.
   */
  public String[] getTableNames() {
    return capabilities.getStringArray(ConfigKey.ReplicationSkipTables, new String[0]);
  }
}
