/*
 * DataNode of kind Struct. clone builds an empty instance through the private constructor and
 * fills it from this node with copyFrom.
 */
package GardeZa;

class StructValue extends DataNode
{

  protected StructValue(Object value)
  {
    super(value, DataNode.Kind.Struct);
  }

  private StructValue()
  {

  }

  @Override
  public DataNode clone()
  {
    StructValue k = new StructValue();
    k.copyFrom(this);
    return k;
  }

}
