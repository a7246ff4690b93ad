/*
 * Merges connection settings from a property source into a ConnectionSettings4 record, then uses
 * that record to list files on remote stores or to match a table name to a file URI. Settings are
 * copied only where the record's value is empty and the property's value is not, so values already
 * on the record win. listFiles reads INCLUDE_SUBDIRECTORIES, DIRECTORY_RETRIEVAL_DEPTH and
 * INCLUDE_FILES from the record, which mergeConnectionSettings can fill in first. Remote listings
 * go through collectFilesAtDepth, which walks directories recursively on one shared connection
 * object.
 */
package GardeZa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class ConnectionHelper2 {

  public static final String AMAZON_S3_REGION = "AmazonS3REgion";

  public static final String BASE_URI = "BaseURI";
  public static final String DATA_SOURCE = "DataSource";
  public static final String DIRECTORY_RETRIEVAL_DEPTH = "DirectoryRetrievalDepth";
  public static final String INCLUDE_FILES = "IncludeFiles";
  public static final String INCLUDE_SUBDIRECTORIES = "IncludeSubdirectories";
  public static final String SHAREPOINT_URL = "SharepointUrl";
  public static final String URI = "URI";
  public static final String OTHER_URI = "other:uri";

  /**
   * Sentinel depth used as the default for DIRECTORY_RETRIEVAL_DEPTH and checked by the recursion
   * to lift the depth limit.
   */
  public static final int UNLIMITED_DEPTH = -1;

  public static final String DISABLED = "disabled";

  /**
   * The data source comes from props only when the record has no URI; the URI property is
   * preferred over DataSource. If the record already has a URI, dataSource stays null and BASE_URI
   * is later set from that null.
   */
  public static void mergeConnectionSettings(ConnectionSettings4 record, RemoteFileService props) throws ApiException2 {
    String dataSource = null;
    if (StringUtil2.isEmpty(record.getValue(URI))) {
      dataSource = StringUtil2.isEmpty(props.getProperty(URI)) ? props.getProperty(DATA_SOURCE) : props.getProperty(URI);
    }
    if (!StringUtil2.isEmpty(dataSource)) {
      String dataSourceLower = dataSource.toLowerCase();
      String dataSourceCleaned = dataSource.replace("file://", "");
      // Only dataSource, later written to BASE_URI, gets the backslash-to-slash conversion; the
      // URI value comes from dataSourceCleaned, which was taken before it.
      if (isCloudUri(dataSource)) {
        dataSource = dataSource.replace("\\", "/");
      }
      else if (dataSourceLower.startsWith("http://") || dataSourceLower.startsWith("https://")) {
        record.setValue(URI, dataSource);
      }
      else if (!(StringUtil2.isAbsolutePath(dataSourceCleaned) || StringUtil2.isUrl(dataSourceCleaned) || dataSourceCleaned.startsWith("{"))) {
        try {
          StringUtil2.checkExists(dataSourceCleaned, "*");
        }
        catch (Exception err) {
          throw new ApiException2("Connection", "The specified data source is not valid, please make sure the file or folder exists.");
        }
      }
      // A bare Sharepoint scheme with no path is given the "Documents" path.
      if (dataSourceCleaned.equals("sp://")) {
        dataSourceCleaned = "sp://Documents";
      }
      record.setValue(URI, dataSourceCleaned);
      if (dataSource.startsWith("gdrive://")) {
        OAuthDefaults.applyOAuthSettings(props, record);
      }
      if (dataSource.startsWith("box://")) {
        BoxOAuth.applyOAuthSettings(props, record);
      }
    }
    record.setValue(BASE_URI, dataSource);
    // The S3 region property is written under "Region". It runs before the generic Region copy,
    // which then skips because Region is no longer empty.
    if (StringUtil2.isEmpty(record.getValue(AMAZON_S3_REGION)) && !StringUtil2.isEmpty(props.getProperty(AMAZON_S3_REGION))) {
      record.setValue("Region", props.getProperty(AMAZON_S3_REGION));
    }
    if (StringUtil2.isEmpty(record.getValue("Region")) && !StringUtil2.isEmpty(props.getProperty("Region"))) {
      record.setValue("Region", AwsSigV4Utils.toAwsRegion(props.getProperty("Region")));
    }
    if (StringUtil2.isEmpty(record.getValue("AccessKey")) && !StringUtil2.isEmpty(props.getProperty("AccessKey"))) {
      record.setValue("AccessKey", props.getProperty("AccessKey"));
    }
    if (StringUtil2.isEmpty(record.getValue("SecretKey")) && !StringUtil2.isEmpty(props.getProperty("SecretKey"))) {
      record.setValue("SecretKey", props.getProperty("SecretKey"));
    }
    if (StringUtil2.isEmpty(record.getValue(DIRECTORY_RETRIEVAL_DEPTH)) && !StringUtil2.isEmpty(props.getProperty(DIRECTORY_RETRIEVAL_DEPTH))) {
      record.setValue(DIRECTORY_RETRIEVAL_DEPTH, props.getProperty(DIRECTORY_RETRIEVAL_DEPTH));
    }
    if (StringUtil2.isEmpty(record.getValue(SHAREPOINT_URL)) && !StringUtil2.isEmpty(props.getProperty(SHAREPOINT_URL))) {
      record.setValue(SHAREPOINT_URL, props.getProperty(SHAREPOINT_URL));
    }
    if (StringUtil2.isEmpty(record.getValue("user")) && !StringUtil2.isEmpty(props.getProperty("user"))) {
      record.setValue("user", props.getProperty("user"));
    }
    if (StringUtil2.isEmpty(record.getValue("password")) && !StringUtil2.isEmpty(props.getProperty("password"))) {
      record.setValue("password", props.getProperty("password"));
    }
    // Placed after the user and password copies so that props can still supply them before the
    // Sharepoint check fails.
    if (record.getValue(URI) != null && record.getValue(URI).toLowerCase().startsWith("sp://") && (StringUtil2.isEmpty(record.getValue("user")) || StringUtil2.isEmpty(record.getValue("password")))) {
      throw new ApiException2("500", "URL, User and Password are required to connect to Sharepoint");
    }
    if (StringUtil2.isEmpty(record.getValue(INCLUDE_FILES)) && !StringUtil2.isEmpty(props.getProperty(INCLUDE_FILES))) {
      record.setValue(INCLUDE_FILES, props.getProperty(INCLUDE_FILES));
    }
    if (StringUtil2.isEmpty(record.getValue(INCLUDE_SUBDIRECTORIES)) && !StringUtil2.isEmpty(props.getProperty(INCLUDE_SUBDIRECTORIES))) {
      record.setValue(INCLUDE_SUBDIRECTORIES, props.getProperty(INCLUDE_SUBDIRECTORIES));
    }
    // A record holding "basic" (any case) is also replaced. The property is upper-cased, and
    // "kerberosdelegation" becomes "PROPRIETARY".
    if ((StringUtil2.isEmpty(record.getValue("authscheme")) || record.getValue("authscheme").toLowerCase().equals("basic")) && !StringUtil2.isEmpty(props.getProperty("authscheme"))) {
      String authscheme = props.getProperty("authscheme").toUpperCase();
      if (authscheme.equals("KERBEROSDELEGATION")) {
        authscheme = "PROPRIETARY";
      }
      record.setValue("authscheme", authscheme);
    }
    if (StringUtil2.isEmpty(record.getValue("kerberostoken")) && !StringUtil2.isEmpty(props.getProperty("kerberostoken"))) {
      record.setValue("kerberostoken", props.getProperty("kerberostoken"));
    }
    // The OAuthVersion property fills version when the record's version is empty or "disabled";
    // otherwise the record's own OAuthVersion, if set, overwrites version.
    if ((StringUtil2.isEmpty(record.getValue("version")) || record.getValue("version").toLowerCase().equals(DISABLED)) && !StringUtil2.isEmpty(props.getProperty("OAuthVersion"))) {
      record.setValue("version", props.getProperty("OAuthVersion"));
    }
    else if (!StringUtil2.isEmpty(record.getValue("OAuthVersion"))) {
      record.setValue("version", record.getValue("OAuthVersion"));
    }
    // OAuth properties land under different record keys: OAuthAccessToken becomes token,
    // OAuthClientId becomes client_id, and so on.
    if (StringUtil2.isEmpty(record.getValue("token")) && !StringUtil2.isEmpty(props.getProperty("OAuthAccessToken"))) {
      record.setValue("token", props.getProperty("OAuthAccessToken"));
    }
    if (StringUtil2.isEmpty(record.getValue("token_secret")) && !StringUtil2.isEmpty(props.getProperty("OAuthAccessTokenSecret"))) {
      record.setValue("token_secret", props.getProperty("OAuthAccessTokenSecret"));
    }
    if (StringUtil2.isEmpty(record.getValue("client_id")) && !StringUtil2.isEmpty(props.getProperty("OAuthClientId"))) {
      record.setValue("client_id", props.getProperty("OAuthClientId"));
    }
    if (StringUtil2.isEmpty(record.getValue("client_secret")) && !StringUtil2.isEmpty(props.getProperty("OAuthClientSecret"))) {
      record.setValue("client_secret", props.getProperty("OAuthClientSecret"));
    }
    if (StringUtil2.isEmpty(record.getValue("launch_browser_cmd")) && !StringUtil2.isEmpty(props.getProperty("OAuthLaunchBrowserCmd"))) {
      record.setValue("launch_browser_cmd", props.getProperty("OAuthLaunchBrowserCmd"));
    }
  }

  public static boolean isCloudUri(String uri) {
    if (StringUtil2.isEmpty(uri))
      return false;
    String uriLower = uri.toLowerCase();
    if (uriLower.startsWith("ftp") || uriLower.startsWith("gdrive://") || uriLower.startsWith("box://") || uriLower.startsWith("sp://") || uriLower.startsWith("s3://")) {
      return true;
    }
    return false;
  }

  public static String stripScheme(String path) {
    String strippedPath = path;
    if (strippedPath.startsWith("gdrive://")) {
      strippedPath = strippedPath.substring(9);
    }
    if (strippedPath.startsWith("box://")) {
      strippedPath = strippedPath.substring(6);
    }
    if (strippedPath.startsWith("s3://")) {
      strippedPath = strippedPath.substring(5);
    }
    if (strippedPath.startsWith("sp://")) {
      strippedPath = strippedPath.substring(5);
    }
    if (strippedPath.startsWith("box://")) {
      strippedPath = strippedPath.substring(6);
    }
    if (strippedPath.startsWith("ftp://")) {
      strippedPath = strippedPath.substring(6);
    }
    return strippedPath;
  }

  /**
   * resolveIndex runs even when the record has a URI, so its exceptions propagate either way; the
   * record's URI wins over the index's other:uri.
   */
  public static String resolveUri(TableAccessor settings, String fileName) throws ApiException2 {
    String baseUri = settings.getValue(URI);
    Index activeIndex = TypeCodes.resolveIndex(settings, fileName, true);
    return baseUri != null ? baseUri : activeIndex.getValue(OTHER_URI);
  }

  /**
   * Returns null for an empty name and a one-element array for a non-cloud name. When
   * anySingleFile is set, the name must end in "." plus one of the INCLUDE_FILES types, for
   * example "csv" from "CSV,TXT".
   */
  public static String[] listFiles(String fileName, ConnectionSettings4 record, boolean anySingleFile) throws ApiException2 {
    String[] result = null;
    if (StringUtil2.isEmpty(fileName))
      return result;
    if (!isCloudUri(fileName)) {
      return new String[] { fileName };
    }
    // With no settings, subdirectories are excluded and depth is unlimited.
    boolean include = StringUtil2.toBoolean(record.getValue(ConnectionHelper2.INCLUDE_SUBDIRECTORIES), false);
    int depth = StringUtil2.toInt(record.getValue(ConnectionHelper2.DIRECTORY_RETRIEVAL_DEPTH), UNLIMITED_DEPTH);
    String fileTypes = record.getValue(ConnectionHelper2.INCLUDE_FILES).toLowerCase();
    String fileNameLower = fileName.toLowerCase();
    String[] types = StringUtil2.split(fileTypes, ",");
    if (anySingleFile) {
      boolean found = false;
      for (String type : types) {
        if (fileName.endsWith("." + type.toLowerCase())) {
          found = true;
          break;
        }
      }
      if (!found) {
        throw new DateValueException("Only a single file may be specified at this time.");
      }
      return new String[] { fileName };
    }
    ArrayList<String> files = new ArrayList<String>();
    // For FTP the parsed "remotepath" is both the base and the starting directory, and the
    // connection is disconnected in finally even if the listing throws.
    if (fileNameLower.startsWith("ftp")) {
      Hashtable uriResult = UrlParser.parseUrl(fileName);
      SftpConnection sftp = null;
      try {
        sftp = new SftpConnection(record, uriResult);
        collectFiles(null, sftp, ((String)uriResult.get("remotepath")).toLowerCase(), (String)uriResult.get("remotepath"), files, include, depth);
      }
      finally {
        if (sftp != null) {
          sftp.disconnect();
        }
      }
    }
    else {
      // Listing happens only when the connection reports connected; the base and start path both
      // come from getLastResponse.
      CloudStorageConnection cloud = null;
      try {
        cloud = new CloudStorageConnection(fileName, record);
        if (cloud.connected) {
          collectFiles(cloud, null, cloud.getLastResponse().toLowerCase(), cloud.getLastResponse(), files, include, depth);
        }
      }
      finally {
        if (cloud != null) {
          cloud.connect();
        }
      }
    }
    result = new String[files.size()];
    for (int i = 0; i < result.length; i++) {
      boolean validFile = false;
      for (int j = 0; j < types.length; j++) {
        if (files.get(i).toLowerCase().endsWith(types[j])) {
          validFile = true;
          break;
        }
      }
      if (validFile) {
        result[i] = fileName + files.get(i);
      }
      else {
        result[i] = "";
      }
    }
    return result;
  }

  private static void collectFiles(CloudStorageConnection cloud, SftpConnection sftp, String baseRemoteDir, String path, ArrayList<String> files, boolean include, int depth) {
    collectFilesAtDepth(cloud, sftp, baseRemoteDir, path, files, include, depth, 0);
  }

  /**
   * Lists one directory on whichever connection is non-null, records its files with their path
   * relative to baseRemoteDir, then recurses into the subdirectories it found.
   */
  private static void collectFilesAtDepth(CloudStorageConnection cloud, SftpConnection sftp, String baseRemoteDir, String path, ArrayList<String> result, boolean include, int depth, int level) {
    if (sftp == null) {
      cloud.setRemotePath(path);
      cloud.disconnect();
    }
    else {
      sftp.changeDirectory(path);
      sftp.listFiles();
    }
    ArrayList<String> dirs = new ArrayList<String>();
    String relativePath = StringUtil2.trimPrefix(path, baseRemoteDir, "");
    // A leading separator is dropped and a trailing "/" is added, so "/sub" becomes "sub/"; a lone
    // separator becomes the empty prefix.
    if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
      if (relativePath.length() > 1) {
        relativePath = relativePath.substring(1, relativePath.length());
        if (!(relativePath.endsWith("/") || relativePath.endsWith("\\"))) {
          relativePath += "/";
        }
      }
      else {
        relativePath = "";
      }
    }
    Hashtable uniqueFiles = new Hashtable();
    // Entry count, directory flag and name all come from the same connection by index i.
    for (int i = 0; i < ((sftp == null) ? cloud.getBytesTransferred() : sftp.getBytesTransferred()); i++) {
      boolean isDirectory = (sftp == null) ? cloud.isSet(i) : sftp.supportsOption(i);
      if (isDirectory) {
        if (include) {
          // Subdirectory names are copied into dirs before any recursion, because each recursive
          // call lists again on the same connection object.
          if (sftp == null) {
            dirs.add(cloud.getString(i));
          }
          else {
            String s = sftp.getOptionValue(i);
            // "." and ".." are skipped so the walk does not revisit the current or parent
            // directory.
            if (!(s.equals(".") || s.equals(".."))) {
              dirs.add(s);
            }
          }
        }
      }
      else {
        String s = (sftp == null) ? cloud.getString(i) : sftp.getOptionValue(i);
        // Duplicates are removed per listing only, since uniqueFiles is new on each call.
        if (!uniqueFiles.containsKey(s)) {
          result.add(relativePath + s);
          uniqueFiles.put(s, s);
        }
      }
    }
    // With depth 1, level 0 recurses once and level-1 calls list without recursing; depth 0 lists
    // only the start directory. A child path always gets a leading and trailing "/", so "data"
    // plus "sub" gives "/data/sub/".
    if (include && (level < depth || depth == UNLIMITED_DEPTH)) {
      for (int j = 0; j < dirs.size(); j++) {
        collectFilesAtDepth(cloud, sftp, baseRemoteDir, (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "" : "/") + dirs.get(j) + "/", result, include, depth, level + 1);
      }
    }
  }

  /**
   * First tries an exact match against the index map, then scans every row for name or suffix
   * matches. It returns the first exact hit, otherwise the last suffix candidate, which may also
   * be the lowercased joined path from the map step or null.
   */
  public static String findMatchingFile(TableAccessor connection, ConnectionSettings4 rec, String defaultFilter, String tableName) throws ApiException2 {
    String internalName = null;
    Command command = (Command)connection.getObject("connection");
    Object parent = null;
    RowSet[] indexes;
    try {
      // Any query failure is rethrown wrapped in DateValueException.
      indexes = command.queryRows(null, null, null);
    }
    catch (Exception err) {
      throw new DateValueException(err);
    }
    boolean useSubdirs = command.getBooleanProperty(INCLUDE_SUBDIRECTORIES, false);
    String rootDir = rec.getValue(URI);
    String[] filter = StringUtil2.defaultIfEmpty(command.getProperty(INCLUDE_FILES), defaultFilter).split(",");
    String name = tableName;
    String nameWithPath = tableName;
    // With subdirectories, underscores stand for path separators and the extension is dropped:
    // "sales_q1.csv" gives "sales/q1" and "sales\q1".
    if (useSubdirs) {
      name = tableName.replace("_", "/");
      name = name.substring(0, name.contains(".") ? name.lastIndexOf(".") : name.length());
      nameWithPath = tableName.replace("_", "\\");
      nameWithPath = nameWithPath.substring(0, nameWithPath.contains(".") ? nameWithPath.lastIndexOf(".") : nameWithPath.length());
    }
    Hashtable fileInfo = indexFilesByName(indexes, filter, rootDir);
    String lookupName = tableName.toLowerCase();
    String fileExtension = null;
    // For example, "Orders.CSV" gives lookupName "orders" and fileExtension "csv".
    if (lookupName.contains(".")) {
      int dotPos = lookupName.lastIndexOf(".");
      lookupName = lookupName.substring(0, dotPos);
      fileExtension = tableName.substring(dotPos + 1).toLowerCase();
    }
    String[] validExtensions = null;
    String searchWithBackslash = null;
    // A map hit needs either no extension on the table name or the same extension that was stored
    // for that key.
    if (fileInfo.containsKey(lookupName) && (fileExtension == null || fileExtension.equals(fileInfo.get(lookupName)))) {
      if (fileExtension != null) {
        validExtensions = new String[] { fileExtension };
      }
      else {
        validExtensions = filter;
      }
      searchWithBackslash = StringUtil2.joinPath(rootDir, lookupName.replace("_", "\\")).toLowerCase();
      internalName = StringUtil2.joinPath(rootDir, lookupName).toLowerCase();
    }
    for (RowSet index : indexes) {
      String uri = index.getValue(OTHER_URI);
      if (!StringUtil2.isEmpty(uri)) {
        if (validExtensions != null) {
          // The row's URI is normalized the same way the candidates were built: scheme removed,
          // and "_" and "/" in the file name turned into "\". If that fails, the partly normalized
          // lowercased URI is compared instead.
          String lookupPath = uri.toLowerCase();
          try {
            lookupPath = stripScheme(lookupPath);
            String fileName = StringUtil2.getFileName(lookupPath);
            String actualDir;
            try {
              actualDir = StringUtil2.getParentPath(lookupPath);
            }
            catch (Exception e) {
              actualDir = "/";
            }
            lookupPath = StringUtil2.joinPath(actualDir, fileName.replace("_", "\\").replace("/", "\\")).toLowerCase();
          }
          catch (Exception e) {
            // ignore
          }
          boolean matchFound = false;
          for (String extension : validExtensions) {
            if ((internalName + "." + extension.toLowerCase()).equals(lookupPath) || (searchWithBackslash + "." + extension.toLowerCase()).equals(lookupPath)) {
              internalName = uri;
              matchFound = true;
            }
          }
          if (matchFound) {
            return internalName;
          }
        }
        try {
          String noScheme = stripScheme(uri);
          String fileName = StringUtil2.getFileName(noScheme);
          String fileExt = StringUtil2.getExtension(uri);
          // Exact matches return at once: same file name, the extension alone when the table name
          // has no dot, or the file name with its dots removed ("orderscsv" matches "orders.csv").
          if (tableName.equalsIgnoreCase(fileName) || (!tableName.contains(".") && tableName.equalsIgnoreCase(fileExt)) || tableName.equalsIgnoreCase(StringUtil2.replaceAll(fileName, ".", ""))) {
            return uri;
          }
          else if (useSubdirs && name.contains("/")) {
            String uriNoExt = uri.substring(0, uri.contains(".") ? uri.lastIndexOf(".") : uri.length()).toLowerCase();
            if (uriNoExt.endsWith(name.toLowerCase())) {
              internalName = uri;
            }
            else if (uri.replace(".", "").toLowerCase().endsWith(name.toLowerCase())) {
              internalName = uri;
            }
          }
          // Same suffix test using the backslash form, for URIs with Windows-style separators.
          if (useSubdirs && nameWithPath.contains("\\")) {
            String uriNoExt = uri.substring(0, uri.contains(".") ? uri.lastIndexOf(".") : uri.length()).toLowerCase();
            if (uriNoExt.endsWith(nameWithPath.toLowerCase())) {
              internalName = uri;
            }
            else if (uri.replace(".", "").toLowerCase().endsWith(nameWithPath.toLowerCase())) {
              internalName = uri;
            }
          }
        }
        catch (Exception e) {
          // ignore
        }
      }
    }
    return internalName;
  }

  /**
   * Builds a map from each file's root-relative path, with separators as "_" and no extension, to
   * its lowercased extension. Paths with no matching extension, or equal to the root, are skipped,
   * and later rows overwrite earlier keys.
   */
  private static Hashtable indexFilesByName(RowSet[] indexes, String[] fileExtFilter, String rootDir) throws ApiException2 {
    Hashtable filesMap = new Hashtable();
    String rootDirLower = StringUtil2.replaceAll(rootDir, "/", "\\").toLowerCase();
    for (RowSet entry : indexes) {
      String path = entry.getValue(OTHER_URI);
      if (!StringUtil2.isEmpty(path)) {
        String pathLower = StringUtil2.replaceAll(path, "/", "\\").toLowerCase();
        String matchExt = null;
        // The loop does not break, so the last matching filter extension is kept.
        for (String ext : fileExtFilter) {
          if (pathLower.endsWith(ext.toLowerCase()))
            matchExt = ext;
        }
        String matchExtCaps = matchExt;
        if (matchExt != null && !pathLower.equals(rootDirLower)) {
          int matchSize = matchExtCaps.length();
          if (pathLower.startsWith(rootDirLower)) {
            pathLower = pathLower.substring(rootDirLower.length());
          }
          if (pathLower.startsWith("/") || pathLower.startsWith("\\")) {
            pathLower = pathLower.substring(1);
          }
          // The cut removes the extension plus one character for the dot. For example, root
          // "C:/data" and "C:/data/sales/q1.csv" give "sales\q1" and then the key "sales_q1".
          pathLower = StringUtil2.replaceAll(pathLower.substring(0, pathLower.length() - (matchSize + 1)), "\\", "_");
          filesMap.put(pathLower, matchExt.toLowerCase());
        }
      }
    }
    return filesMap;
  }
}
