package GardeZa;

/**
 * The extension of a SEQUENCE: an element of any type, kept as its content bytes and written back
 * under the tag it was read with. When the container finds a SEQUENCE there, the tag is checked.
 */
class DatabaseConnection extends TaggedBlock
{
    public DatabaseConnection()
    {
        this.expectedTag = 0x30;
        this.checkType = false;
    }

    public int decodeFrom(byte[] buffer, int offset) { return decodeAt(buffer, offset); }

    @Override
    protected void onComplete()
    {
        super.onComplete();
        // An element of another type keeps its own tag.
        if (!this.checkType)
        {
            adoptTag();
        }
    }
}
