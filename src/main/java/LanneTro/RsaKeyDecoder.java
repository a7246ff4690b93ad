package LanneTro;

import java.math.BigInteger;

// Decodes an RSA key from its ASN.1 encoding and loads it with the password.
class RsaKeyDecoder extends RsaKeyMaterial {
	
	public RsaKeyDecoder( byte[] data, String password ){

		DerEncoder codec = new DerEncoder( data );
		byte[] bytes = null;

		try{

			// Reads the outer element.
			codec.openSequence();
			// A failure to read the outer sequence is reported as a wrong password.
			bytes = codec.readContents();

		} catch( Exception eit ){

			throw new SshException( 280, "Error decoding key: password was incorrect." );

		}

		// When the tag has the constructed bit (0x10) set, the contents are read again from the
		// outer buffer.
		if( (codec.getLastTag() & 0x10) == 16 ){

			DerEncoder inner = new DerEncoder( bytes );
			inner.readTag();
			inner.readLength();
			bytes = codec.readContents();

		}

		// Skip the first byte of the contents and read the element that follows.
		if( (codec.getLastTag() & 3) == 3 ){

			byte b = bytes[0];

			codec = new DerEncoder( ByteUtil.copyRange( bytes, 1, bytes.length - 1 ) );
			codec.openSequence();
			bytes = codec.readContents();

		}

		// Expects two integers.
		if( (codec.getLastTag() & 2) != 2 )
			throw new SshException( 280, "Unknown ASN.1 format for RSA key." );

		try{
			// get the RSA params
			modulus = new BigInteger( 1, bytes );
			publicExponent = new BigInteger( 1, codec.readContents() );

		} catch( Exception eit ){

			throw new SshException( 280, "Error decoding key: password was incorrect." );

		}

		// The key is loaded with the password only after both values have been parsed.
		loadKey( password );

	}

}
