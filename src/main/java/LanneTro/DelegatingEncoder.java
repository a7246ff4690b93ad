package LanneTro;

class DelegatingEncoder extends Asn1Decoder {

    EventLogger encoder = new EventLogger();

    @Override
    public void writeTo(FieldWriter wire) throws ServiceException {
        encoder.writeTo(wire);
    }

    @Override
    public int encode(byte[] value, int offset) throws ServiceException {
        // Once done is set, further calls consume nothing and return the offset unchanged.
        if (done) return offset;

        offset = encoder.encode(value,offset);
        done = encoder.done;
        return offset;
    }


}
