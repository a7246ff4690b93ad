package LanneTro;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The options of one request: how its output is rendered, the stacks of the scripts, elements and
 * includes being run, the settings of the server and its proxy, and the names the request has
 * registered. copy gives the options of a new request that starts from this one.
 */
public class CopyUtils implements Cloneable
{
  // output
  public String format;
  public String outputMode;
  public String templateName;
  public String infoMode;
  public String outputEncoding;
  public String encoding;
  public String mimeType;
  public String charset;
  public String template;
  public String header;
  public String footer;
  public String separator;
  public String jsonpCallback;
  public String columnSize;
  public String columnWidth;
  public String fragment;
  public String h;
  public String j;
  public boolean crossTable;
  public boolean googleGadget;
  public boolean tableFormat;
  public boolean uxMode;
  public boolean verbose;
  public byte[] responseData;
  // The rendered output, as set by the request.
  public Object output;

  // scripts and operations
  public String name;
  public String operationName;
  public String fileName;
  public String filePath;
  public String sourceUrl;
  public boolean useSource;
  public boolean inherit;
  public boolean reuseItems;
  public boolean clearInput;
  public boolean copyUpParams;
  // A session the driver opens for itself: internal and silent, with the query and its
  // parameters bound into the script context.
  public boolean internal;
  public boolean silent;
  public boolean bindQuery;
  public boolean bindParameters;
  public Object settings;
  public Object listener;
  public ImportingFunctionResolver functionResolver;
  public Hashtable operations = new Hashtable();
  public Stack scriptStack = new Stack();
  public Stack scripts = new Stack();
  public Stack includeStack = new Stack();
  public Stack elementStack = new Stack();
  public Stack outputStack = new Stack();
  public Stack operationStack = new Stack();
  public Vector names = new Vector();
  public Vector inheritedNames = new Vector();
  public Vector sharedKeys = new Vector();
  public Vector attributeNames = new Vector();

  // server
  public String logLevel;
  public String authToken;
  public String currentUrl;
  public String endpoint;
  public String configPath;
  public String rootPath;
  public String webRoot;
  public String fallbackRoot;
  public String appRoot;
  public String appBin;
  public String serialNo;
  public String serialNumber;

  // connection settings of HTTP requests and their proxy and firewall
  public String enabled;
  public String host;
  public String port;
  public String user;
  public String password;
  public String authType;
  public String proxyType;
  public String firewallType;
  public String proxyServer;
  public String proxyPort;
  public String proxyUser;
  public String proxyPassword;
  public String proxySsl;
  public String proxyAuthScheme;
  public String proxyAuto;

  /**
   * The copy has the values of the options, and collections of its own holding the same items,
   * so pushing onto a stack of the copy leaves the original as it is.
   */
  public static CopyUtils copy(CopyUtils options)
  {
    CopyUtils copy;
    try
    {
      copy = (CopyUtils) options.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // Cloneable is implemented, so this cannot happen.
      throw new InternalError(ex.toString());
    }
    copy.operations = new Hashtable(options.operations);
    copy.scriptStack = copyOf(options.scriptStack);
    copy.scripts = copyOf(options.scripts);
    copy.includeStack = copyOf(options.includeStack);
    copy.elementStack = copyOf(options.elementStack);
    copy.outputStack = copyOf(options.outputStack);
    copy.operationStack = copyOf(options.operationStack);
    copy.names = new Vector(options.names);
    copy.inheritedNames = new Vector(options.inheritedNames);
    copy.sharedKeys = new Vector(options.sharedKeys);
    copy.attributeNames = new Vector(options.attributeNames);
    return copy;
  }

  private static Stack copyOf(Stack stack)
  {
    Stack copy = new Stack();
    copy.addAll(stack);
    return copy;
  }
}
