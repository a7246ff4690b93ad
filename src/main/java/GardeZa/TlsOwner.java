package GardeZa;

/**
 * An owner of a TLS session that asks for the fingerprints of the whole certificate chain, not
 * only the leaf's, in the certificate check it is given.
 */
interface TlsOwner
{
	boolean includeChainFingerprints();
}
