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
    ContentInfo3 cert = new ContentInfo3();

    cert.decode(data);

    // Only signed-data content is accepted; anything else is code 271.
    if (!(cert.content.value instanceof CertificateExtensions)) {
      throw new SshException(271,
          "Blob is not a correct PKCS7 structure.");
    }

    CertificateExtensions signedData = (CertificateExtensions) cert.content.value;

    for (int i = 0; i < signedData.extensionOne.getCount(); i++) {
      CertEntry certEntry = new CertEntry();
      certEntry.certificate = (CertificateHolder) signedData.extensionOne
          .getItem(i);
      certEntry.name = getSubject(certEntry.certificate);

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
      CertEntry entry = (CertEntry) certs.get(i);

      subjects.add(getSubject(entry.certificate));
      issuers.add(getIssuer(entry.certificate));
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
  public ExportSettings getEntry(String name, byte[] data) {
    // Later matches replace earlier ones. "*" therefore selects the last entry. A substring match
    // applies only when nothing has matched yet.
    CertEntry currentCert = null;

    for (int i = 0; i < certEntries.size(); i++) {
      CertEntry certEntry = (CertEntry) certEntries.get(i);
      String subject = getSubject(certEntry.certificate);

      if (name.equals("*")) {
        currentCert = certEntry;
      } else if (StringUtil.sameName(subject, name)
          || StringUtil.sameName(CertUtil2.normalize(subject),
              CertUtil2.normalize(name))) {
        currentCert = certEntry;
      } else if ((currentCert == null)
          && ((subject.toLowerCase().indexOf(name.toLowerCase()) > -1) || (CertUtil2
              .normalize(subject).toLowerCase()
              .indexOf(CertUtil2.normalize(name.toLowerCase())) > -1))) {
        currentCert = certEntry;
      }

      // An exact byte match with data overrides any name match.
      if (StringUtil.bytesEqual(data, getCertificateBytes(certEntry.certificate))) {
        currentCert = certEntry;
      }
    }

    ExportSettings certSettings = new ExportSettings();

    if (currentCert != null) {
      currentAlias = getSubject(currentCert.certificate);

      byte[] certBytes = getCertificateBytes(currentCert.certificate);

      certSettings.setData(certBytes);
      certSettings.setName(getValidFrom(currentCert.certificate));
      certSettings.setDescription(getValidTo(currentCert.certificate));
      certSettings.setName(getExtensions(currentCert.certificate));
      certSettings.setType(getIssuer(currentCert.certificate));
      certSettings.setFormat(currentCert.name);
      certSettings.setGroup(getKeyAlgorithm(currentCert.certificate));
      certSettings.setCount(getKeySize(currentCert.certificate));
      certSettings.setTag(getSerialNumber(currentCert.certificate));
      certSettings.setLabel(getSignatureAlgorithm(currentCert.certificate));
      certSettings.setPrefix(currentAlias);
      certSettings.setSuffix(CertUtil2.digest("MD5", certBytes));
      certSettings.setPattern(CertUtil2.digest("SHA1", certBytes));
      certSettings.setSource(CertUtil2.digest("SHA256", certBytes));
      certSettings.setTarget(getVersion(currentCert.certificate));
      certSettings.setComment(currentCert.comment);

      certificateData = certSettings.getData();
    } else {
      throw new SshException(272,
          "Cannot find specified certificate.");
    }

    return certSettings;
  }

  public static ContentInfo3 newSignedData() {
    ContentInfo3 ci = new ContentInfo3();

    ci.content = new ContentInfoHolder();

    CertificateExtensions signedData = new CertificateExtensions();

    ci.content.value = signedData;

    // Standard PKCS#7 object IDs: ...7.1 is data and ...7.2 is signedData.
    signedData.signature.algorithm.oid = "1.2.840.113549.1.7.1";
    signedData.signature.algorithm.setParametersPresent(false);
    signedData.signature.subjectKey.setParametersPresent(false);

    ci.contentType.oid = "1.2.840.113549.1.7.2";

    return ci;
  }

  public static void addCertificate(ContentInfo3 pkcs7Obj, byte[] cert) {
    if (pkcs7Obj.content == null) {
      pkcs7Obj.content = new ContentInfoHolder();
    }

    // An existing content value must already be signed data, or this cast throws.
    CertificateExtensions signedData = (CertificateExtensions) pkcs7Obj.content.value;

    if (signedData == null) {
      signedData = new CertificateExtensions();
      pkcs7Obj.content.value = signedData;

      signedData.signature.algorithm.oid = "1.2.840.113549.1.7.1";
      signedData.signature.algorithm.setParametersPresent(false);
      signedData.signature.subjectKey.setParametersPresent(false);
    }

    CertificateHolder certHolder = new CertificateHolder();
    LoginPacket holderPack = new LoginPacket();

    holderPack.load(cert);
    certHolder.content = holderPack;

    signedData.extensionOne.addItem(certHolder);
  }
}
