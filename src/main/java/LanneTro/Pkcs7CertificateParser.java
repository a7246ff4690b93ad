/*
 * Loads a PKCS#7 bundle into the inherited certificate list and answers lookups against it. The
 * bundle comes from a file path or from bytes that may be PEM-wrapped. load reads the file when
 * keyFlags is 11, strips the BEGIN/END PKCS7 armor and base64-decodes the body. It then hands the
 * bytes to certFromBytes, which adds one subject-keyed AttributeEntry per embedded certificate,
 * and orderChain tries to put the entries root first. findCertificate selects an entry and returns
 * its details in a SessionConfig2, setting certName and certData on this store as it does. The
 * static helpers build and extend a signed-data shell for writing certificates.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
* Contains a loaded PKCS#7 certificate file.
*/
public class Pkcs7CertificateParser extends CertificateStore implements StoreAccessor {

  protected Pkcs7CertificateParser(){

  }

  @Override
  public void load(int keyFlags, byte[] certData, String password) {
    // Flag 11 means certData holds a file path as bytes, not certificate data; the file is read
    // whole in 64 KB chunks and replaces certData.
    if (keyFlags == 11) {
        File pkcsFile = new File(StringUtil5.bytesToString(certData));
        if (!pkcsFile.exists())
          throw new DriverException(303, "Could not open file (" + pkcsFile.getName() + ").");
        ByteAccumulator builder = new ByteAccumulator();
        byte[] data = new byte[65536];
        int nBytes = 0;
        try {
          FileInputStream fis = new FileInputStream(pkcsFile);
          while ((nBytes = fis.read(data)) > 0) {
            builder.append(data, 0, nBytes);
          }
          fis.close();
        }
        catch (Exception ex) {
          // Any failure while opening or reading is reported as code 305, with only the file name.
          throw new DriverException(305, "Could not read file (" + pkcsFile.getName() + ").");
        }
        certData = builder.toByteArray();
    }

    byte[] headerBytes = StringUtil5.toBytes("-----BEGIN PKCS7-----");
    byte[] footerBytes  = StringUtil5.toBytes("-----END PKCS7-----");
    // Only data that starts exactly with the header is treated as PEM; anything else goes to the
    // parser unchanged.
    if (ByteAccumulator.regionMatches(headerBytes, 0, certData, 0, headerBytes.length)) {
      // Remove the header, if any.
      int pos = headerBytes.length;
      // Skips the CR and LF bytes after the header, so pos lands on the first base64 byte.
      while (pos < certData.length) {
        if (certData[pos] == 0x0D || certData[pos] == 0x0A) {
          pos++;
        }
        else {
          break;
        }
      }
      int endPos = ByteAccumulator.indexOf(certData, footerBytes);
      if (endPos < 0) {
        throw new DriverException(0, "Cannot find '-----END PKCS7-----' in the P7B file.");
      }
      // Steps back over CR/LF before the footer so endPos is the last body byte. For example, with
      // pos 22 and a footer at 102 preceded by CRLF, endPos stops at 99 and 78 bytes are decoded.
      endPos--;
      while (endPos >= 0) {
        if (certData[endPos] == 0x0D || certData[endPos] == 0x0A) {
          endPos--;
        }
        else {
          break;
        }
      }
      certData = StringUtil5.base64Decode(StringUtil5.copyRange(certData, pos, endPos - pos + 1));
    }
    this.certFromBytes(certData);
  }

  /**
   * Accepts only a signed-data sequence as the parsed content; any other delegate is rejected with
   * code 271.
   */
  private void certFromBytes(byte[] certData) {
    CmsContentInfoParser p7cert = new CmsContentInfoParser();
    p7cert.parse(certData, 0);
    if (p7cert.innerParser.delegate instanceof ContextSpecificSequence) {
      ContextSpecificSequence signedData = (ContextSpecificSequence)p7cert.innerParser.delegate;
      for (int i = 0; i < signedData.extCerts.elements.size(); i++) {
        AttributeEntry newCert = new AttributeEntry();
        // The store reads certificates as CertificateEntry, so each choice is re-read from its DER bytes.
        newCert.owner = new CertificateEntry();
        newCert.owner.decodeFrom(((CertificateChoice2)signedData.extCerts.elements.get(i)).getEncoded());
        newCert.key = this.getSubject(newCert.owner);
        this.certificates.add(newCert);
      }
    }
    else {
      throw new DriverException(271, "Blob is not a correct PKCS7 structure.");
    }
    // Ordering covers the whole list, including entries loaded by earlier calls.
    orderChain(this.certificates);
  }
  /**
   * Attempt to order the certificate chain to be Root->....->Leaf
   * @param certificateList a collection of AttributeEntry to order.
   */
  private void orderChain(Vector certificateList) {
    if (certificateList.size() <= 1) {
      return;
    }

    // Three parallel vectors keep subject, issuer and entry at the same index, which is why every
    // removal below is applied to all three.
    Vector subjectArray = new Vector();
    Vector issuerArray = new Vector();
    Vector certArray = new Vector();
    int rootIndex = -1;

    for (int i = 0; i < certificateList.size(); i++) {
      AttributeEntry curItem = (AttributeEntry)certificateList.get(i);
      subjectArray.add(this.getSubject(curItem.owner));
      issuerArray.add(this.getIssuer(curItem.owner));
      certArray.add(curItem);
      // A self-issued certificate counts as the root; if there are several, the last one found is
      // used.
      if (((String)subjectArray.get(i)).equals((String)issuerArray.get(i))) {
        rootIndex = i;
      }
    }

    // With no self-issued certificate, the list keeps its loaded order.
    if (rootIndex >= 0) {
      Vector newChain = new Vector();
      newChain.add(certArray.get(rootIndex));
      String currentSubject = (String)subjectArray.get(rootIndex);
      certArray.removeElementAt(rootIndex);
      subjectArray.removeElementAt(rootIndex);
      issuerArray.removeElementAt(rootIndex);

      while (certArray.size() > 0)  {
        // Each step takes the first remaining certificate whose issuer equals the current subject.
        // For example, root R, then A issued by R, then B issued by A.
        int nextIndex = issuerArray.indexOf(currentSubject);
        if (nextIndex >= 0) {
          currentSubject = (String)subjectArray.get(nextIndex);
          newChain.add(certArray.get(nextIndex));
          certArray.removeElementAt(nextIndex);
          subjectArray.removeElementAt(nextIndex);
          issuerArray.removeElementAt(nextIndex);
        }
        else {
          // A broken link ends the method and leaves the original order; a partial chain is never
          // written back.
          return;
        }
      }
      // The list is rewritten in place only once every certificate has been linked into the chain.
      certificateList.clear();
      for (int i = 0; i < newChain.size(); i++) {
        certificateList.add(newChain.get(i));
      }
    }
  }

  @Override
  public SessionConfig2 findCertificate(String certName, byte[] bool) {
    // Every entry is tested, and a later match overwrites an earlier one. So for "*", exact or
    // normalized-DN names the last matching entry wins, while the substring test applies only
    // while nothing has matched yet.
    AttributeEntry workCert = null;
    for (int i = 0; i < this.certificates.size(); i++) {
      AttributeEntry curCert = (AttributeEntry)this.certificates.get(i);
      String crtName = this.getSubject(curCert.owner);
      if (certName.equals("*")) {
        workCert = curCert;
      }
      else if (StringUtil5.isEqual(crtName, certName)) {
        workCert = curCert;
      }
      else if (StringUtil5.isEqual(CertUtil.normalizeDn(crtName), CertUtil.normalizeDn(certName))) {
        workCert = curCert;
      }
      else if (workCert == null && 
          (crtName.toLowerCase().indexOf(certName.toLowerCase()) > -1 || 
          CertUtil.normalizeDn(crtName).toLowerCase().indexOf(CertUtil.normalizeDn(certName.toLowerCase())) > -1)) {
        workCert = curCert;
      }
      // A byte-equal match on the encoded certificate selects the entry whatever the name tests
      // decided.
      if (StringUtil5.bytesEqual(bool, this.getCertBytes(curCert.owner))) {
        workCert = curCert;
      }
    }
    SessionConfig2 csInfo = new SessionConfig2();

    if (workCert != null) {
      // A successful lookup updates certName and certData on the store as side effects.
      this.certName = this.getSubject(workCert.owner);

      byte[] certBytes = this.getCertBytes(workCert.owner);
      csInfo.setEncoded(certBytes);
      csInfo.setNotBefore(this.getNotBefore(workCert.owner));
      csInfo.setNotAfter(this.getNotAfter(workCert.owner));
      csInfo.setExtensions(this.getExtensions(workCert.owner));
      csInfo.setIssuer(this.getIssuer(workCert.owner));
      csInfo.setSubject(workCert.key);
      csInfo.setKeyAlgorithm(this.getSignatureAlgorithm(workCert.owner));
      csInfo.setKeySize(this.getKeySize(workCert.owner));
      csInfo.setSerialNumber(this.getSerialHex(workCert.owner));
      csInfo.setSignatureAlgorithm(this.getSignatureAlg(workCert.owner));
      csInfo.setCertName(this.certName);
      csInfo.setMd5Fingerprint(CertUtil.digestToHex("MD5", certBytes));
      csInfo.setSha1Fingerprint(CertUtil.digestToHex("SHA1", certBytes));
      csInfo.setSha256Fingerprint(CertUtil.digestToHex("SHA256", certBytes));
      csInfo.setVersion(this.getVersion(workCert.owner));
      csInfo.setLabel(workCert.value);

      this.certData = csInfo.getDer();

    }
    else {
      // No match, including an empty store, fails with code 272.
      throw new DriverException(272, "Cannot find specified certificate.");
    }
    return csInfo;
  }

  /**
   * Builds an empty signed-data shell ready for addCertificate: outer type signedData and inner
   * type data, with the inner header and parser set non-explicit.
   */
  public static CmsContentInfoParser createSignedData() {
    CmsContentInfoParser retVal = new CmsContentInfoParser();
    retVal.innerParser = new ChainedCodec2();

    ContextSpecificSequence shell = new ContextSpecificSequence();
    retVal.innerParser.delegate = shell;
    shell.contentInfo.header.oid = "1.2.840.113549.1.7.1";
    shell.contentInfo.header.setExplicit(false);
    shell.contentInfo.innerParser.setExplicit(false);

    retVal.header.oid = "1.2.840.113549.1.7.2";
    return retVal;
  }
  /**
   * Creates the inner parser and shell on demand, configured like createSignedData except that the
   * outer OID is left unset.
   */
  public static void addCertificate(CmsContentInfoParser inShell, byte[] certBytes) {
    if (inShell.innerParser == null) {
      inShell.innerParser = new ChainedCodec2();
    }

    ContextSpecificSequence shell = (ContextSpecificSequence)inShell.innerParser.delegate;
    if (shell == null) {
      shell = new ContextSpecificSequence();
      inShell.innerParser.delegate = shell;
      shell.contentInfo.header.oid = "1.2.840.113549.1.7.1";
      shell.contentInfo.header.setExplicit(false);
      shell.contentInfo.innerParser.setExplicit(false);
    }

    // Wraps the bytes as a payload and appends it after any certificates already in the shell.
    CertificateChoice2 l_cert = new CertificateChoice2();
    PayloadCodec l_certInner = new PayloadCodec();
    l_certInner.setPayload(certBytes);
    l_cert.certificate = l_certInner;
    shell.extCerts.elements.add(l_cert);
  }

}
