package GardeZa;

/**
 * Holds a request that the OAuth client's web server received on its own thread, until the
 * client's owner thread takes it and answers it.
 */
class ResponseBuffer {

  private OAuthClient client;
  private String connectionId = null;
  private String request = null;
  private boolean processed = true;

  ResponseBuffer(OAuthClient client, Object owner) {
    this.client = client;
  }

  /** Hands over a request; it waits until process runs. */
  synchronized void post(String connectionId, String request) {
    this.connectionId = connectionId;
    this.request = request;
    this.processed = false;
  }

  /** True when no posted request waits. */
  synchronized boolean isProcessed() {
    return processed;
  }

  /** Answers the waiting request on the calling thread. */
  void process() {
    String id;
    String text;
    synchronized (this) {
      if (processed)
        return;
      id = connectionId;
      text = request;
    }
    try {
      client.handleWebRequest(id, text);
    } finally {
      synchronized (this) {
        connectionId = null;
        request = null;
        processed = true;
      }
    }
  }
}
