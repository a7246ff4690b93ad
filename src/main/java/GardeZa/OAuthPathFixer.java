/*
 * Wraps a connection and, before handing it the configuration, renames the OAuth settings file in
 * OAuthSettingsLocation to boxOAuthSettings.txt or gdriveOAuthSettings.txt depending on the
 * connection URI.
 */
package GardeZa;

import java.io.File;

public class OAuthPathFixer
    extends DelegatingConnection
{
    public OAuthPathFixer(ConnectionProperties rsbProxy)
    {
        super(rsbProxy);
        // The wrapped connection reports to this wrapper as its parent.
        rsbProxy.setParent(this);
    }

	@Override
	public void setContext(RemoteFileService config)
	{
		try
		{
			String oAuthSettingPath = "";
			String connectionStr = config.getProperty("URI");
			if (StringUtil.isNullOrEmpty(connectionStr))
				connectionStr = config.getProperty("DataSource");
			String defaultFileName = (!StringUtil.isNullOrEmpty(connectionStr) && connectionStr.toLowerCase().trim().startsWith("box://")) ? "box" : "gdrive";
			oAuthSettingPath = config.getProperty("OAuthSettingsLocation");
			if (StringUtil.isNullOrEmpty(oAuthSettingPath))
			{
				// default if OAuthSettingsLocation is empty
				oAuthSettingPath = "\\OAuthSettings.txt";
			}
			else
			{
				if (StringUtil.isDirectory(oAuthSettingPath))
				{
					oAuthSettingPath = oAuthSettingPath.endsWith(File.separator) ? (oAuthSettingPath + "OAuthSettings.txt") : (oAuthSettingPath + File.separator + "OAuthSettings.txt");
				}
			}
			// Adjust only if file path is a call to 'OAuthSettings.txt'
			if (oAuthSettingPath.contains("\\OAuthSettings.txt") || oAuthSettingPath.contains("/OAuthSettings.txt"))
			{
				// Example: an empty location becomes \OAuthSettings.txt and then
				// \gdriveOAuthSettings.txt, while a location like /cfg/my.txt matches neither
				// pattern and stays unchanged.
				oAuthSettingPath = oAuthSettingPath.replace("\\OAuthSettings.txt", "\\" + defaultFileName + "OAuthSettings.txt");
				oAuthSettingPath = oAuthSettingPath.replace("/OAuthSettings.txt", "/" + defaultFileName + "OAuthSettings.txt");
				config.setProperty("OAuthSettingsLocation", oAuthSettingPath);
			}
		}
		catch (Exception ex)
		{
			//eat
		}
		// Runs even when the rewrite fails with an exception, so the wrapped connection still
		// receives the configuration.
		super.setContext(config);
	}

}
