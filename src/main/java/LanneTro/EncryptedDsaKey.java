package LanneTro;

import java.math.BigInteger;

class EncryptedDsaKey extends DsaKeyData3
{
	EncryptedDsaKey(byte[] key, String passphrase)
	{
		try
		{
			AsnCodec in = new AsnCodec(key);
			AsnCodec seq = in;

			try
			{
				// A failure to read the structure here is reported as a wrong password.
				in.trimToElement();
				in.readInt();
			}
			catch (Exception ex)
			{
				throw new PgpException(280,
						"Error decoding key: password was incorrect.");
			}

			byte[] bytes = in.readContent();

			// A constructed tag means the key is wrapped: an OID, then a parameters sequence
			// holding p, q and g.
			if ((in.getTag() & 0x10) == 0x10)
			{
				AsnCodec wrapper = new AsnCodec(bytes);
				wrapper.readOidString();

				seq = new AsnCodec(wrapper.readContent());
				bytes = seq.readContent();
			}

			if ((seq.getTag() & 2) != 2)
			{
				throw new PgpException(280,
						"Unknown ASN.1 format for DSA key.");
			}

			prime = new BigInteger(1, bytes);
			bytes = seq.readContent();
			subprime = new BigInteger(1, bytes);
			bytes = seq.readContent();
			generator = new BigInteger(1, bytes);
			bytes = in.readContent();
			// A tag with bit 4 set wraps the key integer, and it is unwrapped once.
			if ((in.getTag() & 4) == 4)
			{
				in = new AsnCodec(bytes);
				bytes = in.readContent();
			}

			if ((in.getTag() & 2) != 2)
			{
				throw new PgpException(280,
						"Unknown ASN.1 format for DSA key.");
			}

			// If another element follows, the current integer is the public value and the next one
			// is the private value.
			if (in.hasMore())
			{
				publicValue = new BigInteger(1, bytes);
				bytes = in.readContent();

				if ((in.getTag() & 2) != 2)
				{
					throw new PgpException(280,
							"Unknown ASN.1 format for DSA key.");
				}
			}

			privateValue = new BigInteger(1, bytes);
		}
		catch (Exception ex)
		{
			throw new PgpException(280,
					"Error decoding key: password was incorrect.");
		}

		initKeys(passphrase);
	}
}
