package GardeZa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * The XML reader of XmlRecordReader: an XmlParser that reads a file or URL and reports its
 * elements to an SslLogListener. Start tags go to certificateChecked, end tags to
 * certificateEvent, text and CDATA sections to info, decoded entities to recordPair. The attributes of the
 * element just started are read by index.
 */
public class XmlPathReader extends XmlParser
{
    private final Events events;
    private String inputUri = "";
    private boolean validate = false;

    public XmlPathReader(SslLogListener listener)
    {
        this(new Events(listener), listener);
    }

    private XmlPathReader(Events events, SslLogListener listener)
    {
        super(events, listener);
        this.events = events;
    }

    /** The parser does not validate against a DTD; the flag is kept as it was set. */
    public void setValidate(boolean validate)
    {
        this.validate = validate;
    }

    public boolean isValidate()
    {
        return validate;
    }

    /**
     * Applies one "Name=Value" setting: CacheContent, Charset, PreserveWhitespace and
     * DisableEvalEntityEvent. Other names are ignored.
     */
    public void config(String setting)
    {
        int eq = setting.indexOf('=');
        String name = eq < 0 ? setting.trim() : setting.substring(0, eq).trim();
        String value = eq < 0 ? "" : setting.substring(eq + 1).trim();
        if (name.equalsIgnoreCase("CacheContent")) {
            setCacheContent(StringUtil.toBoolean(value, false));
        }
        else if (name.equalsIgnoreCase("Charset")) {
            setEncoding(value);
        }
        else if (name.equalsIgnoreCase("PreserveWhitespace")) {
            setPreserveWhitespace(StringUtil.toBoolean(value, false));
        }
        else if (name.equalsIgnoreCase("DisableEvalEntityEvent")) {
            events.entityEvents = !StringUtil.toBoolean(value, false);
        }
    }

    public void setInputUri(String uri)
    {
        this.inputUri = uri == null ? "" : uri;
    }

    public String getInputUri()
    {
        return inputUri;
    }

    /**
     * Parses the input URI to its end: a local path is read as a file, any other URL through its
     * stream in the configured charset.
     */
    public void parse() throws ProtocolException
    {
        int colon = inputUri.indexOf("://");
        if (colon > 1 && !inputUri.regionMatches(true, 0, "file", 0, colon)) {
            BufferedReader reader = null;
            try {
                InputStream in = new URL(inputUri).openStream();
                reader = NetUtils.newReader(in, getEncoding());
                char[] chunk = new char[10000];
                int len;
                while ((len = reader.read(chunk, 0, chunk.length)) > 0) {
                    feed(new String(chunk, 0, len));
                }
            }
            catch (IOException ex) {
                throw new ProtocolException(ex, 303, "Could not parse XML file: " + ProtocolException.describe(ex));
            }
            finally {
                if (reader != null) try {
                    reader.close();
                } catch (IOException ex2) {}
            }
        }
        else {
            parseFile(colon > 1 ? inputUri.substring(colon + 3) : inputUri);
        }
        finish();
    }

    public int getAttributeCount()
    {
        Vector list = getAttributeList();
        return list == null ? 0 : list.size();
    }

    /** The name of the attribute at the index, with its prefix when it has one. */
    public String getAttributeName(int index)
    {
        XmlAttribute2 attr = (XmlAttribute2) getAttributeList().get(index);
        String prefix = attr.getPrefix();
        return prefix == null || prefix.length() == 0 ? attr.getLocalName() : prefix + ":" + attr.getLocalName();
    }

    public String getAttributeValue(int index)
    {
        return ((XmlAttribute2) getAttributeList().get(index)).getValue();
    }

    /** Hands the parser's events on to the listener. */
    private static class Events implements DocumentCallback
    {
        private final SslLogListener listener;
        boolean entityEvents = true;

        Events(SslLogListener listener)
        {
            this.listener = listener;
        }

        public void handleElement(String uri, String localName, String qname, boolean isEmpty)
        {
            listener.certificateChecked(uri, localName, qname, isEmpty);
        }

        public void handleDeclaration(String uri, String localName, String qname, boolean isEmpty)
        {
            listener.certificateEvent(uri, localName, qname, isEmpty);
        }

        public void handleText(String text)
        {
            listener.info(text);
        }

        /** Whitespace the parser drops from the end of text; it is not part of the value. */
        public void handleCdata(String text) {}

        public void handleAttributes(String name, String[] value)
        {
            if (entityEvents) {
                listener.recordPair(name, value[0]);
            }
        }

        public void onMessage(int code, String message)
        {
            listener.logMessage(code, message);
        }

        public void handleWarning(String message)
        {
            listener.warn(message);
        }

        public void handleStart(String text) {}

        public void handleEnd(String text) {}

        public void handleComment(String text) {}

        public void handleProperty(String key, String value) {}

        /** A marked section: the body of a CDATA section is text of the element. */
        public void handleEntity(String name, String payload)
        {
            if (name.equals("CDATA")) {
                listener.info(payload);
            }
        }
    }
}
