package GardeZa;

/**
 * The error of a list asked for an item it does not hold: a coded exception.
 */
class CollectionException extends CodedException2
{
    CollectionException(int code, String reason)
    {
        super(code, reason);
    }
}
