package GardeZa;

public class KeyValueEntry 
{
    public String label;    
    public DataValue value;
}
