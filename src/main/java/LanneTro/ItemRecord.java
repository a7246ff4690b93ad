package LanneTro;

/**
 * This class contains a single record along with the column information of the
 * record.
 */
public class ItemRecord
{
  /**
   * Highest index accepted; setIndex and setIndexed throw above it, while storeAt silently ignores
   * it.
   */
  private static final int MAX_INDEX = 4096;

  private java.util.HashMap indexMap;
  private java.util.Vector values;

  /**
   * Prefixes tried by lookupDirect when a name has no ':'.
   */
  private java.util.Vector namespaces;

  /**
   * Whether or not attribute lookups are case-sensitive.
   */
  private boolean caseSensitive;

  /**
   * Holds the indexes of null entries that were encountered in the values
   * array, so that they need not be searched for later.
   */
  java.util.Vector<Integer> nullIndexes = new java.util.Vector<Integer>();
  /**
   * Lets setValue skip searching nullIndexes when it is empty.
   */
  boolean hasNullIndexes = false;

  /**
   * Copies the index map entries and the values into a new record; the values themselves are
   * shared, namespaces and nullIndexes are not copied. Null gives null.
   */
  public static ItemRecord copyOf(ItemRecord r) throws FunctionException
  {
    if (r == null)
      return null;

    ItemRecord rec = new ItemRecord(r.isCaseSensitive());
    
    // copy the index map
    java.util.HashMap indexMap = rec.getIndexMap();
    
    java.util.Enumeration e = StringUtil.keysOf(r.indexMap);
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      indexMap.put(key, r.indexMap.get(key));
    }

    // copy the values array
    java.util.Vector values = rec.getValues();
    values.setSize(r.values.size());
    for (int i=0; i < r.values.size(); i++)
    {
      values.setElementAt(r.values.elementAt(i), i);
    }

    return rec;
  }

  /**
   * Merges this record's attributes with another record
   * 
   * @param otherRecord
   * @throws FunctionException
   */
  @SuppressWarnings("unchecked")
  public void mergeFrom(ItemRecord otherRecord) throws FunctionException
  {
    if (otherRecord == null)
      return;

    // Nothing to merge if the other record has no attributes.
    //
    if (otherRecord.indexMap == null || otherRecord.indexMap.size() <= 0)
      return;

    // With no attributes of our own, this record takes the other's index map, values and
    // namespaces as they are, so its indexes match the other's.
    if (this.indexMap == null || this.indexMap.size() <= 0)
    {
      // If we have no attributes, just copy the other record
      // (the objects will be the same)
      //
      
      if (this.indexMap == null)
        this.indexMap = new java.util.HashMap();
      else
        this.indexMap.clear();
      
      java.util.Enumeration e = StringUtil.keysOf(otherRecord.indexMap);
      while (e.hasMoreElements())
      {
        Object key = e.nextElement();
        Object found = otherRecord.indexMap.get(key);
        this.indexMap.put(key, found);
      }
      
      if (otherRecord.values != null)
      {
        if (this.values == null)
          this.values = new java.util.Vector();
        else
          this.values.clear();
        
        for (Object val: otherRecord.values)
          this.values.add(val);
      }
      
      if (otherRecord.namespaces != null)
      {
        if (this.namespaces == null)
          this.namespaces = new java.util.Vector();
        else
          this.namespaces.clear();

        for (Object val: otherRecord.namespaces)
          this.namespaces.add(val);
      }

      return;
    }
    
    // Collect the other record's attribute names by index, then set each of
    // them on this record with the other record's value at that index.
    // Names whose index lies beyond the array are set to null afterwards.
    
    int size = otherRecord.indexMap.size();
    if (otherRecord.values != null && otherRecord.values.size() > size)
      size = otherRecord.values.size();
    
    String oulArray[] = new String[size];
    
    java.util.Vector oursLargeOnes = null;
    java.util.Enumeration e = StringUtil.keysOf(otherRecord.indexMap);
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      if (key == null)
        continue;
      
      int idx = (Integer)otherRecord.indexMap.get(key);

      // A name whose index lies past both counts cannot have a value, so it is queued to be set to
      // null.
      if (idx < oulArray.length)
      {
        oulArray[idx]=key;
      }
      else
      {
        // keep track of original indexes above our maximum
        if (oursLargeOnes == null)
          oursLargeOnes = new java.util.Vector();
        oursLargeOnes.add(key);
      }
    }
    
    // count of the other record's values
    int ourValueVectorCount = 0;
    if (otherRecord.values != null)
      ourValueVectorCount = otherRecord.values.size();

    // Walking by index writes names in the other record's index order; a name with no value at its
    // index is set to null.
    for (int i=0; i<oulArray.length; i++)
    {
      if (oulArray[i] == null)
        continue;
      
      // replace my values with their values
      setObject(
          oulArray[i], 
          (i < ourValueVectorCount ?  otherRecord.values.elementAt(i) : null));
    }

    // Names with indexes above the maximum are set to null.
    if (oursLargeOnes != null)
    {
      for (int i=0; i<oursLargeOnes.size(); i++)
        setObject((String)oursLargeOnes.get(i), null);
    }
  }
  
  public ItemRecord()
  {
    // Case-insensitive by default, so names are normalized on write.
    caseSensitive = false;
    namespaces = new java.util.Vector();
    indexMap = new java.util.HashMap();
    values = new java.util.Vector();
  }

  public ItemRecord(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
    namespaces = new java.util.Vector();
    indexMap = new java.util.HashMap();
    values = new java.util.Vector();
  }

  public ItemRecord(boolean caseSensitive, 
                    java.util.HashMap indexMap, java.util.Vector values, java.util.Vector namespaces)
  {
    this.caseSensitive = caseSensitive;
    // The supplied collections are used as given, not copied.
    this.namespaces = namespaces;   
    this.indexMap = indexMap;
    this.values = values;
  }

  /**
   * @return true if attribute names should be looked up case-sensitively.
   */
  public boolean isCaseSensitive()
  {
    return this.caseSensitive;
  }

  /**
   * @param caseSensitive If true, attributes are looked up case-sensitively
   * @throws FunctionException if an attempt is made to set this attribute to false after attributes
   *         were already added.
   */
  public void setCaseSensitive(boolean caseSensitive) throws FunctionException
  {
    // Only the change to case-insensitive is refused once attributes exist, since names already
    // stored were not normalized; the change to case-sensitive is always allowed.
    if (! caseSensitive && this.indexMap.size() > 0 )
      throw new FunctionException("RSBItem",
                              "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");

    this.caseSensitive = caseSensitive;
  }

  /**
   * @return a HashMap that associates attribute names with an index into the values list
   */
  public java.util.HashMap getIndexMap()
  {
    return indexMap;
  }

  public void setIndexMap(java.util.HashMap indexMap)
  {
    this.indexMap = indexMap;
  }

  /**
   * Find the index of the specified attribute name.
   * @param name The name of an attribute to search for.  If the item was populated from source
   *             data the same case as the source data should be used when looking up attributes
   *             even if the ItemRecord is meant to be case-insensitive.
   * @return The index of the attribute in the values list, or -1 if the attribute is not found.
   */
  public int indexOf(String name)
  {
    // Exact-key lookup only: no normalization and no namespace prefixes, unlike findIndex.
    if (this.indexMap.containsKey(name))
    {
      return ((Integer)this.indexMap.get(name)).intValue();
    }

    return -1;
  }

  public java.util.Vector getValues()
  {
    return values;
  }

  public void setIndex(String name, int idx) throws FunctionException
  {
    if (idx < 0 || idx > MAX_INDEX)
      throw new FunctionException("rsb:item", "Invalid index " + idx);
    storeAt(name, idx);
  }

  @SuppressWarnings("unchecked")
  public void setIndexed(String value, int idx, int firstIndex) throws FunctionException
  {
    if (idx < 0 || idx > MAX_INDEX)
      throw new FunctionException("rsb:item", "Invalid index " + idx);
    // values.get throws if idx is at or past the end of values, even when idx is within MAX_INDEX.
    Object existing = values.get(idx);
    if (existing instanceof String)
    {
      // With firstIndex 0 the slot holds the new value itself, replacing the string; otherwise the
      // old string moves to slot 0 of a new Vector.
      if (firstIndex == 0)
      {
        storeAt(value, idx);
      }
      else
      {
        java.util.Vector lst = new java.util.Vector();
        lst.add((String)existing);
        // Null padding puts value at position firstIndex; e.g. an existing string and firstIndex 3
        // give [old, null, null, value].
        while (lst.size() < firstIndex)
          lst.add(null);
        lst.add(value);
        storeAt(lst, idx);
      }
      
    }
    else if (existing instanceof java.util.Vector)
    {
      java.util.Vector lst = (java.util.Vector)existing; 
      // An existing Vector longer than firstIndex gets the value appended at its end, not placed
      // at firstIndex.
      while (lst.size() < firstIndex)
        lst.add(null);
      lst.add(value);
      storeAt(lst, idx);
    }
    else
    {
      throw new FunctionException("rsb:item", "Unknown data type at index: "+ idx);
    }
    
  }

  public void storeAt(Object value, int idx)
  {
    // Out-of-range indexes are dropped without error.
    if (idx < 0 || idx > MAX_INDEX)
      return;
    // Grows values with nulls so idx is addressable; e.g. size 2 and idx 5 give size 6.
    if (values.size() < idx + 1)
      values.setSize(idx+1);
    values.setElementAt(value, idx);
  }

  public Object getValueByName(String name)
  {
    Object v = null;
    int idx = findIndex(name);
    v = getValue(idx);
    return v;
  }

  public Object getValue(int idx)
  {
    if (idx >= 0 && idx+1 <= values.size())
      return values.get(idx);

    return null;
  }

  /**
   * Retrieve a string value from an ItemRecord.
   *
   * @param itemIndex The index of the attribute.
   * @param firstIndex The index of the string in a vector as provided by rsb:first-index.
   * @return The specified string value, or null if it does not exist.
   */
  public String getStringValue(int itemIndex, int firstIndex)
  {
    String result = null;

    // A single String is returned only for firstIndex 0; any other type gives null.
    if (itemIndex >= 0 && itemIndex+1 <= values.size())
    {
      Object vv = values.get(itemIndex);
      if (vv instanceof String && firstIndex == 0)
      {
        result = (String)vv;
      }
      else if (vv instanceof java.util.Vector)
      {
        java.util.Vector lst = (java.util.Vector)vv;
        if (lst.size() > firstIndex)
          result = (String)lst.get(firstIndex);
      }
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  public java.util.Vector getValuesByName(String name)
  {
    Object v = null;
    java.util.Vector lst = null;
    v = getValueByName(name);
    // Wraps a single String in a new Vector but returns a stored Vector itself, so changes to the
    // result change the record. Null when absent or of another type.
    if (v instanceof String)
    {
      lst = new java.util.Vector();
      lst.add(v);
    }
    else if (v instanceof java.util.Vector)
    {
      lst = (java.util.Vector)v;
    }
    return lst;
  }

  public void setValues(java.util.Vector values)
  {
    this.values = values;
  }

  public java.util.Vector getNamespaces()
  {
    return namespaces;
  }

  public void setNamespaces(java.util.Vector namespaces)
  {
    this.namespaces = namespaces;
  }
  
  /**
   * Adds to hndleMap, with value "", each name whose prefix and rest both match d; dropIfDupe is
   * not used.
   */
  @SuppressWarnings("unchecked")
  public void collectMatching(AnnotationName d, java.util.HashMap hndleMap, boolean dropIfDupe)
  {
    java.util.Enumeration nme = StringUtil.keysOf(indexMap);
    while (nme.hasMoreElements())
    {
      int leftPos = 0;
      int rightPos = 0;
      String name = (String)nme.nextElement();

      // name space prefix to find, request ID to find
      String sp = "";
      String rqid = "";

      int idx = name.indexOf(':');
      // A ':' that follows an '@' does not separate a namespace prefix
      int ontapNsIdx = name.indexOf('@');
      // A ':' after '@' is treated as part of the name, not a namespace separator.
      if (idx != -1 && ontapNsIdx >= 0 && (idx > ontapNsIdx))
        idx = (-1);
 
      if (idx != -1)
      {
        sp = name.substring(0, idx);
        rqid = name.substring(idx+1);
      }
      else
      {
        rqid = name;
      }

      if (d.token != null)
      {
        // The namespace prefix is matched against the token as a pattern.
        if (WildcardMatcher2.matches(sp, d.token))
          leftPos=1;

      }
      else
      {
        // "" is a null namespace
        if (sp.equals(""))
          leftPos=1;

        // let asterisks match blank namespaces and any namespace
        if ("*".equals(d.requestId))
          leftPos = 1;
      }

      if (d.requestId != null)
      {
        // complete selects wildcard matching of the name part; otherwise the match must be exact.
        if (d.complete)
        {
          if (WildcardMatcher2.matches(rqid, d.requestId))
            rightPos=1;
        }
        else
        {
          if (d.requestId.equals(rqid))
            rightPos=1;
        }
      }

      // If all of those match, then we'll add it to our hashtable
      if (leftPos != 0 && rightPos != 0 && d.retryable == false)
        hndleMap.put(name,"");
    }
  }
  
  public int findIndex(String name)
  {
    return lookupIndex(name, false);
  }
  
  public int lookupIndex(String name, boolean alreadyNormalized)
  {
    // Empty map, null or empty name all give -1 without lookup.
    if (indexMap.size()<=0 || name==null || name.length() <= 0)
      return -1;
    
    int index = lookupDirect(name);

    if (index == -1)
    {
      // The normalized retry only happens for case-insensitive records when the caller has not
      // already normalized.
      if (! this.caseSensitive && ! alreadyNormalized)
      {
        String normalized = StringUtil.toUpperCase(name);
        if (!name.equals(normalized))
          index = lookupDirect(normalized);
      }
    }
    
    return index;
  }

  private int lookupDirect(String name)
  {
    Object found = indexMap.get(name);
    // Prefixes are tried only for names without ':', in namespaces order; the first hit wins.
    if (found == null && name.indexOf(':') == -1)
    {
      // We allow up to one namespace prefix in a name

      for (int i=0; i<namespaces.size(); i++)
      {
        String nms = (String)namespaces.elementAt(i);
        found = indexMap.get(nms + ":" + name);
        if (found != null)
          break;
      }
    }
    if (found == null) return -1;
    return ((Integer)found).intValue();
  }

  /**
   * firstIndex is passed as the slot and useFirstIndex is not used; the result is always true.
   */
  public boolean setValueAtFlagged(String attrName, String value, int firstIndex, boolean useFirstIndex) throws FunctionException
  {
    setValueAt(attrName, value, firstIndex);
    return true;
  }

  @SuppressWarnings("unchecked")
  public void setValue(String name, String value) throws FunctionException
  {
    // Names are normalized before lookup so one attribute has one key whatever its case.
    if (!this.caseSensitive)
      name = StringUtil.toUpperCase(name);
    
    int index = lookupIndex(name, !this.caseSensitive);

    if (index == -1)
    {
      // The field has not yet been written: add it and save its index.
      int newindex = Math.max(indexMap.size(), values.size());
      indexMap.put(name, newindex);
      storeAt(value, newindex);

      // Keep track of all indexes where the value is null.
      if (value == null)
      {
        nullIndexes.add(newindex);
        hasNullIndexes = true;
      }

    }
    else
    {
      // We have an index for this field already.

      // See if we have a current value
      Object curValue = null;

      if ( values.size() > index )
        curValue = values.get(index);

      if (curValue == null)
      {
        // A null value recorded in the index cache means a prior occurrence.
        int sindex = (hasNullIndexes ? nullIndexes.indexOf(index) : -1);

        if (sindex < 0)
        {
          // No prior occurrence: store the value.
          storeAt(value, index);

          if (value == null)
          {
            nullIndexes.add(index);
            hasNullIndexes = true;
          }
        }
        else
        {
          //  There was a prior occurrence
          java.util.Vector lst = new java.util.Vector();
          lst.add(null);
          lst.add(value);
          storeAt(lst, index);

          // forget this entry in our cache
          nullIndexes.remove(sindex);
          if (nullIndexes.size()==0)
            hasNullIndexes = false;
        }
      }
      else
      {      
        // We have a current value: collect the values in a Vector.
        java.util.Vector lst;
        // Repeated writes collect every value in order: "a" then "b" gives ["a", "b"].
        if (curValue instanceof String )
        {
          // Promote the current value to a Vector and add the new value.
          lst = new java.util.Vector();
          lst.add(curValue);
          lst.add(value);
          storeAt(lst, index);
        }
        else if (curValue instanceof java.util.Vector)
        {
          // We are adding a new instance to an existing item, just store it.
          lst = (java.util.Vector)curValue;
          lst.add(value);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void setValueAt(String name,String value,int diffIndex)
  {
    // -1 overwrites the whole value; 0 writes a single value unless one is already a Vector;
    // greater values write that slot of a Vector.
    if (diffIndex == -1)
    {
      this.setObject(name, value);
    }
    else
    {
      int colIndex = findIndex(name);

      java.util.Vector lst;
      Object curValue = null;

      if (colIndex == -1 && diffIndex == 0)
      {
        // We differ, but this is a primary column we haven't referenced yet. 
        setObject(name, value);
      }
      else
      {
        if (colIndex != -1 && values.size() > colIndex)
          curValue = values.get(colIndex);
      }

      if (! (curValue instanceof java.util.Vector) && diffIndex <= 0)
      {
        // Not yet a Vector and no later slot requested: store a single value.
        this.setObject(name, value);
      }
      else
      {

        java.util.Vector ks = null;

        if (!(curValue instanceof java.util.Vector))
        {
          // Promote the current value into a Vector.
          
          lst = new java.util.Vector();
          lst.add(curValue);
          
          // Promotion puts the old value at slot 0 and pads with nulls so value lands at
          // diffIndex; e.g. "x" with diffIndex 2 gives ["x", null, value].
          while (lst.size() < diffIndex)
              lst.add(null);
          
          lst.add(value);
          
          // Store the Vector in place of the existing single value
          this.setObject(name, lst);
          
        }
        else
        {
          // The field is already stored as a Vector; fill the slot.
          
          lst = (java.util.Vector)curValue;
          
          // Unlike setIndexed, this places the value at diffIndex, replacing what was there.
          while (lst.size() <= diffIndex)
              lst.add(null);
          
          lst.set(diffIndex, value);
        }
      }
    }
  }

  /** Add an arbitrary Object to the map as an item - if the item already exists, it will be
  * overwritten.
  * 
  * @param   name          The name of the item to insert
  * @param   value           The value to insert
  */ 
  public void setObject(String name, Object value)
  {
    if (!this.caseSensitive)
      name = StringUtil.toUpperCase(name);
    // Reuses the existing index if found, else appends past both the index map size and the values.
    int index = findIndex(name);
    if (index == -1)
    {
      index = Math.max(indexMap.size(), values.size());
      indexMap.put(name, index);
    }
    storeAt(value, index);
  }
  
  @SuppressWarnings("unchecked")
  public void removeKeys(java.util.Vector keys) throws FunctionException
  {
    int index = -1;
    // A null key list discards all values but keeps the index map, so names still resolve to empty
    // slots.
    if (keys == null)
    {
      values = new java.util.Vector();
      return;
    }
    for (int i=0; i<keys.size(); i++)
    {
      String key = null;
      
      if (this.caseSensitive)
        key = (String)keys.elementAt(i);
      else
        key = StringUtil.toUpperCase((String)keys.elementAt(i));
      
      index = lookupIndex(key, !this.caseSensitive);
      if (index != -1)
      {
        // The map key removed is the normalized name; a name found only through a namespace prefix
        // or the normalized retry keeps its map entry, while its value is still cleared.
        indexMap.remove(key);
        // The slot is nulled, not removed, so other indexes stay valid.
        if (values.size() > index)
          values.setElementAt(null,index);
      }
    }

  }
  
  /**
   * Keeps only the attributes named in the list; a null list keeps all.
   */
  @SuppressWarnings("unchecked")
  public void setItems(java.util.Vector names) throws FunctionException
  {
    if (names == null)
      return;
    java.util.Vector keep = new java.util.Vector();
    for (int i=0; i<names.size(); i++)
      keep.add(this.caseSensitive ? names.elementAt(i) : StringUtil.toUpperCase((String)names.elementAt(i)));
    java.util.Vector drop = new java.util.Vector();
    java.util.Enumeration e = StringUtil.keysOf(indexMap);
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (!keep.contains(key))
        drop.add(key);
    }
    removeKeys(drop);
  }

  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    for (int i=0; i<values.size(); i++)
    {
      Object s = values.elementAt(i);
      b.append("[").append(i).append("]").append("=");
      b.append(s);
      b.append("\r\n");
    }
    return b.toString();
  }
}
