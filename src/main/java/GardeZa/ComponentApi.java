package GardeZa;

/**
 * Events of a cloud storage client (listings, search results, shared links, uploads in fragments,
 * transfers, errors and the server certificate). A listener overrides the events it handles; the
 * others do nothing.
 */
public interface ComponentApi {

  default void fireResourceList(String localPath, String resourceId, String path, String serverModified, String rev, long size, int isFolder) {}

  default void fireSearchResult(String localPath, String resourceId, String path, String serverModified, String rev, long size, int isFolder, String matchType) {}

  default void fireSharedLink(String shareLinkPath, String url, String visibility, String expires) {}

  default void fireUploadComplete(String resourceId, String resourceName, String path, String serverModified, String rev, long size) {}

  /** abort[0] may be set to stop the upload after this fragment. */
  default void fireFragmentComplete(int chunkNumber, int totalChunks, boolean[] abort) {}

  default void fireStartTransfer(int direction) {}

  default void fireError(int code, String description) {}

  default void fireEndTransfer(int direction) {}

  default void fireStatus(String message) {}

  /** accept[0] says whether the certificate is accepted and may be changed. */
  default void fireCertificateCheck(byte[] cert, String subject, String issuer, String status, boolean[] accept) {}

  default void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {}
}
