package GardeZa;

/**
 * A parsed statement that can be copied.
 */
public interface QueryNode2 extends Cloneable
{
    public Object clone();
}
