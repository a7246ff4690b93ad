package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

//------------------------------------------------------------------------------
/// <summary>
/// Holds the session variables and their default values.
/// </summary>
///
class SessionVariables {
  //----------------------------------------------------------------------------  
  public static String versionComment = "version_comment";
  public static String maxAllowedPacket = "max_allowed_packet";
  public static String characterSetClient = "character_set_client";
  public static String characterSetConnection = "character_set_connection";
  public static String characterSetResults = "character_set_results";
  public static String sqlMode = "sql_mode";
  public static String autoIncrementIncrement = "auto_increment_increment";
  public static String autoIncrementOffset = "auto_increment_offset";
  public static String autocommit = "autocommit";
  public static String lowerCaseTableNames = "lower_case_table_names";
  public static String sqlSafeUpdates = "sql_safe_updates";
  public static String sqlQuoteShowCreate = "sql_quote_show_create";
  public static String waitTimeout = "wait_timeout";
  public static String interactiveTimeout = "interactive_timeout";
  public static String sqlSelectLimit = "sql_select_limit";
  public static String sqlAutoIsNull = "sql_auto_is_null";
  public static String version = "version";
  public static String generalLog = "general_log";
  public static String generalLogFile = "general_log_file";
  public static String netWriteTimeout = "net_write_timeout";
  //----------------------------------------------------------------------------
  /*
   * If there is no value in Hashtable values for certain key, the value should have 
   * been by default. So here we add the default values for various configuration
   * variables.
   */
  private static Hashtable defaults;

  //----------------------------------------------------------------------------
  private Hashtable values;

  //----------------------------------------------------------------------------
  private Connection2 connection;

  //----------------------------------------------------------------------------
  /**
   * Initializes an instance of SessionVariables.
   */
  public SessionVariables(Connection2 connection) {
    // A null connection is allowed; changes are then stored but nobody is notified.
    this.connection = connection;

    // The defaults table is static and built once, by the first instance, then shared by every
    // instance.
    if (defaults == null) {
      defaults = new Hashtable();

      defaults.put(characterSetClient, DriverConstants.encoding);
      defaults.put(characterSetConnection, DriverConstants.encoding);
      defaults.put(characterSetResults, DriverConstants.encoding);
      defaults.put(autoIncrementIncrement, "1");
      defaults.put(autoIncrementOffset, "1");
      defaults.put(autocommit, "1");
      defaults.put(maxAllowedPacket, "8388608");
      defaults.put(versionComment, DriverConstants.productName);
      defaults
          .put(
              sqlMode,
              "NO_AUTO_VALUE_ON_ZERO,NO_KEY_OPTIONS,NO_TABLE_OPTIONS,STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
      defaults.put(lowerCaseTableNames, "1");
      defaults.put(sqlSafeUpdates, "0");
      defaults.put(sqlQuoteShowCreate, "1");
      defaults.put(waitTimeout, "28800");
      defaults.put(interactiveTimeout, "28800");
      // 18446744073709551615 is 2^64 - 1, the largest unsigned 64-bit value, so by default no row
      // limit applies.
      defaults.put(SessionVariables.sqlSelectLimit, "18446744073709551615");
      defaults.put(sqlAutoIsNull, "OFF");
      defaults.put(version, "5.5.29");
      defaults.put(generalLog, "0");
      defaults.put(generalLogFile, "");
      defaults.put(netWriteTimeout, "60");
    }

    // Each instance works on its own copy, so setting a variable never changes the shared
    // defaults.
    values = copyTable(defaults);
  }

  /*---- Public Functions ----*/
  public String getVariable(String name) {
    // Keys are always stored lower-case, so lookups ignore case.
    String key = name.toLowerCase();

    if (values.containsKey(key)) {
      return (String) values.get(key);
    }

    return null;
  }

  /**
   * Returns def when the variable is missing or its text cannot be parsed as an int.
   */
  public int getIntVariable(String name, int def) {
    try {
      return FunctionUtil.parseIntOrDefault(getVariable(name), def);
    } catch (NumberFormatException ex) {
    }

    return def;
  }

  /**
   * Returns def when the variable is missing or its text cannot be parsed as a long.
   */
  public long getLongVariable(String name, long def) {
    try {
      return FunctionUtil.parseLongOrDefault(getVariable(name), def);
    } catch (NumberFormatException ex) {
    }

    return def;
  }

  public boolean hasVariable(String name) {
    String key = name.toLowerCase();

    return values.containsKey(key);
  }

  public void setVariable(String name, String value) {
    setVariable(name, value, false);
  }

  /**
   * The literal NULL stores an empty string. DEFAULT stores the built-in default, or an empty
   * string for a name with no default. Both checks ignore case. A null value throws.
   */
  public void setVariable(String name, String value, Boolean inline) {
    if (value.equalsIgnoreCase("NULL")) {
      value = "";
    } else if (value.equalsIgnoreCase("DEFAULT")) {
      name = name.toLowerCase();

      if (defaults.containsKey(name))
        value = (String) defaults.get(name);
      else
        value = "";
    }

    values.put(name.toLowerCase(), value);

    // Inline sets update only the table and do not call back into the connection.
    if (!inline) {
      // Notify the connection object that we have got a variable set .
      this.notifyConnection(name.toLowerCase(), value);
    }
  }

  /**
   * Names come back in the table's enumeration order, which is unspecified.
   */
  public String[] getVariableNames() {
    String[] results = new String[values.size()];

    Enumeration enumeration = values.keys();

    int index = 0;

    while (enumeration.hasMoreElements()) {
      results[index++] = (String) enumeration.nextElement();
    }

    return results;
  }

  @Override
  public SessionVariables clone() {
    // The new instance starts from the defaults, then its values are replaced with this instance's
    // values.
    SessionVariables copy = new SessionVariables(connection);
    copy.copyFrom(this);

    return copy;
  }

  public void copyFrom(SessionVariables source) {
    values = copyTable(source.values);
  }

  /*---- Private Functions ----*/
  private Hashtable copyTable(Hashtable other) {
    Hashtable copy = new Hashtable();

    Enumeration enumeration = other.keys();

    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();

      copy.put(key, other.get(key));
    }

    return copy;
  }

  /**
   * This method notifies connection about change in the variable.
   */
  private void notifyConnection(String name, String value) {
    if (connection != null) {
      connection.onKeyValue(name, value);
    }
  }
}
