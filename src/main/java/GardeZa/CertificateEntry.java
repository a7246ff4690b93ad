package GardeZa;

/**
 * One certificate of a store, with the names it is found under: its subject, and in a PFX file
 * the friendlyName and localKeyId attributes of its bag (localKeyId ties it to its private key).
 */
class CertificateEntry
{
	ExtendedCertificateChoice certificate = null;
	String subjectName = "";
	String friendlyName = "";
	String localKeyId = "";
	// Set on the self-signed certificate a store makes around a key loaded without one.
	boolean generated = false;
}
