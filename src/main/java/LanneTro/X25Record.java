package LanneTro;

/**
 * Modification detection code packet, tag 19 (RFC 4880, 5.14): its body is the 20-byte SHA-1
 * hash of the encrypted data before it.
 */
class X25Record extends PgpPacket {
    public X25Record() {
        setTag(19);
    }
}
