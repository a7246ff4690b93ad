/*
 * Certificate store backed by a java.security.KeyStore for store types 2 to 5; for types 6 and
 * above it defers to CertificateStore2. load opens the keystore from a file (types 2 and 4) or
 * from in-memory bytes (3 and 5). Lookups scan the keystore's aliases by issuer and serial, by
 * subject substring, or by encoded bytes. Edits go through encodeStore, which writes the store
 * back to that file or to storeData. The format, storeData and password set by load steer later
 * calls, so load must run before the keystore branch is used. Without a keystore, some reads fall
 * back to the single cached certificate.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class KeyStoreCertificateStore extends CertificateStore2 implements StoreApi {
   /**
    * Loaded keystore: null until load opens one for types 2 to 5, and null again after
    * clearKeyText.
    */
   private KeyStore keyStore = null;
   /**
    * Cached certificate, set by setX509Certificate, decoded lazily from certificateData, or
    * recorded by describeCertificate.
    */
   private X509Certificate certificate = null;
   protected String storeAlias = "";
   /**
    * File-name bytes for the file types, or the raw store bytes for the in-memory types;
    * encodeStore replaces the raw bytes after each edit.
    */
   private byte[] storeData;
   private Vector pendingEntries;

   @Override
   public void setPlatformSecurityOverride(boolean clear) {
      // Clearing drops the keystore and cached certificate before the superclass applies the
      // override.
      if (clear) {
         this.clearKeyText();
      }

      super.setPlatformSecurityOverride(clear);
   }

   public KeyStoreCertificateStore() {
      this.storeData = EMPTY_BYTES;
      this.pendingEntries = new Vector();
   }

   @Override
   public X509Certificate getX509Certificate() {
      // certificateData is decoded only while nothing is cached; later calls return the cache
      // until clearKeyText or setX509Certificate changes it.
      if (this.certificate == null && this.certificateData != null && this.certificateData.length > 0) {
         this.certificate = CertUtil2.decodeCertificate(this.certificateData);
      }

      return this.certificate;
   }

   @Override
   public void setX509Certificate(X509Certificate cert) {
      this.certificate = cert;
   }

   @Override
   public int getKeyType() {
      // Below format 6 the result depends only on the cached certificate: -1 when one is cached, 0
      // otherwise.
      if (this.format >= 6) {
         return super.getKeyType();
      } else {
         return this.certificate != null ? -1 : 0;
      }
   }

   @Override
   public SecurityParams[] getCertificateChain(String alias) {
      if (this.format >= 6) {
         return super.getCertificateChain(alias);
      } else {
         // Builds one SecurityParams per X509 entry in the alias's chain. Each carries the store's
         // format, data and password plus that certificate's subject name. A missing chain gives
         // an empty array.
         Vector certificates = new Vector();
         Certificate[] chain = this.getCertificates(alias);

         for(int i = 0; chain != null && i < chain.length; ++i) {
            if (chain[i] instanceof X509Certificate) {
               certificates.add(new SecurityParams(this.format, this.storeData, this.password, ((X509Certificate)chain[i]).getSubjectDN().getName()));
            }
         }

         return (SecurityParams[])certificates.toArray(new SecurityParams[0]);
      }
   }

   @Override
   public void load(int storeType, byte[] storeBytes, String storePassword) {
      // Types 6 and above go to the superclass unchanged. Below that, the earlier keystore and
      // cached certificate are dropped first.
      if (storeType >= 6) {
         super.load(storeType, storeBytes, storePassword);
      } else {
         this.clearKeyText();
         // Types below 2, negatives included, cannot be opened here and raise error 702.
         if (storeType < 2) {
            String message = "Functionality not available: cannot open certificate store type \"" + storeType + "\" in Java.";
            throw new ProtocolException(702, message);
         } else {
            InputStream stream = null;
            switch(storeType) {
            case 2:
            case 4:
               try {
                  // File types treat storeBytes as a file name; an open failure becomes error 271.
                  stream = new FileInputStream(StringUtil4.toFileName(storeBytes));
               } catch (Exception e) {
                  String message = "Cannot open certificate store: " + ProtocolException.describe(e);
                  throw new ProtocolException(271, message);
               }
               break;
            case 3:
            case 5:
               // In-memory bytes are decoded when StringUtil4 reports them as encoded, and the
               // decoded bytes are what storeData keeps.
               if (StringUtil4.isEncoded(storeBytes)) {
                  storeBytes = StringUtil4.decode(storeBytes);
               }

               stream = new ByteArrayInputStream(storeBytes);
               break;
            default:
               break;
            }

            try {
               this.keyStore = CertUtil2.openKeyStore(storeType, this.passphrase);
               char[] passwordChars = null;
               // An empty or null password goes to KeyStore.load as null, except for types 2 and
               // 3, which refuse it. That throw is caught just below and rewrapped, still as error
               // 271.
               if (storePassword != null && storePassword.length() > 0) {
                  passwordChars = storePassword.toCharArray();
               } else if (storeType == 2 || storeType == 3) {
                  throw new ProtocolException(271, "Cannot open PFX files using empty passwords: this functionality is unavailable when using JDK-provided keystores.");
               }

               this.keyStore.load(stream, passwordChars);
            } catch (Exception e) {
               String message = "Cannot open certificate store: " + ProtocolException.describe(e);
               throw new ProtocolException(271, message);
            } finally {
               // The input stream is closed whether or not the load succeeded, and errors from
               // closing are ignored.
               try {
                  if (stream != null) {
                     stream.close();
                  }
               } catch (IOException e) {
                  ;
               }

            }

            // These fields change only after a successful load, so a failing call leaves format,
            // storeData and password as they were.
            this.format = storeType;
            this.storeData = storeBytes;
            this.password = storePassword;
            this.passphrase = this.passphrase;
         }
      }
   }

   @Override
   public CertificateInfo findCertificateInfo(String name, byte[] encoded) {
      // The requested name and a copy of the encoded bytes are stored in the inherited fields
      // before either branch, so the superclass path sees them too. The keystore path then
      // searches by subject and describes the hit.
      this.alias = name;
      this.certificateData = StringUtil4.copy(encoded);
      if (this.format >= 6) {
         return super.findCertificateInfo(name, encoded);
      } else {
         X509Certificate cert = this.searchX509Certificate("", "", name, encoded);
         return this.describeCertificate(cert);
      }
   }

   public X509Certificate searchX509Certificate(String issuer, String serialNumber, String subject, byte[] encoded) {
      // Without a keystore, only the cached certificate can match, and only for an exact subject
      // with empty issuer, serial and encoded arguments.
      if (this.keyStore == null) {
         if (this.certificate != null && this.certificate.getSubjectDN().getName().equals(subject) && issuer.length() == 0 && serialNumber.length() == 0 && encoded.length == 0) {
            return this.certificate;
         } else {
            return null;
         }
      } else if ((issuer == null || issuer.length() == 0 || serialNumber == null || serialNumber.length() == 0) && (subject == null || subject.length() == 0) && (encoded == null || encoded.length == 0)) {
         return null;
      } else {
         if (subject != null) {
            // Subject matching is a case-insensitive substring test on the subject DN string, so
            // the subject is lower-cased once here.
            subject = subject.toLowerCase();
         }

         try {
            Enumeration aliases = this.keyStore.aliases();
            String entryAlias = "";

            while(aliases.hasMoreElements()) {
               entryAlias = (String)aliases.nextElement();
               // Only key entries and trusted-certificate entries are examined, in the keystore's
               // alias order, and the first match wins.
               if (this.keyStore.isKeyEntry(entryAlias) || this.keyStore.isCertificateEntry(entryAlias)) {
                  Certificate entry = this.keyStore.getCertificate(entryAlias);
                  if (entry != null && entry instanceof X509Certificate) {
                     X509Certificate candidate = (X509Certificate)entry;
                     // Issuer and serial, when both are given, take precedence over subject. The
                     // serial must be lower-case hex as BigInteger.toString(16) gives it, e.g.
                     // "1a2b".
                     if (issuer != null && issuer.length() > 0 && serialNumber != null && serialNumber.length() > 0) {
                        if (issuer.equals(candidate.getIssuerDN().toString()) && serialNumber.equals(candidate.getSerialNumber().toString(16))) {
                           return candidate;
                        }
                     } else if (subject != null && subject.length() > 0) {
                        // A subject of "*" matches the first certificate examined.
                        if (subject.equals("*")) {
                           return candidate;
                        }

                        String candidateSubject = candidate.getSubjectDN().toString().toLowerCase();
                        if (candidateSubject.indexOf(subject) >= 0) {
                           return candidate;
                        }
                     }

                     // Encoded bytes are compared for every candidate whatever other criteria were
                     // given, using two comparison helpers in turn.
                     if (StringUtil4.areEqual(candidate.getEncoded(), encoded)) {
                        return candidate;
                     }

                     if (ByteUtil2.bytesEqual(candidate.getEncoded(), encoded)) {
                        return candidate;
                     }
                  }
               }
            }

         } catch (Exception e) {
            // Keystore errors during the scan are reported as error 272, the same code as no
            // match.
            String message = "Cannot find specified certificate: " + ProtocolException.describe(e);
            throw new ProtocolException(272, message);
         }
         // Reached only when every alias was scanned without a match.
         throw new ProtocolException(272, "Cannot find specified certificate.");
      }
   }

   private CertificateInfo describeCertificate(X509Certificate cert) {
      // The cached certificate is replaced even by null, which yields an empty info. If encoding
      // fails, empty bytes stand in, and the MD5, SHA1 and SHA256 values are computed from them.
      this.certificate = cert;
      CertificateInfo info = new CertificateInfo();
      if (cert == null) {
         return info;
      } else {
         byte[] encoded = EMPTY_BYTES;

         try {
            encoded = cert.getEncoded();
         } catch (Exception e) {
            ;
         }

         info.setEncoded(encoded);
         info.setMd5Thumbprint(CertUtil2.decryptToHex("MD5", encoded));
         info.setSha1Thumbprint(CertUtil2.decryptToHex("SHA1", encoded));
         info.setSha256Thumbprint(CertUtil2.decryptToHex("SHA256", encoded));
         info.setValidFrom(DateTime2.formatWithPattern(cert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
         info.setValidTo(DateTime2.formatWithPattern(cert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));
         Vector extensions = new Vector();
         // Critical extensions are listed before non-critical ones, each with its raw extension
         // value and a flag. A null OID set adds nothing.
         Set criticalOids = cert.getCriticalExtensionOIDs();
         if (criticalOids != null) {
            Iterator criticalIterator = criticalOids.iterator();

            while(criticalIterator.hasNext()) {
               String oid = (String)criticalIterator.next();
               extensions.add(new CertExtension(oid, cert.getExtensionValue(oid), true));
            }
         }

         Set nonCriticalOids = cert.getNonCriticalExtensionOIDs();
         if (nonCriticalOids != null) {
            Iterator nonCriticalIterator = nonCriticalOids.iterator();

            while(nonCriticalIterator.hasNext()) {
               String oid = (String)nonCriticalIterator.next();
               extensions.add(new CertExtension(oid, cert.getExtensionValue(oid), false));
            }
         }

         info.setExtensions(extensions);
         info.setIssuer(cert.getIssuerDN().toString());

         try {
            if (this.keyStore != null) {
               // The store alias is the keystore's alias for this certificate. With a provider
               // named "BC" it is replaced by the first alias in the keystore. Any failure here
               // leaves the alias as set so far.
               info.setStoreAlias(this.keyStore.getCertificateAlias(cert));
               if (this.keyStore.getProvider() != null && "BC".equals(this.keyStore.getProvider().getName())) {
                  Enumeration aliases = this.keyStore.aliases();
                  if (aliases.hasMoreElements()) {
                     info.setStoreAlias((String)aliases.nextElement());
                  }
               }
            }
         } catch (Exception e) {
            ;
         }

         byte[] keyBytes = EMPTY_BYTES;
         PublicKey publicKey = cert.getPublicKey();
         if (publicKey != null) {
            keyBytes = publicKey.getEncoded();
         }

         info.setPublicKeyAlgorithm(publicKey == null ? "" : publicKey.getAlgorithm());
         PublicKey certKey = cert.getPublicKey();
         int keyLength = 0;
         // Key length is the RSA modulus bit length or the DSA public value Y's bit length, and 0
         // for other algorithms; e.g. a 2048-bit RSA key reports 2048.
         if (certKey instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey)certKey;
            keyLength = rsaKey.getModulus().bitLength();
         } else if (certKey instanceof DSAPublicKey) {
            DSAPublicKey dsaKey = (DSAPublicKey)certKey;
            keyLength = dsaKey.getY().bitLength();
         } else {
            keyLength = 0;
         }

         info.setPublicKeyLength(keyLength);
         // The serial is reported in hex, the same form that searchX509Certificate compares
         // against.
         info.setSerialNumber(cert.getSerialNumber().toString(16));
         info.setSignatureAlgorithm(cert.getSigAlgName());
         info.setSubject(cert.getSubjectDN().toString());
         info.setVersion(Integer.toString(cert.getVersion()));
         return info;
      }
   }

   @Override
   public String getPublicKeyPem(String subject, byte[] encoded) {
      if (this.format >= 6) {
         return super.getPublicKeyPem(subject, encoded);
      } else {
         // With a keystore and no matching certificate, the search throws error 272 instead of
         // returning null.
         X509Certificate cert = this.searchX509Certificate("", "", subject, encoded);
         byte[] keyBytes = EMPTY_BYTES;
         int keyFormat = 0;
         PublicKey key = null;
         if (cert != null) {
            key = cert.getPublicKey();
         }

         if (key != null) {
            keyBytes = key.getEncoded();
         }

         String algorithm = key == null ? "" : key.getAlgorithm();
         // PEM wrapping happens only for RSA, DSA and "EC"; other algorithms and a missing key
         // return the raw encoded bytes as text.
         if (algorithm.equals("RSA")) {
            keyBytes = StringUtil4.toPem(keyBytes, "RSA PUBLIC KEY");
         } else if (algorithm.equals("DSA")) {
            keyBytes = StringUtil4.toPem(keyBytes, "DSA PUBLIC KEY");
         } else if (algorithm.equals("EC")) {
            keyBytes = StringUtil4.toPem(keyBytes, "EC PUBLIC KEY");
         }

         return StringUtil4.toText(keyBytes);
      }
   }

   public Enumeration getAliases() throws KeyStoreException {
      // With a keystore this enumerates alias strings. Without one, it enumerates the cached
      // certificate object itself, which exportEntries then maps to a null alias and skips.
      if (this.keyStore != null) {
         return this.keyStore.aliases();
      } else {
         Vector result = new Vector();
         if (this.certificate != null) {
            result.addElement(this.certificate);
         }

         return result.elements();
      }
   }

   public Certificate getCertificateByAlias(String alias) throws KeyStoreException {
      if (this.keyStore != null) {
         return this.keyStore.getCertificate(alias);
      } else {
         return null;
      }
   }

   @Override
   public String getKeyName(String alias) {
      if (this.format >= 6) {
         return super.getKeyName(alias);
      } else {
         try {
            if (this.keyStore == null) {
               return null;
            } else {
               // Maps the alias to its certificate, then asks the keystore for that certificate's
               // alias. No keystore or any error gives null.
               Certificate cert = this.keyStore.getCertificate(alias);
               return this.keyStore.getCertificateAlias(cert);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   @Override
   public boolean hasPrivateKey(String alias) {
      if (this.format >= 6) {
         return super.hasPrivateKey(alias);
      } else {
         // A missing keystore or any keystore error reads as false.
         try {
            return this.keyStore.isKeyEntry(alias);
         } catch (Exception e) {
            return false;
         }
      }
   }

   @Override
   public PrivateKey getPrivateKey(String alias, String keyPassword) {
      if (this.format >= 6) {
         return super.getPrivateKey(alias, keyPassword);
      } else {
         try {
            // A null or empty key password is tried as an empty char array. A null alias, a
            // non-key entry or any failure, including a wrong password, gives null.
            if (alias != null && this.keyStore.isKeyEntry(alias)) {
               char[] passwordChars = EMPTY_CHARS;
               if (keyPassword != null && keyPassword.length() > 0) {
                  passwordChars = keyPassword.toCharArray();
               }

               return (PrivateKey)this.keyStore.getKey(alias, passwordChars);
            } else {
               return null;
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   @Override
   public String getPrivateKeyPem(String alias, String keyPassword) {
      if (this.format >= 6) {
         return super.getPrivateKeyPem(alias, keyPassword);
      } else {
         try {
            PrivateKey key = null;
            // Uses the same password handling as getPrivateKey and the same PEM labels as
            // getPublicKeyPem. Any failure, including an alias that holds no key, returns null.
            if (alias.length() > 0 && this.keyStore.isKeyEntry(alias)) {
               char[] passwordChars = EMPTY_CHARS;
               if (keyPassword != null && keyPassword.length() > 0) {
                  passwordChars = keyPassword.toCharArray();
               }

               key = (PrivateKey)this.keyStore.getKey(alias, passwordChars);
            }

            byte[] keyBytes = EMPTY_BYTES;
            if (key != null) {
               keyBytes = key.getEncoded();
            }

            String algorithm = key.getAlgorithm();
            if (algorithm.equals("RSA")) {
               keyBytes = StringUtil4.toPem(keyBytes, "RSA PRIVATE KEY");
            } else if (algorithm.equals("DSA")) {
               keyBytes = StringUtil4.toPem(keyBytes, "DSA PRIVATE KEY");
            } else if (algorithm.equals("EC")) {
               keyBytes = StringUtil4.toPem(keyBytes, "EC PRIVATE KEY");
            }

            return StringUtil4.toText(keyBytes);
         } catch (Exception e) {
            return null;
         }
      }
   }

   @Override
   public void exportEntries(CertificateSession session) throws Exception {
      if (this.format >= 6) {
         super.exportEntries(session);
      } else {
         // Each X509 certificate is appended to the session through a new SecurityParams built
         // from the store's format, data and password and the certificate's subject name. Other
         // entries are skipped.
         Enumeration aliases = this.getAliases();

         while(aliases.hasMoreElements()) {
            Object next = aliases.nextElement();
            String alias = next instanceof String ? (String)next : null;
            Certificate cert = this.getCertificateByAlias(alias);
            if (cert instanceof X509Certificate) {
               SecurityParams entry = new SecurityParams(this.format, this.storeData, this.password, ((X509Certificate)cert).getSubjectDN().getName());
               session.appendEntry(entry.getCertBytes(), entry.getCertAlias(), entry.getSerial(), entry.getPublicKeyFormat(), entry.hasPrivateKey());
            }
         }

      }
   }

   @Override
   public Certificate[] getCertificates(String alias) {
      if (this.format >= 6) {
         return super.getCertificates(alias);
      } else {
         // The keystore's chain for the alias is returned; null comes back when there is none or
         // when the keystore is missing or fails.
         try {
            return this.keyStore.getCertificateChain(alias);
         } catch (Exception e) {
            return null;
         }
      }
   }

   @Override
   public void deleteEntry(String alias) {
      if (this.format >= 6) {
         super.deleteEntry(alias);
      } else {
         // A null alias deletes nothing but still rewrites the store. Any failure becomes error
         // 287.
         try {
            if (alias != null) {
               this.keyStore.deleteEntry(alias);
            }

            this.encodeStore();
         } catch (Exception e) {
            String message = "Cannot delete certificate: " + ProtocolException.describe(e);
            throw new ProtocolException(287, message);
         }
      }
   }

   /**
    * Serialises the keystore with the current password (null when empty). It then writes to the
    * file named by storeData for types 2 and 4, or replaces storeData with the bytes for types 3
    * and 5, so later SecurityParams see the edit. With no keystore, nothing happens.
    */
   private void encodeStore() {
      if (this.keyStore != null) {
         OutputStream stream = null;

         try {
            char[] passwordChars = null;
            if (this.password != null && this.password.length() > 0) {
               passwordChars = this.password.toCharArray();
            }

            // The store is written to memory first, so a failed write leaves the file as it was.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            this.keyStore.store(buffer, passwordChars);
            switch(this.format) {
            case 2:
            case 4:
               // FileOutputStream truncates the file before the buffered bytes are written.
               stream = new FileOutputStream(StringUtil4.toFileName(this.storeData));
               stream.write(buffer.toByteArray());
               break;
            case 3:
            case 5:
               this.storeData = buffer.toByteArray();
            }
         } catch (Exception e) {
            String message = "Cannot modify cert store: " + ProtocolException.describe(e);
            throw new ProtocolException(304, message);
         } finally {
            try {
               if (stream != null) {
                  stream.close();
               }
            } catch (Exception e) {
               ;
            }

         }

      }
   }

   @Override
   public void importKeyEntry(String alias, Certificate cert, PrivateKey key, String keyPassword, Certificate[] chain) {
      // Stores of type 6 and above reject every import with error 282.
      if (this.format >= 6) {
         throw new ProtocolException(282, "Cannot add certificate to store: PEMKey and PublicKey certificate stores cannot be modified.");
      } else {
         try {
            // A null key stores cert as a trusted-certificate entry. Otherwise the key is stored
            // under keyPassword with the chain, so keyPassword must not be null there. Either way
            // the store is re-encoded, and failures become error 282.
            if (key == null) {
               this.keyStore.setCertificateEntry(alias, cert);
            } else {
               this.keyStore.setKeyEntry(alias, key, keyPassword.toCharArray(), chain);
            }

            this.encodeStore();
         } catch (Exception e) {
            String message = "Cannot add certificate to store: " + ProtocolException.describe(e);
            throw new ProtocolException(282, message);
         }
      }
   }

   @Override
   public void clearKeyText() {
      this.keyStore = null;
      this.certificate = null;
      this.storeAlias = "";
   }

   @Override
   public PublicKey getPublicKey(String subject, byte[] encoded) {
      if (this.format >= 6) {
         return super.getPublicKey(subject, encoded);
      } else {
         // With a keystore and no match, the search throws error 272; a null certificate yields a
         // null key.
         X509Certificate cert = this.searchX509Certificate("", "", subject, encoded);
         return cert != null ? cert.getPublicKey() : null;
      }
   }
}
