package GardeZa;

import java.net.URLDecoder;
import java.util.Vector;

/**
 * Writes the WSDL of an operation: its inputs become the request element, its outputs the items
 * of the response, and the service points at the current URL with "?@soap=".
 */
class WsdlBuilder
{
    static final String SOAP_REQ = "soapReq";

    static final String SOAP_RESP = "soapResp";

    static final String SOAP_HTTP_NS = "http://schemas.xmlsoap.org/soap/http";

    static final String SOAP_WSDL_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

    static final String TNS_PREFIX = "tns";

    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    static final String XML_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    static final String RSBUS_NS = "http://www.acme.example/ns?AcmeOps/v2/anonymous/";

    /**
     * Service name defaults to "RSBCall"; within a web request it becomes the decoded file name of
     * the requested script up to the first dot, and any failure while decoding falls back to the
     * default.
     */
    static String serviceName()
    {
        String s = "RSBCall";

        if (RequestContext2.current() != null)
        {
            try
            {
                String path = URLDecoder.decode(RequestContext2.current().getRequestInfo().getServletPath(), "UTF-8");

                s = StringUtil.getFileName(path);

                int k = s.indexOf('.');

                // Only strips when the dot is past position 0, so a name like ".cfg" is kept
                // whole rather than becoming empty.
                if (k > 0)
                {
                    s = s.substring(0, k);
                }
            }
            catch (Exception e)
            {
                s = "RSBCall";
            }
        }

        return s;
    }

    /**
     * Builds the whole WSDL as one string: types, then request and response messages, port type,
     * binding and service, all named from the same service name so the tns: references match.
     */
    public String build(OperationInfo t, RsbItem am)
    {
        String u = StringUtil3.getBaseUrl();

        String s = serviceName();

        String reqName = s;

        String responseName = s + "Response";

        StringBuffer b = new StringBuffer();

        b.append("<definitions name='Acme' ").append("targetNamespace='").append(RSBUS_NS).append("' ").append(
            "xmlns:tns='").append(RSBUS_NS).append("' ").append("xmlns:soap='").append(SOAP_WSDL_NS).append("' ").append(
            "xmlns='").append(WSDL_NS).append("'>\r\n");

        b.append("<types>\r\n");
        // The schema must declare reqName and responseName elements, because the two messages
        // below refer to them by those exact names.
        appendSchema(b, reqName, responseName, t.inputs, t.outputs, am);
        b.append("</types>\r\n");

        appendMessage(b, SOAP_REQ, TNS_PREFIX + ":" + reqName);
        appendMessage(b, SOAP_RESP, TNS_PREFIX + ":" + responseName);

        appendPortType(b, s, SOAP_REQ, SOAP_RESP);
        appendBinding(b, s);
        appendService(b, s, t.title, u + "?@soap=");

        b.append("</definitions>");

        return b.toString();
    }

    /**
     * True when the input holds more than one attribute name; then only parameters present in the
     * input get schema elements.
     */
    private boolean hasMultipleItems(RsbItem attrs)
    {
        return attrs.findItems("*").size() > 1;
    }

    private void appendBinding(StringBuffer b, String name)
    {
        // Binding, port type and operation all share the name passed in, with "Binding" and
        // "PortType" suffixes; soapAction is the namespace plus '#' plus the name.
        b.append("<binding name='").append(name).append("Binding' ").append("type='").append(TNS_PREFIX).append(
            ':').append(name).append("PortType'>\r\n").append("<soap:binding transport='").append(SOAP_HTTP_NS).append(
            "'/>\r\n").append("<operation name='").append(name).append("'>\r\n").append(
            "<soap:operation style='document' soapAction='").append(RSBUS_NS).append('#').append(name).append("'/>\r\n").append(
            "<input>").append("<soap:body use='literal'/>").append("</input>\r\n").append("<output>").append(
            "<soap:body use='literal'/>").append("</output>\r\n").append("</operation>\r\n").append("</binding>\r\n");
    }

    private void appendMessage(StringBuffer b, String name, String el)
    {
        b.append("<message name='").append(name).append("'>\r\n").append("<part name='parameters' element='").append(
            el).append("'/>\r\n").append("</message>\r\n");
    }

    private void appendPortType(StringBuffer b, String name, String inputMsg, String outputMsg)
    {
        b.append("<portType name='").append(name).append("PortType'>\r\n").append("<operation name='").append(name).append(
            "'>\r\n").append("<input message='").append(TNS_PREFIX).append(":").append(inputMsg).append("'/>\r\n").append(
            "<output message='").append(TNS_PREFIX).append(":").append(outputMsg).append("'/>\r\n").append(
            "</operation>\r\n").append("</portType>\r\n");
    }

    /**
     * One schema element for a parameter; a '#' in the name marks a repeating element, and the
     * last character is dropped from the name.
     */
    private void appendElement(StringBuffer b, ParamInfo c, boolean multi, RsbItem am)
    {
        String n = c.name;

        int level = 0;

        try
        {
            // A failing count leaves level at 0, which drops the parameter when multiple items
            // are present.
            level = am.getAttributeCount(n);
        }
        catch (Exception e)
        {
        }

        if (!multi || level > 0)
        {
            String suffix = "1";

            if (n.indexOf('#') > 0)
            {
                n = n.substring(0, n.length() - 1);

                suffix = "unbounded";
            }

            b.append("<element name='" + n + "' type='" + getXmlType(c) + "' minOccurs='0' maxOccurs='"
                + suffix + "' />\r\n");
        }
    }

    /**
     * A "*" output switches the response to the generic RSBItem/RSBAttr name-value shape instead
     * of one element per output.
     */
    private void appendSchema(StringBuffer b, String reqName, String respName, Vector ar, Vector cols, RsbItem am)
    {
        boolean multi = hasMultipleItems(am);

        b.append("<schema targetNamespace='").append(RSBUS_NS).append("' ").append("xmlns='").append(XML_SCHEMA_NS).append(
            "' ").append("elementFormDefault='qualified'>\r\n");

        boolean dynamic = false;

        for (int i = 0; i < cols.size(); i++)
        {
            ParamInfo c = (ParamInfo) cols.get(i);

            if (c.name.equals("*"))
            {
                dynamic = true;
            }
        }

        if (dynamic)
        {
            b.append("<complexType name='RSBAttr'>\r\n").append("<sequence>\r\n").append(
                "<element name='Name' type='string' />\r\n").append("<element name='Value' type='string' minOccurs='0' maxOccurs='unbounded' />\r\n").append(
                "</sequence>\r\n").append("</complexType>\r\n").append("<complexType name='RSBItem'>\r\n").append(
                "<sequence>\r\n").append(
                "<element name='Attr' type='tns:RSBAttr' minOccurs='0' maxOccurs='unbounded' />\r\n").append(
                "</sequence>\r\n").append("</complexType>\r\n");
        }
        else
        {
            b.append("<complexType name='" + respName + "Item'>\r\n").append("<sequence>\r\n");

            for (int i = 0; i < cols.size(); i++)
            {
                appendElement(b, (ParamInfo) cols.get(i), multi, am);
            }

            b.append("</sequence>\r\n").append("</complexType>\r\n");
        }

        b.append("<element name='").append(reqName).append("'>\r\n").append("<complexType><sequence>\r\n");

        for (int i = 0; i < ar.size(); i++)
        {
            appendElement(b, (ParamInfo) ar.get(i), multi, am);
        }

        b.append("</sequence></complexType>\r\n").append("</element>\r\n").append("<complexType name='").append(
            respName).append("'><sequence>\r\n");

        if (dynamic)
        {
            b.append("<element name='Item' type='tns:RSBItem' minOccurs='0' maxOccurs='unbounded'/>");
        }
        else
        {
            b.append("<element name='Item' type='tns:" + respName + "Item' minOccurs='0' maxOccurs='unbounded'/>");
        }

        b.append("</sequence></complexType>\r\n").append("<element name='").append(respName).append(
            "' type='tns:").append(respName).append("' />\r\n").append("</schema>\r\n");
    }

    private void appendService(StringBuffer b, String name, String doc, String endpoint)
    {
        b.append("<service name='").append(name).append("Service'>\r\n").append("<documentation>").append(doc).append(
            "</documentation>\r\n").append("<port name='").append(name).append("Port' binding='").append(TNS_PREFIX).append(
            ":").append(name).append("Binding'>\r\n").append("<soap:address location='").append(endpoint).append(
            "'/>\r\n").append("</port>\r\n").append("</service>\r\n");
    }

    private String getXmlType(ParamInfo c)
    {
        // Parameters without a data type are typed as string.
        if (StringUtil.isNullOrEmpty(c.dataType))
        {
            return "string";
        }
        else
        {
            return c.dataType;
        }
    }
}
