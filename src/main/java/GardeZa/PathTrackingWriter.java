package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writer that tracks an element's path (its location within the hierarchy of
 * open parent elements) and assigns element and attribute values to the
 * columns whose keys match that path.
 */
public class PathTrackingWriter extends HierarchicalWriter
{
    
  /** When true, some column keys contain an array index. */
  protected boolean hasArray = false;

  /** When true, some column keys contain "[0]" before their end. */
  protected boolean hasZeroIndexArray = false;

  /** When true, some column keys end with an index. */
  protected boolean hasIndexedKeys = false;

  /** Contains the currently active full path of an element being processed */
  protected StringBuilder path = new StringBuilder();

  /**
   * Contains a stack, implemented as an array, of starting positions for the
   * accumulated path per depth.
   */
  private int[] pathLengths = new int[64];

  /** Contains the parent depth of an element being processed */
  private int depth = -1;

  /**
   * Maps column keys with every "[0]" removed to the original key without its
   * trailing "[0]".
   */
  protected Hashtable<String, String> nameAliases = new Hashtable<>();

  /** Element name at the start of the element being processed. */
  protected String currentName = "";

  /** Denotes that this.path contains the full path of the element being processed */
  private boolean pathReady = false;

  private ArrayList<String> pendingNames = new ArrayList<>();

  private ArrayList<String> pendingValues = new ArrayList<>();
  
  
  /**
   * Constructs a PathTrackingWriter given the specified connection settings
   *
   * @param settings
   *          the connection settings to use
   *
   * @throws ApiException2
   *           an error occurred initializing
   */
  public PathTrackingWriter(ConnectionSettings2 settings) throws ApiException2
  {
    super(settings);
  }

  /**
   * Registers the column names and, when pending values are collected,
   * detects array and indexed keys among them.
   * 
   * @param names
   *          contains all possible names found in this file
   * 
   * @throws ApiException2
   *           if the inner methods encounter invalid data
   */
  @Override
  public void setNames(Hashtable names) throws ApiException2
  {
    // Column keys are registered without the base class's second option; array detection below
    // runs only when pending values are collected.
    super.setNames(names, false);
    if ((collectPending))
    {
      String key;
      String suffix;

      for (Enumeration e = columnMap.keys(); e
          .hasMoreElements();)
      {
        key = (String) e.nextElement();
        suffix = "";
        // An '@' at index 0 is not split off, so only keys with an element part before the
        // attribute get a separate suffix.
        int h = key.indexOf('@');

        if (h > 0)
        {
          suffix = key.substring(h);
          key = key.substring(0, h);
        }

        // Set once; any key ending in ']' means values may also be looked up with the current
        // index appended.
        if (!hasIndexedKeys && key.endsWith("]"))
        {
          hasIndexedKeys = true;
        }

        if (key.indexOf('[') > 0)
        {
          hasArray = true;

          // True when "[0]" occurs before the last three characters or does not occur at all. A
          // key that only ends in "[0]" gets no alias.
          if (key.indexOf("[0]") < (key.length() - 3))
          {
            hasZeroIndexArray = true;

            // Example: "a[0]/b[0]@x" gives the alias "a/b@x", which maps to "a[0]/b@x" after the
            // trailing "[0]" is cut below.
            String k = StringUtil.replace(key, "[0]", "");

            if (key.endsWith("[0]"))
            {
              key = key.substring(0, key.length() - 3);
            }

            nameAliases.put(k + suffix, key + suffix);
          }
        }
      }
    }
  }

  /**
   * Interface function that is called once an element begins. Computes the
   * full path of the element and stores the results
   * 
   * @param uri
   *          namespace for the element
   * @param localName
   *          local name for the element
   * @param qName
   *          qualified name for the element
   * @param isEmpty
   *          unused by this class
   */
  @Override
  public void startElement(String uri, String localName, String qName, boolean isEmpty)
  {
    if (error != null)
    {
      return;
    }

    // Cleared first so attribute processing triggered by the base class is skipped until this
    // element's path is built.
    pathReady = false;
    // Captured before the base call, which may change elementName; it is used as the key into
    // repeatedElements.
    currentName = elementName.toString();

    super.startElement(uri, localName, qName, isEmpty);

    if (rowBuilder.isActive())
    {
      try
      {
        // A path longer than the row root means this element is nested inside the row; otherwise
        // the path restarts from the element name.
        if (path.length() > rowBuilder.getRootPath().length())
        {
          // The parent's index, one below the top of the index stack, is inserted so repeated
          // siblings produce distinct paths such as "row/item[2]/name".
          if (indexStack.getIndex(indexStack.size() - 2) > 0
              && currentName.length() > rowBuilder.getRootPath().length()
              && repeatedElements.containsKey(currentName))
          {
            // Apply index
            pushPath("[" + indexStack.getIndex(indexStack.size() - 2) + "]/" + localName);
          }
          else
          {
            pushPath("/" + localName);
          }
        }
        else
        {
          // Resetting depth with the path keeps pathLengths in step with the new root segment.
          depth = -1;
          path.setLength(0);
          pushPath(elementName.toString());
        }

        // Attributes can only be keyed once the full path is known, so this must precede
        // processAttributes().
        pathReady = true;
        processAttributes();
      }
      catch (Exception e)
      {
        // The first failure is kept and every later start or end event returns early.
        error = e;
      }
    }
  }

  /**
   * Interface function that is called once an element ends. Updates the path
   * to exclude the element that was just closed
   * 
   * @param uri
   *          namespace for the element
   * @param localName
   *          local name for the element
   * @param qName
   *          qualified name for the element
   * @param isEmpty
   *          unused by this class
   */
  @Override
  public void endElement(String uri, String localName, String qName, boolean isEmpty)
  {
    if (error != null)
    {
      return;
    }

    try
    {
      super.endElement(uri, localName, qName, isEmpty);

      // Runs after the base class so it still sees the closed element's path.
      popPath();
    }
    catch (Exception e)
    {
      error = e;
    }
  }

  /**
   * Assigns the attributes of the current element to the matching columns.
   * 
   * @throws ApiException2
   */
  @Override
  protected void processAttributes()
      throws ApiException2
  {
    if (!pathReady)
    {
      return;
    }

    int attributeCount = attributes.getLength();
    String key;

    for (int j = 0; j < attributeCount; j++)
    {
      // Same indexing rule as element paths, but using the current element's own index, e.g.
      // "row/item[3]@id".
      if (indexStack.getCurrentIndex() > 0
          && elementName.length() > rowBuilder.getRootPath().length()
          && repeatedElements.containsKey(elementName.toString()))
      {
        // Apply index
        key = path.toString() + "[" + indexStack.getCurrentIndex() + "]@"
            + attributes.getLocalName(j);
      }
      else
      {
        key = path.toString() + "@"
            + attributes.getLocalName(j);
      }

      assignAttribute(key, attributes.getLocalName(j),
          attributes.getValue(j));
    }
  }

  /**
   * Called to try to assign anything found to the columns
   * 
   * @param aPath path passed on to the base class
   * @throws ApiException2
   */
  @Override
  protected void assignValue(String aPath)
      throws ApiException2
  {
    assignValue(aPath, false);
  }

  /**
   * Called to try to assign anything found to the columns
   * 
   * @param aPath path passed on to the base class
   * @param pendingsOnly
   *          when true, only the indexed key is assigned
   * @throws ApiException2
   */
  @Override
  protected void assignValue(String aPath, boolean pendingsOnly)
      throws ApiException2
  {
    String key = path.toString();

    // Alias lookup lets a path without "[0]" reach a column declared with "[0]".
    if (hasZeroIndexArray && nameAliases.containsKey(key))
    {
      key = nameAliases.get(key);
    }

    // The indexed key is tried in addition to the plain key, so one value can fill both columns.
    if (hasIndexedKeys)
    {
      // Apply index
      String bKey = key + "[" + indexStack.getCurrentIndex() + "]";
      if (columnMap.containsKey(bKey))
      {
        rowBuilder.assign(bKey, (String) columnMap.get(bKey),
            ((nullText) ? null
                : text.toString()));
      }
    }

    // In pendings-only mode only the indexed key is assigned; plain and automatic assignment are
    // skipped.
    if (pendingsOnly)
    {
      return;
    }

    if (hasArray && columnMap.containsKey(key))
    {
      rowBuilder.assign(key, (String) columnMap
          .get(key),
          ((nullText) ? null : text.toString()));

      // Keys containing an index are also handed to the base class so it can collect them as
      // pending values.
      if (key.indexOf("[") > 0)
      {
        super.assignValue(aPath, true);
      }
    }
    else if ((autoAssign) && rowBuilder.isActive())
    {
      rowBuilder.assign(key,
          ((nullText) ? null : text.toString()));
    }
    else if ((collectPending))
    {
      // Let the base class handle the value
      super.assignValue(aPath, true);
    }
  }

  /**
   * Assigns an attribute value to the column that matches its key.
   * 
   * @throws ApiException2
   */
  @Override
  protected void assignAttribute(String index, String property,
      String value)
      throws ApiException2
  {
    if (hasZeroIndexArray && nameAliases.containsKey(index))
    {
      index = nameAliases.get(index);
    }

    // Builds "path[index]@attr" from a key "path@attr"; a key without '@' would make substring
    // throw.
    if (hasIndexedKeys)
    {
      // Apply index
      String bKey = index.substring(0,
          index.lastIndexOf('@'))
          + "[" + indexStack.getCurrentIndex() + "]@" + property;

      if (columnMap.containsKey(bKey))
      {
        rowBuilder.assign(bKey, (String) columnMap.get(bKey),
            value);
      }
    }

    if (hasArray && columnMap.containsKey(index))
    {
      rowBuilder.assign(index, (String) columnMap
          .get(index), value);

      if (index.indexOf("[") > 0)
      {
        // The base class is given the element name and attribute, not the full path key.
        super.processAttribute(elementName.toString() + "@" + property,
            property, value, true);
      }
    }
    else if ((autoAssign) && rowBuilder.isActive())
    {
      rowBuilder.assign(index, value);
    }
    else if ((collectPending))
    {
      // Let the base class handle the attribute
      super.processAttribute(elementName.toString() + "@" + property,
          property, value, true);
    }
  }

  /**
   * Pushes a path onto the stack
   *
   * @param segment The path to push
   */
  private void pushPath(String segment)
  {
    // No bound check: more than 64 nested pushes overflow pathLengths.
    depth++;
    // Records where this segment starts so popPath can truncate back to it.
    pathLengths[depth] = path.length();

    path.append(segment);
  }

  /**
   * Removes a path from the stack
   */
  private void popPath()
  {
    // Underflow protection
    if (depth < 0) return;

    // Reset to the values from the previous depth
    path.setLength(pathLengths[depth]);

    // Decremented after truncation, since pathLengths[depth] belongs to the segment just removed.
    depth--;
  }
}
