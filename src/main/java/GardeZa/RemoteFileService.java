/*
 * Declares host, user, name list, property access and catalog queries keyed by three strings, plus
 * credentials and two stores. The defaults forward getProcedures to queryViews and
 * getProcedureParameters to queryTriggers with the same arguments, and register through
 * registerFunction to setCredentials. An implementation therefore supplies only the abstract
 * methods, and an override of setCredentials affects all three calls.
 */
package GardeZa;

import java.util.List;

public interface RemoteFileService
{
  public String getHost();

  public String getUser();

  public List<String>         listNames();

  public String getProperty(String key);

  public void setProperty(String key, String value) throws Exception;


  public RowSet[] queryRows(String k1, String k2, String k3) throws Exception;
  public RowSet[] queryColumns(String k1, String k2, String k3) throws Exception;
  public Column[]         queryIndexes(String k1, String k2, String k3) throws Exception;
  public IndexInfo[]        queryViews(String k1, String k2, String k3) throws Exception;
  public ProcedureColumnInfo[] queryTriggers(String k1, String k2, String k3) throws Exception;

  public void setCredentials(ScalarFunction m);
  public ScalarFunction openCredentials(String name) throws Exception;

  public default IndexInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception { return queryViews(catalog, schema, procedure); }

  public default ProcedureColumnInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception { return queryTriggers(catalog, schema, procedure); }

  public default void registerFunction(ScalarFunction function) { setCredentials(function); }

  public default void register(ScalarFunction function) { registerFunction(function); }

  public FileStore getPermissions();
  public ValueSink getRegistry();
}
