package LanneTro;

import java.util.Vector;

/**
 * Handler that renders the items of a request as a jQuery Mobile page for phones: a list of the
 * items, each with a page of its own. begin, end and field give the pieces of such a page to the
 * operation info's phone form.
 */
public class HtmlPage implements RequestHandler
{

  private static final String JQUERY_URL = "http://code.jquery.com/jquery-1.4.4.min.js";
  private static final String JQUERY_MOBILE_JS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.js";
  private static final String JQUERY_MOBILE_CSS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.css";

  private StringBuffer body = new StringBuffer();
  private StringBuffer itemPages = new StringBuffer();
  private StringBuffer errorBuffer = new StringBuffer();
  private ODataAnnotations feedParams = null;
  private OperationInfo operation = null;
  private int itemCounter = 1;
  private boolean nonRssOnly = false;

  public HtmlPage()
  {
  }

  @Override
  public void handleResponse(RequestContext ctxt) throws FunctionException
  {
    // ex_non_rss=true, only render non-rss: elements and attributes.
    if (NameUtils.hasOption("ex_non_rss", ctxt.options))
      nonRssOnly = true;

    // get the feed parameters
    if (this.feedParams == null)
      this.feedParams = ctxt.getRootItem();

    String name = "";

    if (ctxt.options.scripts.size() > 0)
    {
      ScriptElement tag = (ScriptElement) ctxt.options.scripts.peek();
      if (tag != null)
        this.operation = tag.getInfo();
    }
    else
    {
      name = this.feedParams.getValue("_opname", false);
      if (name != null)
        this.operation = (OperationInfo) ctxt.options.operations.get(name);
    }

    if (this.operation != null && !NameUtils.isEmpty(this.operation.title))
      name = this.operation.title;

    String title = name;
    body.append(begin(title));

    body.append("<div data-role=\"page\" id=\"items\">\n");
    body.append("  <div data-role=\"header\">\n");
    body.append("    <h1>").append(escapeHtml(title)).append("</h1>\n");
    body.append("  </div>\n");

    body.append("  <div data-role=\"content\">\n");
    body.append("    <ul data-role=\"listview\" data-filter=\"true\">\n");

    // flush what we have now.
    flush(ctxt);
  }//handleResponse

  @Override
  public void process(RequestContext ctxt, ODataAnnotations item) throws FunctionException
  {
    String itemID = "item" + itemCounter++;
    String itemName = "Untitled " + itemID;
    String itemTitle = joinLines(item.getValues("rss:title", true), itemName, true);

    // add an item listing
    body.append("      <li>\n");

    String sourceURL = joinLines(item.getValues("rsb:infourl", true));
    if (!NameUtils.isEmpty(sourceURL))
      body.append("        <h3 class=\"ui-li-heading\"><a href=\"").append(sourceURL).append("\" rel=\"external\">").append(itemTitle).append("</a></h3>\n");

    body.append("        <h3 class=\"ui-li-heading\"><a href=\"#").append(itemID).append("\">").append(itemTitle).append("</a></h3>\n");

    String shortDesc = joinLines(item.getValues("phone:shortdesc", true));
    if (!NameUtils.isEmpty(shortDesc))
      body.append("        <p class=\"ui-li-desc\">").append(shortDesc).append("</p>\n");

    body.append("      </li>\n");

    // flush what we have so far.
    flush(ctxt);

    // add item details
    this.itemPages.append("<div data-role=\"page\" id=\"").append(itemID).append("\">\n");
    this.itemPages.append("  <div data-role=\"header\">\n");
    this.itemPages.append("    <h1>").append(itemTitle).append("</h1>\n");
    this.itemPages.append("  </div>\n");
    this.itemPages.append("  <div data-role=\"content\">\n");
    Vector list = item.listMatches(null, false);

    // title and description go straight into the page, everything else is appended after
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < list.size(); i++)
    {
      String nvp = (String) list.elementAt(i);

      ColumnInfo3 set = NameUtils.findColumn(nvp);

      if (set == null ||
          set.title != null && set.title.equals("rss") && this.nonRssOnly)
        continue;

      StringBuffer buffy = buffer;

      if (set.alias.equals("rss:title") || set.alias.equals("rss:description"))
        buffy = this.itemPages;

      buffy.append("<h4>").append(set.alias).append("</h4>\n");

      String value = joinLines(item.getValues(nvp, true), !set.alias.equals("rss:description"));

      if (value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://"))
        buffy.append("<a href=\"").append(value).append("\" rel=\"external\">").append(value).append("</a>");
      else
        buffy.append(value).append("\n");
    }
    this.itemPages.append(buffer);

    this.itemPages.append("  </div>\n");
    this.itemPages.append("</div>\n");
  }//process

  @Override
  public void handleRequest(RequestContext ctxt) throws FunctionException
  {
    //wrap up the outer listing

    body.append("    </ul>\n");
    body.append("  </div>\n");

    if (this.errorBuffer.length() > 0)
      body.append(this.errorBuffer);

    body.append("</div>\n");

    //then add items in their own pages
    body.append(this.itemPages);

    //terminate page
    body.append(end());

    flush(ctxt);
  }//handleRequest

  @Override
  public void handleRequestError(RequestContext ctxt, FunctionException err) throws FunctionException
  {
    this.errorBuffer.append("<div data-role=\"content\" data-theme=\"e\">\n");
    this.errorBuffer.append("<h3>Error Code</h3>\n");
    this.errorBuffer.append("<p>").append(escapeHtml(err.getCode())).append("</p>\n");

    this.errorBuffer.append("<h3>Error Description</h3>\n");
    String description = err.getMessage();
    if (description == null)
      description = "";
    this.errorBuffer.append("<p>").append(escapeHtml(description)).append("</p>\n");
    this.errorBuffer.append("</div>\n");
  }//handleRequestError

  public static String begin(String title)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<!DOCTYPE html>\n<html>\n  <head>\n");
    buffer.append("    <title>").append(escapeHtml(title)).append("</title>\n");

    buffer.append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />\n");
    buffer.append("    <link rel=\"stylesheet\" href=\"").append(JQUERY_MOBILE_CSS_URL).append("\" />\n");
    buffer.append("    <script src=\"").append(JQUERY_URL).append("\"></script>\n");
    buffer.append("    <script language=javascript>\n      $(document).bind(\"mobileinit\",function(){$.mobile.ajaxFormsEnabled=false;});\n    </script>\n");

    buffer.append("    <script src=\"").append(JQUERY_MOBILE_JS_URL).append("\"></script>\n  </head>\n<body>\n");

    return buffer.toString();
  }//begin

  public static String end()
  {
    return "</body>\n</html>";
  }//end

  public static String field(String columnName, String accessKey, String dataType, String defValue, String placeholder, Vector choices)
  {
    if (dataType == null)
      dataType = "";

    if (defValue == null)
      defValue = "";

    if (placeholder == null)
      placeholder = "";

    StringBuffer buffer = new StringBuffer();

    buffer.append("    <div data-role=\"fieldcontain\">\n");
    buffer.append("      <label for=\"").append(escapeHtml(accessKey)).append("\">").append(escapeHtml(columnName)).append(":</label>\n");

    if (choices != null && choices.size() > 0)
    {
      buffer.append("    <select name=\"").append(escapeHtml(columnName)).append("\" id=\"").append(escapeHtml(accessKey)).append("\">\n");

      for (int i = 0; i < choices.size(); i++)
      {
        buffer.append("      <option value=\"").append(escapeHtml((String) choices.get(i))).append("\"");

        if (defValue.equals(choices.get(i)))
          buffer.append(" selected=\"true\"");

        buffer.append(">").append(escapeHtml((String) choices.get(i))).append("</option>\n");
      }

      buffer.append("    </select>\n");
    }
    else
    {
      // columns named like a password get a password input
      if (columnName.toLowerCase().indexOf("password") >= 0)
        dataType = "password";

      if (dataType.toLowerCase().equals("multiline") || dataType.toLowerCase().equals("multi-line"))
      {
        buffer.append("      <textarea cols=\"40\" rows=\"8\" name=\"").append(escapeHtml(columnName));
        buffer.append("\" id=\"").append(escapeHtml(accessKey)).append("\">");
        buffer.append(escapeHtml(defValue));
        buffer.append("</textarea>\n");
      }
      else
      {
        buffer.append("<input type=\"").append(escapeHtml(dataType));
        buffer.append("\" name=\"").append(escapeHtml(columnName));
        buffer.append("\" id=\"").append(escapeHtml(accessKey));
        buffer.append("\" value=\"").append(escapeHtml(defValue)).append("\" />\n");
      }
    }
    buffer.append("<p>").append(escapeHtml(placeholder)).append("</p>\n");
    buffer.append("    </div>\n");
    return buffer.toString();
  }//field

  // private methods
  //-------------------------------------------------------------------------------------
  private static String escapeHtml(String s)
  {
    return StringUtil.xmlEncode(s, true);
  }//escapeHtml

  private void flush(RequestContext ctxt) throws FunctionException
  {
    try
    {
      byte[] data = StringUtil4.toBytes(body.toString());
      if (ctxt.responseStream != null)
      {
        ctxt.responseStream.write(data);
        ctxt.responseStream.flush();
      }
      body = new StringBuffer();
    }
    catch (Exception ex)
    {
      throw new FunctionException("rsb:iphone_repsonse", "Unable to write Phone HTML to the response." +
          "The write failed because of the following error." + ServiceException.messageOf(ex));
    }
  }//flush

  private static String joinLines(Vector vector)
  {
    return joinLines(vector, "", true);
  }//joinLines

  private static String joinLines(Vector vector, boolean linkify)
  {
    return joinLines(vector, "", linkify);
  }//joinLines

  private static String joinLines(Vector vector, String def, boolean linkify)
  {
    String result = def;
    if (vector != null)
    {
      if (vector.size() == 1)
      {
        result = linkify ? escapeHtml((String) vector.elementAt(0)) : (String) vector.elementAt(0);
      }
      else
      {
        for (int i = 0; i < vector.size(); i++)
        {
          if (i != 0)
            result += "<br/>";

          result += (linkify ? escapeHtml((String) vector.elementAt(i)) : (String) vector.elementAt(i));
        }
      }
    }

    return result;
  }//joinLines
}
