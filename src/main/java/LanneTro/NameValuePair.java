package LanneTro;

/**
 * Immutable name and value pair.
 */
class NameValuePair
{
  public final String name;
  public final String value;

  public NameValuePair(String paramString1, String paramString2)
  {
    this.name = paramString1;
    this.value = paramString2;
  }
}
