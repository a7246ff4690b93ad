/*
 * Presents an ODataAnnotations item through the SettingsStore2 interface. Every method that
 * changes the item first checks the writable flag and throws ReadOnlyItemException when it is
 * false. putProperty, putValues, addProperty and setPropertyAt prepend the prefix and ":" to any
 * name that has no colon. Most reads pass the useIndex flag on to the item. The item is either
 * hash based, holding a key index map plus a value list, or not, and copyFrom and setPropertyAt
 * take a different path for each kind.
 */
package LanneTro;

import java.util.HashMap;
import java.util.Vector;

public class ItemView implements SettingsStore2 {
  private ODataAnnotations item;
  /**
   * Defaults to false, so a view made with the one-argument constructor rejects every write.
   */
  private boolean writable = false;
  /**
   * While this is null, names are written unchanged; setPrefix ignores null, so once a prefix is
   * set it cannot be cleared through setPrefix.
   */
  private String prefix = null;
  private boolean useIndex = true;

  public ItemView(ODataAnnotations item) {
    this.item = item;
  }

  public ItemView(ODataAnnotations item, boolean writable) {
    this.item = item;
    this.writable = writable;
  }

  public void setUseIndex(boolean useIndex) {
    this.useIndex = useIndex;
  }
  @Override
  public void putProperty(String name, String value) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    } else {
      // With prefix "ns", the name "title" becomes "ns:title", while "a:title" already has a colon
      // and is left as it is.
      if (prefix != null && name.indexOf(':') == -1) {
        name = prefix + ":" + name;
      }
      item.putValue(name,  value);
    }
  }

  @Override
  public void putValues(String name, Vector value_list) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    } else {
      if (prefix != null && name.indexOf(":") == -1) {
        name = prefix + ":" + name;
      }
      item.setValues(name, value_list);
    }
  }

  public void removeAll() throws FunctionException {
    removeProperty(null);
  }

  @Override
  public void removeProperty(String name) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    }
    
    item.remove(name);
  }

  @Override
  public void copyFrom(MetadataRow srcItem) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    }
    
    // The source item is reached through getItem, so only another ItemView can be copied from.
    if (!(srcItem instanceof ItemView)) {
      throw new FunctionException("rsb:item", "The item specified to copy the values from is not a Corvane item.");
    }
    
    ODataAnnotations src_item = ((ItemView) srcItem).getItem();
    // The XOR is true when exactly one of the two items is hash based, so copying is allowed only
    // between items of the same kind.
    if (src_item.isHashBased() ^ item.isHashBased()) {
      throw new FunctionException("rsb:item", "You can only copy from similar items.");
    }
      
    if (src_item.isHashBased()) {
      item.setKeyIndexMap(src_item.getKeyIndexMap());
      item.setValueList(src_item.getValueList());
      Vector<ODataAnnotations> new_list = item.getChildList();
      Vector<ODataAnnotations> src_list = src_item.getChildList();
      // This is skipped when both items share one child list: adding to the list being read would
      // raise src_list.size() on every pass, and the loop would never end.
      if (new_list != src_list) {
        for (int i = 0; i < src_list.size(); i++) {
          new_list.add(src_list.elementAt(i));
        }
      }
    } else {
      item.mergeFrom(src_item, true);
    }
  }

  @Override
  public int indexOf(String name) throws FunctionException {
    return item.getCount(name);
  }

  @Override
  public String getStringProperty(String name) throws FunctionException {
    return item.getValue(name, useIndex);
  }

  @Override
  public String getPropertyIndexed(String name, int idx) throws FunctionException {
    // idx is zero-based here, while the item counts positions from one, so idx 0 asks for value 1.
    return item.getValueAt(name, useIndex, idx + 1);
  }

  @Override
  public String getNameAt(int idx) throws FunctionException {
    return item.getNameAt(idx);
  }

  @Override
  public String getValueAt(int nameIdx, int valueIdx) throws FunctionException {
    return item.getValueIndexed(nameIdx, valueIdx);
  }

  @Override
  public int getIntProperty(String name) throws FunctionException {
    // Returns the number of values stored under the name, not a parsed number; toString uses this
    // count to walk the values.
    return item.countValues(name, useIndex);
  }

  @Override
  public int lengthAt(int idx) throws FunctionException {
    return item.getSizeAt(idx);
  }

  public ODataAnnotations getItem() {
    return item;
  }

  /**
   * Whether the item keeps its fields in a name map (hashtable based), whose index map then
   * gives every field name.
   */
  public boolean hasFieldMap() {
    return item.isHashBased();
  }

  public HashMap getFieldMap() throws FunctionException {
    return item.getKeyIndexMap();
  }

  public boolean hasColumnMap() { return hasFieldMap(); }

  public HashMap getColumnMap() throws FunctionException { return getFieldMap(); }

  /**
   * The values of the item in field order; the field map gives the position of each name.
   */
  public Vector getValues() {
    return item.getValues();
  }

  @Override
  public String getProperty(String name) {
    // Unlike getStringProperty, this always passes true and ignores useIndex.
    return item.lookupFirstValue(name, true);
  }

  public boolean isWritable() {
    return writable;
  }

  @Override
  public String[] getPropertyNames() {
    return getValues(null);
  }

  @Override
  public String[] getValues(String name) {
    Vector<String> valueList = item.getNames(name, useIndex);
    String[] valueArray = new String[valueList.size()];
    for (int i=0; i<valueList.size(); i++) {
      valueArray[i] = valueList.elementAt(i);
    }
    return valueArray;
  }

  @Override
  public void addProperty(String name, String value) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    } else {
      if (prefix != null && name.indexOf(':') == -1) {
        name = prefix + ":" + name;
      }
      item.addAttribute(name, value);
    }
  }

  @Override
  public void setPropertyAt(String name, String value, int idx) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    } else {
      if (prefix != null && name.indexOf(':') == -1) {
        name = prefix + ":" + name;
      }
      if (item.isHashBased()) {
        item.setValueAt(name, value, idx);
      } else {
        // A non-hash item stores the value under a "name#n" key with n counted from one, so idx 2
        // on "tag" writes "tag#3".
        item.putValue(name + "#" + (idx+1), value);
      }
    }
  }

  @Override
  public void setPropertyByIndex(int nameIdx, String value) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    }
    
    item.setValueByIndex(nameIdx, value);
  }

  @Override
  public void setPropertyByIndexAt(int nameIdx, String value, int valueIdx) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    }
    
    item.setValueIndexed(nameIdx, value, valueIdx);
  }

  public void setPrefix(String prefix) {
    if (prefix != null) {
      this.prefix = prefix;
    }
  }

  public void setItem(ODataAnnotations item) {
    this.item = item;
  }

  @Override
  public void setProperty(String name, String value) throws FunctionException {
    if (!writable) {
      throw new ReadOnlyItemException();
    }

    // Unlike putProperty, this applies no prefix to the name.
    item.setValue(name, value);
  }

  public void setWritable(boolean writable) {
    this.writable = writable;
  }

  @Override
  public String toString() {
    // Builds an HTML table of the property names and values
    String html = "<table>";
    
    String[] names = getPropertyNames();
    for (int i = 0; i < names.length; i++) {
      try {
	      // The "#n" suffix is added only when a name has more than one value, so "tag" with two
	      // values produces the rows "tag#1" and "tag#2".
	      int count = getIntProperty(names[i]);
	      for (int j = 0; j < count; j++) {
	        String name = names[i];
	        if(count > 1)
	          name +=  "#" + (j + 1);
	        String value = getPropertyIndexed(names[i], j);
	        
	        html +=  "<tr>";
	        html += "<td>" + name + "</td>";
	        html += "<td>" + value + "</td>";
	        html += "</tr>";
	      }
      }
      catch (Exception e) {
				// If reading a name throws, that name is skipped and the remaining names are still
				// rendered.
				continue;
			}
    }
    return html += "</table>";
  }

  @Override
  public void setDirty(boolean dirty) {
    // The dirty flag is written through setVectorBased and read back in isDirty through
    // isHashBased.
    item.setVectorBased(dirty);
  }

  @Override
  public boolean isDirty() {
    return item.isHashBased();
  }

  @Override
  public HashMap toMap() throws FunctionException {
    // toMap and fromMap exchange the item's key index map, while toVector and fromVector exchange
    // its value list.
    return item.getKeyIndexMap();
  }

  @Override
  public void fromMap(HashMap map) throws FunctionException {
    item.setKeyIndexMap(map);
  }

  @Override
  public Vector toVector() throws FunctionException {
    return item.getValueList();
  }

  @Override
  public void fromVector(Vector vector) throws FunctionException {
    item.setValueList(vector);
  }
}
