package LanneTro;

import java.util.Vector;

/**
 * Gathers what MultiStatusParser reads from a multistatus document. In property mode it keeps one
 * resource per response (href, display name, content language, content length, content type,
 * last modified date and whether it is a collection); otherwise it keeps the XML of each response
 * by its href, and the properties of the prop elements. The namespaces declared in the document
 * are kept in the order first seen.
 */
class ResourceCollector
{
  /** True to collect the five live properties per resource instead of raw responses. */
  public boolean propertyMode = false;

  private Vector namespaces = new Vector();
  private Vector properties = new Vector();
  private Vector responses = new Vector();
  private Vector resources = new Vector();
  private int responseCount = 0;

  /** The namespaces declared in the document, as XmlNamespace entries. */
  public Vector namespaces()
  {
    return namespaces;
  }

  public int propertyCount()
  {
    return properties.size();
  }

  public DavProperty propertyAt(int index)
  {
    return (DavProperty) properties.elementAt(index);
  }

  /**
   * Raising the count adds empty properties, which the parser then fills in place; lowering it
   * drops the properties past the new count.
   */
  public void setPropertyCount(int count)
  {
    while (properties.size() < count)
      properties.add(new DavProperty());
    properties.setSize(count);
  }

  /** Counts the response elements begun. */
  public void beginResponse()
  {
    responseCount++;
  }

  /** Keeps the XML of one response together with its href. */
  public void addResponse(String href, String xml)
  {
    responses.add(new String[] { href, xml });
  }

  /** Keeps one resource with its live properties. */
  public void addResource(String href, String displayName, String contentLanguage,
      String contentLength, String contentType, String lastModified, boolean collection)
  {
    resources.add(new Object[] { href, displayName, contentLanguage, contentLength, contentType,
        lastModified, Boolean.valueOf(collection) });
  }
}
