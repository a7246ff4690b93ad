/*
 * Parses FTP connection strings into a settings table and writes per-connection log lines through
 * one shared log writer. The first configure call opens that writer from the service's Logfile,
 * Verbosity and maxlogfilesize properties. logConnection writes only while the writer is open, and
 * shutdown releases it so that a later configure opens a new one.
 */
package GardeZa;

import java.util.Hashtable;

public class FtpConnectionHelper {
  private static SharedLogWriter logWriter;

  /**
   * Verbosity must parse as an integer, or NumberFormatException escapes.
   */
  public static void configure(RemoteFileService service) {
    if (logWriter == null) {
      String logFile = service.getProperty("Logfile");
      String verbosity = service.getProperty("Verbosity");
      String maxLogFileSize = service.getProperty("maxlogfilesize");
      logWriter = SharedLogWriter.open(logFile, Integer.parseInt(verbosity), maxLogFileSize);
    }

  }

  /**
   * Must follow configure, because it dereferences the writer.
   */
  public static void shutdown() {
    SharedLogWriter.release(logWriter.getKey());
    logWriter = null;
  }

  public static void logConnection(String connection, int level, String message) {
    if (logWriter != null) {
      logWriter.logWithArgs(level, "[Connection: {0}]\t{1}", new String[]{connection, message});
    }

  }

  public static void logConnection(RemoteFileService service, int level, String message) {
    logConnection(service.getProperty("_userconnection"), level, message);
  }

  public static Hashtable<String, String> parseFtpConnectionString(String connectionString) throws ApiException2 {
    Hashtable result = new Hashtable();

    try {
      result.put("secure", connectionString.toLowerCase().trim().startsWith("ftps") ? "true" : "false");
      String[] parts = StringUtil.split(StringUtil.replace(StringUtil.replace(connectionString, "ftp://", ""), "ftps://", ""), ":");
      result.put("host", parts[0]);
      result.put("port", parts[1].substring(0, parts[1].indexOf("/")));
      // Only the leading port text is removed from the path part.
      parts[1] = StringUtil.normalize(parts[1].substring(((String)result.get("port")).length()));
      putRemoteLocation(parts[1], result);
      return result;
    } catch (Exception e) {
      // Any failure ends here, such as no colon or no slash after the port.
      throw new ApiException2("", "Invalid FTP connection string. Possible formats are: ftp://server:port/path or sftp://server:port/path");
    }
  }

  private static void putRemoteLocation(String path, Hashtable<String, String> result) {
    path = path.replace("\\", "/");
    int lastSlash = path.lastIndexOf("/");
    int lastDot = path.lastIndexOf(".");
    // Folder when there is neither slash nor dot, or the last dot precedes the last slash; a.b/c
    // becomes remotepath a.b/c/.
    if (lastSlash == -1) {
      if (lastDot == -1) {
        result.put("remotepath", path + "/");
      } else {
        result.put("remotefile", path);
      }
    } else if (lastDot < lastSlash) {
      result.put("remotepath", path.endsWith("/") ? path : path + "/");
    } else {
      result.put("remotepath", path.substring(0, lastSlash + 1));
      result.put("remotefile", path.substring(lastSlash + 1));
    }

  }
}
