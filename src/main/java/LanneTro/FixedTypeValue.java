package LanneTro;

/**
 * A <code>SigningKey</code> of fixed type.
 */
class FixedTypeValue extends SigningKey
{
    /**
     * Instantiates a SigningKey of fixed type.
     */
    public FixedTypeValue()
    {
        // The type is fixed at 7 when the object is built.
        setTag(7);
    }
}
