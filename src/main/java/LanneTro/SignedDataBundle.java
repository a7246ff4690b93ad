/*
 * Holds a digest record, a signer key, and lists of certificates and revocations, each set once in
 * the constructor. The lists are stored as passed in.
 */
package LanneTro;

import java.util.List;

public final class SignedDataBundle {
   public final FlaggedRecord digestInfo;
   public final BinaryMessage signerKey;
   public final List<CertificateRecord> certificates;
   public final List<UserAttributePacket> revocations;

   public SignedDataBundle(FlaggedRecord digestInfo, BinaryMessage signerKey, List<CertificateRecord> certificates, List<UserAttributePacket> revocations) {
      this.digestInfo = digestInfo;
      this.signerKey = signerKey;
      this.certificates = certificates;
      this.revocations = revocations;
   }
}
