/*
 * Holds a name string and its value string in final fields.
 */
package LanneTro;

class NameValuePair
{
  public final String name;
  public final String value;

  public NameValuePair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
}
