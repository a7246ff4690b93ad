/*
 * Supplies a fixed catalogue of 46 connection properties for the Redis provider, the names of the
 * password-bearing properties, the recognised SQL statement keywords and the name/value
 * separators. getConnectionProperties builds a flat list of strings, ten per property, and passes
 * the resulting array to a new ConnectionPropertyList. The keyword table and the separator array
 * are built lazily on first use and cached in static fields. The property catalogue and the
 * secret-name array are rebuilt on every call.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ConnectionPropertyInfo {

  public static ConnectionPropertyList getConnectionProperties() {

      // Entries are stored flat, ten strings each, in a fixed order: display name, description,
      // value type (String, Boolean or Integer), comma-separated allowed values or empty, default
      // value, category or empty, a true/false flag, an empty string, the string false, and last
      // the key name without spaces. Adding, removing or reordering a single string shifts every
      // later entry out of step, so edits have to come in whole blocks of ten.
      List sb = new ArrayList();
      // Auth Scheme traced through the fields: type String, allowed values PASSWORD and NONE,
      // default PASSWORD (one of the allowed values), category Authentication, flag false, key
      // AuthScheme.
      sb.add("Auth Scheme");
      sb.add("The authentication mechanism that the provider will use to authenticate with Redis.");
      sb.add("String");
      sb.add("PASSWORD,NONE");
      sb.add("PASSWORD");
      sb.add("Authentication");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("AuthScheme");
      // Boolean entries give their default as a string; most use lowercase false, but Support
      // Enhanced SQL uses True and Use Connection Pooling uses False, so the casing is not
      // uniform.
      sb.add("Auto Cache");
      sb.add("Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider . Configured with CacheQueryResult .");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("AutoCache");
      // Batch Size is the only entry typed Integer; other numeric settings such as Port, Timeout
      // and Pool Max Size are typed String with a numeric default.
      sb.add("Batch Size");
      sb.add("The maximum size of each batch operation to submit.");
      sb.add("Integer");
      sb.add("");
      sb.add("0");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("BatchSize");
      sb.add("Cache Connection");
      sb.add("The connection string for the cache database. Always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("CacheConnection");
      sb.add("Cache Driver");
      sb.add("The database driver to be used to cache data.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("CacheDriver");
      sb.add("Cache Location");
      sb.add("Specifies the path to the cache when caching to a file.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("CacheLocation");
      sb.add("Cache Metadata");
      sb.add("Whether or not to cache the table metadata to a file store.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("CacheMetadata");
      sb.add("Cache Query Result");
      sb.add("With AutoCache set, caches each row read from a SELECT query's results. Without this, the provider will attempt to fully replicate the table before executing the actual query against the replication database.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("CacheQueryResult");
      // The category field is empty here, as it is for several other entries such as Batch Size
      // and Timeout, so not every property carries a category.
      sb.add("Connect On Open");
      sb.add("Species whether to connect to the Redis when the connection is opened.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("ConnectOnOpen");
      sb.add("Define Tables");
      sb.add("Define the tables exposed by the provider using table names and Redis key patterns.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Connection");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("DefineTables");
      // The key FirewallPassword also appears in getSecretPropertyNames, so the two lists need to
      // stay in step when a password-bearing property is added or renamed.
      sb.add("Firewall Password");
      sb.add("A password used to authenticate to a proxy-based firewall.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Firewall");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("FirewallPassword");
      sb.add("Firewall Port");
      sb.add("The TCP port for a proxy-based firewall.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Firewall");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("FirewallPort");
      sb.add("Firewall Server");
      sb.add("The name or IP address of a proxy-based firewall.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Firewall");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("FirewallServer");
      // Firewall Type restricts values to NONE, TUNNEL, SOCKS4 and SOCKS5 and defaults to NONE.
      sb.add("Firewall Type");
      sb.add("The protocol used by a proxy-based firewall.");
      sb.add("String");
      sb.add("NONE,TUNNEL,SOCKS4,SOCKS5");
      sb.add("NONE");
      sb.add("Firewall");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("FirewallType");
      sb.add("Firewall User");
      sb.add("The user name to use to authenticate with a proxy-based firewall.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Firewall");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("FirewallUser");
      sb.add("Ignore Type Errors");
      sb.add("Removes support for the specified data types and ignores casting exceptions for those types.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("IgnoreTypeErrors");
      sb.add("Location");
      sb.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Schema");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Location");
      sb.add("Logfile");
      sb.add("A path to the log file.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Logging");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Logfile");
      // The seventh field is true only for Logical Database, Password, Port and Server; every
      // other entry has false there.
      sb.add("Logical Database");
      sb.add("The index of the Redis Logical Database.");
      sb.add("String");
      sb.add("");
      sb.add("0");
      sb.add("Database");
      sb.add("true");
      sb.add("");
      sb.add("false");
      sb.add("LogicalDatabase");
      sb.add("Max Log File Size");
      sb.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Logging");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("MaxLogFileSize");
      sb.add("Offline");
      sb.add("Use offline mode to get the data from the cache instead of the live source.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("Caching");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Offline");
      // Other, like Ignore Type Errors, is a free-form String entry with no allowed values, no
      // default and no category.
      sb.add("Other");
      sb.add("The other parameters necessary to connect to a data source, such as username and password, when applicable.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Other");
      sb.add("Password");
      sb.add("The password used to authenticate with Redis.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Authentication");
      sb.add("true");
      sb.add("");
      sb.add("false");
      sb.add("Password");
      sb.add("Pool Idle Timeout");
      sb.add("The allowed idle time for a connection.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("PoolIdleTimeout");
      // Pool Max Size defaults to 100, while Pool Idle Timeout and Pool Wait Time have empty
      // defaults.
      sb.add("Pool Max Size");
      sb.add("The maximum connections in the pool.");
      sb.add("String");
      sb.add("");
      sb.add("100");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("PoolMaxSize");
      sb.add("Pool Wait Time");
      sb.add("The max seconds to wait for an available connection.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("PoolWaitTime");
      // Port and Server share the Authentication category with Auth Scheme, Password and Use SSL.
      sb.add("Port");
      sb.add("The port for the Redis database.");
      sb.add("String");
      sb.add("");
      sb.add("6379");
      sb.add("Authentication");
      sb.add("true");
      sb.add("");
      sb.add("false");
      sb.add("Port");
      sb.add("Pseudo Columns");
      sb.add("Indicates whether or not to include pseudo columns as columns to the table.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("PseudoColumns");
      sb.add("Readonly");
      sb.add("You can use this property to enforce read-only access to Redis from the provider.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Readonly");
      sb.add("Row Scan Depth");
      sb.add("The maximum number of rows to scan to look for columns available in the table. Set this property to gain more control over how the provider applies data types to collections.");
      sb.add("String");
      sb.add("");
      sb.add("50");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("RowScanDepth");
      sb.add("RTK");
      sb.add("The runtime key used for licensing.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("RTK");
      sb.add("Server");
      sb.add("The host name or IP address of the server hosting the Redis instance.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Authentication");
      sb.add("true");
      sb.add("");
      sb.add("false");
      sb.add("Server");
      sb.add("SSL Client Cert");
      sb.add("The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("SSL");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLClientCert");
      sb.add("SSL Client Cert Password");
      sb.add("The password for the TLS/SSL client certificate.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("SSL");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLClientCertPassword");
      sb.add("SSL Client Cert Subject");
      sb.add("The subject of the TLS/SSL client certificate.");
      sb.add("String");
      sb.add("");
      sb.add("*");
      sb.add("SSL");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLClientCertSubject");
      // SSL Client Cert Type lists sixteen allowed store types but has an empty default, so having
      // an allowed-values list does not imply a default.
      sb.add("SSL Client Cert Type");
      sb.add("The type of key store containing the TLS/SSL client certificate.");
      sb.add("String");
      sb.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
      sb.add("");
      sb.add("SSL");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLClientCertType");
      sb.add("SSL Server Cert");
      sb.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLServerCert");
      // The allowed values and the default here are in mixed case (None), unlike the uppercase
      // lists of Auth Scheme and Firewall Type.
      sb.add("SSL Start Mode");
      sb.add("Determines how the provider starts the SSL negotiation.");
      sb.add("String");
      sb.add("Automatic,Implicit,Explicit,None");
      sb.add("None");
      sb.add("SSL");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SSLStartMode");
      sb.add("Support Enhanced SQL");
      sb.add("Enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.");
      sb.add("Boolean");
      sb.add("");
      sb.add("True");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("SupportEnhancedSQL");
      // The default *:* is kept as a literal key pattern string; Define Tables, in the same
      // Connection category, has no default.
      sb.add("Table Pattern");
      sb.add("Define the tables exposed by the provider using Redis key patterns.");
      sb.add("String");
      sb.add("");
      sb.add("*:*");
      sb.add("Connection");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("TablePattern");
      sb.add("Tables");
      sb.add("Restrict the tables reported to a subset of the available tables. For example: Tables=TableA,TableB,TableC.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Schema");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Tables");
      sb.add("Timeout");
      sb.add("The value in seconds until the timeout error is thrown, canceling the operation.");
      sb.add("String");
      sb.add("");
      sb.add("60");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Timeout");
      sb.add("Use Connection Pooling");
      sb.add("Enables connection pooling.");
      sb.add("Boolean");
      sb.add("");
      sb.add("False");
      sb.add("");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("UseConnectionPooling");
      sb.add("Use SSL");
      sb.add("This field sets whether SSL is enabled.");
      sb.add("Boolean");
      sb.add("");
      sb.add("false");
      sb.add("Authentication");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("UseSSL");
      sb.add("Verbosity");
      sb.add("The verbosity level that determines the amount of detail included in the log file.");
      sb.add("String");
      sb.add("");
      sb.add("1");
      sb.add("Logging");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Verbosity");
      // Views is the last of the 46 ten-string blocks, so the list ends up holding 460 strings.
      sb.add("Views");
      sb.add("Restrict the views reported to a subset of the available tables. For example: Views=ViewsA,ViewsB,ViewsC.");
      sb.add("String");
      sb.add("");
      sb.add("");
      sb.add("Schema");
      sb.add("false");
      sb.add("");
      sb.add("false");
      sb.add("Views");

      // The array passed to toArray is exactly the list's size, so the list fills that array and
      // returns it rather than allocating another.
      String properties[] = (String[])sb.toArray(new String[sb.size()]);

      // A new ConnectionPropertyList is built on every call, so no two callers get the same
      // instance from this method.
      return new ConnectionPropertyList(properties);
  }
  
  /**
   * Returns the key names, not the display names, of the three password properties; a fresh array
   * is built on each call.
   */
  public static String[] getSecretPropertyNames() {
      List sb = new ArrayList();
      sb.add("FirewallPassword");
      sb.add("Password");
      sb.add("SSLClientCertPassword");
      return (String[])sb.toArray(new String[0]);
  }

  /**
   * Null until the first isSqlKeyword call fills it; only the keys matter, and every stored value
   * is true.
   */
  private static Hashtable<String, Boolean> sqlKeywords;

  /**
   * The candidate is lowercased before lookup, so SELECT and Select both match select. Only the
   * four data statements are listed, so a word such as create returns false. A null candidate
   * throws NullPointerException from toLowerCase.
   */
  public static boolean isSqlKeyword(String keywordCandidate) {
    if (sqlKeywords == null) {
      sqlKeywords = new Hashtable<String, Boolean>();
      sqlKeywords.put("select", true);
      sqlKeywords.put("insert", true);
      sqlKeywords.put("update", true);
      sqlKeywords.put("delete", true);
    }
    return sqlKeywords.containsKey(keywordCandidate.toLowerCase());
  }

  private static String[] separators;
  public static String[] getSeparators() {
    // Cached after the first call: every caller receives the same one-element array holding "=",
    // so writing into it changes what later calls return.
    if (separators == null) {
      List sb = new ArrayList();
      sb.add("=");    
      separators = (String[])sb.toArray(new String[0]);
    }
    return separators;
  }
}
