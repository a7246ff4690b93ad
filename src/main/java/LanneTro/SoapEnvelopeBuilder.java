package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps the input XML data in a SOAP envelope.
 */
public class SoapEnvelopeBuilder extends XmlRecordReader
{
    //==========================================================================
    //  Private members
    //==========================================================================

    //The SOAP envelope name/value pairs.
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();
    private Vector bodyNames = new Vector();
    private Vector bodyValues = new Vector();

    //The active XML namespaces.
    private Hashtable namespaces = new Hashtable();

    //The temporary XML document that stores the envelope.
    private
        XmlBuilder xml = new XmlBuilder();

    //==========================================================================
    //  Constructor
    //==========================================================================

    public SoapEnvelopeBuilder (TokenStore reader) throws FunctionException
    {
        super(reader);
    }

    //==========================================================================
    //  Event handlers
    //==========================================================================

    /**
     * Adds the SOAP envelope namespace.
     */
    public void throwPendingError()
    {
        // Runs on every build. Any mapping the caller added under "xmlns:soap" is replaced by the
        // fixed envelope namespace.
        namespaces.put("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
    }

    //==========================================================================
    //  Public methods
    //==========================================================================

    /**
     * Builds the SOAP envelope XML.
     */
    public String buildFieldNameMap() throws FunctionException
    {
        // The soap namespace must be in the map before the namespaces are enumerated. Otherwise
        // the envelope has no soap prefix declared.
        throwPendingError();

        //First, process the namespace definitions.
        Enumeration e = namespaces.keys();
        // Hashtable enumeration order is unspecified, so the order of namespace attributes can
        // vary between runs.
        while (e.hasMoreElements())
        {
            String prefix = (String)e.nextElement();
            String namespace = (String)namespaces.get(prefix);
            xml.add("soap:Envelope@" + prefix, namespace);
        }

        //Second, process the header data.
        for (int i = 0; i < headerNames.size(); i++)
        {
            String path = (String)headerNames.get(i);
            String value = (String)headerValues.get(i);
            xml.add("soap:Envelope/soap:Header/" + path, value);
        }

        //Third, process the body data.
        for (int i = 0; i < bodyNames.size(); i++)
        {
            String path = (String)bodyNames.get(i);
            String value = (String)bodyValues.get(i);
            xml.add("soap:Envelope/soap:Body/" + path, value);
        }

        //Finally, convert the data to XML.
        return xml.toString();
    }

    /**
     * Writes a namespace mapping.
     */
    public void addValue(String prefix, String namespace)
    {
        namespaces.put(prefix, namespace);
    }

    /**
     * Adds a header entry.
     */
    public void storeValue(String name, String value)
    {
        // Both lists must be appended together to keep them index-aligned. Duplicate names are
        // kept as separate entries.
        headerNames.add(name);
        headerValues.add(value);
    }

    /**
     * Adds a body entry.
     */
    public void addBodyEntry(String name, String value)
    {
        bodyNames.add(name);
        bodyValues.add(value);
    }

    /**
     * Parses the document, using /Envelope as the default path.
     */
    public void sendRequest(String wsdl, Hashtable settings, String envelopePath, boolean doNotRefresh) throws FunctionException
    {
        // A blank path, including null, falls back to "/Envelope".
        if (StringUtil.isBlank(envelopePath))
            envelopePath = "/Envelope";
        parse(wsdl, settings, envelopePath, doNotRefresh);
    }

    /**
     * Handle character data.
     */
    @Override
    public void characters(String data)
    {
        // Once an error is recorded, further character data is dropped, so only the first fault or
        // exception is kept.
        if (pendingError != null)
            return;

        try
        {
            //Check to see if we just finished reading a SOAP error.
            if (mappedPathBuffer.toString().toLowerCase().contains("/soap:fault/"))
                pendingError = new WrappedException2("SOAP Fault: " + data);
        }
        catch (Exception ex)
        {
            pendingError = ex;
        }

        super.characters(data);
    }
}
