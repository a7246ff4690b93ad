package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a data tree: a value of one kind (primitive, struct, array or dictionary) with its
 * child nodes. A dictionary node is one entry: its value is the key and its child the entry's value.
 */
public class DataNode {

  enum Kind {
    Primitive,
    Struct,
    Array,
    Dictionary
  }

  // the node's value; an element of a fixed-length array view holds its index here
  protected Object elementIndex;
  private Kind kind;
  private List<DataNode> children;

  protected DataNode(Object value, Kind kind) {
    this.elementIndex = value;
    this.kind = kind;
    this.children = new ArrayList<DataNode>();
  }

  protected DataNode() {
  }

  public int getLength() {
    return children.size();
  }

  public DataNode getElement(int i) {
    return children.get(i);
  }

  public void setContext(DataNode node) {
    children.add(node);
  }

  @Override
  public DataNode clone() {
    DataNode node = new DataNode();
    node.copyFrom(this);
    return node;
  }

  protected void copyFrom(DataNode node) {
    this.elementIndex = node.elementIndex;
    this.kind = node.kind;
    this.children = node.children;
  }
}
