package GardeZa;

public interface OptionSet2
{
    /** Returns the names of this option set. */
    public String[] getNames();
    
    public boolean isValid();
}
