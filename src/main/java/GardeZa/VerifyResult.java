package GardeZa;

/**
 * What the check of one signer of a signed message found: the digest algorithm and the digest it
 * used, the signer's certificate, the capabilities the signer announced and the signature
 * algorithm. The verifier copies these into its own properties.
 */
class VerifyResult {
    String digestAlgorithm = "";
    byte[] digest = new byte[0];
    CertificateWrapper certificate = null;
    String capabilities = "";
    String signatureAlgorithm = "";
}
