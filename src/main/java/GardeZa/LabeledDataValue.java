package GardeZa;

public class LabeledDataValue 
{
    public String label;    
    public DataValue value;
}
