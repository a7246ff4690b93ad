package GardeZa;

class StructValue extends DataValue
{

  protected StructValue(Object value)
  {
    super(value, DataValue.Kind.Struct);
  }

  private StructValue()
  {

  }

  @Override
  public DataValue clone()
  {
    // The copy is built empty and then filled by copyFrom.
    StructValue k = new StructValue();
    k.copyFrom(this);
    return k;
  }

}
