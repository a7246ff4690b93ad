/*
 * Builds an algorithm identifier whose OID and parameters are fixed in the constructor; the
 * parameters are a nested DefaultMedium with its own OID and non-strict parameters.
 */
package GardeZa;

class RsaPssParams extends AlgorithmIdentifier {
	// //////////////////////////////////////////////////////////////////////////////
	// Fields
	// Mask generation algorithm field
	DefaultMedium maskGenAlgorithm = new DefaultMedium();

	// //////////////////////////////////////////////////////////////////////////////
	// CTOR
	public RsaPssParams() {
		algorithm.oid = "1.2.840.113549.1.1.8";
		// Same object, so the settings made below still show through parameters.
		parameters = maskGenAlgorithm;

		// Update digest
		maskGenAlgorithm.parameters.setStrict(false);
		maskGenAlgorithm.algorithm.oid = "1.3.14.3.2.26";
	}
	// //////////////////////////////////////////////////////////////////////////////
}
