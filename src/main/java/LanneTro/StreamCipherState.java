package LanneTro;

class StreamCipherState extends BerDecoder
{
    public StreamCipherState( ) {

        // Accepts only elements with tag 4.
        expectedTag = 4;
    }

    @Override
    protected int readContent(
        byte [] bytes,
        int offset ) {
        //
        //  marks the element complete and skips over its content
        //
        complete = true;

        // The returned offset is just past the content; length is the element length that has
        // already been read.
        return offset + length;
    }
}
