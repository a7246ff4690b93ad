/*
 * Writes an algorithm identifier as three nested buffers. The first holds a fixed OID followed by
 * curveOid, and the second holds the short 1 followed by curveParams under tag 4. The outer buffer
 * wraps the short 0, the first buffer's encoding and the second buffer's bytes under tag 4. Each
 * inner buffer is finished before the outer one embeds it.
 */
package LanneTro;

class EcAlgorithmIdentifier extends Asn1Type
{
    String curveOid;
    byte[] curveParams;

    public EcAlgorithmIdentifier() {
        this.tag = 48;
    }

    @Override
    public void encode(final BerCodec output) throws PacketException {
        final OutputBuffer wk = new OutputBuffer();
        wk.beginSequence();
        wk.writeOid("1.2.840.10045.2.1");
        wk.writeOid(this.curveOid);
        final OutputBuffer q = new OutputBuffer();
        q.beginSequence();
        q.writeShort(1);
        q.writeTagged(this.curveParams, 4);
        final OutputBuffer p = new OutputBuffer();
        p.beginSequence();
        p.writeShort(0);
        p.appendData(wk.encode());
        p.writeTagged(q.toBytes(), 4);
        output.appendData(p.encode());
    }
}
