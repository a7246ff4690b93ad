package GardeZa;

/**
 * Base of the HTTP request components (OAuth, OData, RSS, multipart forms): an HttpConnection
 * built from its owner and its configuration object.
 */
public class AbstractRequest extends HttpConnection {

  public AbstractRequest(Object owner, Object config) {
    super(owner, config);
  }
}
