/*
 * Handles a container tagged 0x30 whose children must all be CompositeBlock instances.
 * writeContent writes each child into a fresh AsnCodec, tags the result with expectedTag and
 * copies the built bytes to out. createChild supplies a CompositeBlock for each element when
 * parsing.
 */
package LanneTro;

class ExtensionListType extends TlvParser
    {

    public ExtensionListType()
        {
        expectedTag = 0x30;
        }

    @Override
    public void writeContent(AsnCodec out)
            throws PgpException
        {
        AsnCodec data = new AsnCodec();
        for (int i = 0; i < this.children.size(); i++) {
            // A child of any other type aborts with error 222 before any bytes reach out.
            if (!(this.children.get(i) instanceof CompositeBlock)) {
                throw new PgpException(222, "Type validation error in Extensions.");
            }
            ((CompositeBlock) this.children.get(i)).write(data);
        }
        data.setTag(expectedTag);
        out.writeRaw(data.buildOutput());
        }

    @Override
    protected Asn1Object2 createChild()
        {
        return new CompositeBlock();
        }
    }
