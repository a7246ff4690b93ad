package GardeZa;

/**
 * An optional SEQUENCE at the end of its container: absent until the container sees its tag, and
 * kept as its content bytes, which are written under the tag the container sets.
 */
class OptionalField extends TaggedBlock
{
    public OptionalField()
    {
        this.expectedTag = 0x30;
        this.present = false;
    }
}
