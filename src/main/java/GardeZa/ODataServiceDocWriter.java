/*
 * Writes an AtomPub service document. On the first call, initBaseUrl works out the base URL and
 * writes the service and workspace opening, with headersWritten making sure this happens once.
 * process adds a collection element for each entity-set item and a singleton link for version 4 or
 * later, and beforeCall closes the workspace and the service. The buffer is flushed after each
 * step, and getContentType picks the media type from odata:format or the Accept header.
 */
package GardeZa;

public class ODataServiceDocWriter extends ODataResponseWriter {

   protected String baseUrl = "";

   @Override
   public void beforeCall(RequestContext ctx) throws ApiException2 
   {
      // Initialising here as well means a document with no items still gets its opening before the
      // closing tags.
      if (!headersWritten) {
         initBaseUrl(ctx);
      }
      writeWorkspaceEnd();
      flushBuffer(ctx);
   }

   @Override
   public void process(RequestContext ctx, RsbItem item) throws ApiException2 
   {
      if (!headersWritten) {
         initBaseUrl(ctx);
      }
      // Kind is matched case-insensitively and needs a non-empty kind and name; other items add
      // nothing, though the buffer is still flushed.
      if (item != null &&
          !StringUtil.isEmpty(item.getAttribute("odata:kind")) &&
          !StringUtil.isEmpty(item.getAttribute("odata:name")) &&
          item.getAttribute("odata:kind").toLowerCase().equals("entityset")) {
         writeCollection(item.getAttribute("odata:name"));
      } else if (item != null &&
          !StringUtil.isEmpty(item.getAttribute("odata:kind")) &&
          !StringUtil.isEmpty(item.getAttribute("odata:name")) &&
          item.getAttribute("odata:kind").toLowerCase().equals("singleton") &&
          maxVersion >= 4.0) {
         writeLink("metadata:singleton", item.getAttribute("odata:name"));
      }
      flushBuffer(ctx);
   }

   // PROTECTED interface

   protected void writeServiceStart(String title) 
   {
      // Open workspace
      buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
      buffer.append("<service xml:base=\"");
      // A null title falls back to Default.
      if (title == null) {
         title = "Default";
      }
      buffer.append(StringUtil.xmlEncode(baseUrl, true));
      buffer.append("\" ");
      // metadata
      buffer.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");
      buffer.append("xmlns:app=\"http://www.w3.org/2007/app\" ");
      // The metadata namespace and context are written only when maxVersion is 4.0 or higher.
      if (maxVersion >= 4.0) {
         buffer.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
         buffer.append("metadata:context=\"").append("$metadata").append("\" ");
      }
      buffer.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");
      buffer.append(INDENT + "<workspace>\r\n");
      buffer.append(DOUBLE_INDENT + "<atom:title>" + title + "</atom:title>\r\n");
   }

   protected void writeCollection(String val) 
   {
      writeLink("collection", val);
   }

   protected void writeLink(String rel, String val) 
   {
      // rel becomes the element name; val is escaped for both the href and the title.
      buffer.append(DOUBLE_INDENT + "<" + rel + " href=\"");
      buffer.append(StringUtil3.escapeXml(val));
      buffer.append("\">\r\n");
      buffer.append(TRIPLE_INDENT + "<atom:title>");
      buffer.append(StringUtil3.escapeXml(val));
      buffer.append("</atom:title>\r\n");
      buffer.append(DOUBLE_INDENT + "</" + rel + ">\r\n");
   }

   protected void writeWorkspaceEnd() 
   {
      buffer.append(INDENT + "</workspace>\r\n");
      buffer.append("</service>\r\n");
   }

   protected void initBaseUrl(RequestContext ctx) throws ApiException2 
   {
      headersWritten = true;
      RsbItem reqItem = ctx.getRequestItem();
      // rss:link is the default; odata:link replaces it when present.
      baseUrl = reqItem.getAttribute("rss:link");
      if (baseUrl == null) {
         baseUrl = "";
      }
      if (reqItem != null && reqItem.getAttribute("odata:link") != null) {
         baseUrl = reqItem.getAttribute("odata:link");
         if (baseUrl == null) {
            baseUrl = "";
         }
         // The URL is cut after the first ".rsc" and a slash added, e.g. "svc.rsc/Orders(1)"
         // becomes "svc.rsc/".
         int i = baseUrl.indexOf(".rsc");
         if (i > -1) {
            baseUrl = baseUrl.substring(0, i + 4) + "/";
         }
         // A run-as alias is appended as "@alias/".
         String runAs = RestrictKeyword.findPathAlias(RequestContext2.current());
         if (!StringUtil.isEmpty(runAs)) {
            baseUrl += "@" + runAs + "/";
         }
      }
      writeServiceStart(entityTitle);
      flushBuffer(ctx);
   }

   @Override
   protected String getContentType(RequestContext ctx) throws ApiException2 
   {
      String odataFormat = ctx.getRequestItem().getAttribute("odata:format");
      // Without odata:format, an Accept header naming application/xml or atom+xml gives
      // application/xml; an explicit format of xml or atom+xml does the same, and anything else
      // gives atomsvc.
      if (StringUtil3.isEmpty(odataFormat)) {
         String accept = ctx.getItem("_httpheaders").getAttribute("Accept");
         if(StringUtil3.isEmpty(accept)) {
            return "application/atomsvc+xml;charset=utf-8";
         }
         if (accept.indexOf("application/xml") > -1 || accept.indexOf("application/atom+xml") > -1) {
            return "application/xml;charset=utf-8";
         } else {
            return "application/atomsvc+xml;charset=utf-8";
         }
      } else {
         if (odataFormat.equalsIgnoreCase("xml")
               || odataFormat.equalsIgnoreCase("application/atom+xml")) {
            return "application/xml;charset=utf-8";
         } else {
            return "application/atomsvc+xml;charset=utf-8";
         }
      }
   }

} // ODataServiceDocWriter
