/*
 * Holds a named, typed value with its issuer and original issuer, plus parallel lists of keys and
 * values read through a cursor index. addEntry appends to both lists together, so position i pairs
 * key i with value i. currentKey and currentValue read the pair at the index set by setIndex.
 */
package LanneTro;

import java.util.Vector;

public class TypedParameter extends AbstractSettings
{
  /**
   * keys and values grow only together, through addEntry, so they keep the same length.
   */
  private Vector keys = new Vector();
  private Vector values = new Vector();
  private String originalIssuer;
  /**
   * Cursor into keys and values with no range check; an index at or beyond count() makes
   * currentKey and currentValue throw.
   */
  private int index;
  private String name;
  private String value;
  private String dataType;
  private String issuer;

  /**
   * Leaves the scalar fields null or zero, with no default data type; clone starts from this form.
   */
  public TypedParameter()
  {
  }

  public TypedParameter(String name, String value, String dataType, String issuer, String originalIssuer)
  {
    this.name = name;
    this.value = value;
    this.dataType = dataType;
    this.issuer = issuer;
    this.index = 0;
    // A null or empty data type falls back to the XML Schema string type URI.
    if (StringUtil3.isNullOrEmpty(this.dataType))
      this.dataType = "http://www.w3.org/2001/XMLSchema#string";
    this.originalIssuer = originalIssuer;
  }

  public String getIssuer()
  {
    return this.issuer;
  }

  public String getOriginalIssuer()
  {
    return this.originalIssuer;
  }

  public int count()
  {
    return this.keys.size();
  }

  public int getIndex()
  {
    return this.index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public String currentKey()
  {
    return (String)this.keys.elementAt(this.index);
  }

  public String currentValue()
  {
    return (String)this.values.elementAt(this.index);
  }

  public String getName()
  {
    return this.name;
  }

  public String getValue()
  {
    return this.value;
  }

  public String getDataType()
  {
    return this.dataType;
  }

  @Override
  public Object clone()
  {
    TypedParameter copy = new TypedParameter();
    copy.value = this.value;
    copy.dataType = this.dataType;
    copy.name = this.name;
    copy.issuer = this.issuer;
    // The lists are cloned, so entries added to the copy do not reach the original, though the
    // strings in them are shared.
    copy.values = ((Vector)this.values.clone());
    copy.keys = ((Vector)this.keys.clone());
    copy.index = this.index;
    copy.originalIssuer = this.originalIssuer;
    return copy;
  }

  public void addEntry(String key, String value)
  {
    this.keys.add(key);
    this.values.add(value);
  }

  @Override
  public String toString()
  {
    // The name alone serves as the string form.
    return this.name;
  }
}
