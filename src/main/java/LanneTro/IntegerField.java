/*
 * Holds a signed int under tag 2; onComplete decodes up to four content bytes as big-endian two's
 * complement, and longer content fails with error 446.
 */
package LanneTro;

class IntegerField extends Asn1Object {
    private static final int maxBytes = 4;
    int value;

    public IntegerField() {
        this.tag = 2;
    }

    @Override
    public void encodeTo(FieldWriter buf) throws ServiceException {
        buf.writeSignedInt(this.value, this.tag);
    }

    @Override
    protected void onComplete() {
        if(this.length > 4) {
            throw new ServiceException(446, "Error decoding.");
        } else {
            // A set top bit seeds -1 to sign-extend: bytes FF 7F give -1, then -129.
            this.value = (this.content[0] & 128) != 0?-1:0;

            for(int index = 0; index < this.length; ++index) {
                this.value = this.value << 8 | this.content[index] & 255;
            }

        }
    }
}
