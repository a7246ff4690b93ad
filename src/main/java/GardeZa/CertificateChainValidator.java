package GardeZa;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Validates a certificate chain against passed-in certificates or against the
 * CA roots of the Java trust store.
 */
public class CertificateChainValidator implements KeyEntryVisitor
{
  // Result
  private int   result          = 0;

  // Map of trusted certificate subjects to their encoded names
  private Hashtable certificateMap  = null;

  // Map of attribute names to their oids
  private Hashtable oidAliases;

  // Verification options
  private int   options         = 0;

  // Extra certificates to trust; null to use the trusted roots
  private Vector  chainCertificates = null;

  // True once a passed-in certificate is found in the chain
  private boolean trusted         = false;

  // Static list of trusted CA Roots
  private static Vector trustedRoots    = null;
  /**
   * Set only while the trust store is read, so that addCertificate also adds each parsed
   * certificate to the shared trustedRoots list.
   */
  private boolean   loadingRoots    = false;

  /**
   * Subject and issuer of the last certificate passed to checkCertificate; buildChain compares
   * them for the self-signed fallback.
   */
  private String    subjectName     = "";
  private String    issuerName      = "";

  // Encoded certificate whose issuer is looked up next
  private byte[]    issuedCertificate = null;

  /**
   * Verify a chain of certificates with the given options.
   *
   * @param record
   *            The certificate data to check.
   * @param issuerName
   *            Not used.
   * @param options
   *            Verification options.
   * @return 0 on success, otherwise a code indicating why the certificate
   *         could not be validated.
   */
  public int verifyWithOptions (KeyContainer record, String issuerName, int options)
  {
    // The options stay set on this instance and also apply to later verify calls.
    this.options = options;
    return verify (record, issuerName);
  }

  /**
   * Verify a chain of certificates.
   *
   * @param record
   *            The certificate data to check.
   * @param issuerName
   *            Not used.
   * @return 0 on success, otherwise a code indicating why the certificate
   *         could not be validated.
   */
  public int verify (KeyContainer record, String issuerName)
  {
    // This object is both callbacks of the receiver, so validate() calls checkCertificate for each
    // certificate and sets result, trusted and the names.
    KeyReceiver chain = new KeyReceiver(this, this);

    // Reset per call so names from an earlier chain can not leak into buildChain; result and
    // trusted are not reset here.
    this.subjectName = "";
    this.issuerName = "";
    this.issuedCertificate = null;

    chain.load (record);
    chain.validate();

    // Standard chain-based verification
    if (result == 0 && !trusted)
      buildChain (this.issuerName, chainCertificates);

    // 0 when the chain ends at a self-signed trusted certificate, matches an extra certificate, or
    // is self-signed and allowed by option 0x10; otherwise the code left by the receiver or 279.
    return result;
  }

  /**
   * Load the trusted certificates, if not done yet, and return their encoded
   * subject names.
   *
   * @return The encoded subject names, or an empty list if the trust store
   *         can not be read.
   */
  public Vector getTrustedRoots ()
  {
    // The store is read at most once per instance; a failed read leaves certificateMap empty but
    // not null, so it is not retried by this instance.
    if (certificateMap == null)
    {
      loadOidAliases();
      // Read all certificates of the Java trust store
      KeyReceiver keyStore = new KeyReceiver (this, this);

      certificateMap = new Hashtable ();

      // trustedRoots is static and filled only once; later instances still rebuild their own
      // certificateMap but do not add roots again.
      if (trustedRoots == null)
      {
        loadingRoots = true;
        trustedRoots = new Vector ();
      }

      try
      {
        /*
         * The trusted CA roots are read from the store named by the
         * javax.net.ssl.trustStore system property. When this is not set,
         * lib\security\cacerts in the Java installation directory is used.
         */
        String path = System.getProperty ("javax.net.ssl.trustStore");
        // The separator is a backslash, so this default path only resolves on Windows.
        if (ByteUtil.isEmpty (path))
          path = PathUtil.joinPaths (System.getProperty ("java.home"), "lib\\security\\cacerts");

        keyStore.load (ByteUtil.readFile (path));
        keyStore.setMode (4);
        keyStore.readAll ();
      }
      catch (Exception e)
      {
        // A failed read returns an empty list, while trustedRoots keeps any roots added before the
        // failure.
        return new Vector();
      }
      finally
      {
        // Cleared on every exit, so certificates read later are not added to the static roots.
        loadingRoots = false;
      }
    }

    Vector certificates = new Vector ();

    // Hashtable order, so the order of the returned names is not defined.
    for (Source i = ThreadUtil.keys (certificateMap); i.hasNext();)
      certificates.add (ThreadUtil.get (certificateMap, i.next()));

    return certificates;
  }

  /**
   * Callback for the KeyReceiver, called for a certificate of the chain.
   *
   * @param encodedCertificate
   *            The certificate data.
   * @param subject
   *            The certificate's subject.
   * @param issuer
   *            The certificate's issuer.
   * @param serialNum
   *            The certificate's serial number.
   * @param resultCode
   *            The validation result for this certificate.
   * @param version
   *            Not used.
   */
  public void checkCertificate (byte[] encodedCertificate, String subject, String issuer, String serialNum, int resultCode, int version)
  {
    // Already trusted - stop processing the chain
    if (trusted) return;

    // Each call overwrites these, so after validate() they describe the last certificate reported,
    // which buildChain takes as the start of the chain.
    result = resultCode;
    issuerName = issuer;
    subjectName = subject;
    // buildChain checks the issuer's signature against these bytes.
    issuedCertificate = encodedCertificate;

    // Accept a self-signed certificate if the options allow it
    if ((options & 0x10) == 16 && subject.equals (issuer) && resultCode == 32)
    {
      // Result code 32 together with matching subject and issuer is the one failure that option
      // 0x10 turns into success.
      result = 0;
    }

    // Check whether the certificate is one of the extra trusted certificates
    // or is signed by one of them
    if (chainCertificates != null && !trusted)
    {
      for (int i = 0; i < chainCertificates.size(); i++)
      {
        // The list must hold only X509Certificate objects, or this cast throws ClassCastException,
        // which the catch below does not catch.
        X509Certificate cert = (X509Certificate)chainCertificates.get (i);

        try
        {
          // Check to see if we've found a matching certificate
          if (matchesCertificate (encodedCertificate, subject, issuer, serialNum, cert))
          {
            // A certificate that equals a passed-in one by subject, issuer, serial number and
            // encoding is accepted without further checks.
            trusted = true;
            result = 0;
            return;
          }

          // Trust the certificate if its issuer is a trusted certificate that signed it
          if (cert.getSubjectDN ().getName ().equals (issuer))
          {
            byte[] certBytes = cert.getEncoded ();
            // A name match alone is not enough; the certificate must verify with the passed-in
            // certificate's key.
            if (BaseFunction2.verifySignature (encodedCertificate, certBytes))
            {
              trusted = true;
              result = 0;
              return;
            }
          }
        }
        catch (Exception e)
        {

        }
      }
    }
  }

  /**
   * Callback for the KeyReceiver, called for each certificate that is read.
   *
   * @param encodedCertificate
   *            The certificate data.
   * @param subject
   *            The certificate's subject.
   * @param issuer
   *            The certificate's issuer.
   * @param serialNum
   *            The certificate's serial number.
   * @param hasKey
   *            Not used.
   */
  public void addCertificate (byte[] encodedCertificate, String subject, String issuer, String serialNum, boolean hasKey)
  {
    // The first certificate read for a subject wins; later ones with the same subject are neither
    // encoded nor added to the roots.
    if (!certificateMap.containsKey (subject))
    {
      byte[] encodedName = encodeDistinguishedName (subject);

      ThreadUtil.put (certificateMap, subject, encodedName);

      // Add to permanent list if loading the trusted roots
      if (loadingRoots)
        trustedRoots.add (BaseFunction2.parseX509 (encodedCertificate));
    }
  }

  /**
   * BER encode a distinguished name.
   *
   * @param name
   *            The name to encode.
   * @return A BER encoded distinguished name.
   */
  private byte[] encodeDistinguishedName (String name)
  {
    BerCodec encoder = new BerCodec ();

    int ci = 0;
    // True while reading an attribute name, up to the '='.
    boolean previous = true;
    boolean quoting = false;
    boolean end = false;

    StringBuffer attr = new StringBuffer ();
    StringBuffer value = new StringBuffer ();

    // Parses "CN=Foo, O=\"A, B\"" into two attributes: spaces in names are dropped, and quotes
    // keep commas inside a value. Spaces in values are kept, so " Foo" keeps its leading space.
    while (ci < name.length())
    {
      char c = name.charAt (ci);

      if (previous)
      {
        if (c == '=')
        {
          previous = false;
        }
        else if (c != ' ')
          attr.append (c);
      }
      else
      {
        if (quoting)
        {
          if (c == '"')
            quoting = false;
          else
            value.append (c);
        }
        else
        {
          if (c == '"')
            quoting = true;
          else if (c == ',')
          {
            previous = true;
            end = true;
          }
          else value.append (c);
        }

        // The last character closes the final attribute. A name without '=' never reaches here and
        // yields an empty SEQUENCE.
        if (ci == name.length() - 1)
          end = true;

        if (end)
        {
          BerCodec attribute = encodeAttribute (attr.toString(), value.toString());

          // Each attribute goes into its own SET, so a multi-valued RDN becomes separate RDNs.
          encoder.appendSubEncoder (wrapInSet (attribute));
          end = false;

          value.setLength (0);
          attr.setLength (0);
        }
      }

      ci++;
    }

    // 48 is the SEQUENCE tag and 49 below is the SET tag.
    encoder.setIdentifier (48);
    return encoder.toBytes ();
  }

  /**
   * Wrap an encoded attribute in a SET.
   *
   * @param attribute
   *            The encoded attribute.
   * @return The SET holding the attribute.
   */
  private BerCodec wrapInSet (BerCodec attribute)
  {
    BerCodec set = new BerCodec ();
    set.setIdentifier (49);
    set.appendSubEncoder (attribute);
    return set;
  }

  /**
   * BER encode an attribute and it's value.
   *
   * @param name
   *            The attribute to encode.
   * @param value
   *            The value to encode
   * @return Returns the BER encoded attribute.
   */
  private BerCodec encodeAttribute (String name, String value)
  {
    BerCodec encoder = new BerCodec ();
    String oid = lookupOid (name);

    encoder.writeOidString (oid, 6);
    // The value is written with the string tag that oidTag picks for the attribute.
    encoder.writeOctetString (ByteUtil.toBytes (value), oidTag (oid));

    encoder.beginSequence ();
    return encoder;
  }

  /**
   * Lookup the oid from an attribute, if needed.
   *
   * @param attribute
   *            The attribute.
   * @return The oid.
   */
  private String lookupOid (String attribute)
  {
    // Lookup is case-sensitive, so "cn" is not mapped and is passed on as an OID string.
    String oid = (String)ThreadUtil.get (oidAliases, attribute);

    if (oid == null)
      oid = attribute;

    return oid;
  }

  /**
   * Determine the encoding tag to use based on the attribute's oid.
   *
   * @param oid
   *            The oid.
   * @return The encoding tag to use.
   */
  private int oidTag (String oid)
  {
    // 19 is PrintableString, 22 is IA5String and 12 is UTF8String.
    if (oid.equals ("2.5.4.6") || oid.equals ("2.5.4.5") || oid.equals ("1.2.840.113549.1.9.8"))
      return 19;
    else if (oid.equals ("1.2.840.113549.1.9.1") || oid.equals ("0.9.2342.19200300.100.1.25")
             || oid.equals ("0.9.2342.19200300.100.1.3") || oid.equals ("1.2.840.113549.1.9.2"))
      return 22;
    else
      return 12;
  }

  /**
   * Fill the table of attribute oid's.
   */
  private void loadOidAliases ()
  {
    // Rebuilt on each first load of certificateMap, before any name is encoded.
    oidAliases = new Hashtable ();
    ThreadUtil.put (oidAliases, "E", "1.2.840.113549.1.9.1");
    ThreadUtil.put (oidAliases, "DC", "0.9.2342.19200300.100.1.25");
    ThreadUtil.put (oidAliases, "CN", "2.5.4.3");
    ThreadUtil.put (oidAliases, "C", "2.5.4.6");
    ThreadUtil.put (oidAliases, "L", "2.5.4.7");
    ThreadUtil.put (oidAliases, "S", "2.5.4.8");
    ThreadUtil.put (oidAliases, "STREET", "2.5.4.9");
    ThreadUtil.put (oidAliases, "O", "2.5.4.10");
    ThreadUtil.put (oidAliases, "OU", "2.5.4.11");
    ThreadUtil.put (oidAliases, "T", "2.5.4.12");
    ThreadUtil.put (oidAliases, "PostalCode", "2.5.4.17");
    ThreadUtil.put (oidAliases, "SERIALNUMBER", "2.5.4.5");
    ThreadUtil.put (oidAliases, "UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2");
    // UNSTRUCTUREDADDRESS maps to the same OID as UNSTRUCTUREDNAME.
    ThreadUtil.put (oidAliases, "UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.2");
  }

  /**
   * Determine if the certificate matches the passed-in certificate data.
   *
   * @param encodedCertificate
   *            Certificate data to match.
   * @param subject
   *            Subject to match.
   * @param issuer
   *            Issuer to match.
   * @param serialNum
   *            Serial number to match.
   * @param cert
   *            Certificate to check.
   * @return True if the certificate matches.
   * @exception Exception
   *                thrown if an error occurs.
   */
  private boolean matchesCertificate (byte[] encodedCertificate, String subject, String issuer, String serialNum, X509Certificate cert) throws Exception
  {
    String certSubject = cert.getSubjectDN ().getName ();
    String certIssuer = cert.getIssuerDN ().getName ();
    String certSerialNum = cert.getSerialNumber ().toString ();

    if (subject.equals (certSubject) && issuer.equals (certIssuer) && serialNum.equals (certSerialNum))
    {
      // Matching names and serial number are not enough; the encodings must also be equal byte for
      // byte.
      return ByteUtil.bytesEqual (encodedCertificate, cert.getEncoded ());
    }

    return false;
  }

  /**
   * Follow the chain from the given issuer up to a self-signed certificate
   * and set the result.
   *
   * @param issuer
   *            The issuer name to look up.
   * @param caCerts
   *            Certificates to search, or null to use the trusted roots.
   */
  private void buildChain (String issuer, Vector caCerts)
  {
    Vector searchCertificates;

    // An empty issuer means no certificate was reported, and the chain can not be built.
    if (issuer.length() == 0)
      throw new ApiException (279, "Can not find certificate chain.");

    if (caCerts == null)
    {
      // Exceptions are swallowed; if the store can not be read, trustedRoots may be empty and the
      // search then fails with 279.
      if (trustedRoots == null)
      {
        try
        {
          getTrustedRoots ();
        }
        catch (Exception e)
        {

        }
      }

      searchCertificates = new Vector ();
      // Copied so that removing certificates during the search does not shrink the static roots.
      searchCertificates.addAll (trustedRoots);
    }
    else searchCertificates = caCerts;

    int ci = 0;

    // Try to match the issuer name with a trusted certificate
    while (ci < searchCertificates.size())
    {
      X509Certificate cert = (X509Certificate)searchCertificates.get (ci);
      String subject = cert.getSubjectDN ().getName ();

      // Found the trusted certificate that signed the certificate
      if (subject.equalsIgnoreCase (issuer) && isSignedBy (issuedCertificate, cert))
      {
        String certIssuer = cert.getIssuerDN ().getName ();

        // Self-signed -> the chain is complete
        if (certIssuer.equalsIgnoreCase (subject))
          return;
        else
        {
          // The certificate is removed before recursing, so each certificate is used at most once
          // and a loop of certificates can not recurse forever.
          searchCertificates.remove (ci);

          try
          {
            // On failure the bytes are null, isSignedBy then returns false, and the next step ends
            // with 279.
            issuedCertificate = cert.getEncoded ();
          }
          catch (Exception e)
          {
            issuedCertificate = null;
          }

          // When caCerts is not null, removing here also changes the caller's chainCertificates
          // list.
          buildChain (certIssuer, searchCertificates);

          return;
        }
      }
      else ci++;
    }

    // If not found, accept a self-signed certificate if the options allow it
    if ((options & 0x10) == 16 && subjectName.equals (issuerName))
    {
      result = 0;
    }
    else // Root certificate not found - chain is not valid
    {
      result = 279;
    }
  }

  /**
   * Determine if a certificate is signed by the given certificate.
   *
   * @param encodedCertificate
   *            The certificate data to check.
   * @param cert
   *            The possible issuer.
   * @return True if the signature verifies.
   */
  private boolean isSignedBy (byte[] encodedCertificate, X509Certificate cert)
  {
    // No certificate bytes means no signature to check.
    if (encodedCertificate == null)
      return false;

    try
    {
      return BaseFunction2.verifySignature (encodedCertificate, cert.getEncoded ());
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
