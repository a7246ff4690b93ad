/*
 * Collects message lines into a text buffer and acts as a key-verification filter. onVerifyKey
 * records the data, type, name and path it receives. It then sets the shared matched flag only
 * when at least one filter is set and every set filter equals the corresponding value. onMessage
 * appends lines, getText returns them, and clear resets the buffer.
 */
package LanneTro;

public class FilterLogger
    implements KeyCallback {

  private StringBuffer buffer = new StringBuffer();
  private byte[] bytes;
  private String nameFilter = "";
  private String pathFilter = "";
  private String typeFilter = "";
  private String contentFilter = "";
  private String fileName = "";
  private String filePath = "";
  private String fileType = "";
  private String fileFormat = "";

  public void clear() {

    buffer = new StringBuffer();
  }

  public String getNameFilter() {

    return nameFilter;
  }

  public void setNameFilter(String value)
      throws ServiceException {

    nameFilter = value;
  }

  public String getPathFilter() {

    return pathFilter;
  }

  public void setPathFilter(String value)
      throws ServiceException {

    pathFilter = value;
  }

  public String getTypeFilter() {

    return typeFilter;
  }

  public void setTypeFilter(String value)
      throws ServiceException {

    typeFilter = value;
  }

  public String getContentFilter() {

    return contentFilter;
  }

  public void setContentFilter(String value)
      throws ServiceException {

    contentFilter = value;
  }

  public byte[] getBytes() {

    return bytes;
  }

  public String getFileName() {

    return fileName;
  }

  public String getFilePath() {

    return filePath;
  }

  public String getFileType() {

    return fileType;
  }

  public String getFileFormat() {

    return fileFormat;
  }

  public String getText() {

    return buffer.toString();
  }

  /**
   * matched is a one-element out array: once true it stays true and later calls skip filtering,
   * though they still record the values received. With all four filters empty, nothing is ever
   * matched. Filters must be non-null because each one is tested with length().
   */
  @Override
  public void onVerifyKey(byte[] data, String type, String name,
                        String path,
                        boolean[] matched) {

    bytes = data;
    fileType = type;
    fileName = name;
    filePath = path;

    if (matched[0]) {
      return;
    }
    if ( (nameFilter.length() == 0) && (pathFilter.length() == 0) && (typeFilter.length() == 0) &&
        (contentFilter.length() == 0)) {
      return;
    }
    if ( (typeFilter.length() != 0) && (!typeFilter.equals(type))) {
      return;
    }
    if ( (nameFilter.length() != 0) && (!nameFilter.equals(name))) {
      return;
    }
    if ( (pathFilter.length() != 0) && (!pathFilter.equals(path))) {
      return;
    }
    if (contentFilter.length() != 0) {
      try {
        // The content filter is compared, by exact equals, with the SHA-1 thumbprint string of a
        // KeyCertificate2 parsed from the data.
        KeyCertificate2 certificate = new KeyCertificate2(data);

        if (!contentFilter.equals(certificate.getSha1Thumbprint())) {
          return;
        }
      }
      catch (ServiceException e) {}
    }

    matched[0] = true;
  }

  @Override
  public void onMessage(String line) {

    // Each line gets a CRLF terminator.
    buffer.append(line + "\r\n");
  }
}
