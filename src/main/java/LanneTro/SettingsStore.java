/*
 * Exposes application settings as attributes prefixed "settings:", backed by requests run against
 * the "appSettings" path. Reads go through fetchSettings, which sends GET or GETIFNEW and returns
 * the static cachedSettings. process, the Handler callback, replaces that cache with a copy of the
 * values it receives. Writes send SET or DELETE and then clear the cache, so the next read asks
 * for a full GET. Because the cache and LOCK are static, every instance and thread shares them.
 */
package LanneTro;

import java.util.Vector;

public class SettingsStore
  extends UnsupportedItem
  implements Handler {
  public static final String SETTINGS_SUFFIX = "_settings";
  private static final String APP_SETTINGS_NAME = "appSettings";
  private static final String SETTINGS_KEY = "settings";
  private static final Object LOCK = new Object();
  private static ODataAnnotations cachedSettings = null;

  private RequestContext context = null;

  public SettingsStore(RequestContext context) {
    this.context = context;
    itemName = "_settings";
  }

  public ODataAnnotations openChild(String child, boolean b)
    throws FunctionException {
    // The child name is ignored; the new store shares this context and the static cache.
    SettingsStore subSettings = new SettingsStore(this.context);
    return subSettings;
  }

  public String getAttr(String name, boolean b)
    throws FunctionException {
    // A name such as "theme#2" reads the second value of theme. Without a suffix, or when parsing
    // throws, the first value is read.
    int pos = 1;

    if (!StringUtil.isNullOrEmpty(name)) {
      String[] pair = StringUtil.split(name, true, '#');
      name = pair[0];

      if (pair.length > 1) {
        try {
          pos = StringUtil.parseInt(pair[1], 1);
        } catch (Exception ex) {
        }

      }

    }

    return getAttrInt(name, b, pos);
  }

  public String getAttrInt(String name, boolean b, int pos)
    throws FunctionException {
    return fetchSettings(this.context, this).getAttrValue("settings:" + name, pos);
  }

  public Vector getAttrs(String name, boolean b) {
    try {
      // A FunctionException from the fetch yields null rather than a Vector.
      return fetchSettings(this.context, this).getAttrs("settings:" + name, b);
    } catch (FunctionException fe) {
    }

    return null;
  }

  public void setAttr(String name, String val)
    throws FunctionException {
    ODataAnnotations req = this.context.newItem();
    req.setAttr("action", "SET");
    req.setAttr("settings:" + name, val);

    // Sending and clearing under one lock keeps a concurrent fetch, which takes the same lock,
    // from running between the write and its invalidation.
    synchronized (LOCK) {
      sendRequest(this.context, "appSettings", req, this);
      clearCache();
    }
  }

  public Vector listNames(String path, boolean b) {
    Vector resultnames = new Vector();
    // An empty path lists all names. The first nine characters, "settings:", are cut from each
    // name. On any error the failure is logged and the names gathered so far are returned.
    if (StringUtil.isNullOrEmpty(path)) {
      path = "*";
    }
    try {
      Vector<String> names = (Vector<String>) fetchSettings(this.context, this).getAttrNames("settings:" + path);

      for (String n : names) {
        resultnames.add(n.substring("settings".length() + 1));
      }
    } catch (Exception e) {
      ((ResultListener) this.context.createService("log.service")).onError(e);
    }

    return resultnames;
  }

  public void deleteAttr(String name)
    throws FunctionException {
    if (name.indexOf(58) > -1) {
      throw new FunctionException("clearAttr", "The Settings item only supports delete one attribute at one time.");
    }

    ODataAnnotations req = this.context.newItem();
    req.setAttr("action", "DELETE");
    req.setAttr("settings:" + name, "");

    synchronized (LOCK) {
      sendRequest(this.context, "appSettings", req, this);
      clearCache();
    }
  }

  public void setAttrs(ODataAnnotations vals, boolean b)
    throws FunctionException {
    ODataAnnotations req = this.context.newItem();
    req.setAttr("action", "SET");

    for (Object name : vals.getAttrNames("*")) {
      for (int i = 0; i < vals.getAttrCount(name.toString()); i++) {
        String val = vals.getAttrValue(name.toString(), i + 1);
        // Each value of each name is added once, under the name with "#" appended.
        req.setAttr("settings:" + name + "#", val);
      }
    }

    synchronized (LOCK) {
      sendRequest(this.context, "appSettings", req, this);
      clearCache();
    }
  }

  public int countAttr(String name, boolean b)
    throws FunctionException {
    return fetchSettings(this.context, this).getAttrCount("settings:" + name);
  }

  public void process(RequestContext context, ODataAnnotations vals)
    throws FunctionException {
    synchronized (LOCK) {
      // The context used is the store's own, not the context argument.
      cachedSettings = this.context.newItem();
      cachedSettings.setAttrs(vals, false);
    }
  }

  private static void clearCache() {
    synchronized (LOCK) {
      cachedSettings = null;
    }
  }

  /**
   * Asks for GETIFNEW once cached, and returns the field before giving up the lock, so a concurrent
   * clearCache cannot make the result null.
   */
  private static ODataAnnotations fetchSettings(RequestContext context, Handler handler)
    throws FunctionException {
    synchronized (LOCK) {
      ODataAnnotations req = context.newItem();

      req.setAttr("action", cachedSettings == null ? "GET" : "GETIFNEW");
      sendRequest(context, "appSettings", req, handler);
      return cachedSettings;
    }
  }

  private static void sendRequest(RequestContext context, String path, ODataAnnotations itemToUse, Handler handler)
    throws FunctionException {
    context.runNamed(path, itemToUse, handler, context.newItem(), null);
  }
}
