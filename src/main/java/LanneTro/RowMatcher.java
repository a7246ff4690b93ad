/*
 * Tracks the element currently being read and counts how many elements have been set and how many
 * of those match a name pattern. matches uses these counts to test a PathFilterParser's path,
 * position and filter against that element. setCurrent has to be called for each element in order
 * before matches is asked about it, and reset clears all counts.
 */
package LanneTro;

class RowMatcher {
  private Element previousItem;
  private Element currentItem;
  private int itemCount;
  private TextBuilder fieldPath = new TextBuilder();
  private int pathMatchCount;
  private int itemIndex;  
  
  public RowMatcher() {
    reset();
  }
  
  public void reset() {
    fieldPath.clear();
    itemCount = 0;
    pathMatchCount = 0;
    itemIndex = -1;
    previousItem = null;
    currentItem = null;
  }
  
  public int getIndex() {
    return itemIndex;
  }
  
  public Element getPrevious() {
    return previousItem;
  }
  
  public Element getCurrent() {
    return currentItem;
  }
  
  public void setIndex(int index) {
    itemIndex = index;
  }
  
  public void setPrevious(Element value) {
    previousItem = value;
  }
  
  public void setPattern(String value) {
    fieldPath.set(value);
  }
  
  public void setCurrent(Element value) {
    currentItem = value;
    ++itemCount;
    if (fieldPath.length() > 0  && matchesName(value, fieldPath.getText())) 
      ++pathMatchCount;
  }
  
  /**
   * Counts are 1-based because setCurrent increments before any check. After the third setCurrent,
   * itemCount is 3, so an indexed parser without a path matches only when its index is 3. With a
   * path, the count of name matches is compared instead.
   */
  public boolean matches(Element item, PathFilterParser parser ) {
    if (currentItem != item)
      return false;
    if (parser.hasPath() && ! matchesName(item, parser.getPath()))
      return false;
    if (parser.isIndexed()) {
      if (! parser.hasPath()) {
        if (itemCount != parser.getIndex())
          return false;
      } 
      else if (pathMatchCount != parser.getIndex())
        return false;
    }
    if (parser.hasFilter() && ! parser.matches(item))
      return false;
    return true;
  }

  private boolean matchesName(Element tag2, String path) {
    TextBuilder builder = new TextBuilder();
    builder.set(path);
    
    if (builder.equals(tag2.getName()))
      return true;
    
    TextBuilder nameBuilder = new TextBuilder();
    nameBuilder.append(tag2.getName());    
    
    // the name may also end with ":" followed by the path
    TextBuilder builder2 = new TextBuilder();
    builder2.append(":");
    builder2.append(builder.getText());
    // The strict length check stops a name of just ":row" from matching "row", while "ns:row" does
    // match.
    if (builder2.length() < nameBuilder.length() && nameBuilder.endsWith(builder2.getText()))
      return true;
    return false;
  }
}
