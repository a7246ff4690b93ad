/*
 * Builds a tree of named elements and writes it as JSON text. Each node holds a name, a raw string
 * value, a type code from 0 to 5 and a Vector of child nodes. appendJson writes a node and then,
 * recursively, its children into one shared StringBuilder. The element name "Row" acts as a
 * marker: a node whose first child is named "Row" is written as an array, and a "Row" node itself
 * is written without a key. A node with no name and no children is written as a bare value, such
 * as an array item.
 */
package LanneTro;

import java.util.Vector;

public class JsonElement {
  /**
   * These codes are the only values setType accepts (0 to 5).
   */
  public static int TYPE_STRING = 0;

  public static int TYPE_NUMBER = 1;

  public static int TYPE_BOOLEAN = 2;

  public static int TYPE_NULL = 3;

  public static int TYPE_OBJECT = 4;

  public static int TYPE_ARRAY = 5;

  /**
   * This is never null after construction, because setElementName stores "" for a null or empty
   * name.
   */
  private String elementName = null;

  private String value = null;

  private int type = 0;

  private Vector children = null;

  public JsonElement() throws FunctionException {
    this(null, null, TYPE_NULL, null);
  }

  public JsonElement(String elementName) throws FunctionException {
    this(elementName, null, TYPE_NULL, null);
  }

  public JsonElement(String elementName, String value) throws FunctionException {
    this(elementName, value, TYPE_NULL, null);
  }

  public JsonElement(String elementName, String value, int type) throws FunctionException {
    this(elementName, value, type, null);
  }

  public JsonElement(String elementName, int type, Vector children) throws FunctionException {
    this(elementName, null, type, children);
  }

  /**
   * setElementName runs while children is still null, so its name check is skipped here. The check
   * at the next branch covers it instead: a non-empty children vector needs a name, while an empty
   * one is accepted without one.
   */
  public JsonElement(String elementName, String value, int type, Vector children) throws FunctionException {
    setElementName(elementName);
    setValue(value);
    setType(type);
    if (children == null) {
      this.children = new Vector();
    } else if ((StringUtil.isNullOrEmpty(elementName)) && (children.size() > 0)) {
      throw new FunctionException("JsonElement Error", "You must specify an element name.");
    } else {
      this.children = children;
    }
  }

  public String getElementName() {
    return elementName;
  }

  public void setElementName(String elementName) throws FunctionException {
    // Once children exists, that is after construction, a node can no longer be renamed to an
    // empty name.
    if ((children != null) && StringUtil.isNullOrEmpty(elementName)) {
      throw new FunctionException("JsonElement Error", "You must specify an element name.");
    } else if (StringUtil.isNullOrEmpty(elementName)) {
      this.elementName = "";
    } else {
      this.elementName = elementName;
    }
  }

  public String getValue() {
    return value;
  }

  /**
   * A non-empty string value is escaped through toJsonString. An empty value of string or null
   * type becomes a pair of quotes. Anything else is returned raw, so a number "42" stays 42 and a
   * null value stays null.
   */
  public String formatValue() {
    if (type == TYPE_STRING && !StringUtil.isNullOrEmpty(value)) {
      return StringUtil.toJsonString(value);
    } else if ((type == TYPE_STRING || type == TYPE_NULL) && "".equals(value)) {
      return "\"\"";
    } else {
      return value;
    }
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) throws FunctionException {
    if (type < 0 || type > 5) {
      throw new FunctionException("JsonElement Error", "Invalid JsonElement type.");
    } else {
      this.type = type;
    }
  }

  public Vector getChildren() {
    return children;
  }

  public JsonElement getChild(int index) {
    return (JsonElement)children.get(index);
  }

  /**
   * Only a named element may hold children, which matches the rule enforced in the constructor.
   */
  public void addChild(JsonElement childElement) throws FunctionException {
    if (StringUtil.isNullOrEmpty(elementName)) {
      throw new FunctionException("JsonElement Error", "You must specify an element name when adding children.");
    } else {
      getChildren().add(childElement);
    }
  }

  public void removeChild(int index) throws FunctionException {
    getChildren().remove(index);
  }

  public void clearChildren() throws FunctionException {
    getChildren().clear();
  }

  public void appendJson(String tabs, StringBuilder result, boolean pretty) {
    boolean isEmpty = getChildren().size() > 0 ? false : true;
    String ln = pretty ? "\r\n" : "";
    // The line break goes in only when something has already been written, so the root starts on
    // the first line.
    if (result.length() > 0) {
      result.append(ln);
    }
    // This is a bare value. For a string-typed value that is null, the quotes wrap the appended
    // null, giving "null". A null-typed null value appends null unquoted.
    if (isEmpty && (StringUtil.isNullOrEmpty(getElementName()))) {
      result.append(tabs);
      if (getType() == TYPE_STRING && !StringUtil.isNullOrEmpty(getValue())) {
        result.append(formatValue());
      } else {
        if (getType() == TYPE_STRING) {
          result.append("\"");
        }
        result.append(getValue());
        if (getType() == TYPE_STRING) {
          result.append("\"");
        }
      }
    } else {
      // A "Row" node writes no key. It opens with "[" when its own children are rows, or with "{"
      // when it is an object.
      if (getElementName().equals("Row")) {
        if (!isEmpty && (getChild(0).getElementName().equals("Row"))) {
          result.append(tabs).append("[");
        } else if (getType() == TYPE_OBJECT) {
          result.append(tabs).append("{");
        } else if (pretty) {
          // For a plain row in pretty mode, this removes the two-character line break just
          // appended and the last two spaces of indentation. That keeps the row's children on the
          // parent's level. It requires at least two characters in both result and tabs.
          tabs = tabs.substring(2);
          result.setLength(result.length() - 2);
        }
      } else {
        // The key is skipped when nothing has been written yet, so the root element has no key.
        // The name "~empty~" produces an empty key "".
        if (result.length() > 0) {
          result.append(tabs).append("\"");
          if (!getElementName().equals("~empty~")) {
            result.append(getElementName());
          }
          result.append("\":");
          if (pretty) {
            result.append(" ");
          }
        }

        // An array with no raw value, or a non-object whose first child is a row, opens with "[".
        // An object whose raw value already begins with '{' is embedded without an extra brace.
        if ((getType() == TYPE_ARRAY && StringUtil.isNullOrEmpty(value)) || 
            (getType() != TYPE_OBJECT && !isEmpty && getChild(0).getElementName().equals("Row"))) {
          result.append("[");
        } else if ((getType() == TYPE_OBJECT && (StringUtil.isNullOrEmpty(getValue()) || getValue().indexOf('{') != 0)) || !isEmpty) {
          result.append("{");
        }
      }
      // With no children, the raw value is written and the closing mark mirrors the opening one.
      // An object whose value already ends in '}' gets no extra brace, so a value of "{\"a\":1}"
      // is emitted unchanged, while a null value yields "{}".
      if (isEmpty) {
        if (value != null) {
          result.append(formatValue());
        }
        if (getType() == TYPE_ARRAY && StringUtil.isNullOrEmpty(value)) {
          result.append("]");
        } else if (getType() == TYPE_OBJECT && (StringUtil.isNullOrEmpty(getValue()) || getValue().lastIndexOf('}') != getValue().length() - 1)) {
          result.append("}");
        }
      } else {
        // Children are separated by commas, and pretty output indents each nesting level by two
        // more spaces.
        for (int i = 0; i < getChildren().size(); i++) {
  		  if (i > 0) {
            result.append(",");
          }
  		  if (!pretty) {
  		    getChild(i).appendJson("", result, pretty);
  		  } else {
  		    getChild(i).appendJson(tabs + "  ", result, pretty);
  		  }
  		}
        if (getElementName().equals("Row")) {
          if (!isEmpty && (getChild(0).getElementName().equals("Row"))) {
            result.append(ln).append(tabs).append("]");
          } else if (getType() == TYPE_OBJECT) {
            result.append(ln).append(tabs).append("}");
          }
        } else
        if ((getType() == TYPE_ARRAY && StringUtil.isNullOrEmpty(value)) || 
            (getType() != TYPE_OBJECT && !isEmpty && getChild(0).getElementName().equals("Row"))) {
          result.append(ln).append(tabs).append("]");
        } else if (getType() == TYPE_OBJECT || !isEmpty) {
          result.append(ln).append(tabs).append("}");
        }
      }
    }
  }
}
