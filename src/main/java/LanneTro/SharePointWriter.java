package LanneTro;

import java.util.Vector;

/**
 * Writes the response as SharePoint list items XML (the rowset of a list query): one z:row per
 * row, each value an "ows_" attribute named after the column, several values joined with ";#",
 * under rs:data with the row count. The rows are sent together at the end, since the count comes
 * first; an error is answered with its code and text in place of the rows.
 */
public class SharePointWriter implements RequestHandler
{
    public static final String XML_CONTENT_TYPE = "text/xml; charset=utf-8";

    private StringBuffer rows = new StringBuffer();
    private int rowCount = 0;
    private FunctionException error = null;

    @Override
    public void handleResponse(RequestContext context) throws FunctionException
    {
        if (context.getItem("_httpheaders") != null)
            context.getItem("_httpheaders").setValue("Content-Type", XML_CONTENT_TYPE);
    }

    /**
     * The column name is the attribute's name without its prefix; wildcard names and names that
     * don't read as attribute names are left out.
     */
    @Override
    public void process(RequestContext context, ODataAnnotations item) throws FunctionException
    {
        rows.append("<z:row");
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
            StringBuffer value = new StringBuffer();
            for (int j = 0; j < values.size(); j++)
            {
                if (j > 0)
                    value.append(";#");
                Object v = values.elementAt(j);
                value.append(v == null ? "" : v.toString());
            }
            rows.append(" ows_").append(column.description).append("=\"").append(NameUtils.escape(value.toString())).append("\"");
        }
        rows.append(" />\r\n");
        rowCount++;
    }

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
        buffer.append("<listitems xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\"");
        buffer.append(" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\"");
        buffer.append(" xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">\r\n");
        if (error != null)
        {
            buffer.append("<errorcode>").append(NameUtils.escape(error.getCode())).append("</errorcode>\r\n");
            buffer.append("<errorstring>").append(NameUtils.escape(error.getMessage())).append("</errorstring>\r\n");
        }
        else
        {
            buffer.append("<rs:data ItemCount=\"").append(rowCount).append("\">\r\n");
            buffer.append(rows);
            buffer.append("</rs:data>\r\n");
        }
        buffer.append("</listitems>\r\n");
        rows.setLength(0);
        rowCount = 0;
        error = null;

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
            throw new FunctionException("rsb:sharepoint_response", "Unable to write SharePoint XML to the response."
                    + "The write failed because of the following error." + ServiceException.messageOf(e));
        }
    }
}
