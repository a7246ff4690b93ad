/*
 * Decodes a tag-48 sequence made of an algorithm identifier followed by a binary node, then builds
 * keyImpl from the key bytes according to the algorithm OID; writeContent re-encodes both parts.
 */
package LanneTro;

/**
 * Parses a public key made of an algorithm identifier followed by the key bits.
 */
class PublicKeyParser extends Asn1Object2
{
	AlgorithmParamsReader algorithm = new AlgorithmParamsReader();
	BinaryDataNode dsa = new BinaryDataNode();
	/**
	 * Stays null until decodeContent recognizes the OID and builds the matching key object.
	 */
	Asn1Object2 keyImpl = null;
	
	public PublicKeyParser()
		{
		// 48 is 0x30, the constructed ASN.1 SEQUENCE tag.
		expectedTag = 48;
		}


	@Override public void writeContent(AsnCodec buffer) throws PgpException
		{
		AsnCodec contents = new AsnCodec();
		algorithm.encodeTo(contents);
		dsa.encodeTo(contents);
		contents.setTag(expectedTag);
		// Both parts are encoded into their own buffer first, so they are tagged as one unit
		// before being appended.
		buffer.writeRaw(contents.buildOutput());
		}	
	

	@Override
	protected int decodeContent(byte[] data, int offset)
		{
		offset = this.algorithm.readNext(data, offset);
		// If a part needs more data, its returned offset lets a later call resume there.
		if( !this.algorithm.complete ) return offset;
		
		offset = this.dsa.readNext(data, offset);
		if( !this.dsa.complete ) return offset;
				
		// Now make an actual key.
		byte[] keyImpl = this.dsa.content;

		// The leading byte must be zero; it is stripped off.
		if( keyImpl[0] != 0 )
			throw new PgpException(225,  
					 				"Unrecognized public key format.");

		// Example: five content bytes give four key bytes, copied from index 1.
		byte[] pubKeyData = new byte[keyImpl.length - 1];
		System.arraycopy(keyImpl, 1, pubKeyData, 0, pubKeyData.length);

		if( this.algorithm.algorithmOid.oid.equals("1.2.840.113549.1.1.1") )
			{
			// RSA
			this.keyImpl = new RsaPublicKeySequence();
			this.keyImpl.readNext(pubKeyData, 0);
			}

		else if( this.algorithm.algorithmOid.oid.equals("1.2.840.10040.4.1") )
			{
			// DSA
			this.keyImpl = new DefaultWriter();
			this.keyImpl.readNext(pubKeyData, 0);
			}
		else if( this.algorithm.algorithmOid.oid.equals("1.2.840.10045.2.1") )
			{
			// EC
			this.keyImpl = new EcPublicKeyLoader(pubKeyData);
			}
		
		else if( this.algorithm.algorithmOid.oid.equals("1.3.101.112")
				|| this.algorithm.algorithmOid.oid.equals("1.3.101.113") )
			{
			// EC
			this.keyImpl = new EcPublicKeyLoader(pubKeyData);
			}
		
		else throw new PgpException(225,  
									"Unrecognized public key format.");

		return skipEndOfContents(data, offset);
		}	
}
