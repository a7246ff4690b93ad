package GardeZa;

/**
 * ASN.1 algorithm identifier for the MGF1 mask generation function with
 * SHA-1, as used in RSA-PSS parameters.
 */
class RsaPssParameters extends DataCodec {

	LengthCodec digestParams = new LengthCodec();

	/**
	 * Constructs the definition with the default parameter structure.
	 *
	 */
	public RsaPssParameters() {
		super();
		// init the definition id
		algorithm.value = "1.2.840.113549.1.1.8";
		parameters = digestParams;
		digestParams.parameters.setPresent(false);
		// OID 1.3.14.3.2.26 is SHA-1; its parameters are marked absent so no NULL is encoded.
		digestParams.algorithm.value = "1.3.14.3.2.26";
	}

}
