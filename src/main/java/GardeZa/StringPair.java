package GardeZa;

class StringPair
{
  public String name;
  public String value;
};
