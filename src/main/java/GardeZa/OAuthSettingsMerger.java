package GardeZa;

/**
 * Fills the inputs of an OAuth operation from the OAuth properties of the connection it runs on,
 * as ConnectionHelper2 does for a connection record: a value given on the operation is kept.
 */
public class OAuthSettingsMerger {

  /** Connection properties copied to the operation input of the same name. */
  private static final String[] CONNECTION_PROPERTIES = {
    "OAuthVersion", "OAuthClientId", "OAuthClientSecret", "OAuthAccessToken", "OAuthAccessTokenSecret"
  };

  /**
   * Copies the connection's OAuth properties into the inputs that are still empty, and its
   * OAuthLaunchBrowserCmd into launch_browser_cmd. An operation run without a connection keeps
   * its inputs as they are.
   */
  public static void applyConnectionDefaults(TableAccessor accessor, ConnectionSettings4 settings) throws ApiException2 {
    Object connection = accessor.getObject("connection");
    if (!(connection instanceof RemoteFileService)) {
      return;
    }
    RemoteFileService props = (RemoteFileService) connection;
    for (int i = 0; i < CONNECTION_PROPERTIES.length; i++) {
      String name = CONNECTION_PROPERTIES[i];
      if (StringUtil2.isEmpty(settings.getValue(name)) && !StringUtil2.isEmpty(props.getProperty(name))) {
        settings.setValue(name, props.getProperty(name));
      }
    }
    if (StringUtil2.isEmpty(settings.getValue("launch_browser_cmd")) && !StringUtil2.isEmpty(props.getProperty("OAuthLaunchBrowserCmd"))) {
      settings.setValue("launch_browser_cmd", props.getProperty("OAuthLaunchBrowserCmd"));
    }
  }
}
