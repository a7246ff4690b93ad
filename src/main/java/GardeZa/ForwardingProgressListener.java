package GardeZa;

/**
 * Forwards the progress of part data to a <code>ProgressListener3</code>.
 */
class ForwardingProgressListener implements CryptoHandler {
  /**
   * May be null; progress is then not reported.
   */
  ProgressListener3 delegate;

  /**
   * Constructor for <code>ForwardingProgressListener</code>.
   */
  public ForwardingProgressListener(ProgressListener3 listener) {
    this.delegate = listener;
  }

  /* (non-Javadoc)
   * @see CryptoHandler#onHeaders(java.lang.String[], boolean[])
   */
  public void onHeaders(String[] instructions, boolean[] encrypt) {
  }

  /* (non-Javadoc)
   * @see CryptoHandler#onProgress(int, boolean[])
   */
  public void onProgress(int progress, boolean[] encrypt) {
  }

  /* (non-Javadoc)
   * @see CryptoHandler#onError(java.lang.String, int, int, java.lang.String, boolean[])
   */
  public void onError(String instruction, int errorNum, int errorType, String errorText, boolean[] encrypt) {
  }

  /* (non-Javadoc)
   * @see CryptoHandler#onStatus(int)
   */
  public void onStatus(int status) {
  }

  /* (non-Javadoc)
   * @see CryptoHandler#onPartData(byte[], java.lang.String, long, int)
   */
  public void onPartData(byte[] data, String encrypt, long length, int permissions) {
    if (delegate != null) {
      // Only part data is forwarded: its length and permissions go to report, and all other events
      // are ignored.
      delegate.report(length, permissions);
    }
  }
}
