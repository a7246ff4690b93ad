package LanneTro;

import java.util.Vector;

/**
 * Writes the response as a SOAP 1.1 message in the shape the operation's WSDL (WsdlGenerator)
 * describes: the body holds the service's Response element, with one Item per row and one element
 * per value of the row's attributes. The message is sent whole at the end, so an error can still
 * be answered with a SOAP fault in place of the rows.
 */
public class SoapWriter implements RequestHandler
{
    public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";

    private StringBuffer items = new StringBuffer();
    private FunctionException error = null;

    @Override
    public void handleResponse(RequestContext context) throws FunctionException
    {
        if (context.getItem("_httpheaders") != null)
            context.getItem("_httpheaders").setValue("Content-Type", SOAP_CONTENT_TYPE);
    }

    /**
     * Each value becomes an element named by the attribute's name without its prefix; wildcard
     * names and names that don't read as attribute names are left out.
     */
    @Override
    public void process(RequestContext context, ODataAnnotations item) throws FunctionException
    {
        items.append("<Item>");
        Vector names = item.getNames((String) null, false);
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.elementAt(i);
            ColumnInfo3 column = NameUtils.findColumn(name);
            if (column == null || column.readOnly)
                continue;
            Vector values = item.getValues(name, true);
            if (values == null)
                continue;
            for (int j = 0; j < values.size(); j++)
            {
                Object value = values.elementAt(j);
                items.append("<").append(column.description).append(">");
                items.append(NameUtils.escape(value == null ? "" : value.toString()));
                items.append("</").append(column.description).append(">");
            }
        }
        items.append("</Item>\r\n");
    }

    /**
     * The first error replaces the rows: the body then holds a fault with its code and message.
     */
    @Override
    public void handleRequestError(RequestContext context, FunctionException e) throws FunctionException
    {
        if (error == null)
            error = e;
    }

    @Override
    public void handleRequest(RequestContext context) throws FunctionException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        buffer.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENVELOPE_NS).append("\">\r\n");
        buffer.append("<soap:Body>\r\n");
        if (error != null)
        {
            buffer.append("<soap:Fault>");
            buffer.append("<faultcode>soap:Server</faultcode>");
            buffer.append("<faultstring>").append(NameUtils.escape(error.getMessage())).append("</faultstring>");
            buffer.append("<detail><rsb:ecode xmlns:rsb=\"").append(WsdlGenerator.RSBUS_NS).append("\">")
                    .append(NameUtils.escape(error.getCode())).append("</rsb:ecode></detail>");
            buffer.append("</soap:Fault>\r\n");
        }
        else
        {
            String response = WsdlGenerator.serviceName() + "Response";
            buffer.append("<").append(response).append(" xmlns=\"").append(WsdlGenerator.RSBUS_NS).append("\">\r\n");
            buffer.append(items);
            buffer.append("</").append(response).append(">\r\n");
        }
        buffer.append("</soap:Body>\r\n");
        buffer.append("</soap:Envelope>\r\n");
        items.setLength(0);

        try
        {
            if (context.responseStream != null)
            {
                context.responseStream.write(StringUtil4.toBytes(buffer.toString()));
                context.responseStream.flush();
            }
        }
        catch (Exception e)
        {
            throw new FunctionException("rsb:soap_response", "Unable to write SOAP to the response."
                    + "The write failed because of the following error." + ServiceException.messageOf(e));
        }
    }
}
