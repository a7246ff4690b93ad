package GardeZa;

class DefaultEntry extends ResultCodeMapper
{

  public DefaultEntry()
  {
    // Maps result codes using the shared defaultEntries table.
    super(defaultEntries);
  }

}
