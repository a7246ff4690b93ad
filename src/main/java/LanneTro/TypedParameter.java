package LanneTro;

import java.util.Vector;

/**
 * Named parameter with a list of key/value entries and a cursor, index, over them.
 */
public class TypedParameter extends AbstractSettings
{
  private Vector keys = new Vector();
  private Vector values = new Vector();
  private String mode;
  private int index;
  private String name;
  private String prefix;
  private String dataType;
  private String namespace;

  public TypedParameter()
  {
  }

  public TypedParameter(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    this.name = paramString1;
    this.prefix = paramString2;
    this.dataType = paramString3;
    this.namespace = paramString4;
    this.index = 0;
    // A missing data type defaults to XML Schema string.
    if (StringUtil3.isNullOrEmpty(this.dataType))
      this.dataType = "http://www.w3.org/2001/XMLSchema#string";
    this.mode = paramString5;
  }

  public String getNamespace()
  {
    return this.namespace;
  }

  public String getMode()
  {
    return this.mode;
  }

  public int count()
  {
    return this.keys.size();
  }

  public int getIndex()
  {
    return this.index;
  }

  public void setIndex(int paramInt)
  {
    this.index = paramInt;
  }

  /**
   * Reads at the cursor. It throws if index is not below count.
   */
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

  public String getPrefix()
  {
    return this.prefix;
  }

  public String getDataType()
  {
    return this.dataType;
  }

  @Override
  public Object clone()
  {
    TypedParameter localTypedParameter = new TypedParameter();
    localTypedParameter.prefix = this.prefix;
    localTypedParameter.dataType = this.dataType;
    localTypedParameter.name = this.name;
    localTypedParameter.namespace = this.namespace;
    // The entry lists are copied, so adding entries to the clone leaves the original unchanged.
    localTypedParameter.values = ((Vector)this.values.clone());
    localTypedParameter.keys = ((Vector)this.keys.clone());
    localTypedParameter.index = this.index;
    localTypedParameter.mode = this.mode;
    return localTypedParameter;
  }

  public void addEntry(String paramString1, String paramString2)
  {
    this.keys.add(paramString1);
    this.values.add(paramString2);
  }

  @Override
  public String toString()
  {
    return this.name;
  }
}
