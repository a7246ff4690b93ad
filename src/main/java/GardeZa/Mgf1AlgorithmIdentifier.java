/*
 * Builds an algorithm identifier with a fixed OID whose parameters are a nested identifier with
 * its own fixed OID.
 */
package GardeZa;

class Mgf1AlgorithmIdentifier extends SignatureAlgorithm {

	StatementWrapper mgf1Params = new StatementWrapper();

	public Mgf1AlgorithmIdentifier() {
		super();
		algorithm.oid = "1.2.840.113549.1.1.8";
		parameters = mgf1Params;
		// Parameters of MGF1 are a DigestAlgorithmIdentifier:
		mgf1Params.parameters.setLengthKnown(false);
		mgf1Params.algorithm.oid = "1.3.14.3.2.26";
	}

}
