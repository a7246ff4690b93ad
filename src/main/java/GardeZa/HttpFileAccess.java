/*
 * Gives read-only file access over HTTP. openRead builds a KeyValuePair client with this object in
 * both listener roles, sets a user agent and fetches the URL. Response bytes reach onData, which
 * appends them to responseBuffer, and the collected bytes come back as an in-memory stream.
 * responseBuffer is non-null only during openRead, so data arriving at other times is dropped.
 * Writing, moving, deleting, listing and directory calls throw IOException, and the listener
 * callbacks other than onData and handleBlob do nothing.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

class HttpFileAccess implements ParserListener, BlobHandler, DataSourceManager {
  /**
   * Replaced on every openRead call.
   */
  private KeyValuePair httpClient;
  /**
   * Collects the response body during openRead; null otherwise.
   */
  private ByteArrayOutputStream responseBuffer;

  @Override
  public void createDir2(String dir) throws IOException {
    throw new IOException("createDir() not supported for HTTP access");
  }

  @Override
  public void delete2(String path) throws IOException {
    throw new IOException("delete() not supported for HTTP access");
  }

  @Override
  public String resolvePath(String url) throws IOException {
    return (URI.create(url)).getPath();
  }

  @Override
  public long getLastModified2(String path) throws IOException {
    throw new IOException("getLastModified() not supported for HTTP access");
  }

  @Override
  public void move2(String path, String target) throws IOException {
    throw new IOException("move() not supported for HTTP access");
  }

  @Override
  public void writeEntry(String path, String dir, String file) throws IOException, ApiException2 {
    throw new IOException("copy() not supported for HTTP access");
  }

  /**
   * The whole response is held in memory. The buffer is read as soon as getUrl returns, so only
   * data delivered by then is in the stream. ErrorUtil failures are rethrown as IOException
   * carrying only their message.
   */
  @Override
  public InputStream openRead(String filename, String options, boolean isCompressed) throws IOException {
    InputStream reader = null;
    try {
      httpClient = new KeyValuePair(this, this);
      httpClient.config("useragent=Example Agent");
      // the response body is collected by onData()
      responseBuffer = new ByteArrayOutputStream();
      httpClient.getUrl(filename);
      reader = new ByteArrayInputStream(responseBuffer.toByteArray());
      responseBuffer.close();
      responseBuffer = null;
      return reader;
    } catch (ErrorUtil eu) {
      throw new IOException(eu.getMessage());
    }
  }

  @Override
  public OutputStream openWrite2(String filename, String options, boolean compress) throws IOException {
    throw new IOException("openWrite() not supported for HTTP access");
  }

  @Override
  public void reportStatus(String val) {
  }

  /**
   * Ignores the blob and reports it as compressed through the one-element out array.
   */
  @Override
  public void handleBlob(byte[] binbloc, String filepath, String parent, String extension, boolean[] iscompressed) {
    iscompressed[0] = true;
  }

  @Override
  public void onMessage(int messageId, String message) {
  }

  @Override
  public void onField(String tag, int size, String data) {
  }

  @Override
  public void onWarning(int severity, String message) {
  }

  @Override
  public void onStatus(int messageId) {
  }

  @Override
  public void onError(int errorId, String message) {
  }

  @Override
  public void onProperty(String name, String value) {
  }

  @Override
  public void onEvent(int event, String status, String message) {
  }

  @Override
  public void onFlags(String tag, boolean[] flags) {
  }

  @Override
  public void onRecord(String tableName, String key, String updateType, String sequenceNumber, String delimiters, boolean more) {
  }

  @Override
  public void onProgress(int progress) {
  }

  @Override
  public void onFieldValue(String tag, int number, String value) {
  }

  @Override
  public void onData(int offset, long rowNumber, int numberOfBytesRead, byte[] data) {
    if (responseBuffer != null) {
      try {
        responseBuffer.write(data);
      } catch (IOException eb) {
      }
    }
  }

  /**
   * Delegates to move2, so it throws the same IOException.
   */
  @Override
  public void updateEntry(String path, String sourceData, String data) throws IOException, ApiException2 {
    move2(path, sourceData);
  }

  /**
   * Delegates to delete2, so it throws the same IOException.
   */
  @Override
  public void removeEntry(String path, String data) throws IOException, ApiException2 {
    delete2(path);
  }

  /**
   * Delegates to createDir2, which throws IOException.
   */
  @Override
  public void renameEntry(String path, String data) throws IOException, ApiException2 {
    createDir2(path);
  }

  @Override
  public FileEntry[] listEntries(String dir, String filter, String flags) throws IOException, ApiException2 {
    throw new IOException("listDir() not supported for HTTP access");
  }

  @Override
  public boolean existsEntry(String path, String data) throws IOException, ApiException2 {
    throw new IOException("exists() not supported for HTTP access");
  }

  @Override
  public String readEntry(String path, String data) throws IOException, ApiException2 {
    throw new IOException("fileordir() not supported for HTTP access");
  }

  @Override
  public String readText(String text) throws IOException, ApiException2 {
    throw new IOException("getParentDirName() not supported for HTTP access");
  }
}
