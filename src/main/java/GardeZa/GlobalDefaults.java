/*
 * Sets up process-wide static defaults: one shared SqliteConnectionSettings filled with capability
 * properties, and a table from operation names to the classes that handle them. Both are filled
 * once, in the static initializer, when the class is first used. buildPipeline assembles a new
 * layered ConnectionProperties chain on each call.
 */
package GardeZa;

import java.util.Hashtable;

public class GlobalDefaults {
  /**
   * Keys are upper-case operation names. Hashtable matches keys exactly, so a lookup must use the
   * same case, and a name not listed returns null from get.
   */
  public static final Hashtable<String, Class> operationClasses =
    new Hashtable<String, Class>();

  /**
   * Always null, since this final field is never given a table.
   */
  public static final Hashtable<String, Class> aliases =
    null;

  public static final SqliteConnectionSettings capabilities =
    new SqliteConnectionSettings();

  /**
   * current and instance point at the same object as capabilities, so a setting changed through
   * any one of the three is seen through all of them.
   */
  public static final SqliteConnectionSettings current = capabilities;

  public static final SqliteConnectionSettings instance = capabilities;

  static {
    // These values are in place before code outside this class can read capabilities, because the
    // static initializer finishes before the class's static fields are used.
    capabilities.set(ConnectionProperty.UseOAuth, "*");
    capabilities.set(ConnectionProperty.XAuthProperties,
                           "Token");
    capabilities.set(ConnectionProperty.NormalizationOptions,
                           NormalizeOptions.DEFAULT);
    capabilities.set(ConnectionProperty.HasEmbeddedOAuthToken,
                           true);
    capabilities.set(ConnectionProperty.AllowListExtraColumns, true);
    capabilities.set(ConnectionProperty.SupportsDataStorage, false);
    capabilities.set(ConnectionProperty.IsBulkModeSupport, true);
    capabilities.set(ConnectionProperty.BatchOperationMode, "General");
    capabilities.set(ConnectionProperty.FlexibleSchema, true);
    // No DDL statements are listed, and INSERT is the only DML statement listed.
    capabilities.set(ConnectionProperty.DDLCapabilities, new String[0]);
    capabilities.set(ConnectionProperty.DMLCapabilities,
                           new String[] { "INSERT" });

    operationClasses.put("RSSBUS.CSVPROVIDEROPS.TESTCONNECTION", TestConnectionOperation.class);
    operationClasses.put("RSSBUS.CSVPROVIDEROPS.SYSTABLES", TableUriResolver.class);
    operationClasses.put("RSSBUS.CSVPROVIDEROPS.SYSTABLECOLUMNS", SysTableColumnsOperation.class);
    operationClasses.put("RSSBUS.CSVPROVIDEROPS.GET", PagedQueryHandler.class);
    operationClasses.put("RSSBUS.CSVPROVIDEROPS.CREATESCHEMA",
                         CsvCreateSchema.class);
    operationClasses.put("RSSBUS.UTILADOOPS.CLOUDOAUTH",
                         OAuthRequestHandler.class);
    operationClasses.put("RSSBUS.CSVPROVIDEROPS.CLOSECONNECTION", 
                         CloseConnectionOperation.class);
  }

  /**
   * Builds the layered connection stack from the inside out, with HiveDdlWriter at the bottom and
   * OAuthPathFixer on top. KindCode.ONE adds an ExecModel layer between OAuth and the schema files; the
   * order of the layers sets the order in which calls pass through them.
   */
  public static ConnectionProperties buildPipeline(KindCode type) {
    // Every call builds a new set of layer objects, so two pipelines never share a layer. Each
    // chain starts from a HiveDdlWriter with a null inner layer.
    if (type == KindCode.ONE) {
      HiveDdlWriter base =
          new HiveDdlWriter(null);
      AccessControlLayer aclLayer =
          new AccessControlLayer(base);
      OAuthConnection oauthLayer =
          new OAuthConnection(aclLayer);
      ExecModel dynamicLayer =
          new ExecModel(oauthLayer);
      SchemaFileConnector ppLayer =
          new SchemaFileConnector(dynamicLayer);
      return new OAuthPathFixer(ppLayer);
    } else {
      HiveDdlWriter base =
          new HiveDdlWriter(null);
      AccessControlLayer aclLayer =
          new AccessControlLayer(base);
      OAuthConnection oauthLayer =
          new OAuthConnection(aclLayer);
      SchemaFileConnector ppLayer =
          new SchemaFileConnector(oauthLayer);
      return new OAuthPathFixer(ppLayer);
    }
  }
}
