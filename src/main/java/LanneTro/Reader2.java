package LanneTro;

import java.util.Hashtable;

/**
 * The settings of a Redis connection, read from the connection properties when a query context is
 * created: the server and its logical database, how keys are grouped into tables, logging, the
 * firewall and SSL.
 */
public class Reader2 {
  public String server;
  public int port;
  public String password;
  public String authScheme;
  public String logFile;
  public int verbosity;
  public String maxLogFileSize;
  public int logicalDatabase;
  public int rowScanDepth;
  public String patternSeparator;
  public boolean customTablePattern;
  public String[] tablePatterns;
  /** The tables of DefineTables, by trimmed upper-cased name: the name as given and its key pattern. */
  public Hashtable<String, NameValuePair2> definedTables = new Hashtable<String, NameValuePair2>();
  /** Tables found by the table patterns, by upper-case name, with the pattern of their keys. */
  public Hashtable<String, NameValuePair2> patternTables = new Hashtable<String, NameValuePair2>();
  public int[] ignoredTypeErrors;
  public String firewallType;
  public String firewallServer;
  public int firewallPort;
  public String firewallUser;
  public String firewallPassword;
  public boolean useSSL;
  public String sslServerCert;
  public String sslClientCert;
  public String sslClientCertSubject;
  public String sslClientCertPassword;
  public int sslClientCertType;
}
