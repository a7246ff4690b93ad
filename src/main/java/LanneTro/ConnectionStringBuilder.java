/*
 * Produces a semicolon-separated name=value string by laying the parsed user properties over a
 * fixed table of defaults. Both tables use lower-cased names, so a user key replaces its default
 * whatever its case, and user keys with no default are kept too. Empty values are dropped, and the
 * output order follows Hashtable enumeration, not the order in which the defaults are listed.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class to build a connection string based on the list of available properties.
 *
 */
public class ConnectionStringBuilder {

	/**
	 * Builds a normalized connection string based on the passed one.
	 *
	 * Ensures that all the required properties are included, and also normalizes the format.
	 *
	 * @param connectionString The original connection properties passed by the user.
	 * @return A normalized connection string.
	 * @throws Exception If an exception occurs.
	 */
	public static String buildConnectionString(String connectionString) throws Exception {


		// Stays empty until the first non-empty value is written, which tells the loop below
		// whether a ";" separator is needed.
		StringBuilder connectionStringBuilder =  new StringBuilder();

		// Defaults of "" are only placeholders, since the output loop skips empty values; such
		// properties appear only when the user supplies them.
		Hashtable defaultValues = new Hashtable();
		defaultValues.put("AuthScheme".toLowerCase(),"PASSWORD");
		defaultValues.put("AutoCache".toLowerCase(),"false");
		defaultValues.put("BatchSize".toLowerCase(),"0");
		defaultValues.put("CacheConnection".toLowerCase(),"");
		defaultValues.put("CacheDriver".toLowerCase(),"");
		defaultValues.put("CacheLocation".toLowerCase(),"");
		defaultValues.put("CacheMetadata".toLowerCase(),"false");
		defaultValues.put("CacheQueryResult".toLowerCase(),"false");
		defaultValues.put("ConnectOnOpen".toLowerCase(),"false");
		defaultValues.put("DefineTables".toLowerCase(),"");
		defaultValues.put("FirewallPassword".toLowerCase(),"");
		defaultValues.put("FirewallPort".toLowerCase(),"");
		defaultValues.put("FirewallServer".toLowerCase(),"");
		defaultValues.put("FirewallType".toLowerCase(),"NONE");
		defaultValues.put("FirewallUser".toLowerCase(),"");
		defaultValues.put("IgnoreTypeErrors".toLowerCase(),"");
		defaultValues.put("Location".toLowerCase(),"");
		defaultValues.put("Logfile".toLowerCase(),"");
		defaultValues.put("LogicalDatabase".toLowerCase(),"0");
		defaultValues.put("MaxLogFileSize".toLowerCase(),"");
		defaultValues.put("Offline".toLowerCase(),"false");
		defaultValues.put("Other".toLowerCase(),"");
		defaultValues.put("Password".toLowerCase(),"");
		defaultValues.put("PoolIdleTimeout".toLowerCase(),"");
		defaultValues.put("PoolMaxSize".toLowerCase(),"100");
		defaultValues.put("PoolWaitTime".toLowerCase(),"");
		defaultValues.put("Port".toLowerCase(),"6379");
		defaultValues.put("PseudoColumns".toLowerCase(),"");
		defaultValues.put("Readonly".toLowerCase(),"false");
		defaultValues.put("RowScanDepth".toLowerCase(),"50");
		defaultValues.put("RTK".toLowerCase(),"");
		defaultValues.put("Server".toLowerCase(),"");
		defaultValues.put("SSLClientCert".toLowerCase(),"");
		defaultValues.put("SSLClientCertPassword".toLowerCase(),"");
		defaultValues.put("SSLClientCertSubject".toLowerCase(),"*");
		defaultValues.put("SSLClientCertType".toLowerCase(),"");
		defaultValues.put("SSLServerCert".toLowerCase(),"");
		defaultValues.put("SSLStartMode".toLowerCase(),"None");
		defaultValues.put("SupportEnhancedSQL".toLowerCase(),"True");
		defaultValues.put("TablePattern".toLowerCase(),"*:*");
		defaultValues.put("Tables".toLowerCase(),"");
		defaultValues.put("Timeout".toLowerCase(),"60");
		defaultValues.put("UseConnectionPooling".toLowerCase(),"False");
		defaultValues.put("UseSSL".toLowerCase(),"false");
		defaultValues.put("Verbosity".toLowerCase(),"1");
		defaultValues.put("Views".toLowerCase(),"");

		// Keys and values of the parsed table are cast to String below, so any other type in it
		// fails with a ClassCastException.
		Hashtable properties = TypeResolver.parseConnectionString(connectionString);

		// Fill the default values with anything given explicitly by the user

		Enumeration names = properties.keys();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = (String)properties.get(name);
			// Lower-casing here lets "PORT=1234" overwrite the "port" default; if two user keys
			// differ only in case, the one enumerated last wins.
			defaultValues.put(name.toLowerCase(), value);
		}

		names = defaultValues.keys();
		while ( names.hasMoreElements() ) {
			String name = (String)names.nextElement();
			String value = (String)defaultValues.get(name);
			// A user value that is an empty string removes the property from the output instead of
			// overriding it.
			if (null!=value && 0!=value.length())
			{
				if (connectionStringBuilder.length()>0) {
					connectionStringBuilder.append(";");
				}
				// For input "Port=1234" the result holds "port=1234" beside the other non-empty
				// defaults, such as "timeout=60".
				connectionStringBuilder.append(name).append("=").append(value);
			}
		}
		return connectionStringBuilder.toString();
	}
}
