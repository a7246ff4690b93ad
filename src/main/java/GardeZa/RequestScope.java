package GardeZa;

import javax.servlet.ServletContext;

/**
 * The request a script runs in: its request, response, session, servlet context and user.
 */
public interface RequestScope {
    public RequestInfo getRequestInfo();
    public default RequestInfo getRequest() { return getRequestInfo(); }
    // cookies are read from the request and written to the response
    public default RequestInfo getRequestValues() { return getRequestInfo(); }
    public default RequestInfo getServerVariables() { return getRequestInfo(); }
    public ResponseOutput getResponse();
    public default ResponseOutput getResponseValues() { return getResponse(); }
    public AttributeStore getSession();
    public ServletContext getContext();
    public String getUserName();
    public default String getUser() { return getUserName(); }
    public boolean isAuthenticated();
    public boolean isUserInRole(String role);
}
