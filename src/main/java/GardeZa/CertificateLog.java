package GardeZa;

/**
 * Receives the certificates a CertificateStore lists, one call each: the PEM encoding, subject,
 * issuer, serial number and whether the store holds a private key for it. CertificateStore4 and
 * CertificateManager both collect the list this way.
 */
interface CertificateLog
{
	void logCertificate(byte[] encodedData, String subject, String issuer, String serialNumber, boolean hasKey);
}
