package LanneTro;

/**
 * ASN.1 element with tag 3 (BIT STRING) holding raw bytes.
 */
class DerBytesEncoder extends Asn1Object
{

    public DerBytesEncoder()
    {
        tag = 0x3;
    }

    public DerBytesEncoder( byte[] value )
    {
        tag = 0x3;
        this.content = value;
    }

    @Override
    public void encodeTo( FieldWriter o ) throws ServiceException
    {
        // The tag set in the constructor is passed along, so both constructors encode as tag 3.
        o.writeBitString( content, tag );
    }

}
