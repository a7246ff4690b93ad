package LanneTro;

/**
 * A certificate (PlainCodec) given as its whole encoding: the bytes set with setPayload are
 * written as they are, tag and length included.
 */
class PayloadCodec extends PlainCodec {
    byte[] payload = new byte[0];

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public void encode(BerCodec codec) throws DriverException {
        codec.writeRaw(payload);
    }
}
