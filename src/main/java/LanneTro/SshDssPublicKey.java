package LanneTro;

import java.math.BigInteger;

/**
 * An SSH "ssh-dss" public key: p, q, g and y read from the key blob after its type name.
 */
class SshDssPublicKey extends DsaKeyBase {

	/**
	 * Reads p, q, g and y in that order; any decode failure is reported as a wrong password, as
	 * for the other SSH key readers.
	 */
	public SshDssPublicKey(PacketBuffer3 pb, String provider) {
		try {
			prime = new BigInteger(1, pb.readLengthPrefixedBytes());
			subprimeQ = new BigInteger(1, pb.readLengthPrefixedBytes());
			generator = new BigInteger(1, pb.readLengthPrefixedBytes());
			publicValue = new BigInteger(1, pb.readLengthPrefixedBytes());
		} catch ( Exception ex ) {
			throw new ConfigException(280, "Error decoding key: password was incorrect.");
		}

		buildKeys(provider);
	}

}
