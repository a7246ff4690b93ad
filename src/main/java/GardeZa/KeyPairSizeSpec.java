package GardeZa;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a feed that a feed call or a feed cache returned, as RssResponseWriter writes it, into the
 * request: the channel's own elements become attributes of the current output item, and each item
 * (or entry) is handed to the current feed handler. The text comes in pieces; it is read when the
 * piece that closes the feed comes, or when the caller asks for the error, after the last piece. An error written into the feed (rsb:ecode,
 * rsb:emessage) is kept for the caller.
 */
class KeyPairSizeSpec extends DefaultHandler
{
  /** The namespace the writer binds names without a prefix to. */
  static final String ANONYMOUS_NS = "http://www.syndicator.example/ns?FeedOps/v2/anonymous/";

  private final RequestContext context;
  private final StringBuilder buffer = new StringBuilder();
  private boolean parsed = false;
  private String errorCode = null;
  private String errorMessage = null;

  // parse state
  private String anonymousPrefix = "x";
  private RsbItem item = null;
  private int depth = 0;
  private int itemDepth = -1;
  private final Stack<String> open = new Stack<String>();
  private final StringBuilder text = new StringBuilder();

  public KeyPairSizeSpec(RequestContext context)
  {
    this.context = context;
  }

  /**
   * Adds a piece of the feed text. The piece that closes the feed's root element (rss or feed)
   * completes the feed, which is then read at once, so a caller that only appends still has the
   * items delivered.
   */
  public void append(String piece)
  {
    buffer.append(piece);
    String text = buffer.toString().trim();
    if (text.endsWith("</rss>") || text.endsWith("</feed>"))
      finish();
  }

  /** The code of the error the feed reported, or null when it reported none. */
  public String getErrorCode()
  {
    finish();
    return errorCode;
  }

  public String getErrorMessage()
  {
    finish();
    return errorMessage;
  }

  /**
   * Reads the text given so far, once; a feed that can't be read, or an item the handler
   * refuses, is kept as the error.
   */
  private void finish()
  {
    if (parsed)
      return;
    parsed = true;
    if (buffer.toString().trim().length() == 0)
      return;
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(new StringReader(buffer.toString())), this);
    }
    catch (SAXException e)
    {
      if (e.getException() instanceof ApiException2)
      {
        ApiException2 ae = (ApiException2) e.getException();
        errorCode = ae.getErrorCode();
        errorMessage = ae.getMessageText();
      }
      else
      {
        errorCode = "rsb:read_feed";
        errorMessage = "The feed could not be read because of the following error. " + e.getMessage();
      }
    }
    catch (Exception e)
    {
      errorCode = "rsb:read_feed";
      errorMessage = "The feed could not be read because of the following error. " + e.getMessage();
    }
  }

  /**
   * The attribute name of an element: an element without prefix is an rss: name, one in the
   * anonymous namespace has no prefix.
   */
  private String attributeName(String qName)
  {
    int colon = qName.indexOf(':');
    if (colon < 0)
      return "rss:" + qName;
    if (qName.substring(0, colon).equals(anonymousPrefix))
      return qName.substring(colon + 1);
    return qName;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    for (int i = 0; i < atts.getLength(); i++)
    {
      if (atts.getQName(i).startsWith("xmlns:") && ANONYMOUS_NS.equals(atts.getValue(i)))
        anonymousPrefix = atts.getQName(i).substring("xmlns:".length());
    }
    depth++;
    open.push(qName);
    text.setLength(0);
    if (item == null && (qName.equals("item") || qName.equals("entry")))
    {
      item = new RsbItem();
      itemDepth = depth;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    try
    {
      if (qName.equals("rsb:ecode"))
        errorCode = text.toString();
      else if (qName.equals("rsb:emessage"))
        errorMessage = text.toString();
      else if (item != null && depth == itemDepth)
      {
        // The item is complete: it goes to the current feed handler.
        context.addResult(item);
        item = null;
        itemDepth = -1;
      }
      else if (item != null && depth == itemDepth + 1)
        item.setValue(attributeName(qName), text.toString());
      else if (item == null && depth > 1 && isChannel(open.elementAt(depth - 2)))
        context.getRequestItem().setValue(attributeName(qName), text.toString());
    }
    catch (ApiException2 e)
    {
      throw new SAXException(e);
    }
    text.setLength(0);
    open.pop();
    depth--;
  }

  /** The element that holds the feed's own elements: an RSS channel or an Atom feed. */
  private static boolean isChannel(String qName)
  {
    return qName.equals("channel") || qName.equals("feed");
  }
}
