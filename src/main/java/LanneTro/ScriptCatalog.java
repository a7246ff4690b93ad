/*
 * Looks up XML script text for system tables, grouped by database. A static table filled once at
 * class load maps uppercased database names to maps from uppercased script file names to script
 * text. forDatabase gives an instance the map for one database, and getScript, hasScript and
 * listNames read from it. Only the Redis group is registered.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptCatalog {
  /**
   * Keys are uppercased on insert so that the uppercased lookups in forDatabase and getScript
   * match names given in any case.
   */
  private static Hashtable<String, Hashtable<String, String>> databases;
  static {
    databases = new Hashtable<>();
    Hashtable<String, String> redisScripts = new Hashtable<String, String>();
    databases.put("Redis".toUpperCase(), redisScripts);
    redisScripts.put("sys_connect.rsd".toUpperCase(), "<rsb:script xmlns:rsb=\"http://www.scripts.example/ns/script/2\">" + "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" + "  </rsb:info>" + "</rsb:script>");
    redisScripts.put("sys_data.rsd".toUpperCase(), "<rsb:script xmlns:rsb=\"http://www.scripts.example/ns/script/2\">" + "  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified SparkSQL database. Normally you do not use this table directly.\">" + "      </rsb:info>" + "</rsb:script>");
    redisScripts.put("sys_disconnect.rsd".toUpperCase(), "<rsb:script xmlns:rsb=\"http://www.scripts.example/ns/script/2\">" + "  <rsb:info title=\"sys_disconnect\" description=\"This is a system table that disconnects the specified SparkSQL connection.\">" + "  </rsb:info>" + "</rsb:script>");
    redisScripts.put("sys_tablecolumns.rsd".toUpperCase(), "<rsb:script xmlns:rsb=\"http://www.scripts.example/ns/script/2\">" + "  <rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">" + "    </rsb:info>" + "</rsb:script>");
    redisScripts.put("sys_tables.rsd".toUpperCase(), "<rsb:script xmlns:rsb=\"http://www.scripts.example/ns/script/2\">" + "  <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">" + "   </rsb:info>" + "</rsb:script>");
  }
  /**
   * Empty by default, so a catalog for an unknown database finds nothing.
   */
  private Hashtable<String, String> tables = new Hashtable<>();

  /**
   * Private, so instances come only from forDatabase or getDefault.
   */
  private ScriptCatalog() {

  }

  public String getScript(String tableName) {
    String toReturn = null;
    if (tableName != null && tableName.length() > 0) {
      // "sys_tables.rsd" becomes SYS_TABLES.RSD before the lookup; a null or empty name returns
      // null.
      tableName = tableName.toUpperCase();
      if (tables.containsKey(tableName))
        toReturn = tables.get(tableName);
    }
    return toReturn;
  }

  public boolean hasScript(String tableName) {
    return getScript(tableName) != null;
  }

  public String[] listNames() {
    Enumeration<String> keyNames = tables.keys();
    // Names come back uppercased, in Hashtable enumeration order rather than insertion order.
    String[] toReturn = new String[tables.size()];
    int i = 0;
    while (keyNames.hasMoreElements())
      toReturn[i++] = keyNames.nextElement();
    return toReturn;
  }

  /**
   * Gets the catalog of Redis system table scripts.
   */
  public static ScriptCatalog getDefault() throws FunctionException {
    return ScriptCatalog.forDatabase("Redis");
  }

  /**
   * Gets a catalog for a specified database.
   *
   * @param database database name, matched case-insensitively
   */
  public static ScriptCatalog forDatabase(String database) throws FunctionException {
    // A null database throws NullPointerException here.
    String db = database.toUpperCase();
    ScriptCatalog toReturn = new ScriptCatalog();
    if (databases.containsKey(db))
      toReturn.tables = databases.get(db);
    return toReturn;
  }

}
