/*
 * Holds a mutable name and value, both empty by default, with helpers that build the value word by
 * word and match the name ignoring case.
 */
package LanneTro;

public class NamedValue extends CertificateBase {
  private String name = "";
  private String value = "";

  public NamedValue() {
    this("", "");
  }

  public NamedValue(String aName, String aValue) {
    name = aName;
    value = aValue;
  }

  public void setName(String aName) {
    name = aName;
  }

  public String getName() {
    return name;
  }
  
  public void setValue(String aValue) {
    value = aValue;
  }
  
  public String getValue() {
    return value;
  }
  
  public void appendWord(String word) {
    if (value.length() > 0) {
      value += " ";
    }
    value += word;
  }

  /**
   * With isSpace false the words join directly, so "ab" plus "c" gives "abc"; no space ever goes
   * before the first word.
   */
  public void appendWordOptionalSpace(String word, boolean isSpace) {
    if ((value.length() > 0) && isSpace) {
        value += " ";    
    }
    value += word;
  }

  public boolean equalsNameIgnoreCase(String anotherName) {
    return (anotherName.equalsIgnoreCase(name));
  }
}
