package LanneTro;

/**
 * Serialize JSONP responses: the JSON response as the argument of the callback the request names.
 */
public class BaseOutputWriter extends JsonResponseWriter {

  @Override
  public void handleResponse(RequestContext requestContext) throws FunctionException {
    // The callback name comes first, so the JSON document that follows is its argument.
    buffer.append(requestContext.options.jsonpCallback + "(");
    super.handleResponse(requestContext);
  }

  @Override
  public void handleRequest(RequestContext requestContext) throws FunctionException {
    super.handleRequest(requestContext);
    buffer.append(")");
    flushOutput(requestContext);
  }
}
