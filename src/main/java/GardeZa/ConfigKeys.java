/*
 * Collects the fixed string names that other classes share as keys, names, prefixes and suffixes.
 * Every field is a public static final String set from a literal, so the compiler inlines the
 * value into each class that reads it; after a value changes, those classes must be recompiled or
 * they keep the old text. Most values are lowercase with underscores and a few are camelCase or
 * dotted, so spelling and case must be kept exactly when a value is edited.
 */
package GardeZa;

/**
 * String constants used as keys and names.
 */
public class ConfigKeys
 {
  public static final String BASE_URL = "base_url";
  public static final String BIN_DIR = "bin_dir";
  public static final String CSIZE = "csize";
  public static final String CTABLE = "ctable";
  public static final String CACHE_INFO = "cache_info";
  public static final String GEN_GUID = "gen_guid";
  public static final String FILENAME = "filename";
  public static final String COLUMN_NAMES = "columnnames";
  public static final String EX_NON_RSS = "ex_non_rss";
  public static final String ADD_PAREN = "addparen";
  public static final String FMT_OPTIONS = "fmtoptions";
  public static final String GLOBAL_NAME_SCOPE = "global_name_scope";
  public static final String GLOBAL_PROFILE = "global_profile";
  public static final String HTTP_METHOD = "http_method";
  public static final String PROXY_PASSWORD = "proxy_password";
  public static final String PROXY_PORT = "proxy_port";
  public static final String PROXY_SERVER = "proxy_server";
  public static final String PROXY_TYPE = "proxy_type";
  public static final String PROXY_USER = "proxy_user";
  public static final String PROXY_AUTHSCHEME = "proxy_authscheme";
  public static final String PROXY_SSL = "proxy_ssl";
  public static final String PROXY_AUTO = "proxy_auto";
  public static final String INFO = "info";
  public static final String INFOCON = "infocon";
  public static final String INFOXML = "infoxml";
  public static final String LOCAL_NAME_SCOPE = "local_name_scope";
  public static final String MAIN_TYPE_FINDER = "main_type_finder";
  public static final String OUTPUT_FORMAT = "output_format";
  public static final String OUTPUT_TYPE = "output_type";
  public static final String PATH_STACK = "path_stack";
  public static final String PRODUCING_OPERATION = "producing_operation";
  public static final String QUERY_STRING = "query_string";
  public static final String RAW_RESPONSE_BYTES = "raw_response_bytes";
  public static final String ROOT_DIR = "root_dir";
  public static final String SCRIPT_NAME = "script_name";
  public static final String SERIAL_NUMBER = "serial_number";
  public static final String SERVED_FROM_CACHE = "served_from_cache";
  public static final String SET_CONTENT_TYPE = "set_content_type";
  /**
   * These four values use a dotted form, unlike the underscore keys above.
   */
  public static final String FILE_SERVICE = "file.service";
  public static final String LANGUAGE_SERVICE = "language.service";
  public static final String HTTP_SERVICE = "http.service";
  public static final String LOG_SERVICE = "log.service";
  public static final String USE_NATIVE_JAVA_CALLER = "use_native_java_caller";
  public static final String PLATFORM = "platform";
  public static final String GOOGLE_APP_ENGINE = "google_app_engine";
  /**
   * From here to WEB_END_OPERATION, each key ending in operation is followed by the camelCase name
   * or names listed after it: two for ACCESS_OPERATION, one for the rest. MAP_PATH_OPERATION has
   * no such partner.
   */
  public static final String LOG_OPERATION = "logoperation";
  public static final String APP_SET_APP_LOGS = "appSetAppLogs";
  public static final String ACCESS_OPERATION = "accessoperation";
  public static final String APP_SET_REQUEST_LOGS = "appSetRequestLogs";
  public static final String APP_SET_API_REQUEST_LOGS = "appSetAPIRequestLogs";
  public static final String AUTHENTICATE_OPERATION = "authenticateoperation";
  public static final String APP_AUTHENTICATE = "appAuthenticate";
  public static final String AUTHORIZE_OPERATION = "authorizeoperation";
  public static final String APP_AUTHORIZE = "appAuthorize";
  public static final String WEB_START_OPERATION = "webstartoperation";
  public static final String APP_WEB_START = "appWebStart";
  public static final String WEB_END_OPERATION = "webendoperation";
  public static final String APP_WEB_END = "appWebEnd";
  public static final String MAP_PATH_OPERATION = "mappathoperation";
  public static final String EDM_KEY_ATTRIBUTE = "edm_key_attribute";
  public static final String EDM_KEY_VALUES = "edm_key_values";
  public static final String ODATA = "odata";
  public static final String ODATA_ACTION = "odata_action";
  /**
   * Each _json key repeats an earlier value with _json appended, for example odata_action becomes
   * odata_action_json.
   */
  public static final String ODATA_ACTION_JSON = "odata_action_json";
  public static final String DS_METADATA = "dsmetadata";
  public static final String DS_DEFAULT = "dsdefault";
  public static final String ODATA_JSON = "odata_json";
  public static final String DS_DEFAULT_JSON = "dsdefault_json";
  public static final String PHONE = "phone";
  public static final String PHONE_INFO = "phoneinfo";
  /**
   * NULL_VALUE holds the four-letter text null; it is a non-null String, distinct from a Java null
   * reference.
   */
  public static final String NULL_VALUE = "null";
  public static final String SCRIPT_INFO = "script_info";
  /**
   * Both extension values begin with the dot, so appending one to a bare name such as abc gives
   * abc.rsd or abc.rsc.
   */
  public static final String RSD_EXTENSION = ".rsd";
  public static final String RSC_EXTENSION = ".rsc";
  /**
   * DATA_PREFIX includes its trailing colon, so its length is five characters.
   */
  public static final String DATA_PREFIX = "data:";
  public static final String PRODUCT_DB = "RSSBusDB";
  /**
   * FORMAT_AS_ENTRY is one of the few mixed-case values, so its capital letters are part of the
   * key.
   */
  public static final String FORMAT_AS_ENTRY = "FormatAsEntry";
  public static final String HASH_SEMANTIC = "hash-semantic";
  public static final String LICENSE = "license";
  public static final String LICENSE_ERROR = "license-error";
  /**
   * MASTER_SUFFIX includes its leading underscore.
   */
  public static final String MASTER_SUFFIX = "_master";
  public static final String CONTENT = "content";
  public static final String SHAREPOINT = "sharepoint";
  public static final String SWAGGER = "swagger";
 }
