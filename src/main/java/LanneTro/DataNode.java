/*
 * Models a tree of values in which each node carries a value, a column descriptor, a kind from
 * NodeType and an ordered list of child nodes. Static factories build the different node shapes,
 * and ofStruct builds a parent through ArrayElementType and then appends the given fields. Callers
 * branch on a node's shape through the kind predicates. clone copies the fields into a fresh node.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class DataNode {

  enum NodeType {
    Primitive,
    Struct,
    Array,
    Dictionary
  }

  protected Object value;
  private ColumnInfo2 qname;
  private NodeType kind;
  private List<DataNode> children;

  /**
   * Nodes built from a column descriptor are always of kind Primitive and start with an empty
   * child list.
   */
  protected DataNode(Object value, ColumnInfo2 col) {
    this.value = value;
    this.qname = col;
    this.kind = NodeType.Primitive;
    this.children = new ArrayList<DataNode>();
  }

  /**
   * The descriptor is derived from the value's string form, which is used for both arguments, so a
   * null value yields the text "null".
   */
  protected DataNode(Object value, NodeType kind) {
    this.value = value;
    this.kind = kind;
    this.qname = new ColumnInfo2(value + "", value + "");
    this.children = new ArrayList<DataNode>();
  }

  /**
   * Leaves every field unset, children included; clone relies on copyFrom to fill the fields
   * before the node is returned.
   */
  protected DataNode() {
  }

  public static DataNode create(Object value, ColumnInfo2 col) {
    return new DataNode(value, col);
  }

  public static DataNode ofString(String value) {
    return new StructValue(value);
  }

  public static DataNode ofElement(String name, DataNode obj, int index) {
    return new ArrayElementType(name, obj, index);
  }

  public static DataNode ofStruct(String structName, DataNode[] fields) {
    // The element is built with a null node and index -1. Each field is then appended in array
    // order, so getChild(0) is the first field passed in.
    ArrayElementType res = new ArrayElementType(structName, null, -1);
    for (DataNode field : fields) {
      res.addChild(field);
    }
    return res;
  }

  public static DataNode ofDictionaryEntry(Object key, DataNode value) {
    return new DictionaryValue(key, value);
  }

  public int getChildCount() {
    return children.size();
  }

  public DataNode getChild(int i) {
    return children.get(i);
  }

  public void addChild(DataNode node) {
    children.add(node);
  }

  public Object getValue(){
    return value;
  }

  public boolean isPrimitive() {
    return kind == NodeType.Primitive;
  }

  public boolean isStruct() {
    return kind == NodeType.Struct;
  }

  public boolean isArray() {
    return kind == NodeType.Array;
  }

  public boolean isDictionary(){
    return kind == NodeType.Dictionary;
  }

  public ColumnInfo2 getQName(){
    return qname;
  }

  @Override
  public DataNode clone() {
    DataNode node = new DataNode();
    node.copyFrom(this);
    return node;
  }

  /**
   * The child list reference is copied rather than the list itself, so a clone and its source
   * share children: addChild on either node shows up in both.
   */
  protected void copyFrom(DataNode node) {
    this.value = node.value;
    this.qname = node.qname;
    this.kind = node.kind;
    this.value = node.value;
    this.children = node.children;
  }
}
