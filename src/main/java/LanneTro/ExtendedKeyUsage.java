/*
 * DER SEQUENCE of object identifiers. encodeTo encodes each child OID into a scratch encoder, tags
 * it as a SEQUENCE and appends the bytes to the given encoder; createChild returns new
 * ObjectIdentifier3 instances.
 */
package LanneTro;

class ExtendedKeyUsage extends TlvSequence
{
    public ExtendedKeyUsage() {
        this.expectedTag = 48;
    }
    
    @Override
    public void encodeTo(final DerEncoder danBuff) throws SshException {
        final DerEncoder derCodingBuff = new DerEncoder();
        for (int i = 0; i < this.children.size(); ++i) {
            // A non-OID child aborts encoding with an SshException before anything is written to
            // danBuff.
            if (!(this.children.get(i) instanceof ObjectIdentifier3)) {
                throw new SshException(222, "Type validation error in ExtKeyUsage.");
            }
            ((ObjectIdentifier3)this.children.get(i)).encode(derCodingBuff);
        }
        derCodingBuff.setTag(this.expectedTag);
        danBuff.writeEncoded(derCodingBuff.buildEncoded());
    }
    
    @Override
    protected AbstractEncoder createChild() {
        return new ObjectIdentifier3();
    }
}
