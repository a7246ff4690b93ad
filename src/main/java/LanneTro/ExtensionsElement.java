/*
 * Encodes a SEQUENCE (tag 0x30) of extensions by encoding each item in turn into one buffer and
 * then wrapping that buffer under the tag.
 */
package LanneTro;

class ExtensionsElement extends RepeatedType
{
    public ExtensionsElement()
    {
        tag = 0x30;
    }

    @Override
    public void encode(FieldWriter bs) throws ServiceException
    {
        FieldWriter value = new FieldWriter();
        for (int i = 0; i < this.items.size(); i++)
        {
            // Every item must be a SubjectAltNameExtension2; any other type stops encoding with
            // error 222.
            if (!(this.items.get(i) instanceof SubjectAltNameExtension2))
                throw new ServiceException(222, "Type validation error in Extensions.");

            ((SubjectAltNameExtension2)this.items.get(i)).encodeTo(value);
        }

        value.setTagByte(this.tag);
        bs.append(value.buildEncoding());
    }

    @Override
    protected Asn1Object createItem()
    {
        // Each item the base type creates for decoding is a SubjectAltNameExtension2.
        return new SubjectAltNameExtension2();
    }
}
