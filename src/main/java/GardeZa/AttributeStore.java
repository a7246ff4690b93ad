package GardeZa;

/**
 * Named string attributes kept by a session: their names, and each read and set by name.
 */
interface AttributeStore
{
    String[] getAttributeNames();

    String getAttribute(String attributeName);

    void setAttribute(String attributeName, String value);
}
