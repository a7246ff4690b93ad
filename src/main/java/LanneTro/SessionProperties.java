/*
 * Exposes the key-values of the request context captured at construction as the "_session" pseudo
 * table. Reads and writes use lowercased names and fail with FunctionException when no context is
 * present, while listing returns matching keys or an empty result. filter returns a fresh instance
 * that captures the current request again and narrows names by a glob.
 */
package LanneTro;

import java.util.Vector;

/**
 * Maps the key-values stored in an http session to a pseudo table.
 */
class SessionProperties extends UnsupportedItem
{
  public static final String sessionTableName = "_session";

  /**
   * Glob that every listed name must match, on top of the collection pattern; "*" accepts all.
   */
  public String namePattern = "*";
  private ComponentDescriptor request = null;

  public SessionProperties()
  {
    // Captured once, so an instance keeps using the request that was current when it was created.
    request = RequestContext2.get();
    itemName = sessionTableName;
  }

  @Override
  public ODataAnnotations filter(String name, boolean refresh)
  {
    SessionProperties doc = new SessionProperties();
    doc.namePattern = name;
    return doc;
  }

  @Override
  public String getValue(String propName, boolean refresh)
    throws FunctionException
  {
    Object value = null;
    if (request == null || request.getContext() == null)
      throw new FunctionException("rsb:session", "An http session is not associated with the current request.");
    // Names are lowercased, so "UserId" and "userid" reach the same entry.
    return request.getContext().get(propName.toLowerCase());
  }

  @Override
  public Vector getNames(String collection, boolean refresh)
  {
    // A null collection pattern matches every name.
    if (collection == null)
      collection = "*";
    Vector properties = new Vector();
    if (request == null || request.getContext() == null)
    {
      // Without a session the listing is empty instead of an error.
      return properties;
    }
    String[] names = request.getContext().getKeys();
    for (int index = 0; index < names.length; index++)
    {
      // A name is listed only if it matches both globs.
      if (WildcardMatcher.matchGlob(names[index], collection) &&
          WildcardMatcher.matchGlob(names[index], namePattern))
        properties.add(names[index]);
    }
    return properties;
  }

  @Override
  public void setValue(String propName,
                  String value)
    throws FunctionException
  {
    if (request == null || request.getContext() == null)
      throw new FunctionException("rsb:session", "An http session is not associated with the current request.");
    request.getContext().put(propName.toLowerCase(), value);
  }
}
