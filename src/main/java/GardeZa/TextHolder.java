/*
 * Holds a single string value, "" by default, and its clone is whatever ConfigBase's clone
 * returns.
 */
package GardeZa;

public class TextHolder extends ConfigBase {
  private String text;

  public TextHolder(String value) {
    text = value;
  }

  public TextHolder() {
    text = "";
  }

  public String getValue() {
    return text;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
