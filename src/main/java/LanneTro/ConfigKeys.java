/*
 * Holds the string names used as keys for configuration, request and service settings, plus a few
 * fixed fragments such as file extensions and a data prefix. Every member is a public static final
 * String, so each is a compile-time constant: its value is copied into any class that reads it,
 * and a changed value only takes effect there after that class is recompiled. No two constants
 * share a value.
 */
package LanneTro;

public class ConfigKeys {
    /**
     * Most keys are lower case with underscores between words; some, such as csize and fmtoptions,
     * run the words together, so a key must be copied exactly as written here.
     */
    public static final String baseUrl = "base_url";
    public static final String binDir = "bin_dir";
    public static final String cSize = "csize";
    public static final String cTable = "ctable";
    public static final String cacheInfo = "cache_info";
    public static final String genGuid = "gen_guid";
    public static final String fileName = "filename";
    public static final String columnNames = "columnnames";
    public static final String exNonRss = "ex_non_rss";
    public static final String addParen = "addparen";
    public static final String fmtOptions = "fmtoptions";
    public static final String globalNameScope = "global_name_scope";
    public static final String globalProfile = "global_profile";
    public static final String httpMethod = "http_method";
    /**
     * The proxy settings share the proxy_ prefix; proxyAuthScheme keeps authscheme as one word.
     */
    public static final String proxyPassword = "proxy_password";
    public static final String proxyPort = "proxy_port";
    public static final String proxyServer = "proxy_server";
    public static final String proxyType = "proxy_type";
    public static final String proxyUser = "proxy_user";
    public static final String proxyAuthScheme = "proxy_authscheme";
    public static final String proxySsl = "proxy_ssl";
    public static final String proxyAuto = "proxy_auto";
    public static final String info = "info";
    public static final String infoCon = "infocon";
    public static final String infoXml = "infoxml";
    public static final String localNameScope = "local_name_scope";
    public static final String mainTypeFinder = "main_type_finder";
    public static final String outputFormat = "output_format";
    public static final String outputType = "output_type";
    public static final String pathStack = "path_stack";
    public static final String producingOperation = "producing_operation";
    public static final String queryString = "query_string";
    public static final String rawResponseBytes = "raw_response_bytes";
    public static final String rootDir = "root_dir";
    public static final String scriptName = "script_name";
    public static final String serialNumber = "serial_number";
    public static final String servedFromCache = "served_from_cache";
    public static final String setContentType = "set_content_type";
    /**
     * Service entries use a dotted name ending in .service rather than underscores.
     */
    public static final String fileService = "file.service";
    public static final String languageService = "language.service";
    public static final String httpService = "http.service";
    public static final String logService = "log.service";
    public static final String useNativeJavaCaller = "use_native_java_caller";
    public static final String platform = "platform";
    public static final String googleAppEngine = "google_app_engine";
    /**
     * From here to mappathoperation, each key ending in operation except mappathoperation is
     * followed by a camel-case name starting with app, and those names keep their mixed case.
     */
    public static final String logOperation = "logoperation";
    public static final String appSetAppLogs = "appSetAppLogs";
    public static final String accessOperation = "accessoperation";
    public static final String appSetRequestLogs = "appSetRequestLogs";
    /**
     * The value spells API in capitals, unlike the field name appSetApiRequestLogs.
     */
    public static final String appSetApiRequestLogs = "appSetAPIRequestLogs";
    public static final String authenticateOperation = "authenticateoperation";
    public static final String appAuthenticate = "appAuthenticate";
    public static final String authorizeOperation = "authorizeoperation";
    public static final String appAuthorize = "appAuthorize";
    public static final String webStartOperation = "webstartoperation";
    public static final String appWebStart = "appWebStart";
    public static final String webEndOperation = "webendoperation";
    public static final String appWebEnd = "appWebEnd";
    public static final String mapPathOperation = "mappathoperation";
    /**
     * Each _json key is a separate constant from its base key, such as odataJson beside odata.
     */
    public static final String edmKeyAttribute = "edm_key_attribute";
    public static final String edmKeyValues = "edm_key_values";
    public static final String odata = "odata";
    public static final String odataAction = "odata_action";
    public static final String odataActionJson = "odata_action_json";
    public static final String dsMetadata = "dsmetadata";
    public static final String dsDefault = "dsdefault";
    public static final String odataJson = "odata_json";
    public static final String dsDefaultJson = "dsdefault_json";
    public static final String phone = "phone";
    public static final String phoneInfo = "phoneinfo";
    /**
     * nullValue is the four-letter text null, not a Java null reference.
     */
    public static final String nullValue = "null";
    public static final String scriptInfo = "script_info";
    /**
     * These three are not keys but fragments: two extensions that include the leading dot and a
     * prefix that includes the colon.
     */
    public static final String rsdExtension = ".rsd";
    public static final String rscExtension = ".rsc";
    public static final String dataPrefix = "data:";
    public static final String rssBusDb = "RSSBusDB";
    public static final String formatAsEntry = "FormatAsEntry";
    /**
     * hashSemantic and licenseError are the only values here that contain a hyphen.
     */
    public static final String hashSemantic = "hash-semantic";
    public static final String license = "license";
    public static final String licenseError = "license-error";
    /**
     * masterSuffix is a fragment beginning with an underscore, not a complete key.
     */
    public static final String masterSuffix = "_master";
    public static final String content = "content";
    public static final String sharePoint = "sharepoint";
    public static final String swagger = "swagger";
}
