/*
 * Builds an EC public key from a BER blob. The outer structure is trimmed, and the algorithm
 * identifier must be the standard EC public key OID. The curve comes from explicit parameters or
 * from a named curve OID, and the point is decoded from the bit string that follows. The password
 * is stored last through setPassword.
 */
package GardeZa;

class EcPublicKeyLoader extends AbstractEcKey
{

    public EcPublicKeyLoader(byte[] keyBlob,String password)

    {


        BerCodec root = new BerCodec(keyBlob);

        try

        {


            // Any decoding failure here is reported as error 280 with the password message.
            root.trimToLength();

        }

        catch (Exception e)

        {

            throw new ApiException(280,"Error decoding key: password was incorrect.");

        }


        BerCodec br = root.openContents();


        String id = br.readOid();


        if (!"1.2.840.10045.2.1".equals(id))

            throw new ApiException(280,"Unknown EC public key format.");

        String oid = null;


        // explicit curve parameters instead of a named curve OID
        if ((br.peekByte() & 0x10) == 0x10)

        {

            curveParams = EcPrivateKey.decodeParameters(br.readContents());

            // The hex of the re-encoded parameters serves as the curve identifier, so decodePoint
            // receives a string identifier in both branches.
            oid = ByteArrays3.toHexString(AbstractEcKey.encodeParameters(curveParams));

        }
        else

        {

            oid = br.readOid();

            curveParams = lookupCurve(oid);

        }


        // The bit string is read from root, after the algorithm identifier sequence that br
        // walked.
        point = decodePoint(root.readBitString(), oid);

        setPassword(password);

    }





}
