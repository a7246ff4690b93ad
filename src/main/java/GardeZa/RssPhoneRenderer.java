/*
 * Renders feed items as one mobile HTML document built on jQuery Mobile. afterCall writes the head
 * and opens a listview page. process adds a list entry per item and buffers a detail page for it.
 * onError collects error blocks. beforeCall closes the list and appends the errors, the buffered
 * item pages and the footer. body is written and reset on each flush, while itemPages and
 * errorBuffer accumulate until beforeCall, so afterCall has to run first and beforeCall last.
 */
package GardeZa;

import java.util.Vector;

public class RssPhoneRenderer implements RequestHandler
{

  private static final String JQUERY_URL = "http://code.jquery.com/jquery-1.4.4.min.js";
  private static final String JQUERY_MOBILE_JS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.js";
  private static final String JQUERY_MOBILE_CSS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.css";

  /**
   * Holds only output not yet flushed; flush replaces it with a new buffer after each write.
   */
  private StringBuffer body = new StringBuffer();
  /**
   * Detail pages are held back until beforeCall so that they follow the closed list page.
   */
  private StringBuffer itemPages = new StringBuffer();
  /**
   * Error blocks from onError, which beforeCall places inside the list page.
   */
  private StringBuffer errorBuffer = new StringBuffer();
  private RsbItem feedParams = null;
  private OperationInfo operation = null;
  /**
   * Starts at 1, giving each detail page an anchor id such as item1.
   */
  private int itemCounter = 1;
  /**
   * Once the ex_non_rss option sets this, it stays true, and process skips item properties in the
   * rss namespace.
   */
  private boolean nonRssOnly = false;

  public RssPhoneRenderer()
  {
  }

  @Override
  public void afterCall(RequestContext ctxt) throws ApiException2
  {
    // ex_non_rss=true, only render non-rss: elements and attributes.
    if (StringUtil3.isFlagSet("ex_non_rss", ctxt.options))
      nonRssOnly = true;

    // get the feed parameters
    if (this.feedParams == null)
      this.feedParams = ctxt.getParameters();

    // Stays empty when no operation title applies, which gives an empty page title.
    String name = "";

    // An operation from the top script tag on the stack takes precedence; otherwise the _opname
    // parameter picks one from the registered operations.
    if (ctxt.options.tagStack.size() > 0)
    {
      ScriptTag tag = (ScriptTag) ctxt.options.tagStack.peek();
      if (tag != null)
        this.operation = tag.getOperation();
    }
    else
    {
      name = this.feedParams.lookupFirstValue("_opname", false);
      if (name != null)
        this.operation = (OperationInfo) ctxt.options.operations.get(name);
    }

    // A non-empty operation title overrides the name found above.
    if (this.operation != null && !StringUtil3.isEmpty(this.operation.title))
      name = this.operation.title;

    String title = name;
    body.append(pageHeader(title));

    body.append("<div data-role=\"page\" id=\"items\">\n");
    body.append("  <div data-role=\"header\">\n");
    body.append("    <h1>").append(StringUtil3.escapeHtml(title)).append("</h1>\n");
    body.append("  </div>\n");

    body.append("  <div data-role=\"content\">\n");
    body.append("    <ul data-role=\"listview\" data-filter=\"true\">\n");

    // flush what we have now.
    flush(ctxt);
  }//afterCall

  @Override
  public void process(RequestContext ctxt, RsbItem item) throws ApiException2
  {
    // Post-increment: the first item gets item1 and the counter moves to 2.
    String itemID = "item" + itemCounter++;
    String itemName = "Untitled " + itemID;
    // Several titles are joined with <br/>. With no title the fallback is e.g. "Untitled item1".
    String itemTitle = joinLines(item.lookupValues("rss:title", true), itemName, true);

    // add an item listing
    body.append("      <li>\n");

    // When an info URL exists, the entry gets an extra external-link heading besides the in-page
    // link below.
    String sourceURL = joinLines(item.lookupValues("rsb:infourl", true));
    if (!StringUtil3.isEmpty(sourceURL))
      body.append("        <h3 class=\"ui-li-heading\"><a href=\"").append(sourceURL).append("\" rel=\"external\">").append(itemTitle).append("</a></h3>\n");

    // Links to the item's detail page anchor within the same document.
    body.append("        <h3 class=\"ui-li-heading\"><a href=\"#").append(itemID).append("\">").append(itemTitle).append("</a></h3>\n");

    String shortDesc = joinLines(item.lookupValues("phone:shortdesc", true));
    if (!StringUtil3.isEmpty(shortDesc))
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
    // Gets every property name of the item, each rendered on the detail page.
    Vector list = item.listMatches(null, false);
    if (list.size() > 0)
    {
    }

    // title and description go straight into the page, everything else is appended after
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < list.size(); i++)
    {
      String nvp = (String) list.elementAt(i);

      ErrorResponse set = StringUtil3.parseQualifiedName(nvp);

      // Names that cannot be parsed are skipped, and so are rss-prefixed names when nonRssOnly is
      // on.
      if (set == null ||
          set.token != null && set.token.equals("rss") && this.nonRssOnly)
        continue;

      StringBuffer buffy = buffer;

      if (set.errorMessage.equals("rss:title") || set.errorMessage.equals("rss:description"))
        buffy = this.itemPages;

      buffy.append("<h4>").append(set.errorMessage).append("</h4>\n");

      // The description is joined without HTML escaping, so its markup reaches the page as is;
      // other values are escaped.
      String value = joinLines(item.lookupValues(nvp, true), !set.errorMessage.equals("rss:description"));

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
  public void beforeCall(RequestContext ctxt) throws ApiException2
  {
    //wrap up the outer listing

    body.append("    </ul>\n");
    body.append("  </div>\n");

    // Errors collected by onError appear inside the list page, after the list and before the page
    // closes.
    if (this.errorBuffer.length() > 0)
      body.append(this.errorBuffer);

    body.append("</div>\n");

    //then add items in their own pages
    body.append(this.itemPages);

    //terminate page
    body.append(pageFooter());

    // This flush writes the closed list, the errors, all item pages and the footer in one write.
    flush(ctxt);
  }//beforeCall

  @Override
  public void onError(RequestContext ctxt, ApiException2 err) throws ApiException2
  {
    // Each error becomes its own themed content block; a null message is shown as empty.
    this.errorBuffer.append("<div data-role=\"content\" data-theme=\"e\">\n");
    this.errorBuffer.append("<h3>Error Code</h3>\n");
    this.errorBuffer.append("<p>").append(StringUtil3.escapeHtml(err.getSource())).append("</p>\n");

    this.errorBuffer.append("<h3>Error Description</h3>\n");
    String description = err.getMessage();
    if (description == null)
      description = "";
    this.errorBuffer.append("<p>").append(StringUtil3.escapeHtml(description)).append("</p>\n");
    this.errorBuffer.append("</div>\n");
  }//onError

  /**
   * Builds the document head with the escaped title, the content type, and the jQuery Mobile
   * stylesheet and scripts. The inline mobileinit handler sits between jQuery and jQuery Mobile
   * because it has to be bound before jQuery Mobile loads.
   */
  public static String pageHeader(String title)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<!DOCTYPE html>\n<html>\n  <head>\n");
    buffer.append("    <title>").append(StringUtil3.escapeHtml(title)).append("</title>\n");

    buffer.append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />\n");
    buffer.append("    <link rel=\"stylesheet\" href=\"").append(JQUERY_MOBILE_CSS_URL).append("\" />\n");
    buffer.append("    <script src=\"").append(JQUERY_URL).append("\"></script>\n");
    buffer.append("    <script language=javascript>\n      $(document).bind(\"mobileinit\",function(){$.mobile.ajaxFormsEnabled=false;});\n    </script>\n");

    buffer.append("    <script src=\"").append(JQUERY_MOBILE_JS_URL).append("\"></script>\n  </head>\n<body>\n");

    return buffer.toString();
  }//pageHeader

  public static String pageFooter()
  {
    return "</body>\n</html>";
  }//pageFooter

  /**
   * Builds one field inside a fieldcontain div: a select when choices are given, otherwise a
   * textarea or an input, then the placeholder as a paragraph. A null dataType, defValue or
   * placeholder is treated as empty.
   */
  public static String formField(String columnName, String accessKey, String dataType, String defValue, String placeholder, Vector choices)
  {
    if (dataType == null)
      dataType = "";

    if (defValue == null)
      defValue = "";

    if (placeholder == null)
      placeholder = "";

    StringBuffer buffer = new StringBuffer();

    buffer.append("    <div data-role=\"fieldcontain\">\n");
    buffer.append("      <label for=\"").append(StringUtil3.escapeHtml(accessKey)).append("\">").append(StringUtil3.escapeHtml(columnName)).append(":</label>\n");

    if (choices != null && choices.size() > 0)
    {
      buffer.append("    <select name=\"").append(StringUtil3.escapeHtml(columnName)).append("\" id=\"").append(StringUtil3.escapeHtml(accessKey)).append("\">\n");

      for (int i = 0; i < choices.size(); i++)
      {
        buffer.append("      <option value=\"").append(StringUtil3.escapeHtml((String) choices.get(i))).append("\"");

        // Each choice exactly equal to defValue is marked selected.
        if (defValue.equals(choices.get(i)))
          buffer.append(" selected=\"true\"");

        buffer.append(">").append(StringUtil3.escapeHtml((String) choices.get(i))).append("</option>\n");
      }

      buffer.append("    </select>\n");
    }
    else
    {
      // columns named like a password get a password input
      if (columnName.toLowerCase().indexOf("password") >= 0)
        dataType = "password";

      // This is checked after the password override, so a password column never becomes a
      // textarea. "Multiline" or "MULTI-LINE" also match.
      if (dataType.toLowerCase().equals("multiline") || dataType.toLowerCase().equals("multi-line"))
      {
        buffer.append("      <textarea cols=\"40\" rows=\"8\" name=\"").append(StringUtil3.escapeHtml(columnName));
        buffer.append("\" id=\"").append(StringUtil3.escapeHtml(accessKey)).append("\">");
        buffer.append(StringUtil3.escapeHtml(defValue));
        buffer.append("</textarea>\n");
      }
      else
      {
        // Any other dataType, including an empty one, goes straight into the type attribute, e.g.
        // "text" gives an input of type text.
        buffer.append("<input type=\"").append(StringUtil3.escapeHtml(dataType));
        buffer.append("\" name=\"").append(StringUtil3.escapeHtml(columnName));
        buffer.append("\" id=\"").append(StringUtil3.escapeHtml(accessKey));
        buffer.append("\" value=\"").append(StringUtil3.escapeHtml(defValue)).append("\" />\n");
      }
    }
    buffer.append("<p>").append(StringUtil3.escapeHtml(placeholder)).append("</p>\n");
    buffer.append("    </div>\n");
    return buffer.toString();
  }//formField

  // private methods
  //-------------------------------------------------------------------------------------
  private void flush(RequestContext ctxt) throws ApiException2
  {
    try
    {
      // Bytes are written only when the context has an output stream. The body is cleared either
      // way, so text built with no output is discarded.
      byte[] data = ByteUtil.toBytes(body.toString());
      if (ctxt.output != null)
      {
        ctxt.output.write(data);
        ctxt.output.flush();
      }
      body = new StringBuffer();
    }
    catch (Exception ex)
    {
      // A failure in conversion or writing becomes an ApiException2 that carries the underlying
      // error's description.
      throw new ApiException2("rsb:iphone_repsonse", "Unable to write Phone HTML to the response." +
          "The write failed because of the following error." + ErrorUtil.describe(ex));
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

  /**
   * Joins the values with <br/>, escaping each one when linkify is true. A null or empty vector
   * returns def. A single value replaces def, but with several values def stays as a prefix, e.g.
   * def "x" with values a and b gives "xa<br/>b".
   */
  private static String joinLines(Vector vector, String def, boolean linkify)
  {
    String result = def;
    if (vector != null)
    {
      if (vector.size() == 1)
      {
        result = linkify ? StringUtil3.escapeHtml((String) vector.elementAt(0)) : (String) vector.elementAt(0);
      }
      else
      {
        for (int i = 0; i < vector.size(); i++)
        {
          if (i != 0)
            result += "<br/>";

          result += (linkify ? StringUtil3.escapeHtml((String) vector.elementAt(i)) : (String) vector.elementAt(i));
        }
      }
    }

    return result;
  }//joinLines
}
