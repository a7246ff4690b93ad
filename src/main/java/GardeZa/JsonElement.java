/*
 * Abstract JSON tree node that stores a node type, a name, a raw value string with its value type,
 * an owner and a vector of children of type T. Every constructor chains to the five-argument one,
 * and the shorter ones pass typeBoolean as the value type. The type and value-type setters check
 * their ranges during construction, so invalid input throws ApiException2 before the object
 * exists. toJson renders only this node's own value, not its children.
 */
package GardeZa;

import java.util.Vector;

public abstract class JsonElement<T>
{
  public static int typeObject     = JsonTypes.typeObject;
  public static int typeArray      = JsonTypes.typeArray;
  public static int typeString     = JsonTypes.typeString;
  public static int typeNumber     = JsonTypes.typeNumber;
  public static int typeBoolean    = JsonTypes.typeBoolean;
  public static int valueString    = JsonTypes.valueString;
  public static int valueNumber    = JsonTypes.valueNumber;
  public static int valueBoolean   = JsonTypes.valueBoolean;
  public static int valueNull      = JsonTypes.valueNull;
  public static int valueCount     = JsonTypes.valueCount;

  private int      type;
  private String    name;
  private String    value;
  private int      valueType;
  private Vector<T> children;
  private T         owner;

  public JsonElement() throws ApiException2
  {
    this(typeObject, null, null, typeBoolean);
  }

  public JsonElement(int type) throws ApiException2
  {
    this(type, null, null, typeBoolean);
  }

  public JsonElement(int type, String name) throws ApiException2
  {
    this(type, name, null, typeBoolean);
  }

  public JsonElement(int type, String name, String value) throws ApiException2
  {
    this(type, name, value, typeBoolean);
  }

  public JsonElement(int type, String name, String value, int valueType) throws ApiException2
  {
    this(type, name, value, valueType, null);
  }

  /**
   * Each supplied child is passed through the subclass's convert before it is stored, so the
   * caller's vector is never held directly; null children produce an empty list.
   */
  public JsonElement(int type, String name, String value, int valueType, Vector<T> children) throws ApiException2
  {
    setType(type);
    setName(name);
    setRawValue(value);
    setValueType(valueType);
    this.children = new Vector<T>();
    if (children != null)
    {
      for (int i = 0; i < children.size(); i++)
      {
        this.children.add(convert(children.get(i)));
      }
    }
  }

  public abstract T convert(T convert) throws ApiException2;

  /**
   * Returns the live vector, so addChild, removeChild and any edits a caller makes change this
   * node's children directly; none of them set the child's owner.
   */
  public Vector<T> getChildren()
  {
    return children;
  }

  public T getChild(int idx)
  {
    return (children.get(idx));
  }

  public void addChild(T child) throws ApiException2
  {
    getChildren().add(child);
  }

  public void clearChildren() throws ApiException2
  {
    getChildren().clear();
  }

  public void removeChild(int idx) throws ApiException2
  {
    getChildren().remove(idx);
  }

  public void setOwner(T owner) throws ApiException2
  {
    this.owner = owner;
  }

  public T getOwner()
  {
    return owner;
  }

  public int getType()
  {
    return type;
  }

  /**
   * Accepts 0 up to but not including typeNumber, which is a narrower range than the one
   * setValueType checks against valueCount.
   */
  public void setType(int type) throws ApiException2
  {
    if (type < 0 || type >= typeNumber)
    {
      throw new ApiException2("JsonElement Error", "Invalid JsonElement node type.");
    }
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  /**
   * A null name and an empty name are both stored as "", so getName never returns null.
   */
  public void setName(String name) throws ApiException2
  {
    if (StringUtil.isNullOrEmpty(name))
    {
      this.name = "";
    }
    else
    {
      this.name = name;
    }
  }

  public String getRawValue()
  {
    return value;
  }

  /**
   * A null value or valueNull gives "null", and a non-empty string value is quoted. An empty value
   * gives "\"\"" when it is a string or the node is an object. Anything else, such as a
   * valueNumber "42", is returned unquoted as 42.
   */
  public String toJson()
  {
    if (valueType == valueNull || value == null)
    {
      return "null";
    }
    if (valueType == valueString && !StringUtil.isNullOrEmpty(value))
    {
      return StringUtil.quote(value);
    }
    else if ((valueType == valueString || type == typeObject) && "".equals(value))
    {
      return "\"\"";
    }
    return value;
  }

  public void setRawValue(String value)
  {
    this.value = value;
  }

  public int getValueType()
  {
    return valueType;
  }

  public void setValueType(int valueType) throws ApiException2
  {
    if (valueType < 0 || valueType >= valueCount)
    {
      throw new ApiException2("JsonElement Error","Invalid JsonElement value type.");
    }
    this.valueType = valueType;
  }
}
