/*
 * Holds a prefix and a text string, both empty by default. The text grows through space-separated
 * appends, and the prefix can be checked ignoring case.
 */
package GardeZa;

public class PrefixedText extends MimeBodyBase {

  private String prefix = "";
  private String text = "";
  
  // Constructors...
  public PrefixedText() {
    this("", "");
  }
  
  public PrefixedText(String prefix, String text) {
    this.prefix = prefix;
    this.text = text;
  }
  
  
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }
  public String getPrefix() {
    return prefix;
  }
  public void setText(String text) {
    this.text = text;
  }
  public String getText() {
    return text;
  }

  /**
   * A separating space is added only when text is already non-empty, so appending "b" to "a" gives
   * "a b", and appending to "" gives just "b".
   */
  public void appendText(String prefixText) {
    if(text.length() > 0) {
      text += " ";
    }
    text += prefixText;
  }
  
  public boolean hasPrefix(String prefixUpper) {
    return prefixUpper.equalsIgnoreCase(prefix);
  }
}
