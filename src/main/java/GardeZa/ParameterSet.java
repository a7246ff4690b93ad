package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/** Holds a name, a value and a table of properties.
  *
  * <p>Property names are stored in upper case, so that looking
  * up a property is case-insensitive.
  */
public final class ParameterSet
{
  public final String name;
  public final String value;
  public final Hashtable properties;

  public ParameterSet(String name, String value, Hashtable properties)
  {
    this.name = name;
    this.value = value;
    // Always a fresh table, so later changes to the caller's table are not seen here.
    this.properties = new Hashtable();

    // Uppercase the names of all properties in the table.
    if (properties != null)
    {
      Enumeration keyList = properties.keys();
      while (keyList.hasMoreElements() == true)
      {
        // Throws ClassCastException if any key is not a String.
        final String sKey = (String)keyList.nextElement();
        this.properties.put(sKey.toUpperCase(), properties.get(sKey));
      }
    }
  }

  /** Returns the name. */
  public String getName()
  {
    return name;
  }
  /** Returns the text value. */
  public String getValue()
  {
    return value;
  }

  /** As a schema: the name is its catalog. */
  public String getCatalog() { return getName(); }

  /** As a schema: the value is its schema name. */
  public String getSchema() { return getValue(); }

  public Hashtable getDescription() { return getPropertiesUpper(); }

  /** Returns a copy of the properties, with upper-case names. */
  public Hashtable getPropertiesUpper()
  {
    // The keys are already upper case, so this is a plain copy of the table.
    Hashtable upperProps = new Hashtable();

    Enumeration names = this.properties.keys();
    for (; names.hasMoreElements() == true; )
    {
      String key = (String)names.nextElement();
      upperProps.put(key.toUpperCase(), this.properties.get(key));
    }

    return upperProps;
  }

  /** Return the text value of a specified property. */
  public String getProperty(String key)
  {
    // properties is never null after construction, so only a null key returns null here.
    if (properties == null || key == null)
      return null;

    key = key.toUpperCase();
    // Values are cast to String and throw ClassCastException if the stored value is something
    // else.
    if (properties.containsKey(key) == true)
      return (String)properties.get(key);

    return null;
  }

  /** Return the names of all the properties on this parameter. */
  public String[] propertyNames() {
    List names = new ArrayList();
    if (properties != null)
    {
      Enumeration propertyNames = properties.keys();
      for (; propertyNames.hasMoreElements() == true; )
        names.add(propertyNames.nextElement());
    }
    // Names come back in upper case and in no defined order.
    return (String[])names.toArray(new String[names.size()]);
  }

  @Override
  public ParameterSet clone()
  {
    // The constructor copies the table again, so the copy holds its own table; the values
    // themselves are shared.
    ParameterSet copy = new ParameterSet(name, value, properties);
    return copy;
  }
}
