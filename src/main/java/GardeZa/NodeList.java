package GardeZa;

/**
 * A row of values, read by position.
 */
public interface NodeList
{
    CloneableValue getNode(int index);
}
