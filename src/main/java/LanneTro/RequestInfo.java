package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HTTP request a component serves: its path, headers, parameters, cookies and body.
 */
public interface RequestInfo {
    public String getContextPath();
    public String[] getCookieNames();
    public String getCookieValue(String name);
    public String getRequestUri();
    public String[] getHeaderNames();
    public String getHeader(String name);
    public String getMethod();
    public String getParameter(String name);
    public String[] getParameterNames();
    public String[] getParameterValues(String name);
    public String getRequestPath();
    public String getServletPath();
    public String getServerVariable(String name);
    public String[] getFileNames();
    public int getContentLength();
    public String getRequestUrl();
    public String getRemoteAddr();
    public String getRemoteHost();
    public InputStream getInputStream() throws IOException;
    public String getBody() throws IOException;
    public String getFormValue(String id);
    public String getArgument(String name);
    public String[] getFormNames();
    public String getInputValue(String id);
    public String[] getFieldNames();
    public String getPathInfo();
    public String getQueryString();
    public boolean isAuthenticated();
    public boolean isUserInRole(String role);
    public void forward2(String path) throws FunctionException;

    public default String getPath() { return getRequestPath(); }
    // The table a data service request names: the path after the service.
    public default String getTable() { return getPathInfo(); }
    public default String getUrl() { return getRequestUrl(); }
    public default String getRemoteIp() { return getRemoteAddr(); }
    public default int getBytes() { return getContentLength(); }
    public default String get(String name) { return getCookieValue(name); }
    public default String[] keys() { return getCookieNames(); }
    public default String getRequestInfo() { return getRemoteHost(); }
    public default String getQuery() { return getQueryString(); }
    public default String[] getNames() { return getParameterNames(); }
    public default String[] getValues(String name) { return getParameterValues(name); }
    public default String readBody() throws IOException { return getBody(); }
    public default String getApplicationPath() { return getContextPath(); }
    public default String[] getFormFieldValues(String name) { return getParameterValues(name); }
    public default void transfer(String path) throws FunctionException { forward2(path); }
    public default String getItem(String name) { return getCookieValue(name); }
    public default String getQueryValue(String name) { return getArgument(name); }
    public default String[] getQueryNames() { return getFieldNames(); }
    public default String[] getServerVariableNames() { return getFileNames(); }
}
