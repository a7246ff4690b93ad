/*
 * Streams an Atom XML feed for one request. The first item written, or the closing call, emits the
 * XML declaration and the opening feed tag with all its namespace declarations and channel data.
 * Each item after that is rendered as an element and flushed at once. buffer holds text between
 * flushes; declaredPrefixes records each prefix already declared so none is declared twice;
 * headerWritten makes the header go out once. handleResponse sets the channel and the operation
 * that the header uses, so it belongs before the first item. handleRequest closes the feed, and
 * handleRequestError appends error elements.
 */
package LanneTro;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler that generates an ATOM feed.
 */
public class AtomFeedWriter implements RequestHandler {

  /**
   * Media type for the ATOM+XML.
   */
  public static final String ATOM_MIME_TYPE = "application/atom+xml";

  /**
   * Status passed to the response by handleRequestError.
   */
  public static final int ERROR_STATUS = 501;

  /**
   * Generator description.
   */
  public static final String GENERATOR_TEXT = "FeedGen - http://www.feedgen.example";

  /**
   * Output that was not yet written to the stream.
   */
  private StringBuffer buffer = new StringBuffer();

  /**
   * Flag indicating whether the header was already written.
   */
  private boolean headerWritten = false;


  /**
   * Root item of the request. It supplies the header metadata and namespaces and is taken from the
   * context on first use.
   */
  private ODataAnnotations channel = null;

  /**
   * Output stream to write to; if null, the request's stream is used.
   */
  public OutputStream outputStream = null;

  public boolean autoFlush = true;

  /**
   * Reused for every prefix; its declaration field holds the text built by the last define call.
   */
  private XmlNamespace2 nsDeclarer = new XmlNamespace2();

  /**
   * Namespaces declared in the document
   */
  private Hashtable declaredPrefixes = new Hashtable();

  /**
   * Set by handleResponse; its info XML is written right after the opening feed tag.
   */
  private OperationInfo operation = null;

  private void writeHeader(RequestContext context,ODataAnnotations obj) {

    // Set before anything is built; the callers set it again afterwards.
    headerWritten = true;

    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    // The default, rsb and dc namespaces are written into the tag literally.
    buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
    buffer.append("xmlns:rsb=\"http://www.feedgen.example/ns?RsbOps/v2/\" ");
    buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
    // Recording the fixed prefixes keeps the loops below from declaring them a second time.
    declaredPrefixes.put("rsb","xmlns:rsb=\""+
            "http://www.feedgen.example/ns?RsbOps/v2/\"");

    buffer.append("xmlns:x=\""+"http://www.feedgen.example/ns?RsbOps/v2/anonymous/\" ");
    declaredPrefixes.put("x","xmlns:x=\""+
              "http://www.feedgen.example/ns?RsbOps/v2/anonymous/\"");

    declaredPrefixes.put("dc","xmlns:dc=\""+
              "http://purl.org/dc/elements/1.1/\"");

    // The channel comes from the context only if handleResponse has not already set it.
    if (context != null && channel == null)
        channel = context.getRootItem();

    // Adds the generator to the channel before it is rendered below.
    if (channel != null)
        channel.add(
        "rss:generator",NameUtils.escapeXml(GENERATOR_TEXT));

    // Declares the channel's own namespace aliases, skipping prefixes already recorded.
    if (channel != null) {
        HashMap nsAliases = channel.getNamespaces();
        Enumeration nsKeys = NameUtils.keys(nsAliases);

        while (nsKeys.hasMoreElements()) {
            String key = (String)nsKeys.nextElement();
            String uri = (String)nsAliases.get(key);

            nsDeclarer.define(key,uri);

            if (declaredPrefixes.get(key) == null) {
                declaredPrefixes.put(key,nsDeclarer.declaration);
                buffer.append(" " + nsDeclarer.declaration);
            }
        }

        // Then declares the prefixes used by the channel's element names.
        declareNamespaces(channel);
    }

    // The first item's prefixes must also be declared here, because later items are rendered after
    // the start tag is closed.
    if (obj != null)
        declareNamespaces(obj);

    // Closes the start tag; no declarations can be added after this.
    buffer.append(">");

    if (operation != null)
    buffer.append(operation.toInfoXml());

    // write the channel information into the buffer.
    if (channel != null) {

        // Renders the channel's children without a wrapping element, so they become direct
        // children of the feed.
        ElementRenderer wr = new ElementRenderer(
            declaredPrefixes,true,channel);
        wr.escapeText = true;
        wr.wrapElement = false;
        buffer.append(wr.render());

    } else
        buffer.append("<generator uri=\"http://www.feedgen.example\" version=\"v2\">" +
            NameUtils.escapeXml(AtomFeedWriter.GENERATOR_TEXT) + "</generator>");

  } // writeHeader

  //--------------------------------------------------------------------------
  /**
   * Declares the namespaces of the element's prefixed names.
   */
  private void declareNamespaces(ODataAnnotations obj) {

      // Only names with a prefix before their first colon add declarations; the rss prefix is
      // skipped.
      Vector prefixes = obj.getNames(null,false);
      for (int i = 0;i < prefixes.size();i++) {
          String pf = (String)prefixes.elementAt(i);
          String uri = null;

          int idx = 0;
          if ((idx = pf.indexOf(':')) != -1) {
              pf = pf.substring(0,idx);

              if (pf.equals("rss")) continue;
              // we don't add the namespace if we have already added it.
              if (declaredPrefixes.get(pf) == null) {
                  // A prefix with a known URI is declared through nsDeclarer; one without a URI is
                  // bound to the anonymous namespace.
                  uri = obj.getNamespaceUri(pf);
                  if(uri != null) {
                      nsDeclarer.define(pf,uri);
                      declaredPrefixes.put(pf,nsDeclarer.declaration);
                      buffer.append(" " + nsDeclarer.declaration);
                  } else {
                      declaredPrefixes.put(pf,"xmlns:" + pf + "=\"" +
                         "http://www.feedgen.example/ns?RsbOps/v2/anonymous/" + "\"");
                      buffer.append(" xmlns:" + pf + "=\"" +
                         "http://www.feedgen.example/ns?RsbOps/v2/anonymous/" + "\"");
                  }
              }
          } else if (declaredPrefixes.get("x") == null) {
              declaredPrefixes.put("x","xmlns:x=" + "\"" +
                      "http://www.feedgen.example/ns?RsbOps/v2/anonymous/" + "\"");
              buffer.append(" xmlns:x=" + "\"" +
                      "http://www.feedgen.example/ns?RsbOps/v2/anonymous/" + "\"");
          }
      } // for

    } // declareNamespaces

  //--------------------------------------------------------------------------
  /**
   * Writes an item to the feed, writing the header first if needed.
   */
  @Override
  public void process(RequestContext context,ODataAnnotations obj) throws FunctionException {

    // Writing the header with this item declares the item's prefixes in the feed start tag.
    if (!headerWritten) {
      writeHeader(context,obj);
      headerWritten = true;
    }

    ElementRenderer wr = new ElementRenderer(declaredPrefixes, false, obj);
    wr.escapeText = true;

    buffer.append(wr.render());

    // Each item is flushed as soon as it is rendered.
    flushOutput(context);

    } // process

  //--------------------------------------------------------------------------
  /**
   * Closes the feed.
   */
  @Override
  public void handleRequest(RequestContext context) throws FunctionException {

    // Without any items, the header is still written, so the feed opens and closes properly.
    if (!headerWritten) {
      writeHeader(context,null);
      headerWritten = true;
    }

    // close the feed element.
    buffer.append("</feed>" + "\n");
    flushOutput(context);

    } // handleRequest

  //--------------------------------------------------------------------------
  /**
   * Performs the actual write to the output stream.
   */
  private void flushOutput(RequestContext context) throws FunctionException {

    try {
      byte[] data = null;
      OutputStream wr = this.outputStream;

      // The whole pending buffer is written in one call.
      data = StringUtil4.toBytes(buffer.toString());

      // if no output stream was set,
      // write to the Request's stream.
      if (wr == null && context.responseStream != null)
        wr = context.responseStream;

      // write to the output stream if any.
      if (wr != null) {
        // If no stream is available, nothing is written, but the buffer is still cleared below and
        // the text is discarded.
        wr.write(data);
        wr.flush();
        }

      // re-create the buffer
      buffer = new StringBuffer();
    }
    catch (Exception ex) {
      // Any failure, including a null context reached while looking for a stream, becomes a
      // FunctionException. The buffer is then left unchanged.
      throw new FunctionException("rsb:atom_repsonse",
                  "Unable to write an ATOM feed to the response stream." +
                  "The write failed because of the following error." +
                  ServiceException.messageOf (ex));
    }

    } // flushOutput

  //--------------------------------------------------------------------------
  /**
   * Generates a ATOM document for the exception.
   */
  @Override
  public void handleRequestError(RequestContext context,FunctionException fe)
                                                  throws FunctionException {
    // Concatenation turns a null message into the text "null".
    String msg = "" + fe.getMessage();
    if (!headerWritten) {
      boolean fHttpTransport = false;
      ComponentDescriptor manager = RequestContext2.get();
      if (manager != null && fHttpTransport) {
        try { manager.getResponse().setStatus(ERROR_STATUS,msg); }
        catch (Exception ex) { }
      }
      // The channel is fetched here so the title and description can be set before the header
      // renders them.
      if (context != null && channel == null)
        channel = context.getRootItem();
      if (channel != null) {
        channel.set("rss:title","Error code: " + fe.getMessage());
        channel.set("rss:description","Error : " + fe.getMessage());
      }
      writeHeader(context,null);
      headerWritten = true;
    }
    // The error elements use the rsb prefix that the header declares. They follow any items
    // already written, and no closing feed tag is added here.
    buffer.append("<rsb:ecode>" + NameUtils.escapeXml(fe.getCode()) + "</rsb:ecode>");
    buffer.append("<rsb:emessage>" + NameUtils.escapeXml(msg) + "</rsb:emessage>");
    flushOutput(context);

    } // handleRequestError

  //--------------------------------------------------------------------------
  @Override
  public void handleResponse(RequestContext context) throws FunctionException {

      if (channel == null)
          channel = context.getRootItem();

      // take the operation from the current script element, or look it up
      // by the _opname value of the channel.
      if (context.options.scripts.size() > 0) {
          // The top script element, when there is one, supplies the operation.
          ScriptElement ki = (ScriptElement)context.options.scripts.peek();
          if (ki != null)
              operation = ki.getInfo();
      } else {
          // Otherwise the channel's _opname value selects the operation from the request options.
          String opName = channel.getValue("_opname",false);
          if (opName != null)
              operation = (OperationInfo)context.options.operations.get(opName);
      }

    } // handleResponse

  //--------------------------------------------------------------------------

} // AtomFeedWriter
