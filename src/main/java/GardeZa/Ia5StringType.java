package GardeZa;

/**
 * IA5String ::= [UNIVERSAL 22] IMPLICIT OCTET STRING
 */
class Ia5StringType extends ByteArrayPacket
{
	public Ia5StringType()
	{
		// The universal tag is 22, and the content is encoded as plain octets.
		tag = 22;
	}
}
