package GardeZa;

class DefaultEntry extends ResultCodeMapper
{

  public DefaultEntry()
  {
    // The STDEV aggregate, with the result scale rules of AVG.
    super(STDEV);
  }

}
