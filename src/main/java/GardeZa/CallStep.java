package GardeZa;

/**
 * A script tag that takes the tags inside it: each child element is handed to it once its own
 * handler is made.
 */
public interface CallStep
{
    void registerChild(Element child) throws LocatedException;
}
