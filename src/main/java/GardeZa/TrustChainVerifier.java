/*
 * Checks a certificate for trust. verifyChain resets its fields, hands the certificate to a
 * CertificateStore4, and then reads the status and names left behind by the writeEncryptedData
 * callback. If that callback neither accepted the certificate nor reported an error, buildChain
 * follows issuer names through the trusted list or the root certificates until it reaches a
 * self-signed certificate. Root certificates come from the Java trust store through loadRootCerts,
 * whose writeEncryptedKey callbacks fill a per-instance name cache and a static list shared by all
 * instances.
 */
package GardeZa;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class TrustChainVerifier implements EncryptedDataSink {
  
  /**
   * Result of the last verification: 0 when accepted, 279 when no chain was found, otherwise the
   * status reported to writeEncryptedData.
   */
  private int status = 0;
  /**
   * Maps each DN reported to writeEncryptedKey to its DER encoding; it stays null until
   * loadRootCerts first runs, and writeEncryptedKey needs it to be non-null.
   */
  private Hashtable certCache = null;
  private Hashtable oidMap ;
  private int verifyFlags = 0 ;
  private Vector chain = null ;
  private boolean verified = false ;
  private static Vector rootCerts = null ;
  /**
   * True only while loadRootCerts does the first load of rootCerts, so that writeEncryptedKey adds
   * the parsed certificates to it.
   */
  private boolean loadingRoots = false ;
  /**
   * Holds the issuer DN from the last writeEncryptedData call; it is compared with subjectName to
   * spot a self-signed certificate.
   */
  private String commonName = "" ;
  private String subjectName = "" ;
  
  public int verify(CertificateWrapper cw, String host, int verifyFlags)
  {
	  // Kept in a field because writeEncryptedData and buildChain read it later; calling
	  // verifyChain directly reuses whatever flags were set last.
	  this.verifyFlags = verifyFlags ;
	  return verifyChain(cw, host) ;
	  
  }
  
  public int verifyChain(CertificateWrapper cw, String host) {
    CertificateStore4 tas = new CertificateStore4(this, this) ;
    subjectName = commonName = "" ;
    verified = false ;
    status = 0 ;
    tas.setCertificate(cw) ;
    tas.getCertificateChain() ;
    // Passes a copy of the trusted list because buildChain removes entries as it walks.
    if (status == 0 && !verified) {
      buildChain(subjectName, chain == null ? null : new Vector(chain)) ;
    }
    return status ;
  }
  
  public void setTrustedCerts(Vector certs) {
    chain = certs ;
  }
  
  public Vector loadRootCerts() {
    
    if (certCache == null) {
      initOidMap() ;
      CertificateStore4 tas = new CertificateStore4(this, this) ;
      certCache = new Hashtable() ;
      if (rootCerts == null) {
        loadingRoots = true ;
        rootCerts = new Vector() ;
      }
      try {
        // An empty trustStore property falls back to the cacerts file under java.home.
        String keyStoreFile = System.getProperty("javax.net.ssl.trustStore") ;
        if (ByteUtil2.isEmpty(keyStoreFile))
          keyStoreFile = PathUtil.joinPaths(System.getProperty("java.home"), "lib\\security\\cacerts") ;
        tas.setStoreData(ByteUtil2.readFile(keyStoreFile)) ;
        tas.setStoreType(4) ;
        tas.listCertificates() ;
      } catch (Exception e) {
        // On failure the cache stays non-null and may be partly filled, so later calls skip
        // loading and return what it holds.
        return new Vector() ;
      } finally {
        loadingRoots = false ;
      }
    }
    // The result holds the cached DER-encoded names, not certificate objects.
    Vector res = new Vector() ;
    KeyCursor pos = ArrayUtil.keyCursor(certCache) ;
    while (pos.hasMore())
    	res.add(ArrayUtil.get(certCache, pos.nextKey()));
    return res ;
  }
  
  public void writeEncryptedData(byte[] data, String dnissuer,
                                     String dnsubject,
                                     String serial,
                                     int status, int keyType) {
    // Once a certificate has been accepted, later callbacks in the same run change nothing.
    if (verified) return ;
    this.status = status ;
    this.subjectName = dnsubject ;
    commonName = dnissuer ;
    
    // Flag 0x10 accepts self-signed certificates.
    if ((verifyFlags & 0x10)== 0x10 &&
    		dnissuer.equals(dnsubject) &&
    		status== 32)
    {
    	// A reported status of 32 for a certificate whose issuer equals its subject is cleared
    	// when flag 0x10 is set.
    	this.status = 0 ;
    	
    }
    
    if (chain != null && !verified) {
        for (int i = 0; i < chain.size(); i++) {
          X509Certificate xc = (X509Certificate)chain.get(i) ;
          try {
            // A candidate is accepted on an exact match of names, serial and encoded bytes, or
            // when it has the same subject and KeyUtil.verifySignature passes. An exception on one
            // candidate just moves on to the next.
            if (matchCertificate(data, dnissuer, dnsubject, serial, xc)) {
              this.status = 0 ;
              verified = true ;
              break ;
            } else if (xc.getSubjectDN().getName().equals(dnsubject)) {
              if (KeyUtil.verifySignature(data, xc.getEncoded())) {
                this.status = 0 ;
                verified = true ;
                break ;
              }
            }
          } catch (Exception e) {}
        }
    }
  }
  
  public void writeEncryptedKey(byte[] data, String dn,
                              String name, String dn2, boolean isCertificate) {
    // Only the first certificate seen for a DN is cached and, during the first root load, parsed
    // into rootCerts.
    if (!certCache.containsKey(dn)) {
    	
    	ArrayUtil.put(certCache, dn, encodeDistinguishedName(dn)) ;
      if (loadingRoots){
    	  
    	  X509Certificate xc = KeyUtil.parseX509(data) ;
        rootCerts.add(xc) ;
      }
    }
  }
  
  private byte[] encodeDistinguishedName(String name) {
    ByteWriter3 write = new ByteWriter3() ;
    StringBuffer cur = new StringBuffer() ;
    StringBuffer curval = new StringBuffer() ;
    boolean attribute = true, quote = false, write_field = false ;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i) ;
      if (attribute) {
        if (c == '=')
          attribute = false ;
        else if (c != ' ')
          cur.append(c) ;
      } else {
        if (quote) {
          if (c == '"')
            quote = false ;
          else
            curval.append(c) ;
        } else {
          if (c == '"')
            quote = true ;
          else if (c == ',') {
            write_field = true ;
            attribute = true ;
          } else
            curval.append(c) ;
        }
        // The last character flushes the final pair even without a trailing comma; text that ends
        // before its '=' is never written.
        if (i == name.length() - 1)
          write_field = true ;
        if (write_field) {
          write.writeElement(wrapSequence(buildRdn(cur.toString(), curval.toString()))) ;
          curval.setLength(0) ;
          cur.setLength(0) ;
          write_field = false ;
        }
      }
    }
    // Package as SEQ OF RDN
    write.setTagOverride(48) ;
    return write.getEncoded() ;
  }
  
  private ByteWriter3 wrapSequence(ByteWriter3 wrap) {
    /* RDN ::= SET OF AttributeTypeAndValue
     * AttributeTypeAndValue ::= SEQUENCE { type, value } */
    ByteWriter3 wb = new ByteWriter3() ;
    wb.setTagOverride(49) ;
    wb.writeElement(wrap) ;
    return wb ;
  }
  
  private ByteWriter3 buildRdn(String attribute, String value) {
    ByteWriter3 wb = new ByteWriter3() ;
    // Known short names such as CN become OIDs; anything else is written as given.
    attribute = resolveOidName(attribute) ;
    wb.writeOidValue(attribute, 6) ;
    wb.writeTagged(ByteUtil2.toBytes(value), oidValueTag(attribute)) ;
    wb.setSequenceTag() ;
    return wb ;
  }
  
  private String resolveOidName(String name) {
    String value = (String) ArrayUtil.get(oidMap, name) ;
    if (value == null)
      value = name ;
    return value ;
  }
  
  // Returns the string tag: 19 PrintableString, 22 IA5String, 12 UTF8String.
  private int oidValueTag(String oid) {
    if (oid.equals("2.5.4.6") || oid.equals("2.5.4.5") || oid.equals("1.2.840.113549.1.9.8"))
      return 19 ;
    else if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.25") ||
        oid.equals("0.9.2342.19200300.100.1.3") || oid.equals("1.2.840.113549.1.9.2"))
      return 22 ;
    return 12 ;
  }
  
  private void initOidMap() {
    oidMap = new Hashtable() ;
    ArrayUtil.put(oidMap, "E", "1.2.840.113549.1.9.1") ;
    ArrayUtil.put(oidMap, "DC", "0.9.2342.19200300.100.1.25") ;
    ArrayUtil.put(oidMap, "CN", "2.5.4.3") ;
    ArrayUtil.put(oidMap, "C", "2.5.4.6") ;
    ArrayUtil.put(oidMap, "L", "2.5.4.7") ;
    ArrayUtil.put(oidMap, "S", "2.5.4.8") ;
    ArrayUtil.put(oidMap, "STREET", "2.5.4.9") ;
    ArrayUtil.put(oidMap, "O", "2.5.4.10") ;
    ArrayUtil.put(oidMap, "OU", "2.5.4.11") ;
    ArrayUtil.put(oidMap, "T", "2.5.4.12") ;
    ArrayUtil.put(oidMap, "PostalCode", "2.5.4.17") ;
    ArrayUtil.put(oidMap, "SERIALNUMBER", "2.5.4.5") ;
    ArrayUtil.put(oidMap, "UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2") ;
    ArrayUtil.put(oidMap, "UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.2") ;
  }
  
  private boolean matchCertificate(byte[] data, String dnsubject, String dnissuer, String serial, X509Certificate xc) throws Exception {
    String x509subject = xc.getSubjectDN().getName() ;
    String x509issuer = xc.getIssuerDN().getName() ;
    String x509serial = xc.getSerialNumber().toString(16) ;
    if (dnsubject.equals(x509subject) &&
        dnissuer.equals(x509issuer) &&
        serial.equals(x509serial) &&
        ByteUtil2.equalBytes(data, xc.getEncoded())){
      return true ;
    }
    return false ;
  }
  
  /**
   * NOTE: This does not verify the signature of each certificate, it merely
   * builds the certificate chain.
   */
  private void buildChain(String issuer, Vector src) {
    if (issuer.length() == 0) {
      throw new CodedException2(279, "Can not find certificate chain.") ;
    }
    
    /**
     * Check if caller has passed a source vector of certificates to build a
     * chain from. If not, get the root CA certificates from the trust store.
     */
    if (src == null) {
      /* Take subject and walk src looking for DN of issuer. */
      if (rootCerts == null) {
        try {
          loadRootCerts() ;
        } catch (Exception err) {
        }
      }
      // Works on a fresh copy of the roots, so the removals below never touch the shared list.
      src = new Vector() ;
      src.addAll(rootCerts) ;
    }
    
    for (int i = 0; i < src.size(); i++) {
      X509Certificate xc = (X509Certificate) src.get(i) ;
      String subj = xc.getSubjectDN().getName() ;
      if (subj.equalsIgnoreCase(issuer)) {
        String new_issuer = xc.getIssuerDN().getName() ;
        if (new_issuer.equalsIgnoreCase(subj)) {
          // Reached a self-signed root.
          return ;
        }
        // Removing the matched certificate before recursing keeps a loop of issuers from
        // revisiting it.
        src.remove(i) ;
        buildChain(new_issuer, src) ;
        return ;
      }
    }
    
    // When no certificate has the needed subject, it accepts only if flag 0x10 is set and the
    // checked certificate named itself as issuer; otherwise it reports 279.
    if ((verifyFlags & 0x10)== 0x10 &&
    		commonName.equals(subjectName))
    {	
    	status = 0 ;
    }else
    	
    	status = 279 ;
    
  }

}
