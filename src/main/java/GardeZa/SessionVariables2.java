/*
 * Keeps one session's variables as lowercase string keys with string values. The first constructor
 * call fills a static table of defaults once, and each instance starts from its own copy, so set
 * calls change only that instance. Setting a value maps NULL to an empty string and DEFAULT to the
 * stored default, then reports the change to the owner through variableChanged unless told not to.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

class SessionVariables2 {
  
  /**
   * Shared by every instance and not changed after it is filled; setWithFlag also reads it to
   * resolve DEFAULT.
   */
  private static Hashtable defaults ;
  
  public static String VERSION_COMMENT = "version_comment",
                        MAX_ALLOWED_PACKET = "max_allowed_packet",
                        CHARACTER_SET_CLIENT = "character_set_client",
                        CHARACTER_SET_CONNECTION = "character_set_connection",
                        CHARACTER_SET_RESULTS = "character_set_results",
                        SQL_MODE = "sql_mode",
                        AUTO_INCREMENT_INCREMENT = "auto_increment_increment",
                        AUTO_INCREMENT_OFFSET = "auto_increment_offset", 
                        AUTOCOMMIT = "autocommit" , LOWER_CASE_TABLE_NAMES = "lower_case_table_names",
                        SQL_SAFE_UPDATES = "sql_safe_updates",
                        SQL_QUOTE_SHOW_CREATE = "sql_quote_show_create",
                        WAIT_TIMEOUT = "wait_timeout",
                        INTERACTIVE_TIMEOUT = "interactive_timeout",
                        SQL_SELECT_LIMIT = "sql_select_limit",
                        SQL_AUTO_IS_NULL = "sql_auto_is_null",
                        VERSION = "version",
                        GENERAL_LOG = "general_log",
                        GENERAL_LOG_FILE = "general_log_file",
                        NET_WRITE_TIMEOUT = "net_write_timeout" ;
  private Hashtable values ;
  private Iterator2 owner ;
  
  public SessionVariables2(Iterator2 owner) {
    this.owner = owner ;
    // Only the first construction fills the defaults; later instances reuse them as they are.
    if (defaults == null) {
      defaults = new Hashtable() ;
      defaults.put(CHARACTER_SET_CLIENT, ServerProduct.CHARSET) ;
      defaults.put(CHARACTER_SET_CONNECTION, ServerProduct.CHARSET) ;
      defaults.put(CHARACTER_SET_RESULTS, ServerProduct.CHARSET) ;
      defaults.put(AUTO_INCREMENT_INCREMENT, "1") ;
      defaults.put(AUTO_INCREMENT_OFFSET, "1") ;
      defaults.put(AUTOCOMMIT, "1") ;
      defaults.put(MAX_ALLOWED_PACKET, "8388608") ;
      defaults.put(VERSION_COMMENT, ServerProduct.VERSION_COMMENT) ;
      defaults.put(SQL_MODE, "NO_AUTO_VALUE_ON_ZERO,NO_KEY_OPTIONS,NO_TABLE_OPTIONS,STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION") ;
      defaults.put(LOWER_CASE_TABLE_NAMES, "1") ;
      defaults.put(SQL_SAFE_UPDATES, "0") ;
      defaults.put(SQL_QUOTE_SHOW_CREATE, "1") ;
      defaults.put(WAIT_TIMEOUT, "28800") ;
      defaults.put(INTERACTIVE_TIMEOUT, "28800") ;
      defaults.put(SQL_SELECT_LIMIT, "18446744073709551615") ;
      defaults.put(SQL_AUTO_IS_NULL, "OFF") ;
      defaults.put(VERSION, "5.5.29") ;
      defaults.put(GENERAL_LOG, "0") ;
      defaults.put(GENERAL_LOG_FILE, "") ;
      defaults.put(NET_WRITE_TIMEOUT,"60") ;
      
    }
    // Works on a copy, so set on this instance never changes the shared defaults.
    values = copyTable(defaults) ;
  }
  
  /**
   * Lookups ignore case because keys are stored lowercased; a missing key gives null.
   */
  public String get(String key) {
    key = key.toLowerCase() ;
    if (values.containsKey(key)) {
      return (String)values.get(key)  ;
    } else
      return null ;
  }
  
  /**
   * A missing key hands null to the parser; its result is passed back, and any RuntimeException it
   * throws yields def instead.
   */
  public int getInt(String key, int def) {
    try {
      return StringUtil.parseInt(get(key), def) ;
    } catch (RuntimeException ex) {
      return def ;
    }
  }
  
  public long getLong(String key, long def) {
    try {
      return StringUtil.parseLong(get(key), def) ;
    } catch (RuntimeException ex) {
      return def ;
    }
  }
  
  public boolean contains(String key) {
    key = key.toLowerCase() ;
    return values.containsKey(key) ;
  }
  
  public void set(String key, String val) {
    setWithFlag(key, val, Boolean.valueOf(false));
  }
  
  /**
   * Both val and ignoreNotify must be non-null, because val is compared with equalsIgnoreCase and
   * ignoreNotify is unboxed. Example: set("AutoCommit", "DEFAULT") stores "1" under "autocommit"
   * and notifies the owner with that key and value. A name with no default stores an empty string.
   */
  public void setWithFlag(String key, String val, Boolean ignoreNotify) {
    if (val.equalsIgnoreCase("NULL"))
      val = "" ;
    else if (val.equalsIgnoreCase("DEFAULT")) {
      key = key.toLowerCase() ;
      if (defaults.containsKey(key))
        val = (String) defaults.get(key) ;
      else
        val = "" ;
    }
    values.put(key.toLowerCase(), val) ;
    if (!ignoreNotify)
      notifyOwner(key.toLowerCase(), val) ;
  }
  
  /**
   * Order follows the Hashtable's key enumeration and is not sorted.
   */
  public String[] names() {
    String[] list = new String[values.size()] ;
    Enumeration iter = values.keys() ;
    int pos = 0 ;
    while (iter.hasMoreElements()) {
      String n = (String) iter.nextElement() ;
      list[pos++] = n ;
    }
    return list ;
  }
  
  /**
   * The constructor starts the clone from the defaults, and copyFrom then replaces them with this
   * instance's current values; the owner is shared, not copied.
   */
  @Override
  public SessionVariables2 clone() {
    SessionVariables2 clone = new SessionVariables2(owner) ;
    clone.copyFrom(this) ;
    return clone ;
  }
  
  public void copyFrom(SessionVariables2 vars) {
    values = copyTable(vars.values) ;
  }
  
  /**
   * Builds a new table with the same keys and value references, so later puts on either table do
   * not affect the other.
   */
  private Hashtable copyTable(Hashtable tab) {
    Hashtable n = new Hashtable() ;
    Enumeration iter = tab.keys() ;
    while (iter.hasMoreElements()) {
      String f = (String) iter.nextElement() ;
      n.put(f, tab.get(f)) ;
    }
    return n ;
  }
  
  /**
   * With no owner, changes are stored without any notification.
   */
  private void notifyOwner(String key, String val) {
    if (owner != null)
      owner.variableChanged(key, val) ;
  }
  
}
