package LanneTro;

/**
 * The two values R and S of a DSA or ECDSA signature, as parsing its DER form gives them.
 */
class SignatureValues
{
	/**
	 * Both fields are public and have no initial value, so they stay null until assigned.
	 */
	public byte[] r;
	public byte[] s;
}
