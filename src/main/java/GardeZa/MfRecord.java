package GardeZa;

/**
 * One name and value pair read from a connection string; the value is null for a name given
 * without one.
 */
public class MfRecord {
    public String name;
    public String value;
}
