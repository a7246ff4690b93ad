package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The file service for http and https paths: files are read with GET and looked up with HEAD.
 * A web server's files cannot be written, moved, deleted or listed through it.
 */
public class HttpFileStore implements StoreAccess {

   private static final String READ_ONLY = "Files at http and https URLs can only be read.";

   private HttpURLConnection open(String path, String method) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
      conn.setRequestMethod(method);
      return conn;
   }

   /** The status of a HEAD request; 400 or higher means there is no such file. */
   private int headStatus(String path) throws IOException {
      HttpURLConnection conn = open(path, "HEAD");
      try {
         return conn.getResponseCode();
      } finally {
         conn.disconnect();
      }
   }

   @Override
   public InputStream openInput(String path, String mode, boolean flag) throws IOException {
      HttpURLConnection conn = open(path, "GET");
      int status = conn.getResponseCode();
      if (status >= 400) {
         conn.disconnect();
         throw new IOException("The file " + path + " could not be read: HTTP " + status + ".");
      }
      return conn.getInputStream();
   }

   @Override
   public long lastModified(String path) throws IOException, FunctionException {
      HttpURLConnection conn = open(path, "HEAD");
      try {
         if (conn.getResponseCode() >= 400) {
            throw new FunctionException("file:FileService", "The specified file does not exist.");
         }
         return conn.getLastModified();
      } finally {
         conn.disconnect();
      }
   }

   /** The last segment of the URL's path. */
   @Override
   public String getFileName(String path) throws IOException, FunctionException {
      String p = new URL(path).getPath();
      return p.substring(p.lastIndexOf('/') + 1);
   }

   @Override
   public boolean hasEntry(String name, String type) throws IOException, FunctionException {
      return headStatus(name) < 400;
   }

   /** "file" for a URL the server serves, "unknown" otherwise: HTTP has no directories. */
   @Override
   public String lookupEntry(String name, String type) throws IOException, FunctionException {
      return hasEntry(name, type) ? "file" : "unknown";
   }

   /** The URL of the folder holding the file: everything before the last slash of its path. */
   @Override
   public String resolveKey(String name) throws IOException, FunctionException {
      URL url = new URL(name);
      String p = url.getPath();
      int idx = p.lastIndexOf('/');
      if (idx < 0) {
         return name;
      }
      return new URL(url.getProtocol(), url.getHost(), url.getPort(), p.substring(0, idx)).toString();
   }

   /** A web server gives no listing of its folders, so a listing is refused. */
   @Override
   public FileEntry[] listEntries(String handlerId, String category, String filter) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", "Folders at http and https URLs cannot be listed.");
   }

   @Override
   public OutputStream openOutput(String path, String mode, boolean flag) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void makeDirectory(String path) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void deleteFile(String path) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void moveFile(String path, String target) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void storeEntry(String handlerId, String name, String value) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void deleteEntry(String handlerId, String name) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void clearEntries(String handlerId, String filter) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }

   @Override
   public void renameEntry(String handlerId, String name, String newName) throws IOException, FunctionException {
      throw new FunctionException("file:FileService", READ_ONLY);
   }
}
