/*
 * Mutable pair of a name and a value string, both public fields.
 */
package GardeZa;

class StringPair
{
  public String name;
  public String value;

  public StringPair()
  {
  }

  public StringPair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
};
