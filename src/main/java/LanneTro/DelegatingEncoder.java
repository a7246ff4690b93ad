/*
 * Wraps an RdnSequenceWriter, forwards encoding and decoding to it and mirrors its complete flag.
 */
package LanneTro;

class DelegatingEncoder extends Asn1Object {

    RdnSequenceWriter encoder = new RdnSequenceWriter();

    @Override
    public void encodeTo(FieldWriter wire) throws ServiceException {
        encoder.encodeTo(wire);
    }

    @Override
    public int readNext(byte[] value, int offset) throws ServiceException {
        // Once complete, further reads consume nothing and return offset unchanged.
        if (complete) return offset;

        offset = encoder.readNext(value,offset);
        complete = encoder.complete;
        return offset;
    }


}
