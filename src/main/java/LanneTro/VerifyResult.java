package LanneTro;

/**
 * What the check of one signer of a signed message found: the digest algorithm and the digest,
 * the signer's certificate, the S/MIME capabilities it announced and its signature algorithm.
 */
class VerifyResult {
   String digestName = "";
   byte[] digest = new byte[0];
   CertificateRecord signer = null;
   String capabilities = "";
   String signatureAlgorithm = "";
}
