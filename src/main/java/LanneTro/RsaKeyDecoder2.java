package LanneTro;

import java.math.BigInteger;

/**
 * Decodes an RSA private key from its ASN.1 form, optionally wrapped in a
 * PKCS#8 structure.
 *
 */
class RsaKeyDecoder2 extends RsaKeyData2
{

    /**
     * Constructor
     */
    public RsaKeyDecoder2( byte[] encoded, String password )
    {

        FieldWriter v = new FieldWriter( encoded );

        try
        {
            // Any failure on the outer sequence or version is reported as a wrong password.
            v.truncateToElement();

            // Version
            v.readInteger();
        }
        catch( Exception e )
        {
            throw new ServiceException( 280, "Error decoding key: password was incorrect." );
        }

        // This element decides the layout: a constructed element means a wrapped key, an integer
        // means a bare one.
        byte[] value = v.readValue();

        // Constructed element: algorithm identifier followed by the key
        if( ( v.getLastTag() & 0x10 ) == 0x10 )
        {

            FieldWriter enc = new FieldWriter( value );

            // Algorithm OID
            enc.readOidString();

            // Algorithm parameters
            enc.readNull();

            // Reads the element after the algorithm identifier from the outer buffer v.
            value = v.readValue();

            // The key is wrapped in an octet string
            if( ( v.getLastTag() & 0x4 ) == 0x4 )
            {

                // v is replaced, so the key fields below are read from the inner structure.
                v = new FieldWriter( value );
                v.truncateToElement();

                // Version
                v.readInteger();

                value = v.readValue();
            }

        }

        // Both paths must leave v on an integer; anything else is rejected before the fields are
        // read.
        if( ( v.getLastTag() & 0x2 ) != 0x2 )
        {

            throw new ServiceException( 280, "Unknown ASN.1 format for RSA key." );

        }

        // Fields are read in fixed order; a short or malformed sequence fails here and is reported
        // as a wrong password.
        try
        {

            // Modulus
            modulus = new BigInteger( 1, value );

            // Public exponent
            publicExponent = new BigInteger( 1, v.readValue() );

            // Private exponent
            privateExponent = new BigInteger( 1, v.readValue() );

            // Prime 1
            prime1 = new BigInteger( 1, v.readValue() );

            // Prime 2
            prime2 = new BigInteger( 1, v.readValue() );

            // Exponent 1
            exponent1 = new BigInteger( 1, v.readValue() );

            // Exponent 2
            exponent2 = new BigInteger( 1, v.readValue() );

            // Coefficient
            coefficient = new BigInteger( 1, v.readValue() );
        }
        catch( Exception e )
        {

            throw new ServiceException( 280, "Error decoding key: password was incorrect." );
        }

        // Runs only once all eight values were decoded.
        buildKeys( password );
    }

}
