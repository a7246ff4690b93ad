package GardeZa;

/**
 * A row of values, read by position.
 */
public interface NodeList
{
    ValueResult getNode(int index);
}
