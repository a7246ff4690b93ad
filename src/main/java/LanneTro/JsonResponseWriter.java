/*
 * Writes a response as a JSON document of the form {"items":[...]} and sends each piece to the
 * response stream as soon as it is built. handleResponse runs first: it reads the options, sets a
 * download file name and opens the array. Each process call then adds one row object, and each
 * handleRequestError call adds one error object to the same array. handleRequest closes the array.
 * The buffer, the separator and the exNonRss flag are shared across these calls, and every call
 * clears the buffer by flushing it.
 */
package LanneTro;

import java.util.Vector;

/**
 * Serialize JSON responses to an output stream.
 */
public class JsonResponseWriter implements RequestHandler {
  public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
  /**
   * Set from the ex_non_rss option in handleResponse; writeFields reads it for every row.
   */
  private boolean exNonRss = false;
  /**
   * Empty before the first object and ",\n" after it, so array elements get commas only between
   * them.
   */
  private String separator = "";
  protected StringBuffer buffer = new StringBuffer();

  /**
   * Writes one "name":value pair for each annotation name that NameUtils.findColumn recognises and
   * skips names it does not know. A name with exactly one value becomes a JSON string. Any other
   * count becomes an array of strings, so zero values give [].
   */
  private void writeFields(ODataAnnotations objectAnnotations) {
    Vector itemsVector = objectAnnotations.getNames((String) null, false);
    if (itemsVector.size() > 0) {
    }
    boolean written = false;
    for (int index = 0; index < itemsVector.size(); index++) {
      String fieldName = (String) itemsVector.elementAt(index);
      ColumnInfo3 fieldInfo = NameUtils.findColumn(fieldName);
      if (fieldInfo != null) {
        // With ex_non_rss set, rss-prefixed fields are skipped. Without it, every recognised
        // field is written.
        if (fieldInfo.title == null || !fieldInfo.title.equals("rss") || !exNonRss) {

          // The comma goes before every pair except the first one written. Skipped names therefore
          // leave no stray commas.
          if (written) buffer.append(",");
          written = true;
          buffer.append("\"" + escapeJson(fieldName) + "\":");

          Vector valuesVector = objectAnnotations.getValues(fieldName, true);
          if (valuesVector.size() == 1)
            buffer.append("\"" + escapeJson((String) valuesVector.elementAt(0)) + "\"");
          else {
            buffer.append("[");
            for (int j = 0; j < valuesVector.size(); j++) {
              if (j != 0) buffer.append(",");
              buffer.append("\"" + escapeJson((String) valuesVector.elementAt(j)) + "\"");
            }
            buffer.append("]");
          }
        }

      }
    }
  }

  /**
   * Handler callback for a single row in the response.
   */
  @Override
  public void process(RequestContext requestContext, ODataAnnotations objectAnnotations) throws FunctionException {
    buffer.append(separator + "{");
    writeFields(objectAnnotations);
    buffer.append("}");
    separator = ",\n";
    flushOutput(requestContext);
  }

  /**
   * Writes the end, or trailer, of the data message.
   */
  @Override
  public void handleRequest(RequestContext requestContext) throws FunctionException {
    // With addparen the closing also ends the parenthesis opened in handleResponse, giving
    // ({"items":[...]}).
    if (NameUtils.hasOption("addparen", requestContext.options)) {
      buffer.append("]})");
    }
    else {
      buffer.append("]}");
    }
    flushOutput(requestContext);
  }

  /**
   * Turns the buffer into bytes, writes and flushes them, then empties the buffer. With no
   * response stream, the text is dropped and the buffer is still cleared. Any write failure is
   * rethrown as a FunctionException.
   */
  protected void flushOutput(RequestContext requestContext) throws FunctionException {
    try {
      byte[] data = StringUtil4.toBytes(buffer.toString());
      if (requestContext.responseStream != null) {
        requestContext.responseStream.write(data);
        requestContext.responseStream.flush();
      }
      buffer.setLength(0);
    }
    catch (Exception e) {
      throw new FunctionException("rsb:json_repsonse", "Unable to write JSON to the response."
              + "The write failed because of the following error." + ServiceException.messageOf(e));
    }
  }

  @Override
  public void handleRequestError(RequestContext requestContext, FunctionException exception) throws FunctionException {
    // Error objects use the same separator as rows, so they sit in the items array next to the
    // data.
    buffer.append(separator + "{");
    buffer.append("\"" + escapeJson("rsb:ecode") + "\":\"" + escapeJson(exception.getCode()) + "\",");
    buffer.append("\"" + escapeJson("rsb:emessage") + "\":\"" + escapeJson(exception.getMessage()) + "\"");
    // The details pair is only added when the exception carries non-empty details.
    if (!NameUtils.isNullOrEmpty(exception.getDetails()))
      buffer.append(",\"" + escapeJson("rsb:edetails") + "\":\"" + escapeJson(exception.getDetails()) + "\"");
    buffer.append("}");
    separator = ",\n";
    flushOutput(requestContext);
  }

  protected String escapeJson(String source) {
    // Null and empty input both give an empty string.
    if (source != null && source.length() > 0) {
      char currentChar = 0;
      StringBuffer escaped = new StringBuffer();
      for (int index = 0; index < source.length(); index++) {
        char prevChar = currentChar;
        currentChar = source.charAt(index);
        switch (currentChar) {
          case 34:
          case 92:
            escaped.append('\\').append(currentChar);
            break;

          case 8:
            escaped.append("\\b");
            break;

          case 12:
            escaped.append("\\f");
            break;

          case 10:
            escaped.append("\\n");
            break;

          case 13:
            escaped.append("\\r");
            break;

          case 9:
            escaped.append("\\t");
            break;

          // The slash is escaped only after a '<'. For example, "</b" becomes "<\/b", while "a/b"
          // is left alone.
          case 47:
            // escape the slash in "</"
            if (prevChar == 60) {
              escaped.append('\\');
            }
            escaped.append(currentChar);
            break;

          default:
            if (currentChar < 32 || (currentChar >= '\u0080' && currentChar < '\u00a0') || (currentChar >= '\u2000' && currentChar < '\u2100')) {
              String s = "000" + NameUtils.toUpperCase(StringUtil4.toHex(currentChar, 4));
              escaped.append("\\u" + s.substring(s.length() - 4));
              break;
            }
            escaped.append(currentChar);
            break;
        }
      }
      return escaped.toString();
    }
    return "";
  }

  @Override
  public void handleResponse(RequestContext requestContext) throws FunctionException {
    if (NameUtils.hasOption("ex_non_rss", requestContext.options)) {
      this.exNonRss = true;
    }
    String fileName = "rssbus.json";
    String title = requestContext.getRootItem().getValue("rss:title");
    if (title != null) {
      // Control characters, double quotes, semicolons and backslashes in the title become
      // underscores. For example, the title a"b gives a_b.json.
      fileName = title.replaceAll("[\\p{Cntrl}\";\\\\]", "_") + ".json";
    }
    // The header is only set when the request carries an _httpheaders item.
    if (requestContext.getItem("_httpheaders") != null) {
      requestContext.getItem("_httpheaders").setValue("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }
    if (NameUtils.hasOption("addparen", requestContext.options)) {
      buffer.append("({\"items\":[");
    }
    else {
      buffer.append("{\"items\":[");
    }
  }
}
