/*
 * Builds and sends HTML form submissions on top of HttpConnection, holding name-value variables
 * and an encoding that decides how they travel. submit, reset and interrupt all route through
 * performAction to dispatch, which allows one action at a time. By encoding, dispatch sends a
 * URL-encoded POST body, a multipart POST body, or a GET with a query string. The getUrl, headUrl,
 * postUrl and deleteUrl calls bypass that logic and go straight to the parent's actions. Events
 * from the parent are forwarded to a ProtocolListener2 when the source object implements it.
 */
package GardeZa;

import java.util.Vector;

public class FormRequest extends HttpConnection
{
    public FormRequest(Object source, Object owner)
    {
        super(source, owner);
        // The listener stays null when source is any other type, and every event hook below then
        // does nothing.
        if (source instanceof ProtocolListener2)
        {
            listener = (ProtocolListener2) source;
        }

        multipart = new MultipartBody(null, owner);
        // The multipart body is built once here and reused by every multipart submit and reset.
        multipart.setLimit(-1);
    }

    @Override
    public void close(boolean value)
    {
        if (multipart != null)
        {
            multipart.release();
        }

        super.close(value);
    }

    public void addVariable(String name, String value) throws ProtocolException
    {
        // Names are not checked for duplicates, so adding the same name twice sends both pairs.
        variables.add(new FormVariable(name, value));
    }

    @Override
    public void interrupt() throws ProtocolException
    {
        performAction(0);
    }

    @Override
    public void reset() throws ProtocolException
    {
        performAction(2);
    }

    public void submit() throws ProtocolException
    {
        performAction(1);
    }

    public void submitTo(String action) throws ProtocolException
    {
        // The URL is changed before dispatch runs, so it stays changed even if the action is
        // refused as busy.
        setUrl(action);
        performAction(1);
    }

    private String buildQueryString() throws ProtocolException
    {
        FormVariable var;
        StringBuffer val;
        int i;

        val = new StringBuffer();
        // Names and values are escaped with StringUtil4.escape mode 3 and joined as
        // name0=value0&name1=value1, with no trailing separator. With no variables the result is
        // an empty string.
        for (i = 0; i < getVariableCount(); i++)
        {
            var = getVariable(i);
            val.append(StringUtil4.escape(3, var.getName()));
            val.append('=');
            val.append(StringUtil4.escape(3, var.getValue()));

            if (i < getVariableCount() - 1)
            {
                val.append('&');
            }
        }

        return val.toString();
    }

    @Override
    public void performAction(int action) throws ProtocolException
    {
        dispatch(action);
    }

    @Override
    protected String getOrSetProperty(ConfigEntry req) throws ProtocolException
    {
        if (req.matchesKey("usePlatformURLEncoder"))
        {
            // When isBare() is true the property reads as "false"; otherwise the call returns an
            // empty string and the parent never sees the key.
            if (req.isBare())
            {
                return "false";
            }
            else
            {
                return "";
            }
        }
        else
        {
            return super.getOrSetProperty(req);
        }
    }

    @Override
    public void getUrl(String action) throws ProtocolException
    {
        setUrl(action);
        // Calling the parent's performAction directly skips dispatch, so the form variables and
        // encoding are not applied and no busy check is made.
        super.performAction(1);
    }

    @Override
    public void headUrl(String method) throws ProtocolException
    {
        setUrl(method);
        super.performAction(3);
    }

    @Override
    public void postUrl(String action) throws ProtocolException
    {
        setUrl(action);
        super.performAction(2);
    }

    @Override
    public void deleteUrl(String action) throws ProtocolException
    {
        setUrl(action);
        super.performAction(6);
    }

    private void dispatch(int action) throws ProtocolException
    {
        FormVariable formVar;
        Vector parts;
        int i;

        // Interrupt skips the busy check so it can stop an action already in progress.
        if (action == 0)
        {
            super.interrupt();
            return;
        }

        // The check and the claim of this.action happen under one lock, so two concurrent callers
        // cannot both start; the second one gets error 143.
        synchronized (lock)
        {
            if (this.action != 0)
            {
                throw new ProtocolException(143, "Busy performing other action.");
            }

            setLastError(null);
            this.action = action;
        }

        try
        {
            // Reset clears the variables and the multipart body, runs the parent's action 4, and
            // returns the encoding to 0, which also restores the URL-encoded content type.
            if (action == 2)
            {
                variables.clear();
                multipart.setState(5);
                super.performAction(4);
                setEncoding(0);
                return;
            }

            switch (encoding)
            {
            case 0:
                // Encoding 0 sends the query string as the POST body, using the parent's action 2,
                // the same one postUrl uses.
                setPostData(StringUtil4.encode(buildQueryString()));
                super.performAction(2);
                break;

            case 1:
                multipart.setState(5);
                parts = this.multipart.getParts();

                for (i = 0; i < getVariableCount(); i++)
                {
                    formVar = getVariable(i);
                    // Each value is re-encoded by StringUtil4.encode and given a form-data header
                    // that names the variable before it is added as a part.
                    formVar.setValue(StringUtil4.encode(formVar.getValue()));

                    formVar.setKind(0);
                    formVar.setHeader("Content-Disposition: form-data; name=\"" + formVar.getName() + "\"" + "\r\n");
                    parts.add(formVar);
                }

                multipart.setState(4);
                // The boundary is read from the multipart body and quoted in the content type so
                // the receiver can split the parts.
                setContentType("multipart/form-data; boundary=\"" + multipart.getBoundary() + "\"");
                setPostData(multipart.getBody());
                super.performAction(2);
                break;

            case 2:
                // Encoding 2 appends the query string to the full URL and issues the parent's
                // action 1, the same one getUrl uses.
                setUrl(getFullUrl() + "?" + buildQueryString());
                super.performAction(1);
                break;
            }
        }
        finally
        {
            synchronized (lock)
            {
                // Clearing the action in finally lets the next call proceed even after an
                // exception.
                this.action = 0;
            }
        }
    }

    public void setEncoding(int encoding) throws ProtocolException
    {
        this.encoding = encoding;
        // Encoding 2 clears the content type because the data travels in the URL. Values outside 0
        // to 2 are stored but leave the content type unchanged.
        switch (this.encoding)
        {
        case 0:
            setContentType("application/x-www-form-urlencoded");
            break;
        case 1:
            setContentType("multipart/form-data");
            break;
        case 2:
            setContentType("");
            break;
        }
    }

    public int getFormEncoding()
    {
        return encoding;
    }

    public FormVariable getVariable(int index) throws ProtocolException
    {
        ensureVariable(index);
        return (FormVariable) variables.elementAt(index);
    }

    void ensureVariable(int index) throws ProtocolException
    {
        // Out-of-range indexes raise error 202. A null slot is filled with an empty FormVariable,
        // so getVariable does not return null.
        if (index < 0 || index >= variables.size())
        {
            throw new ProtocolException(202, "Invalid FormVarIndex.");
        }

        if (variables.elementAt(index) == null)
        {
            variables.setElementAt(new FormVariable(), index);
        }
    }

    public Vector getVariables()
    {
        // The live vector is returned, so changes made through it alter what the next submit
        // sends.
        return variables;
    }

    public int getVariableCount()
    {
        return variables.size();
    }

    @Override
    public void onStatus(int level, String message)
    {
        if (listener != null)
        {
            listener.sendMessage(level, message);
        }
    }

    @Override
    public void onDetailedStatus(String name, int level, String message, String errDetail)
    {
        if (listener != null)
        {
            listener.sendNamedMessage(name, level, message);
        }
    }

    @Override
    public void fireRedirect(String originalCharset, boolean[] flags)
    {
        if (listener != null)
        {
            listener.sendFlags(originalCharset, flags);
        }
    }

    @Override
    public void onProxyStatus(int errCode, String errDetail)
    {
        // The parent handles the proxy status first, and the listener is told afterwards.
        super.onProxyStatus(errCode, errDetail);
        if (listener != null)
        {
            listener.sendError(errCode, errDetail);
        }
    }

    @Override
    public void fireHeader(String name, String value)
    {
        if (listener != null)
        {
            // Pairs and credentials are forwarded only when no error is pending.
            if (lastError == null)
            {
                listener.sendPair(name, value);
            }
        }
    }

    @Override
    public void fireSetCookie(String h1, String h2, String h3, String h4, String h5, boolean b)
    {
        if (listener != null)
        {
            // Follows the same rule as fireHeader: cookie data is forwarded only while lastError
            // is null.
            if (lastError == null)
            {
                listener.sendCredentials(h1, h2, h3, h4, h5, b);
            }
        }
    }

    @Override
    public void onBlockEnd(int status)
    {
        if (listener != null)
        {
            listener.sendCode(status);
        }
    }

    @Override
    public void onChunk(int index, long dataOffset, byte[] blob)
    {
        if (listener != null)
        {
            // The percentage is computed by this index's transferProgress entry from dataOffset.
            listener.sendBlob(index, dataOffset, transferProgress[index].percentOf(dataOffset), blob);
        }
    }

    @Override
    public void onBlockStart(int status)
    {
        if (listener != null)
        {
            listener.sendStatus(status);
        }
    }

    @Override
    public void writeCode(int index, String desc)
    {
        if (listener != null)
        {
            listener.sendLabel(index, desc);
        }
    }

    @Override
    public void fireLog(int eventCode, String appName, String userName)
    {
        if (listener != null)
        {
            listener.sendTriple(eventCode, appName, userName);
        }
    }

    @Override
    public void fireStatus(String message, int code, String url)
    {
        if (listener != null)
        {
            listener.sendRecord(message, code, url);
        }
    }

    private ProtocolListener2 listener = null;
    private Vector variables = new Vector();

    private MultipartBody multipart = null;
    /**
     * 0 is a URL-encoded POST, 1 a multipart POST, and 2 a query string on a GET.
     */
    private int encoding = 0; // name-value
    /**
     * Non-zero while a submit or reset runs; it is read and written only under lock.
     */
    private int action = 0;
}
