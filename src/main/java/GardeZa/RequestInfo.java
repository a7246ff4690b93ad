package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HTTP request a script serves: its path, headers, parameters, cookies and body.
 */
public interface RequestInfo {
    public String getContextPath();
    public String[] getCookieNames();
    public String getCookie(String name);
    public String getRequestUri();
    public String[] getHeaderNames();
    public String getHeader(String name);
    public String getMethod();
    public String getParameter(String name);
    public String[] getParameterNames();
    public String[] getParameterValues(String name);
    public String getUrl();
    public String getServletPath();
    public String getServerVariable(String name);
    public String[] getAttributeNames();
    public int getContentLength();
    public String getFullUrl();
    public String getRemoteAddress();
    public String getRemoteHost();
    public InputStream getInputStream() throws IOException;
    public String getBody() throws IOException;
    public String getFormValue(String name);
    public String getQueryValue(String name);
    public String[] getFormNames();
    public String getValue(String name);
    public String[] getQueryNames();
    public String getPathInfo();
    public String getQueryString();
    public boolean isAuthenticated();
    public boolean isUserInRole(String role);
    public void transfer(String path) throws ApiException2;

    public default String readBody() throws IOException { return getBody(); }
    public default String readPostData() throws IOException { return getBody(); }
    public default String getQueryParam(String name) { return getQueryValue(name); }
    public default String[] getQueryParamNames() { return getQueryNames(); }
    public default String[] getServerVariableNames() { return getAttributeNames(); }
    public default String[] getFormValueArray(String name) { return getParameterValues(name); }
    public default String getApplicationPath() { return getContextPath(); }
    public default String getBasePath() { return getContextPath(); }
    public default String getRequestPath() { return getUrl(); }
    public default String getPath() { return getPathInfo(); }
    public default String getQuery() { return getQueryString(); }
    public default String[] getTokens() { return getParameterNames(); }
    public default String getRemoteIp() { return getRemoteAddress(); }
    public default int getBytes() { return getContentLength(); }
    public default void setTransferValue(String path) throws ApiException2 { transfer(path); }
}
