package GardeZa;

class DefaultBlock extends AggregateFunction
{
  public DefaultBlock()
  {
    super(DEFAULT_TYPE);
  }
}
