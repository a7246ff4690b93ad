/*
 * Wraps an HTTP connection with an XML parser and a JSON reader. parseFile, parseData and
 * parseString store the content, run a base-class action and then pick a parser by content type.
 * The read accessors answer from whichever parser ran last, as tracked by useXml. Both parsers are
 * built with this object, whose handle and notify methods, like its transfer, header and log
 * events, relay one-to-one to the listener when the callback is a ProcessingListener and drop the
 * call otherwise. configure maps named settings onto these properties.
 */
package GardeZa;

import java.util.Vector;

public class ProcessingSession extends HttpConnection implements SessionEvents, DocumentCallback
{
    protected XmlParser xmlStore;
    private JsonReader jsonStore;
    /**
     * Starts true. parseXml and parseJson set it, and reset leaves it unchanged.
     */
    protected boolean useXml = true;
    private ProcessingListener listener;
    /**
     * Optional path. When it is non-empty and found after a parse, the parser is moved to that
     * node and a ProtocolException with code 0 carries the node buffer to the caller.
     */
    private String expectedValue;
    /**
     * Holds a value from 0 to 3. The JSON reader gets it unchanged; for XML it is folded into a
     * parse mode.
     */
    private int processingOption;

    /**
     * Constructs a new ProcessingSession object; the callback also receives the events if it is a ProcessingListener.
     */
    public ProcessingSession(Object passedCallback, Object parent)
    {
        super(passedCallback, parent);
        processingOption = 0;

        if (passedCallback instanceof ProcessingListener) {
            listener = (ProcessingListener) passedCallback;
        }
        // Both parsers must exist before reset runs, because reset calls reset on each of them.
        xmlStore = new XmlParser(this, context);
        jsonStore = new JsonReader(this, context);

        try {
            // A ProtocolException from this first reset is discarded, so construction still
            // completes.
            reset();
        } catch (ProtocolException ex) { }
    }


    /**
     * Interrupts both parsers before the base cleanup.
     * @param reuse Passed on to the base class.
     */
    @Override
    public void dispose(boolean reuse)
    {
        if( xmlStore != null )
            xmlStore.interrupt();

        if( jsonStore != null )
            jsonStore.interrupt();
        super.dispose(reuse);
    }

    @Override
    protected String configure(ConfigLine mlVar) throws ProtocolException
    {
        // A bare line reads a setting and a non-bare line writes it. Concatenating with the empty
        // ret turns a read value into a string, and a write returns empty.
        String ret = "";

        if (mlVar.nameMatches("From"))
        {
            if (mlVar.isBare())
                ret = super.getFrom() + ret;
            else
                super.setFrom(mlVar.getRawValue());
        }
        else if (mlVar.nameMatches("CacheContent"))
        {
            if (mlVar.isBare())
                ret = xmlStore.getCacheContent() + ret;
            else
                xmlStore.setCacheContent(mlVar.getBooleanValue());
        }
        else if (mlVar.nameMatches("ParseJSON"))
        {
            // ParseJSON acts only as a command: a non-bare line parses the current data as JSON,
            // and a bare line returns empty.
            if (!mlVar.isBare())
                this.parseJson();
        }
        else if (mlVar.nameMatches("AttachedFile"))
        {
            if (mlVar.isBare())
                ret = this.getAttachedFile();
            else
                this.setAttachedFile( mlVar.getValue() );
        }
        else if (mlVar.nameMatches("StringProcessingOptions"))
        {
            if (mlVar.isBare())
                ret = getProcessingOption() + ret;
            else
                setProcessingOption(mlVar.getIntegerValue());
        }
        else
        {
            // Names not handled here fall through to the connection's own configure.
            ret = super.configure(mlVar);
        }
        return ret;
    }

    /**
     * Clears all class data and properties.
     */
    @Override
    public void reset() throws ProtocolException
    {
        // Content length -1, an empty expectedValue and option 0 restore the defaults. The content
        // type goes back to text/xml, so later parses take the XML path until the type changes.
        this.setContentLength(-1L);
        expectedValue = "";
        processingOption = 0;
        // runAction is called with defaultAction and then with 4, before the content type and both
        // parsers are reset.
        this.runAction(defaultAction);
        super.runAction(4);
        setContentType("text/xml");
        xmlStore.reset();
        jsonStore.reset();
    }

    @Override
    public void parseFile(String fileName) throws ProtocolException
    {
        parseContent(fileName, 1);
    }

    @Override
    public void parseData(String content) throws ProtocolException
    {
        parseContent(content, 2);
    }

    @Override
    public void parseString(String content) throws ProtocolException
    {
        parseContent(content, 5);
    }

    /**
     * Action codes 1, 2 and 5 come from parseFile, parseData and parseString. The content is
     * stored before the action runs. A failure in runAction is held back so that the parse step
     * still runs.
     */
    private void parseContent(String content, int action) throws ProtocolException
    {
        ProtocolException toThrow = null;
        this.setRawData(content);
        try
        {
            this.runAction(action);
        }
        catch ( ProtocolException ex) { toThrow = ex; }

        try
        {
            // Dispatch is by substring of the content type, and xml is checked first. For example,
            // application/json reaches parseJson, a type containing both words goes to XML, and
            // anything else is decoded with the charset and sent to the listener through
            // handleStart.
            if( getContentType().indexOf("xml") >= 0  )
                parseXml();
            else if( getContentType().indexOf("json") >= 0  )
                parseJson();
            else
                handleStart(ByteUtils.decode(getData(), getCharset()));
        }
        catch ( ProtocolException ex)
        {
            // The action's exception takes precedence over a parse exception. Only one is thrown,
            // and only after both steps have run.
            if(toThrow == null)
                toThrow = ex;
        }
        if(toThrow != null)
            throw toThrow;
    }

    protected void parseXml()
    {
        useXml = true;
        xmlStore.reset();
        // Options 0 and 1 select XML parse mode 0, and options 2 and 3 select mode 1.
        xmlStore.setParseMode( processingOption <= 1 ? 0 : 1 );
        xmlStore.input(ByteUtils.toText(getData()));

        // The parser is first moved to the expected node, so the thrown exception's text is that
        // node's buffer.
        if ((expectedValue.length() > 0) && (xmlStore.hasXPath(expectedValue)))
        {
            xmlStore.requireXPath(expectedValue);
            throw new ProtocolException(0, xmlStore.getNodeBuffer());
        }
    }

    private void parseJson()
    {
        useXml = false;
        jsonStore.reset();
        jsonStore.setParseMode(processingOption);
        jsonStore.input(ByteUtils.toText(getData()));

        if ((expectedValue.length() > 0) && (jsonStore.hasXPath(expectedValue)))
        {
            jsonStore.requireXPath(expectedValue);
            throw new ProtocolException(0, jsonStore.getNodeBuffer());
        }
    }


    public String readProperty(String property)
    {
        // In JSON mode, attribute-style reads such as this one and getSchema and getSourceText
        // return an empty string.
        return useXml
                ? xmlStore.getAttribute(property)
                : "";
    }

    public boolean hasProperty(String property)
    {
        // In JSON mode, the name is checked as a path in the JSON reader instead of as an
        // attribute.
        return useXml
                ? xmlStore.hasAttribute(property)
                : jsonStore.hasXPath(property);
    }

    public boolean isCacheEnabled()
    {
        // Reads and writes the XML parser's namespace-aware setting; the JSON reader is not
        // involved.
        return xmlStore.isNamespaceAware();
    }

    public void setCacheFlag(boolean value)
    {
        xmlStore.setNamespaceAware(value);
    }

    public boolean isComplete()
    {
        return useXml
                ? xmlStore.isComplete()
                : jsonStore.isComplete();
    }

    public void setCacheFlags(boolean value)
    {
        // Unlike setCacheFlag, this sets the flag on both parsers, so it holds for whichever
        // format is parsed next.
        xmlStore.setCacheFlag(value);
        jsonStore.setCacheFlag(value);
    }

    public int getProcessingOption()
    {
        return processingOption;
    }

    /**
     * Accepts only the values 0 to 3.
     */
    public void setProcessingOption(int value)
    {
        // Out-of-range values throw code 202 and leave the current option unchanged.
        if ((value >= 0) && (value <= 3))
            processingOption = value;
        else
            throw new ProtocolException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
    }

    public Vector getRecords()
    {
        // JSON mode has no namespace list, so a fresh empty Vector is returned.
        return useXml
                ? xmlStore.getNamespaces()
                : new Vector();
    }

    /**
     * Returns vector of XmlElement; JSON values are wrapped into nodes.
     */
    public Vector getElements()
    {
        if( useXml)
            return xmlStore.getChildNodes();
        else
        {
            // Each JSON value becomes a detached XmlElement with only its name and text; empty
            // namespace, prefix and child lists.
            Vector values = jsonStore.getValues();
            Vector ret = new Vector();
            for(int i = 0; i < values.size(); i++)
            {
                JsonValue currentValue = (JsonValue) values.get(i);
                XmlElement temp = new XmlElement(null, "",
                        currentValue.getName(), "", "", new Vector(), new Vector(), 0, 0);

                temp.setText(currentValue.getText());
                ret.add(temp);
            }
            return ret;
        }
    }

    public String getEncoding()
    {
        return useXml
                ? xmlStore.getNodeName()
                : jsonStore.getNodeName();
    }

    public String getSchema()
    {
        return useXml
                ? xmlStore.getNodeType()
                : "";
    }

    public String getFileName()
    {
        return useXml
                ? xmlStore.getParentName()
                : jsonStore.getParentName();
    }

    public String getRawValue()
    {
            return useXml
                    ? xmlStore.getCurrentXPath()
                    : jsonStore.getCurrentXPath();
    }

    public void setContent(String xpath) throws ProtocolException
    {
        // Only the active parser is moved to the path.
        if( useXml )
            xmlStore.requireXPath(xpath);
        else
            jsonStore.requireXPath(xpath);
    }

    public String getSourceText()
    {
        return useXml
                ? xmlStore.getNodePath()
                : "";
    }

    public String getRootElement()
    {
        return useXml
                ? xmlStore.getNodeValue()
                : jsonStore.getNodeValue();
    }

    public String getTitle()
    {
        return useXml
                ? xmlStore.getNodeBuffer()
                : jsonStore.getNodeBuffer();
    }

    public Vector getAllValues()
    {
        // As with getRecords, JSON mode yields a fresh empty Vector.
        return useXml
                ? xmlStore.getAttributeList()
                : new Vector();
    }

    public String getExpectedValue()
    {
        return expectedValue;
    }

    public void setExpectedValue( String value )
    {
        expectedValue = value;
    }

    /**
     * Each event method forwards its arguments unchanged only when a ProcessingListener was given;
     * without one, the event is dropped.
     */
    @Override
    public void onError(int errorCode, String description)
    {
        if( listener != null )
            listener.onError(errorCode, description);
    }
    @Override
    public void onEndTransfer(int direction)
    {
        if( listener != null )
            listener.onEndTransfer(direction);
    }
    @Override
    public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text)
    {
        if( listener != null )
            listener.onTransfer(direction, bytesTransferred, percentDone, text);
    }
    @Override
    public void onStartTransfer(int direction)
    {
        if( listener != null )
            listener.onStartTransfer(direction);
    }
    @Override
    public void onNotice(String information, int code, String detail, String extra)
    {
        // The extra argument is not passed on; the listener receives only information, code and
        // detail.
        if( listener != null )
            listener.onNotice(information, code, detail);
    }
    @Override
    public void onAccept(String data, boolean[] accept)
    {
        if( listener != null )
            listener.onAccept(data, accept);
    }
    @Override
    public void onProgress(int code, String text)
    {
        if( listener != null )
            listener.onProgress(code, text);
    }
    // forwarded only while no authentication handler is set
    @Override
    public void onHeader(String field, String value)
    {
        if( listener != null  &&  authHandler == null )
            listener.onHeader(field, value);
    }
    @Override
    public void onCookie(String name, String value, String expires, String domain, String path, boolean secure)
    {
        if( listener != null  &&  authHandler == null )
            listener.onCookie(name, value, expires, domain, path, secure);
    }
    @Override
    public void onMessage(int eventMessage, String statusText) {
        if( listener != null )
            listener.onMessage(eventMessage, statusText);
    }
    @Override
    public void onStatus(String httpVersion, int status, String description)
    {
        if( listener != null )
            listener.onStatus(httpVersion, status, description);
    }
    @Override
    public void onLog(int level, String message, String type)
    {
        if( listener != null )
            listener.onLog(level, message, type);
    }

    public void handleStart(String informationP)
    {
        if (listener  != null )
            listener.onStart(informationP);
    }
    public void handleEnd(String information)
    {
        if(listener != null )
            listener.onEnd(information);
    }
    public void handleElement(String information, String e, String debugInformation, boolean isLocal)
    {
        if(listener != null )
            listener.onElement(information, e, debugInformation, isLocal);
    }

    /**
     * Plain information reaches the listener as an onElement call with empty first and third
     * arguments and isLocal false.
     */
    public void notifyInfo(String information)
    {
        if(listener != null )
            listener.onElement("", information, "", false);
    }
    public void handleText(String text)
    {
        if(listener != null )
            listener.onText(text);
    }
    public void handleAttributes(String text, String[] extra)
    {
        if(listener != null )
            listener.onAttributes(text, extra);
    }
    public void handleComment(String text)
    {
        if(listener != null )
            listener.onComment(text);
    }
    public void handleWarning(String text)
    {
                if(listener != null )
            listener.onWarning(text);
    }
    public void handleCdata(String text)
    {
                if(listener != null )
            listener.onCdata(text);
    }
    public void handleProperty(String text, String extra)
    {
                if(listener != null )
            listener.onProperty(text, extra);
    }
    public void handleDeclaration(String text, String extra, String info, boolean sa)
    {
                if(listener != null )
            listener.onDeclaration(text, extra, info, sa);
    }
    /**
     * Warning text reaches the listener through onDeclaration in the second argument, with the
     * other arguments empty or false.
     */
    public void notifyWarningText(String text)
    {
                if(listener != null )
            listener.onDeclaration("", text, "", false);
    }
    public void handleEntity(String text, String extra)
    {
                if(listener != null )
            listener.onEntity(text, extra);
    }
}
