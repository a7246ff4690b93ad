/*
 * Exposes the servlet request, response and servlet context of the context RequestContext2 holds,
 * returning null at any missing step.
 */
package LanneTro;

public class ProviderAccessor
    implements ValueSource2 {
  @Override
  public Object getFirst() {
    ServletRequestContext ofc = this.currentContext();
    if(ofc == null) {
      return null;
    }

    // getConfig must yield a ServletRequestAdapter, and getState an HttpResponseWrapper, or the
    // casts throw.
    ServletRequestAdapter reqCtx = (ServletRequestAdapter) ofc.getConfig();
    if(reqCtx == null) {
      return null;
    }

    return reqCtx.getRequest();
  }
  @Override
  public Object getSecond() {
    ServletRequestContext ofc = this.currentContext();
    if(ofc == null) {
      return null;
    }

    HttpResponseWrapper respCtx = (HttpResponseWrapper) ofc.getState();
    if(respCtx == null) {
      return null;
    }

    return respCtx.getResponse();
  }

  public Object getRequest() { return getFirst(); }

  public Object getResponse() { return getSecond(); }
  @Override
  public Object getThird() {
    ServletRequestContext ofc = this.currentContext();
    if(ofc == null) {
      return null;
    }

    return ofc.getServletContext();
  }
  /**
   * Null when no context is set; a context of another type makes the cast throw
   * ClassCastException.
   */
  private ServletRequestContext currentContext() {
    if(RequestContext2.get() == null) {
      return null;
    }
    return (ServletRequestContext) RequestContext2.get();
  }

}
