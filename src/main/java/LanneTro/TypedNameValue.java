package LanneTro;

/**
 * Represents a typed name/value pair.
 */
public class TypedNameValue extends AbstractSettings {

  /**
   * Stores the name.
   */
  private TextBuilder name = new TextBuilder();

  /**
   * Stores the value.
   */
  private TextBuilder value = new TextBuilder();

  /**
   * Stores the type.
   */
  private int type;

  /**
   * Create a simple name/value
   */
  public TypedNameValue() {
    this.type = 2;
  }

  /**
   * Creates a name/value with the default type.
   *
   * @param n the name
   * @param v the value.
   */
  public TypedNameValue(String n, String v) {
    this.name.setText(n);
    this.value.setText(v);
    this.type = 2;
  }

  /**
   * Creates the TypedNameValue.
   *
   * @param n the name
   * @param v the value.
   * @param t the type.
   */
  public TypedNameValue(String n, String v, int t) {
    this.name.setText(n);
    this.value.setText(v);
    this.type = t;
  }

  /**
   * Return the name.
   *
   * @return the name.
   */
  public String getName() {
    return this.name.getText();
  }

  /**
   * Set the name.
   *
   * @param n name.
   */
  public void setName(String n) {
    this.name.setText(n);
  }

  /**
   * Return the value.
   *
   * @return the value.
   */
  public String getValue() {
    return this.value.getText();
  }

  /**
   * Sets the value.
   *
   * @param n value.
   */
  public void setValue(String n) {
    this.value.setText(n);
  }

  /**
   * Return the type.
   *
   * @return the type.
   */
  public int getType() {
    return this.type;
  }

  /**
   * Set the type.
   *
   * @param t type.
   */
  public void setType(int t) {
    this.type = t;
  }

  /**
   * Clone the thing.
   *
   * @return a clone.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy gets builders of its own, so setting one does not change the other.
    TypedNameValue tnv = (TypedNameValue) super.clone();
    tnv.name = new TextBuilder();
    tnv.name.setText(getName());
    tnv.value = new TextBuilder();
    tnv.value.setText(getValue());
    return tnv;
  }

  /**
   * equal to an object.
   *
   * @param o An object to compare to the target object.
   *
   * @return equal?
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof TypedNameValue) {
      TypedNameValue from = (TypedNameValue) o;
      // Equal means same name, same value and same type; hashCode hashes the same three.
      return from.name.contentEquals(this.name.content()) &&
          from.value.contentEquals(this.value.content()) &&
          from.type == this.type;
    }
    // Objects of other types fall back to the parent's equality.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(getName(), getValue(), type);
  }
}
