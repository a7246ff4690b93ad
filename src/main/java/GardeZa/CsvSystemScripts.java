/*
 * Holds a fixed set of script documents, built once in the static initializer and grouped by
 * provider key, and hands out lookup instances over one provider's group. forProvider (or getCsv
 * for the "CSV" key) creates an instance whose table is either the shared group for that key or an
 * empty table when the key is unknown. getScript, hasScript and hasResource then resolve names
 * case-insensitively by upper-casing them, and getScriptNames lists the stored keys. Keys carry
 * their extension, ".RSD" for table scripts and ".RSB" for operation scripts, so a name without it
 * never matches.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Built-in system scripts, kept per provider and looked up by upper-case file name.
 */
public class CsvSystemScripts {
    //hashtable structure is an intermeditatry. We really
    //want to search in the scripts hashtable for our specified
    //provider, which is not possible with the enclosing hashtable,
    //so this allows us to store multiple providers
    private static Hashtable<String, Hashtable<String, String>> csvScripts =
            new Hashtable<String, Hashtable<String, String>>();

    /**
     * Per-instance view: an empty table from the constructor, or after forProvider the same
     * Hashtable object stored in csvScripts for the matched provider, so every instance for one
     * provider reads one shared table.
     */
    private Hashtable<String, String> scripts;


    static {
        //CSV
        Hashtable<String, String> csvHash = new Hashtable<String, String>();
        // The provider table is registered before it is filled; since the outer table holds a
        // reference to csvHash, the puts below still show up under "CSV".
        csvScripts.put("CSV".toUpperCase(), csvHash);
        //.RSD
        String sysConnectScript = null,
                sysDataScript = null,
                sysTablesScript = null;

        // Connection test script: runs csvproviderTestConnection and emits its result under the
        // item name toout.
        sysConnectScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_connect\" description=\"This is a system table that allows you to test a connection.\">  "
                + "</rsb:info>  "
                + "<rsb:call op=\"csvproviderTestConnection\" out=\"toout\" />      "
                + "</rsb:script>";

        // Data script with two method branches: GET records the method and pushes the result of
        // csvproviderGet, POST does the same through csvproviderAdd; TableName and the next-page
        // token are declared as inputs alongside any other input.
        sysDataScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from an CSV Document. Normally you do not use this table directly. It is used when you access data from CSV services.\">    "
                + "<input name=\"*\"           desc=\"Input varies depending on the table.\" />    "
                + "<input name=\"TableName\"   desc=\"The name of the table.\" />    "
                + "<input name=\"rows@next\"   desc=\"Next page token.\" />      "
                + "</rsb:info>    "
                + "<rsb:script method=\"GET\">    "
                + "<rsb:set attr=\"method\" value=\"GET\"/>    "
                + "<rsb:call op=\"csvproviderGet\">      "
                + "<rsb:push />    "
                + "</rsb:call>  "
                + "</rsb:script>    "
                + "<rsb:script method=\"POST\">    "
                + "<rsb:set attr=\"method\" value=\"POST\"/>    "
                + "<rsb:call op=\"csvproviderAdd\">      "
                + "<rsb:push />    "
                + "</rsb:call>  "
                + "</rsb:script>  "
                + "</rsb:script>";

        // Table listing: csvproviderSysTables yields items named table, each pushed as one row
        // carrying Id, SchemaName, CatalogName, Type and TableName.
        sysTablesScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  "
                + "<rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">  "
                + "<attr name=\"Id\" />  "
                + "<attr name=\"SchemaName\" />  "
                + "<attr name=\"CatalogName\" />  "
                + "<attr name=\"Type\" />  "
                + "<attr name=\"TableName\" desc=\"The name of the table.\" />  "
                + "</rsb:info>    "
                + "<rsb:call op=\"csvproviderSysTables\" out=\"table\">    "
                + "<rsb:push item=\"table\"/>  "
                + "</rsb:call>  "
                + "</rsb:script>";
       
	
	String sysTableColumnsScript = null;
        // Column listing for the table named in the TableName input; each column item from
        // csvproviderSysTableColumns is pushed, with IsKey and IsReadOnly typed as boolean.
        sysTableColumnsScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    "
                + "<rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">        "
                + "<attr name=\"ColumnName\"       desc=\"The name of the column.\"/>        "
                + "<attr name=\"IsKey\"            desc=\"Whether or not the column is a key.\"      xs:type=\"boolean\"/>        "
                + "<attr name=\"SystemDataType\"   desc=\"The datatype of the column.\"/>        "
                + "<attr name=\"IsReadOnly\"       desc=\"Whether or not the column is read-only.\"  xs:type=\"boolean\"/>        "
                + "<attr name=\"Description\"      desc=\"The description of the column.\"/>        "
                + "<input name=\"TableName\"       desc=\"The name of the table to describe.\"/>    "
                + "</rsb:info>        "
                + "<rsb:call op=\"csvproviderSysTableColumns\" out=\"column\">        "
                + "<rsb:push item=\"column\"/>    "
                + "</rsb:call>"
                + "</rsb:script>";
        
		
	String sysViewsScript = null;
    // The views script has only an info block and no call, so it declares the table but produces
    // no rows.
    sysViewsScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_views\" description=\"This lists the available views.\">  "
                + "</rsb:info>"
                + "</rsb:script>";

            String createSchemaRsbScript = null,
                    getOAuthAccessTokenRsbScript = null,
                    getOAuthAuthorizationURLRsbScript = null,
                    refreshOAuthAccessTokenRsbScript = null;

            // Schema generation operation: TableName is the only required input, and the whole
            // input set is pushed into csvproviderCreateSchema.
            createSchemaRsbScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  "
                    + "<rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the resource.\">    "
                    + "<input name=\"TableName\"       desc=\"The name of the collection and also the name of the schema (.rsd) file.\" required=\"True\"/>    "
                    + "<input name=\"URI\"             desc=\"The Uniform Resource Identifier (URI) of the CSV resource.\" />    "
                    + "<input name=\"FileName\"        desc=\"The file name of the generated schema file (.rsd file). Use the Location connection property to specify the path to the schema file.\"  />        "
                    + "<output name=\"Result\"         desc=\"Returns Success or Failure.\"/>  "
                    + "</rsb:info>  "
                    + "<rsb:call op=\"csvproviderCreateSchema\">    "
                    + "<rsb:push/>  "
                    + "</rsb:call>"
                    + "</rsb:script>";

              // Access token operation: fixes grant_type to CODE before calling utiladoCloudOAuth,
              // whose output items are pushed as toout; AuthMode defaults to WEB.
              getOAuthAccessTokenRsbScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  "
                    + "<rsb:info title=\"GetOAuthAccessToken\" description=\"Obtains the OAuth access token to be used for authentication with data sources using OAuth.\">    "
                    + "<input name=\"AuthMode\"       desc=\"The type of authentication mode to use.\" values=\"APP, WEB\" default=\"WEB\" />    "
                    + "<input name=\"Verifier\"       desc=\"The verifier code returned by the data source after permission for the app to connect has been granted.  WEB AuthMode only.\" />    "
                    + "<input name=\"Scope\"          desc=\"The scope of access to the APIs.  By default, access to all APIs used by this data provider will be specified.\" />    "
                    + "<input name=\"CallbackURL\"    desc=\"This field determines where the response is sent. \" />    "
                    + "<input name=\"ApprovalPrompt\" desc=\"This field indicates if the user should be reprompted for consent. The default is AUTO, so a given user should only see the consent page for a given set of scopes the first time through the sequence. If set to FORCE, then the user sees a consent page even if they have previously given consent to your application for a given set of scopes.\" />    "
                    + "<input name=\"AccessType\"     desc=\"This field indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" />    "
                    + "<input name=\"State\"          desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to Google authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />    "
                    + "<output name=\"OAuthAccessToken\"  desc='The authentication token returned from Google. This can be used in subsequent calls to other operations for this particular service.'/>    "
                    + "<output name=\"OAuthRefreshToken\" desc='A token that may be used to obtain a new access token.'/>    "
                    + "<output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token.'/>      "
                    + "</rsb:info>  "
                    + "<rsb:set attr=\"grant_type\" value=\"CODE\" />  "
                    + "<rsb:set attr=\"operation\" value=\"GetOAuthAccessToken\" />  "
                    + "<rsb:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">    "
                    + "<rsb:push item=\"toout\" />  "
                    + "</rsb:call>\t"
                    + "</rsb:script>";

              // Authorization URL operation: sets response_type to CODE instead of a grant type
              // and returns the URL output from the same utiladoCloudOAuth call.
              getOAuthAuthorizationURLRsbScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  "
                    + "<rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Obtains the OAuth authorization URL used for authentication with data sources using OAuth.\">      "
                    + "<input name=\"AuthMode\"       desc=\"The type of authentication mode to use.\" values=\"APP,WEB\"/>    "
                    + "<input name=\"Scope\"          desc=\"The scope of access to the APIs.  By default, access to all APIs used by this data provider will be specified.\" />    "
                    + "<input name=\"CallbackURL\"    desc=\"This field determines where the response is sent. \" />    "
                    + "<input name=\"ApprovalPrompt\" desc=\"This field indicates if the user should be reprompted for consent. The default is AUTO, so a given user should only see the consent page for a given set of scopes the first time through the sequence. If the value is FORCE, then the user sees a consent page even if they have previously given consent to your application for a given set of scopes.\"/>    "
                    + "<input name=\"AccessType\"     desc=\"This field indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" />    "
                    + "<input name=\"State\"          desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the Google authorization server and back. Possible uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />    "
                    + "<output name=\"URL\"           desc='The URL to complete user authentication.'/>      "
                    + "</rsb:info>  "
                    + "<rsb:set attr=\"response_type\" value=\"CODE\" />  "
                    + "<rsb:set attr=\"Operation\" value=\"GetOAuthAuthorizationURL\" />  "
                    + "<rsb:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">    "
                    + "<rsb:push item=\"toout\" />  "
                    + "</rsb:call>\t"
                    + "</rsb:script>";

              // Refresh differs from the access token script in grant_type REFRESH and the
              // required OAuthRefreshToken input; the operation name stays GetOAuthAccessToken.
              refreshOAuthAccessTokenRsbScript = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    "
                    + "<rsb:info title=\"RefreshOAuthAccessToken\" description=\"Exchanges a refresh token for a new access token.\">        "
                    + "<input name=\"OAuthRefreshToken\"  desc=\"The refresh token returned from the original authorization code exchange.\" required='true' />    "
                    + "<output name=\"OAuthAccessToken\"  desc='The authentication token returned from the data source. This can be used in subsequent calls to other operations for this particular service.'/>    "
                    + "<output name=\"OAuthRefreshToken\" desc='The authentication token returned from the data source. This can be used in subsequent calls to other operations for this particular service.'/>    "
                    + "<output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token.'/>      "
                    + "</rsb:info>  "
                    + "<rsb:set attr=\"grant_type\" value=\"REFRESH\" />  "
                    + "<rsb:set attr=\"Operation\" value=\"GetOAuthAccessToken\" />  "
                    + "<rsb:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">    "
                    + "<rsb:push item=\"toout\" />  "
                    + "</rsb:call>\t"
                    + "</rsb:script>";


            // Keys are stored already upper-cased because getScript upper-cases the requested name
            // before the lookup; a key with lower-case letters here could never be found.
            csvHash.put("SYS_CONNECT.RSD", sysConnectScript);
            csvHash.put("SYS_DATA.RSD", sysDataScript);
            // The disconnect script is built inline and only calls csvproviderCloseConnection,
            // with no output to push.
            csvHash.put("SYS_DISCONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  "
					+ "<rsb:info title=\"sys_disconnect\" description=\"This is a system table that allows you to disconnect a connection.\">  "
					+ "</rsb:info>  "
					+ "<rsb:call op=\"csvproviderCloseConnection\"/>  "
					+ "</rsb:script>");
                    
            csvHash.put("SYS_TABLECOLUMNS.RSD", sysTableColumnsScript);
            csvHash.put("SYS_TABLES.RSD", sysTablesScript);
            csvHash.put("SYS_VIEWS.RSD", sysViewsScript);
            // Operation scripts use the .RSB extension, distinct from the .RSD table scripts
            // above.
            csvHash.put("CREATESCHEMA.RSB", createSchemaRsbScript);

            csvHash.put("GETOAUTHACCESSTOKEN.RSB", getOAuthAccessTokenRsbScript);
            csvHash.put("GETOAUTHAUTHORIZATIONURL.RSB", getOAuthAuthorizationURLRsbScript);
            csvHash.put("REFRESHOAUTHACCESSTOKEN.RSB", refreshOAuthAccessTokenRsbScript);
    }


    /**
     * Returns the schema xml for the specific table
     * @param table the name of the system table to get the schema for
     * @return the schema xml if it exists for the table, otherwise null
     */
    public String getScript( String table ){
        // result stays null for a null, empty or unknown name.
        String result = null;
        if ( table != null && table.length() > 0 ){
            // Upper-casing makes the lookup case-insensitive, e.g. "sys_tables.rsd" becomes
            // "SYS_TABLES.RSD" and is found, while "sys_tables" without the extension is not.
            table = table.toUpperCase();
            if ( this.scripts.containsKey( table ) ){
                result = this.scripts.get( table );
            }
        }
        return result;
    }

    /**
     * Returns whether or not there is a schema for the specific system table.
     * Essentially it acts like containsKey on a hashtable, but with a key where case may be an issue
     * @param key the name of the system table
     * @return true iff there is a system table with the given name
     */
    public boolean hasScript( String key ){
        // A null result can only mean the name is absent, because Hashtable rejects null values,
        // so no stored script is null.
        return getScript( key ) != null;
    }

    /**
     * Same test under another name; hasResource and hasScript always agree.
     */
    public boolean hasResource( String key ){ return hasScript( key ); }

    /**
     * Returns the names of all system scripts
     * @return an array of the names of all system scripts, e.g. the keyset of the underlying hashtable
     */
    public String[] getScriptNames(){
        // Hashtable enumeration order is not insertion order, so the returned names come in no
        // fixed order.
        Enumeration elems = this.scripts.keys();
        // The array is sized from the table before enumerating; for an unknown provider the table
        // is empty and the result is a zero-length array.
        String[] result = new String[this.scripts.size()];
        int cntr = 0;
        while ( elems.hasMoreElements() ){
            result[cntr++] = (String)elems.nextElement();
        }
        return result;
    }

    /**
     * Obtain the system scripts of the CSV provider
     * @return the system scripts instance
     */
    public static CsvSystemScripts getCsv() throws ApiException2 {
        // Same as forProvider("CSV"), the only provider key registered in the static block.
        return forProvider("CSV");
    }

    /**
     * Get the system scripts for the given provider as specified by the tag
     * @param tag the tag as specified on the connector definition
     * @return the scripts for the provider
     */
    public static CsvSystemScripts forProvider( String tag ) throws ApiException2 {
        // tag must not be null, since it is upper-cased before any check; "csv" and "Csv" both map
        // to "CSV".
        String key = tag.toUpperCase();
        // A new instance is made on every call, but for a known provider it receives the shared
        // table itself rather than a copy.
        CsvSystemScripts result = new CsvSystemScripts();
        // An unknown tag is not an error: the instance keeps the empty table from the constructor,
        // so every lookup returns null.
        if ( csvScripts.containsKey( key ) ){
            result.scripts = csvScripts.get(key);
        }
        return result;
    }
    private CsvSystemScripts(){
        // Starting with an empty table lets instances for unknown providers answer lookups without
        // a null check on scripts.
        this.scripts = new Hashtable<String, String>();
    }
}
