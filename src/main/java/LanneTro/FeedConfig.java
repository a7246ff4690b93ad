package LanneTro;

/**
 * The settings registered for one feed path: how the feed is fetched (method, credentials, headers,
 * redirects, proxy) and what it is (type, version, path, owner, group, size, limit). A port,
 * redirect limit or proxy scheme of -1 means none was given.
 */
public class FeedConfig
{
  public String name;
  public String type;
  public String version;
  public String path;
  public String owner;
  public String group;
  public int size;
  public int limit;

  public String method;
  public String authToken;
  public String user;
  public String password;
  public String headers;
  public int port = -1;
  public int redirectLimit = -1;
  public boolean ignoreNotModified;

  public String proxyHost;
  public int proxyPort;
  public int proxyScheme = -1;
  public String proxyUser;
  public String proxyPassword;
  public int proxyType;
}
