/*
 * Builds a semicolon-separated key=value string. A fixed table of defaults, keyed by lower-cased
 * names, is overlaid with the properties EnvironmentUtils.parseSettings reads from the argument,
 * and then every non-empty entry is written out. Both sets of keys are lower-cased before
 * insertion, so an override matches its default whatever its case, and every key in the output is
 * lower case. The entries come out in Hashtable enumeration order, not in the order the defaults
 * are listed.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ConnectionStringBuilder creates connection strings filled with default property values.
 */
public class ConnectionStringBuilder
{

	/**
	 * Builds a connection string from the default property values, overridden by the properties parsed from the given string.
	 * Properties with empty values are left out.
	 * @param applicationPath The string whose properties override the defaults.
	 * @return The resulting connection string.
	 * @throws Exception The operation failed.
	 */
	public static String buildConnectionString(String applicationPath) throws Exception
	{
		// Accumulates the output. Its current length also decides whether a separator is needed
		// before the next entry.
		StringBuilder connStr = new StringBuilder();
		
		// Defaults and overrides share one map, so a later put for the same lower-cased key
		// replaces the earlier value.
		Hashtable<String, String> settings = new Hashtable<String, String>();

		// An empty default means the property is left out of the result unless the parsed settings
		// supply a non-empty value for it.
		settings.put("AccessKey".toLowerCase(), "");
		settings.put("AuthScheme".toLowerCase(), "NONE");
		settings.put("AutoCache".toLowerCase(), "false");
		settings.put("BatchSize".toLowerCase(), "0");
		settings.put("CacheConnection".toLowerCase(), "");
		settings.put("CacheDriver".toLowerCase(), "");
		settings.put("CacheLocation".toLowerCase(), "");
		settings.put("CacheMetadata".toLowerCase(), "false");
		settings.put("CacheQueryResult".toLowerCase(), "false");
		settings.put("CallbackURL".toLowerCase(), "");
		settings.put("ConnectOnOpen".toLowerCase(), "false");
		settings.put("CustomHeaders".toLowerCase(), "");
		settings.put("CustomUrlParams".toLowerCase(), "");
		settings.put("DataSource".toLowerCase(), "./");
		settings.put("DirectoryRetrievalDepth".toLowerCase(), "-1");
		settings.put("ExtendedProperties".toLowerCase(), "");
		settings.put("FirewallPassword".toLowerCase(), "");
		settings.put("FirewallPort".toLowerCase(), "");
		settings.put("FirewallServer".toLowerCase(), "");
		settings.put("FirewallType".toLowerCase(), "NONE");
		settings.put("FirewallUser".toLowerCase(), "");
		settings.put("FMT".toLowerCase(), "CsvDelimited");
		settings.put("GenerateHiveDDL".toLowerCase(), "");
		settings.put("GenerateSchemaFiles".toLowerCase(), "Never");
		settings.put("HDR".toLowerCase(), "Yes");
		settings.put("IncludeFiles".toLowerCase(), "CSV,TXT,TAB");
		settings.put("IncludeSubdirectories".toLowerCase(), "false");
		settings.put("InitiateOAuth".toLowerCase(), "OFF");
		settings.put("Location".toLowerCase(), "");
		settings.put("Logfile".toLowerCase(), "");
		settings.put("MaxLogFileSize".toLowerCase(), "");
		settings.put("OAuthAccessToken".toLowerCase(), "");
		settings.put("OAuthAccessTokenSecret".toLowerCase(), "");
		settings.put("OAuthClientId".toLowerCase(), "");
		settings.put("OAuthClientSecret".toLowerCase(), "");
		settings.put("OAuthJWTCert".toLowerCase(), "");
		settings.put("OAuthJWTCertPassword".toLowerCase(), "");
		settings.put("OAuthJWTCertSubject".toLowerCase(), "*");
		settings.put("OAuthJWTCertType".toLowerCase(), "");
		settings.put("OAuthJWTIssuer".toLowerCase(), "");
		settings.put("OAuthJWTSubject".toLowerCase(), "");
		settings.put("OAuthSettingsLocation".toLowerCase(), "%APPDATA%\\CData\\CSV Data Provider\\OAuthSettings.txt");
		settings.put("OAuthVerifier".toLowerCase(), "");
		settings.put("OAuthVersion".toLowerCase(), "Disabled");
		settings.put("Offline".toLowerCase(), "false");
		settings.put("Other".toLowerCase(), "");
		settings.put("Password".toLowerCase(), "");
		settings.put("PoolIdleTimeout".toLowerCase(), "");
		settings.put("PoolMaxSize".toLowerCase(), "100");
		settings.put("PoolWaitTime".toLowerCase(), "");
		settings.put("ProxyAuthScheme".toLowerCase(), "BASIC");
		settings.put("ProxyAutoDetect".toLowerCase(), "True");
		settings.put("ProxyExceptions".toLowerCase(), "");
		settings.put("ProxyPassword".toLowerCase(), "");
		settings.put("ProxyPort".toLowerCase(), "80");
		settings.put("ProxyServer".toLowerCase(), "");
		settings.put("ProxySSLType".toLowerCase(), "AUTO");
		settings.put("ProxyUser".toLowerCase(), "");
		settings.put("PseudoColumns".toLowerCase(), "");
		settings.put("Readonly".toLowerCase(), "false");
		settings.put("Region".toLowerCase(), "NORTHERNVIRGINIA");
		settings.put("RowScanDepth".toLowerCase(), "100");
		settings.put("RTK".toLowerCase(), "");
		settings.put("SecretKey".toLowerCase(), "");
		settings.put("SSLServerCert".toLowerCase(), "");
		settings.put("SupportEnhancedSQL".toLowerCase(), "true");
		settings.put("Tables".toLowerCase(), "");
		settings.put("Timeout".toLowerCase(), "60");
		settings.put("URI".toLowerCase(), "");
		settings.put("UseConnectionPooling".toLowerCase(), "False");
		settings.put("User".toLowerCase(), "");
		settings.put("Verbosity".toLowerCase(), "1");
		settings.put("Views".toLowerCase(), "");

		//Load any provided settings
		Hashtable<String, String> chosenProperties = EnvironmentUtils.parseSettings(applicationPath);
		// Each parsed key is copied over the defaults. A key missing from the default table is
		// added too, so properties unknown here still reach the output.
		Enumeration<String> keys = chosenProperties.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			String value = chosenProperties.get(key);
			
			//Set value in total collection
			settings.put(key.toLowerCase(), value);
		}
		
		// Walks the merged map, so each key appears at most once, whether its value came from a
		// default or an override.
		Enumeration<String> builtInKeys = settings.keys();
		//Add all settings
		while (builtInKeys.hasMoreElements())
		{
			String key = builtInKeys.nextElement();
			String value = settings.get(key);
			
			//Add all non-empty settings/values to connection string
			if (null != value && 0 != value.length())
			{
				// A separator goes only between entries: entries a=1 and b=2 give a=1;b=2. An
				// override with an empty value also suppresses its default; for example, a parsed
				// Timeout with an empty value replaces 60 and then fails the check above, so
				// timeout disappears.
				if (connStr.length() > 0)
					connStr.append(";");
				connStr.append(key).append("=").append(value);
			}
		}
		
		return connStr.toString();
	}
}
