package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class Pkcs7CertificateStore extends CertificateStore2 implements
    KeyStoreProvider {
  protected Pkcs7CertificateStore() {
    super();
  }

  @Override
  public void setData(int type, byte[] data, String keyName) {
    // With type 11, data holds a file path, and the file's bytes replace it.
    if (type == 11) {
      File pkcs7File = new File(StringUtil.bytesToString(data));
      if (!pkcs7File.exists()) {
        throw new SshException(303,
            "Could not open file (" + pkcs7File.getName() + ").");
      }

      ByteBuilder byteBuf = new ByteBuilder();
      byte[] buffer = new byte[65536];
      int bread = 0;

      try {
        FileInputStream fs = new FileInputStream(pkcs7File);

        // Reads in 64 KB chunks until read returns 0 or -1.
        while ((bread = fs.read(buffer)) > 0) {
          byteBuf.appendRange(buffer, 0, bread);
        }

        fs.close();
      } catch (Exception y) {
        throw new SshException(305,
            "Could not read file (" + pkcs7File.getName() + ").");
      }

      data = byteBuf.toArray();
    }

    byte[] header = StringUtil.toBytes("-----BEGIN PKCS7-----");
    byte[] footer = StringUtil.toBytes("-----END PKCS7-----");

    // Input without the armor header is taken as raw DER and passed through.
    if (ByteBuilder.regionMatches(header, 0, data, 0, header.length)) {
      int offset = header.length;
      // Skips the line breaks after the header so decoding starts at the body.
      while ((offset < data.length)
          && ((data[offset] == 0x0d) || (data[offset] == 0x0a))) {
        offset++;
      }

      // The last footer is used, so any text before it stays inside the body.
      int footerOffset = ByteBuilder.lastIndexOf(data, footer);
      if (footerOffset < 0) {
        throw new SshException(0,
            "Cannot find '-----END PKCS7-----' in the P7B file.");
      }

      // Backs up over line breaks before the footer; the slice length is footerOffset - offset +
      // 1.
      for (footerOffset--; (footerOffset >= 0)
          && ((data[footerOffset] == 0x0d) || (data[footerOffset] == 0x0a)); footerOffset--)
        ;
      data = StringUtil.decodeArmor(StringUtil.sliceBytes(data, offset,
          (footerOffset - offset) + 1));
    }

    wrapCertificate(data);
  }

  private void wrapCertificate(byte[] data) {
    Pkcs7ContentInfo cert = new Pkcs7ContentInfo();

    cert.decode(data);

    // Only signed-data content is accepted; anything else is code 271.
    if (!(cert.content.next instanceof ExtendedHeaderCodec)) {
      throw new SshException(271,
          "Blob is not a correct PKCS7 structure.");
    }

    ExtendedHeaderCodec signedData = (ExtendedHeaderCodec) cert.content.next;

    for (int i = 0; i < signedData.certificates.size(); i++) {
      ConnectionOptions certEntry = new ConnectionOptions();
      certEntry.options = (CertificateEntry) signedData.certificates
          .get(i);
      certEntry.user = getSubject(certEntry.options);

      certEntries.add(certEntry);
    }

    // Entries are added in file order, then reordered into a chain when possible.
    orderChain(certEntries);
  }

  /**
   * Puts the self-signed root first, then each certificate issued by the one before it. If no root
   * is found, or the chain breaks, the list is left unchanged.
   */
  private void orderChain(Vector certs) {
    if (certs.size() <= 1) {
      return;
    }

    Vector tempCerts = new Vector();
    Vector subjects = new Vector();
    Vector issuers = new Vector();
    int rootIndex = -1;

    for (int i = 0; i < certs.size(); i++) {
      ConnectionOptions entry = (ConnectionOptions) certs.get(i);

      subjects.add(getSubject(entry.options));
      issuers.add(getIssuer(entry.options));
      tempCerts.add(entry);

      // When several certificates are self-signed, the last one wins.
      if (((String) subjects.get(i)).equals((String) issuers.get(i))) {
        rootIndex = i;
      }
    }

    if (rootIndex >= 0) {
      Vector newCerts = new Vector();

      newCerts.add(tempCerts.get(rootIndex));

      String issuerName = (String) subjects.get(rootIndex);

      tempCerts.removeElementAt(rootIndex);
      subjects.removeElementAt(rootIndex);
      issuers.removeElementAt(rootIndex);

      while (tempCerts.size() > 0) {
        int index = issuers.indexOf(issuerName);

        // A break in the chain returns before certs is replaced, so the original order stays.
        if (index < 0) {
          return;
        }

        issuerName = (String) subjects.get(index);
        newCerts.add(tempCerts.get(index));
        tempCerts.removeElementAt(index);
        subjects.removeElementAt(index);
        issuers.removeElementAt(index);
      }

      certs.clear();

      for (int i = 0; i < newCerts.size(); i++) {
        certs.add(newCerts.get(i));
      }
    }
  }

  @Override
  public CertificateInfo2 getEntry(String name, byte[] data) {
    // Later matches replace earlier ones. "*" therefore selects the last entry. A substring match
    // applies only when nothing has matched yet.
    ConnectionOptions currentCert = null;

    for (int i = 0; i < certEntries.size(); i++) {
      ConnectionOptions certEntry = (ConnectionOptions) certEntries.get(i);
      String subject = getSubject(certEntry.options);

      if (name.equals("*")) {
        currentCert = certEntry;
      } else if (StringUtil.sameName(subject, name)
          || StringUtil.sameName(CertUtil.normalizeDn(subject),
              CertUtil.normalizeDn(name))) {
        currentCert = certEntry;
      } else if ((currentCert == null)
          && ((subject.toLowerCase().indexOf(name.toLowerCase()) > -1) || (CertUtil
              .normalizeDn(subject).toLowerCase()
              .indexOf(CertUtil.normalizeDn(name.toLowerCase())) > -1))) {
        currentCert = certEntry;
      }

      // An exact byte match with data overrides any name match.
      if (StringUtil.bytesEqual(data, getCertificateBytes(certEntry.options))) {
        currentCert = certEntry;
      }
    }

    CertificateInfo2 certSettings = new CertificateInfo2();

    if (currentCert != null) {
      currentAlias = getSubject(currentCert.options);

      byte[] certBytes = getCertificateBytes(currentCert.options);

      certSettings.setEncoded(certBytes);
      certSettings.setValidFrom(getValidFrom(currentCert.options));
      certSettings.setValidTo(getValidTo(currentCert.options));
      certSettings.setExtensions(getExtensions(currentCert.options));
      certSettings.setIssuer(getIssuer(currentCert.options));
      certSettings.setAlias(currentCert.user);
      certSettings.setKeyAlgorithm(getKeyAlgorithm(currentCert.options));
      certSettings.setKeySize(getKeySize(currentCert.options));
      certSettings.setSerialNumber(getSerialNumber(currentCert.options));
      certSettings.setSignatureAlgorithm(getSignatureAlgorithm(currentCert.options));
      certSettings.setSubject(currentAlias);
      certSettings.setMd5Fingerprint(CertUtil.digestToHex("MD5", certBytes));
      certSettings.setSha1Fingerprint(CertUtil.digestToHex("SHA1", certBytes));
      certSettings.setSha256Fingerprint(CertUtil.digestToHex("SHA256", certBytes));
      certSettings.setVersion(getVersion(currentCert.options));
      certSettings.setPassword(currentCert.password);

      certificateData = certSettings.getEncoded();
    } else {
      throw new SshException(272,
          "Cannot find specified certificate.");
    }

    return certSettings;
  }

  public static Pkcs7ContentInfo newSignedData() {
    Pkcs7ContentInfo ci = new Pkcs7ContentInfo();

    ci.content = new ChainedTransform();

    ExtendedHeaderCodec signedData = new ExtendedHeaderCodec();

    ci.content.next = signedData;

    // Standard PKCS#7 object IDs: ...7.1 is data and ...7.2 is signedData.
    signedData.content.header.oid = "1.2.840.113549.1.7.1";
    signedData.content.header.setPresent(false);
    signedData.content.contentInfo.setPresent(false);

    ci.contentType.oid = "1.2.840.113549.1.7.2";

    return ci;
  }

  public static void addCertificate(Pkcs7ContentInfo pkcs7Obj, byte[] cert) {
    if (pkcs7Obj.content == null) {
      pkcs7Obj.content = new ChainedTransform();
    }

    // An existing content value must already be signed data, or this cast throws.
    ExtendedHeaderCodec signedData = (ExtendedHeaderCodec) pkcs7Obj.content.next;

    if (signedData == null) {
      signedData = new ExtendedHeaderCodec();
      pkcs7Obj.content.next = signedData;

      signedData.content.header.oid = "1.2.840.113549.1.7.1";
      signedData.content.header.setPresent(false);
      signedData.content.contentInfo.setPresent(false);
    }

    CertificateEntry certHolder = new CertificateEntry();
    CertificateData holderPack = new CertificateData();

    holderPack.load(cert);
    certHolder.certificate = holderPack;

    signedData.certificates.add(certHolder);
  }
}
