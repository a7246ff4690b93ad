/*
 * Encodes a SET of digest algorithm identifiers: each child is encoded into one collector, which
 * is tagged 0x31 and written as a single element; parsing creates EmptyJoinOperator children.
 */
package LanneTro;

/**
 * DigestAlgorithmIdentifiers ::= SET of DigestAlgorithmIdentifier
 */
class DigestAlgorithmSet extends TlvParser {
    public DigestAlgorithmSet() {
        expectedTag = 0x31;
    }

    @Override
    public void writeContent(AsnCodec asn) throws PgpException {
        AsnCodec children = new AsnCodec();

        // A child of any other type aborts encoding with error 222 before anything is written to
        // asn.
        for (int i = 0; i < this.children.size(); i++) {
            if (!(this.children.get(i) instanceof EmptyJoinOperator)) {
                throw new PgpException(
                        222,
                        "Type validation error in DigestAlgorithmIdentifiers.");
            }
            ((EmptyJoinOperator) this.children.get(i)).encodeContent(children);
        }
        children.setTag(expectedTag);
        asn.writeEncoded(children.buildOutput());
    }

    @Override
    protected Asn1Object2 createChild() {
        return new EmptyJoinOperator();
    }
}
