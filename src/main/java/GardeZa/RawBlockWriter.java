package GardeZa;

/**
 * RawBlockWriter writes its raw content with its tag.
 */
class RawBlockWriter extends AbstractSequence2
{
    /**
     * Initializes a new instance of RawBlockWriter class.
     */
    public RawBlockWriter() {
        // Encodes under tag 0x0c whatever the content is.
        expectedTag = 0x0c;
    }

    /**
     * Initializes a new instance of RawBlockWriter class.
     * 
     * @param content byte array.
     */
    public RawBlockWriter(byte[] content) {
        expectedTag = 0x0c;
        this.content = content;
    }

    /**
     * Encodes this object into the specified byte writer.
     * 
     * @param out Byte writer to output data into.
     */
    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        // Writes the content bytes as they are under the fixed tag. They must already be in the
        // correct encoded form.
        out.writeRawWithTag(content, expectedTag);
    }
}
