/*
 * Holds one named string property with an optional Edm type string, tracks on its own whether the
 * property counts as null, and derives a small integer type code from the Edm type.
 */
package LanneTro;

/**
 * Represents an OData property.
*/
public class ODataProperty extends DerFieldB {

  private String label;
  private String name;
  private String value;
  private String key;
  private boolean isNullFlag;
  private String edmType;

  public ODataProperty() {
    super();
  }

  public ODataProperty(String name, String value) {
    super();

    setName(name);
    setValue(value);
  }

  public ODataProperty(String name, String value, String edmType) {
    super();

    setName(name);
    setValue(value);
    setEdmType(edmType);
  }

  /**
   * The property label.
  */
  public String getLabel() {
    return label;
  }
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * The property name.
  */
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  /**
   * The property value.
  */
  public String getValue() {
    return value;
  }
  public void setValue(String value) {
    this.value = value;
    // Null and empty strings both mark the property null; e.g. setValue("") makes isNull() return
    // true.
    isNullFlag = StringUtil.isNullOrEmpty(value);
  }

  /**
   * The property key.
  */
  public String getKey() {
    return key;
  }
  /**
   * Package-private, so only code in this package can assign the key.
   */
  void setKey(String key) {
    this.key = key;
  }

  /**
   * True if the property is null.
  */
  public boolean isNull() {
    return isNullFlag;
  }
  public void setNull(boolean isNull) {
    isNullFlag = isNull;
    // Forcing null also blanks the value, while setNull(false) leaves the value as it was.
    if (isNull) {
      value = "";
    }
  }

  /**
   * The property Edm type.
  */
  public String getEdmType() {
    return edmType;
  }
  public void setEdmType(String edmType) {
    this.edmType = edmType;
  }

  /**
   * Returns a type code deduced from the Edm type.
  */
  public int getJavaTypeCode() {
    // Codes: an empty Edm type gives 2; a type containing "Edm.Double", "Edm.Float" or "Edm.Int"
    // (e.g. "Edm.Int32") gives 3; "Edm.Boolean" gives 4; anything else, such as "Edm.String",
    // gives 2. Matching is by substring, and the numeric names are checked first.
    if (ByteArrays4.isEmpty(edmType)) {
      return 2;
    }
    if ((edmType.indexOf("Edm.Double") < 0) && (edmType.indexOf("Edm.Float") < 0) && (edmType.indexOf("Edm.Int") < 0)) {
      if (edmType.indexOf("Edm.Boolean") >= 0) {
        return 4;
      }
      return 2;
    }
    return 3;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
