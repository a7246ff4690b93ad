/*
 * Adapts a servlet request, response and context to RequestInfo, mostly by passing calls straight
 * to the request. Parameters are loaded once into a cached map by loadParameters, and every form,
 * query and value lookup reads from that map, returning the first value of a name. For methods
 * other than GET and POST with a form body, the body is read through getBody, which caches it, and
 * its pairs are merged with the container's parameters.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ServletRequestAdapter implements RequestInfo {
    private Map<String, String[]> parameters;
    private HttpServletRequest request;
    /**
     * Body text kept after the first getBody call, since the servlet input stream can be read only
     * once.
     */
    private String cachedBody;
    private ServletContext servletContext;
    private HttpServletResponse response;

    public ServletRequestAdapter(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }

    HttpServletRequest getRequest() {
        return this.request;
    }

    @Override
    public String getContextPath() {
        return this.request.getContextPath();
    }

    @Override
    public String[] getCookieNames() {
        Cookie[] cookies = this.request.getCookies();
        // A request without cookies yields an empty array, not null.
        int length = cookies != null ? cookies.length : 0;
        String[] returnValue = new String[length];

        for(int i = 0; i < length; ++i) {
            returnValue[i] = cookies[i].getName();
        }

        return returnValue;
    }

    @Override
    public String getCookie(String name) {
        Cookie[] cookies = this.request.getCookies();
        if (cookies != null) {
            for(int i = 0; i < cookies.length; ++i) {
                // Names compare case-sensitively and the first matching cookie wins; no match
                // gives null.
                if (cookies[i].getName().equals(name)) {
                    return cookies[i].getValue();
                }
            }
        }

        return null;
    }

    @Override
    public String getRequestUri() {
        return this.request.getRequestURI();
    }

    @Override
    public String[] getHeaderNames() {
        Enumeration e = this.request.getHeaderNames();

        int i;
        // The enumeration is walked twice, first to size the array and then to fill it, since
        // Enumeration gives no count.
        for(i = 0; e.hasMoreElements(); ++i) {
            e.nextElement();
        }

        e = this.request.getHeaderNames();
        String[] returnArray = new String[i];

        for(i = 0; e.hasMoreElements(); ++i) {
            returnArray[i] = (String)e.nextElement();
        }

        return returnArray;
    }

    @Override
    public String getHeader(String name) {
        return this.request.getHeader(name);
    }

    @Override
    public String getMethod() {
        return this.request.getMethod();
    }

    public String getParameter(String name) {
        String[] valueArray = this.getParameterValues(name);
        // A missing name and an empty value array both give null.
        return valueArray != null && valueArray.length > 0 ? valueArray[0] : null;
    }

    @Override
    public String[] getParameterNames() {
        Map<String, String[]> h = this.loadParameters();
        Set<String> keys = h.keySet();
        int c = keys.size();
        String[] returnArray = new String[c];
        // Names come out in the cached map's iteration order.
        Iterator it = keys.iterator();

        for(int i = 0; i < c; ++i) {
            returnArray[i] = (String)it.next();
        }

        return returnArray;
    }

    @Override
    public String[] getParameterValues(String name) {
        Map<String, String[]> h = this.loadParameters();
        return h.get(name);
    }

    private Map<String, String[]> loadParameters() {
        // The map is cached after the first call, so later changes to the request are not seen.
        if (this.parameters != null) {
            return this.parameters;
        } else {
            String ct = this.request.getContentType();
            String method = this.getMethod();
            // Other methods than GET and POST get their form-encoded body parsed here
            if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST") && (ct == null || ct.toLowerCase().contains("application/x-www-form-urlencoded"))) {
                Hashtable h = new Hashtable();

                try {
                    // Reading or decoding failures are swallowed below, leaving whatever pairs
                    // were parsed before the failure; the container's parameters are still merged
                    // in.
                    String reqBody = this.getBody();
                    String[] pairs = reqBody.split("&");

                    for(String s : pairs) {
                        // Example: after URL decoding, body "a=1&a=2&b" gives a → [1, 2] and b →
                        // [""]; pairs whose decoded name is null or empty are dropped.
                        String[] temp = s.split("=");
                        String name = "";
                        String value = "";
                        if (temp.length > 0) {
                            name = StringUtil3.urlDecode(temp[0]);
                            if (temp.length > 1) {
                                value = StringUtil3.urlDecode(temp[1]);
                            }
                        }

                        if (name != null && name.length() > 0) {
                            List v;
                            if (h.containsKey(name)) {
                                v = (List)h.get(name);
                                v.add(value);
                            } else {
                                v = new ArrayList();
                                v.add(value);
                                h.put(name, v);
                            }
                        }
                    }
                } catch (IOException ignored) {
                } catch (RuntimeException ignored) {
                }

                Map<String, String[]> m = this.request.getParameterMap();

                String key;
                List v;
                String[] val;
                // Body values come first and container values for the same name are appended after
                // them; the loop's update step puts each merged list back.
                for(Iterator it = m.keySet().iterator(); it.hasNext(); h.put(key, v)) {
                    key = (String)it.next();
                    val = m.get(key);
                    if (h.containsKey(key)) {
                        v = (List)h.get(key);
                        h.remove(key);
                    } else {
                        v = new ArrayList();
                    }

                    // Example: body a=1 plus container a=[3] merges to a → [1, 3].
                    v.addAll(Arrays.asList(val));
                }

                this.parameters = new HashMap<String, String[]>();

                for(Enumeration eenum = h.keys(); eenum.hasMoreElements(); this.parameters.put(key, val)) {
                    key = (String)eenum.nextElement();
                    v = (List)h.get(key);
                    // Lists are copied into String[] so both branches return the same Map<String,
                    // String[]> shape.
                    val = new String[v.size()];

                    for(int i = 0; i < v.size(); ++i) {
                        val[i] = (String)v.get(i);
                    }
                }

                return this.parameters;
            } else {
                // GET, POST and non-form bodies use the container's own map as it is.
                this.parameters = this.request.getParameterMap();
                return this.parameters;
            }
        }
    }

    @Override
    public String getUrl() {
        return this.request.getRequestURI();
    }

    @Override
    public String getServletPath() {
        return this.request.getServletPath();
    }

    @Override
    public String getServerVariable(String envVar) {
        // Names match case-insensitively; path_translated maps the servlet path to a real path
        // through the context, and unknown names give null.
        if (envVar.toLowerCase().equals("path_translated")) {
            return this.servletContext.getRealPath(this.request.getServletPath());
        } else if (envVar.toLowerCase().equals("url")) {
            return this.request.getRequestURI();
        } else if (envVar.toLowerCase().equals("remote_user")) {
            return this.request.getRemoteUser();
        } else if (envVar.toLowerCase().equals("auth_user")) {
            return this.request.getUserPrincipal() == null ? null : this.request.getUserPrincipal().getName();
        } else if (envVar.toLowerCase().equals("request_method")) {
            return this.request.getMethod();
        } else {
            String value;
            if (envVar.toLowerCase().equals("https")) {
                // The scheme check is case-insensitive and yields the strings "ON" or "OFF".
                value = this.request.getScheme().toLowerCase().equals("https") ? "ON" : "OFF";
                return value;
            } else if (envVar.toLowerCase().equals("http_host")) {
                return this.request.getHeader("Host");
            } else {
                return envVar.toLowerCase().equals("server_port") ? "" + this.request.getServerPort() : null;
            }
        }
    }

    @Override
    public String[] getAttributeNames() {
        // No request attributes are exposed; the result is always an empty array.
        return new String[0];
    }

    @Override
    public int getContentLength() {
        return this.request.getContentLength();
    }

    @Override
    public String getFullUrl() {
        StringBuffer url = this.request.getRequestURL();
        if (this.request.getQueryString() != null) {
            url.append("?" + this.request.getQueryString());
        }

        return url.toString();
    }

    @Override
    public String getRemoteAddress() {
        return this.request.getRemoteAddr();
    }

    @Override
    public String getRemoteHost() {
        return this.request.getRemoteHost();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.request.getInputStream();
    }

    @Override
    public String getBody() throws IOException {
        if (this.cachedBody != null) {
            return this.cachedBody;
        } else {
            InputStream is = this.request.getInputStream();
            ByteBuilder2 buf = new ByteBuilder2();
            byte[] b = new byte[65536];

            int c;
            // Reads the whole stream in 64 KiB chunks until end of stream, so the entire body is
            // held in memory.
            while((c = is.read(b)) >= 0) {
                buf.appendBytes(b, 0, c);
            }

            // Without a request character encoding, the buffer's own default charset is used.
            if (this.request.getCharacterEncoding() != null) {
                buf.setCharset(this.request.getCharacterEncoding());
            }

            this.cachedBody = buf.toStringWithCharset();
            return this.cachedBody;
        }
    }

    @Override
    public String getFormValue(String name) {
        // Form, query and plain value lookups all share the merged parameter map, so a name is not
        // told apart by its source.
        return this.getParameter(name);
    }

    @Override
    public String getQueryValue(String name) {
        return this.getParameter(name);
    }

    @Override
    public String[] getFormNames() {
        return this.getParameterNames();
    }

    @Override
    public String getValue(String name) {
        return this.getParameter(name);
    }

    @Override
    public String[] getQueryNames() {
        return this.getParameterNames();
    }

    @Override
    public String getPathInfo() {
        return this.request.getPathInfo();
    }

    @Override
    public String getQueryString() {
        return this.request.getQueryString();
    }

    @Override
    public boolean isAuthenticated() {
        // Authenticated here means only that a user principal is present; no role is checked.
        return this.request.getUserPrincipal() != null;
    }

    @Override
    public boolean isUserInRole(String role) {
        return this.request.isUserInRole(role);
    }

    @Override
    public void transfer(String path) throws ApiException2 {
        try {
            RequestDispatcher rd = this.request.getRequestDispatcher(path);
            // Forwarding needs the stored response; any failure, including a null dispatcher, is
            // wrapped in ApiException2 with the cause's message.
            rd.forward(this.request, this.response);
        } catch (Exception e) {
            throw new ApiException2("transfer", "Server transfer failed: " + e.getMessage());
        }
    }
}
