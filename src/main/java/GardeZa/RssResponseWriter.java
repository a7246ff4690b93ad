/*
 * Streams the rows of a call as an RSS 2.0 document. The first row, error or closing call writes
 * the rss and channel header once, using params (taken from the context's current item if unset)
 * for namespace declarations, attributes and channel elements. Each row then becomes an item.
 * Output builds up in a buffer that is flushed to the chosen stream after every write and then
 * emptied. afterCall records the operation whose info the header includes, so it only has an
 * effect if it runs before the header is written.
 */
package GardeZa;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RssResponseWriter writes the rows of a call as an RSS 2.0 document to an output stream.
 */
public class RssResponseWriter implements RequestHandler
{
  public final static int ERROR_CODE = 501;
  public final static String GENERATOR_NAME = "Syndicator - http://www.syndicator.example";
  public final static String CONTENT_TYPE = "application/xml";

  /**
   * Guards against writing the header twice; writeHeader sets it itself.
   */
  private boolean headerWritten = false;

  /**
   * Parameters written into the channel header.
   */
  public RsbItem params = null;

  /**
   * The stream to write to. If this is null, output will be written to the context's output stream.
   */
  public OutputStream outputStream = null;

  private StringBuffer buffer = new StringBuffer();

  private OperationInfo operation = null;

  private NamespaceDecl2 namespaceMap = new NamespaceDecl2();
  /**
   * Maps each declared prefix to its declaration text, so prefixes from params are declared only
   * once and the attribute and item writers can look them up.
   */
  private Hashtable prefixes = new Hashtable();

  /**
   * Emits list info with one sort entry for each item named prefix:label whose prefix resolves to
   * a namespace through a property of the same row. Names without a colon or with an unknown
   * prefix are skipped, and a null row writes nothing.
   */
  private void writeSortInfo(RsbItem sortRow)
  {
    if (sortRow == null)
    {
      return;
    }

    buffer.append("<ls:treatAs>list</ls:treatAs>\n");
    buffer.append("<ls:listinfo>\n");

    Vector paths = sortRow.findItems("*");
    for (int i=0; i < paths.size(); i++)
    {
      String item = (String)paths.elementAt(i);
      int index = item.indexOf(':');
      if (index == -1)
      {
        continue;
      }

      String nsPrefix = item.substring(0, index);
      String ns = sortRow.getProperty(nsPrefix);
      if (ns == null)
      {
        continue;
      }

      String label = StringUtil3.xmlEncode(item.substring(index+1));
      buffer.append("<ls:sort ns=\"" + StringUtil3.xmlEncode(ns) + "\" label=\"" + label + "\" CXMLElement=\"" + label + "\"/>\n");
    }
    buffer.append("</ls:listinfo>\n");
  }

  private void writeHeader(RequestContext context, RsbItem dataRow)
  {
    headerWritten = true;

    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    buffer.append("<rss version=\"2.0\" ");

    buffer.append("xmlns:rsb=\"http://www.syndicator.example/ns?FeedOps/v2/\" ");
    buffer.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
    buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
    prefixes.put("rsb", "xmlns:rsb=\"http://www.syndicator.example/ns?FeedOps/v2/\"");
    buffer.append("xmlns:x=\"http://www.syndicator.example/ns?FeedOps/v2/anonymous/\" ");
    prefixes.put("x", "xmlns:x=\"http://www.syndicator.example/ns?FeedOps/v2/anonymous/\"");

    prefixes.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005");
    prefixes.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

    if (context != null && params == null)
    {
      params = context.getCurrentItem();
    }

    // add extra parameter info.
    if (params != null)
    {
      params.trySetValue("rss:generator", StringUtil3.xmlEncode(GENERATOR_NAME));
      HashMap pfxProps = params.getProperties();
      // Each property of params is treated as a prefix and namespace pair; only prefixes not
      // already declared add a declaration to the rss element.
      for (Enumeration e = StringUtil3.keys(pfxProps); e.hasMoreElements();)
      {
        String pfx = (String)e.nextElement();
        String pfxval = (String)pfxProps.get(pfx);
        namespaceMap.declarePrefix(pfx, pfxval);

        if ((String)prefixes.get(pfx) == null)
        {
          prefixes.put(pfx, namespaceMap.declaration);
          buffer.append(" " + namespaceMap.declaration);
        }
      }
      buffer.append(StringUtil3.toAttributes(params, prefixes, false));
    }
    if (dataRow != null)
    {
      buffer.append(StringUtil3.toAttributes(dataRow, prefixes, false));
    }

    buffer.append(">");

    buffer.append("<channel>\n");

    // An explicit treatas value writes list info only when it is list, and is then cleared from
    // params. With no value, list info is always attempted.
    if (params != null && params.lookupValues("rss:treatas", false) != null)
    {
      // check to see if we've set treatas
      if (params.lookupFirstValue("rss:treatas", false).equals("list"))
      { 
        writeSortInfo(dataRow);
      }

      // clear treatas once it has been applied
      params.putValue("rss:treatas", (String)null);
    }
    else
    {
      // write the ls:listinfo portion of the header
      writeSortInfo(dataRow);
    }

    if (operation != null)
    {
      buffer.append(operation.toInfoXml());
    }

    // write the channel-level elements
    if (params != null)
    {
      // With params present, its values become the channel elements, including the generator value
      // set above.
      ItemWriter driver = new ItemWriter(prefixes, true, params);
      driver.fullOutput = false;

      buffer.append(driver.toXml());
    }
    else
    {
      buffer.append("<generator>" + StringUtil3.xmlEncode(GENERATOR_NAME) + "</generator>");
    }
  }

  /**
   * Writes a row of data as an RSS item and flushes it to the output stream.
   * @param context The request context for this call.
   * @param row The row of data.
  **/
  @Override
  public void process(RequestContext context, RsbItem row) throws ApiException2
  {
    // The attributes of the first row also go on the rss element.
    if (!headerWritten)
    {
      writeHeader(context, row);
      headerWritten = true;
    }

    ItemWriter driver = new ItemWriter(prefixes, false, row);

    if (context != null)
    {
      if (!context.options.detailedOutput)
      {
        driver.fullOutput = false;
      }
    }

    buffer.append(driver.toXml());
    flushOutput(context);
  }

  public void writeRow(RequestContext context, RsbItem row) throws ApiException2 { process(context, row); }

  /**
   * Writes the closing channel and rss tags.
   */
  @Override
  public void beforeCall(RequestContext context) throws ApiException2
  {
    // Closes the document, writing the header first if no row arrived, so an empty call still
    // yields a complete feed.
    if (!headerWritten)
    {
      writeHeader(context, null);
      headerWritten = true;
    }

    buffer.append("</channel>\n");
    buffer.append("</rss>\n");
    flushOutput(context);
  }

  /**
   * The explicit outputStream takes precedence over the context's stream; with neither, the
   * buffered text is dropped.
   */
  private void flushOutput(RequestContext context) throws ApiException2
  {
    try
    {
      OutputStream out = null;
      byte[] bytes = ByteUtil.toUtf8(buffer.toString());

      if (outputStream != null)
      {
        out = outputStream;
      }
      else if (context != null && context.output != null)
      {
        out = context.output;
      }

      if (out != null)
      {
        out.write(bytes);
        out.flush();
      }

      // Replacing the buffer after each write keeps the next flush from resending earlier text.
      buffer = new StringBuffer();
    }
    catch (Exception ex)
    {
      throw new ApiException2("rsb:rss_repsonse", "Unable to write RSS to the response." +
        "The write failed because of the following error." +
        ErrorUtil.describe(ex));
    }
  }

  @Override
  public void onError(RequestContext context, ApiException2 e) throws ApiException2
  {
    String errorMessage = "" + e.getMessage();

    if (!headerWritten)
    {
      boolean setCodeToError = false;
      RequestScope relner = RequestContext2.current();
      if (relner != null && setCodeToError)
      {
        try
        {
          relner.getResponse().sendError(ERROR_CODE, errorMessage);
        }
        catch (Exception ex)
        {
        }
      }

     // If the header is not yet written, the error becomes the channel title and description in
     // params.
     if (context != null && params == null)
     {
       params = context.getCurrentItem();
     }

     if (params != null)
     {
       params.setValue("rss:title", "Error: " + errorMessage);
       params.setValue("rss:description", "Error Code: " + e.getSource() + " -- Error Description: " + errorMessage);
     }

     writeHeader(context, null);
     headerWritten = true;
    }

    // The error code and message follow whatever has been written so far; no closing tags are
    // added here.
    buffer.append("<rsb:ecode>" + StringUtil3.xmlEncode(e.getSource()) + "</rsb:ecode>");
    buffer.append("<rsb:emessage>" + StringUtil3.xmlEncode(errorMessage) + "</rsb:emessage>");

    flushOutput(context);
  }

  /**
   * Reads the operation info of the current call, used when the header is written.
   * @param context The request context for this call.
  **/
  @Override
  public void afterCall(RequestContext context) throws ApiException2
  {
    if (params == null)
    {
      params = context.getCurrentItem();
    }

    // The operation comes from the top of the handler stack when the stack is non-empty, otherwise
    // from the operation named by _opname in params.
    if (context.options.handlerStack.size() > 0)
    {
      OperationEntry child = (OperationEntry)context.options.handlerStack.peek();
      if (child != null)
      {
        operation = child.getOperation();
      }
    }
    else
    {
      String opName = params.lookupFirstValue("_opname", false);
      if (opName != null)
      {
        operation = (OperationInfo)context.options.operations.get(opName);
      }
    }
  }
}
