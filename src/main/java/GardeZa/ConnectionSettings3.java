/*
 * Copies connection-level properties into a settings object before an operation runs. The entry
 * points take the "connection" object from a TableAccessor and pass it to applyProperties. That
 * method first applies the environment, then fills each setting from the matching connection
 * property. Apart from connectionid, a setting is filled only when the caller has not already set
 * it.
 */
package GardeZa;

import java.util.Vector;

public class ConnectionSettings3 {
  /**
   * The accessor must hold a RemoteFileService under "connection", or the cast fails.
   */
  public static void applyConnection(TableAccessor accessor, ConnectionSettings4 settings, Object options)
      throws ApiException2 {
    RemoteFileService connection = (RemoteFileService)accessor.getObject("connection");
    applyProperties(connection, settings, options);
  }

  /**
   * This does the same thing as applyConnection and delegates to it.
   */
  public static void apply(TableAccessor accessor, ConnectionSettings4 settings, Object options) throws ApiException2 { applyConnection(accessor, settings, options); }

  /**
   * Properties set explicitly on settings take precedence over connection properties, except
   * connectionid. The _userconnection value always overwrites connectionid whenever it is present.
   */
  public static void applyProperties(RemoteFileService connection, ConnectionSettings4 settings, Object options)
      throws ApiException2 {
    EnvironmentUtils.applyEnvironment(settings, connection);
    if (!StringUtil.isNullOrEmpty(connection.getProperty("_userconnection"))) {
      settings.setAttribute("connectionid", connection.getProperty("_userconnection"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("location")) && !StringUtil.isNullOrEmpty(connection.getProperty("Location"))) {
      settings.setAttribute("location", connection.getProperty("Location"));
    }

    // The merge runs after location is resolved and before the remaining per-key fallbacks, which
    // only fill keys that are still empty afterwards.
    ConnectionHelper2.mergeConnectionSettings(settings, connection);
    // When no extendedproperties attribute exists, the connection's ExtendedProperties string is
    // split into pairs. Each pair becomes its own attribute, and extendedproperties itself stays
    // unset.
    if (StringUtil.isNullOrEmpty(settings.getAttribute("extendedproperties")) && !StringUtil.isNullOrEmpty(connection.getProperty("ExtendedProperties"))) {
      String extended = connection.getProperty("ExtendedProperties");
      Vector keys = new Vector();
      Vector values = new Vector();
      StringUtil.parsePairs(extended, keys, values);
      int index = 0;

      // parsePairs fills keys and values in step, so a running index pairs each key with the value
      // at the same position.
      for (String key : (Vector<String>) keys) {
        settings.setAttribute(key, (String)values.elementAt(index++));
      }
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("hdr")) && !StringUtil.isNullOrEmpty(connection.getProperty("HDR"))) {
      settings.setAttribute("hdr", connection.getProperty("HDR"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("fmt")) && !StringUtil.isNullOrEmpty(connection.getProperty("FMT"))) {
      settings.setAttribute("fmt", connection.getProperty("FMT"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("csvpath")) && !StringUtil.isNullOrEmpty(connection.getProperty("CSVPath"))) {
      settings.setAttribute("csvpath", connection.getProperty("CSVPath"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("rowscandepth")) && !StringUtil.isNullOrEmpty(connection.getProperty("RowScanDepth"))) {
      settings.setAttribute("rowscandepth", connection.getProperty("RowScanDepth"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("pagesize")) && !StringUtil.isNullOrEmpty(connection.getProperty("PageSize"))) {
      settings.setAttribute("pagesize", connection.getProperty("PageSize"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("enablepaging")) && !StringUtil.isNullOrEmpty(connection.getProperty("enablepaging"))) {
      settings.setAttribute("enablepaging", connection.getProperty("enablepaging"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("charset")) && !StringUtil.isNullOrEmpty(connection.getProperty("charset"))) {
      settings.setAttribute("charset", connection.getProperty("charset"));
    }

    if (StringUtil.isNullOrEmpty(settings.getAttribute("generatehiveddl")) && !StringUtil.isNullOrEmpty(connection.getProperty("generatehiveddl"))) {
      settings.setAttribute("generatehiveddl", connection.getProperty("generatehiveddl"));
    }

  }

  /**
   * Reads the connectionobject attribute from the "_connection" parameters that the
   * language.service commands object holds.
   */
  public static String getConnectionObject(TableAccessor accessor) throws ApiException2 {
    ConnectionCommands commands = (ConnectionCommands)accessor.getService("language.service");
    ConnectionSettings4 parameters = commands.getParameters("_connection");
    return parameters.getAttribute("connectionobject");
  }
}
