/*
 * Groups four public ArrayEncoder fields, each created in the constructor so none starts out null
 * for callers that fill them.
 */
package GardeZa;

class CertificateFieldSet {
	// //////////////////////////////////////////////////////////////////////////////
	// Fields
	public ArrayEncoder digestAlgorithms;
	public ArrayEncoder contentInfo;
	public ArrayEncoder signerInfos;
	public ArrayEncoder certificates;

	// //////////////////////////////////////////////////////////////////////////////
	// Constructors
	public CertificateFieldSet() {
		// Define encoders for subfields
		digestAlgorithms = new ArrayEncoder();
		contentInfo = new ArrayEncoder();
		signerInfos = new ArrayEncoder();
		certificates = new ArrayEncoder();
	}
}
