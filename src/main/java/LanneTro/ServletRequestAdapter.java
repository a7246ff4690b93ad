/*
 * Adapts an HttpServletRequest, with its response and ServletContext, to RequestInfo, mostly by
 * delegating each getter to the servlet API. Parameters are resolved once by parseParameters and
 * cached. GET and POST requests, and requests whose content type is present but not
 * form-urlencoded, use the container's map as is. Every other request has its body read through
 * getBody, which caches the text, parsed as a form, and merged with the container's parameters.
 * The form, argument, input and field accessors are aliases for the same parameter lookup.
 */
package LanneTro;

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

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exposes a servlet request through the RequestInfo interface.
 */
class ServletRequestAdapter implements RequestInfo {
    /**
     * Lazily built by parseParameters; null until the first parameter lookup.
     */
    private Map<String, String[]> parameters;
    private ServletContext context;
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Text of the request body after the first getBody call, so the stream is read at most once.
     */
    private String cachedBody;

    /**
     * Create a request wrapper.
     *
     * @param request The servlet HTTP request
     * @param response The servlet HTTP response
     * @param context The servlet context
     */
    public ServletRequestAdapter(HttpServletRequest request, HttpServletResponse response, ServletContext context)
    {
        this.request = request;
        this.response = response;
        this.context = context;
    }

    /**
     * Returns the HTTP servlet request.
     *
     * @return The servlet request
     */
    HttpServletRequest getRequest()
    {
        return request;
    }

    @Override
    public String getContextPath()
    {
        return request.getContextPath();
    }

    @Override
    public String[] getCookieNames()
    {
        Cookie[] c = request.getCookies();

        // getCookies returns null when the request has no cookies; that case yields an empty array
        // rather than null.
        int n = ((c != null) ? c.length : 0);
        String[] a = new String[n];

        for (int i = 0; i < n; i++) {
            a[i] = c[i].getName();
        }

        return a;
    }

    @Override
    public String getCookieValue(String name)
    {
        Cookie[] c = request.getCookies();

        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                // Returns the value of the first cookie whose name matches exactly
                // (case-sensitive); null if none matches.
                if (c[i].getName().equals(name))
                    return c[i].getValue();
            }
        }

        return null;
    }

    @Override
    public String getRequestUri()
    {
        return request.getRequestURI();
    }

    @Override
    public String[] getHeaderNames()
    {
        // An Enumeration can be walked only once, so the headers are counted on one pass and
        // copied from a fresh enumeration on a second pass.
        Enumeration e = request.getHeaderNames();
        int count = 0;

        while (e.hasMoreElements()) {
            e.nextElement();
            count++;
        }

        e = request.getHeaderNames();
        String[] a = new String[count];
        int i = 0;

        while (e.hasMoreElements()) {
            a[i] = (String) e.nextElement();
            i++;
        }

        return a;
    }

    @Override
    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    @Override
    public String getMethod()
    {
        return request.getMethod();
    }

    public String getParameter(String name)
    {
        // First value wins: for a=1&a=2 this returns "1"; a missing name or an empty value array
        // gives null.
        String[] values = getParameterValues(name);

        if ((values != null) && (values.length > 0))
            return values[0];

        return null;
    }

    @Override
    public String[] getParameterNames()
    {
        // Name order follows the cached map's key-set iteration order, which a HashMap does not
        // define.
        Set keys = parseParameters().keySet();
        int n = keys.size();

        String[] names = new String[n];

        Iterator i = keys.iterator();

        for (int j = 0; j < n; j++)
            names[j] = (String) i.next();

        return names;
    }

    @Override
    public String[] getParameterValues(String name)
    {
        return parseParameters().get(name);
    }

    private Map<String, String[]> parseParameters()
    {
        if (parameters != null)
            return parameters;

        String ct = request.getContentType();
        String m = getMethod();

        // Example: a PUT with content type application/x-www-form-urlencoded, or with no content
        // type at all, fails every test here and falls through to body parsing; a PUT with
        // application/json uses the container's map.
        if (m.equalsIgnoreCase("GET") || m.equalsIgnoreCase("POST")
                                      || ((ct != null) && !ct.toLowerCase().contains("application/x-www-form-urlencoded"))) {
            parameters = request.getParameterMap();
            return parameters;
        }

        // Other methods: parse the form-encoded body ourselves and merge the container's parameters
        Hashtable params = new Hashtable();

        String body;

        try {
            body = getBody();

            // Body "a=1&a=2&b" gives pairs "a=1", "a=2" and "b".
            String[] pairs = body.split("&");
            String name;
            String value;

            for (String pair : pairs) {
                // String.split drops trailing empty strings, so "b" and "b=" both give one
                // component and an empty value; for "a=1=2" only "1" is kept as the value.
                String[] components = pair.split("=");

                name = "";
                value = "";

                if (components.length > 0) {
                    name = NameUtils.urlDecode(components[0]);

                    if (components.length > 1)
                        value = NameUtils.urlDecode(components[1]);
                }

                // Pairs with an empty name, such as the single "" from an empty body or a pair
                // like "=5", are skipped.
                if ((name != null) && (name.length() > 0)) {
                    if (params.containsKey(name)) {
                        List<String> values = (List<String>) params.get(name);
                        values.add(value);
                    } else {
                        List<String> values = new ArrayList<String>();
                        values.add(value);
                        params.put(name, values);
                    }
                }
            }
        } catch (IOException e) {
        } catch (RuntimeException fe) {
        }

        // For a name found both in the body and in the container's map, body values come first,
        // then the container's, so getParameter returns the body value.
        Map m2 = request.getParameterMap();

        for (Iterator<String> i = m2.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();

            String[] values = (String[]) m2.get(key);

            List<String> sval;

            if (params.containsKey(key)) {
                sval = (List<String>) params.get(key);
                params.remove(key);
            } else {
                sval = new ArrayList<String>();
            }

            sval.addAll(Arrays.asList(values));
            params.put(key, sval);
        }

        // Lists are copied into String arrays so this path returns the same Map<String, String[]>
        // shape as the container path.
        parameters = new HashMap<String, String[]>();

        for (Enumeration en = params.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();

            List sval = (List) params.get(key);
            String[] values = new String[sval.size()];

            for (int j = 0; j < sval.size(); j++)
                values[j] = (String) sval.get(j);

            parameters.put(key, values);
        }

        return parameters;
    }

    @Override
    public String getRequestPath()
    {
        return request.getRequestURI();
    }

    @Override
    public String getServletPath()
    {
        return request.getServletPath();
    }

    @Override
    public String getServerVariable(String name)
    {
        // Names match case-insensitively; an unrecognised name returns null.
        if (name.toLowerCase().equals("path_translated")) {
            return context.getRealPath(request.getServletPath());
        } else if (name.toLowerCase().equals("url")) {
            return request.getRequestURI();
        } else if (name.toLowerCase().equals("remote_user")) {
            return request.getRemoteUser();
        } else if (name.toLowerCase().equals("auth_user")) {
            // Null when no user is authenticated, otherwise the principal's name.
            return ((request.getUserPrincipal() == null) ? null : request.getUserPrincipal().getName());
        } else if (name.toLowerCase().equals("request_method")) {
            return request.getMethod();
        } else if (name.toLowerCase().equals("https")) {
            // Reports "ON" or "OFF" according to the request scheme.
            return (request.getScheme().toLowerCase().equals("https") ? "ON" : "OFF");
        } else if (name.toLowerCase().equals("http_host")) {
            return request.getHeader("Host");
        } else if (name.toLowerCase().equals("server_port")) {
            // Port as a decimal string, e.g. 8080 becomes "8080".
            return "" + request.getServerPort();
        }

        return null;
    }

    @Override
    public String[] getFileNames()
    {
        // This adapter exposes no uploaded files.
        return new String[0];
    }

    @Override
    public int getContentLength()
    {
        return request.getContentLength();
    }

    @Override
    public String getRequestUrl()
    {
        // The servlet API returns a new StringBuffer for each call, so appending to it does not
        // alter the request; the query string is added after "?" when present.
        StringBuffer url = request.getRequestURL();

        if (request.getQueryString() != null)
            url.append("?" + request.getQueryString());

        return url.toString();
    }

    @Override
    public String getRemoteAddr()
    {
        return request.getRemoteAddr();
    }

    @Override
    public String getRemoteHost()
    {
        return request.getRemoteHost();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return request.getInputStream();
    }

    @Override
    public String getBody() throws IOException
    {
        // Reading drains the request stream, so later calls, including the one from
        // parseParameters, must be served from this cache.
        if (cachedBody != null)
            return cachedBody;

        InputStream in = request.getInputStream();

        ByteBuffer3 buffer = new ByteBuffer3();
        byte[] b = new byte[65536];
        int x;

        // Reads in 64 KiB chunks until end of stream (-1).
        while ((x = in.read(b)) >= 0) {
            buffer.append(b, 0, x);
        }

        // Without a request character encoding the buffer decodes with its own default.
        if (request.getCharacterEncoding() != null) {
            buffer.setEncoding(request.getCharacterEncoding());
        }

        cachedBody = buffer.getString();

        return cachedBody;
    }

    @Override
    public String getFormValue(String id)
    {
        return getParameter(id);
    }

    @Override
    public String getArgument(String name)
    {
        return getParameter(name);
    }

    @Override
    public String[] getFormNames()
    {
        return getParameterNames();
    }

    @Override
    public String getInputValue(String id)
    {
        return getParameter(id);
    }

    @Override
    public String[] getFieldNames()
    {
        return getParameterNames();
    }

    @Override
    public String getPathInfo()
    {
        return request.getPathInfo();
    }

    @Override
    public String getQueryString()
    {
        return request.getQueryString();
    }

    @Override
    public boolean isAuthenticated()
    {
        return (request.getUserPrincipal() != null);
    }

    @Override
    public boolean isUserInRole(String role)
    {
        return request.isUserInRole(role);
    }

    @Override
    public void forward2(String path) throws FunctionException
    {
        // Dispatch the request
        try {
            // Forwards to the given path within the servlet context, sharing this request and
            // response; any failure, including an unresolvable path, becomes a FunctionException
            // carrying the cause's message.
            request.getRequestDispatcher(path).forward(request, response);
        } catch (Exception e) {
            throw new FunctionException("transfer", "Server transfer failed: " + e.getMessage());
        }
    }
}
