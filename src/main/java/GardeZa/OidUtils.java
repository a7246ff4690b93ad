package GardeZa;

/**
 * Conversions between algorithm OIDs and algorithm names.
 */
class OidUtils {

   /**
    * Returns the name of the hash algorithm from the OID that
    * uniquely identifies that hash.
    *
    * @param oid the oid
    * @return the name of the hash
    */
   public static String hashNameFromOid(String oid) {
      // Exact, case-sensitive match on the dotted OID; an unknown OID throws.
      if (oid.equals("1.2.840.113549.2.5"))
         return "md5";
      if (oid.equals("1.3.14.3.2.26"))
         return "sha1";
      if (oid.equals("2.16.840.1.101.3.4.2.1"))
         return "sha256";
      if (oid.equals("2.16.840.1.101.3.4.2.2"))
         return "sha384";
      if (oid.equals("2.16.840.1.101.3.4.2.3"))
         return "sha512";
      if (oid.equals("2.16.840.1.101.3.4.2.4"))
         return "sha224";
      throw new CodedException2("Unknown hash oid:" + oid);
   }

   /**
    * Returns the OID from the name of the hash algorithm.
    *
    * @param name the name of the hash
    * @return the oid
    */
   public static String oidFromHashName(String name) {
      // The name match ignores case; an unknown name throws, and the message text says oid even
      // though it holds the name.
      if (name.equalsIgnoreCase("md5"))
         return "1.2.840.113549.2.5";
      if (name.equalsIgnoreCase("sha1"))
         return "1.3.14.3.2.26";
      if (name.equalsIgnoreCase("sha256"))
         return "2.16.840.1.101.3.4.2.1";
      if (name.equalsIgnoreCase("sha384"))
         return "2.16.840.1.101.3.4.2.2";
      if (name.equalsIgnoreCase("sha512"))
         return "2.16.840.1.101.3.4.2.3";
      if (name.equalsIgnoreCase("sha224"))
         return "2.16.840.1.101.3.4.2.4";
      throw new CodedException2("Unknown hash oid:" + name);
   }

   /**
    * Returns the name of the RSA encryption scheme for the OID.
    *
    * @param oid the key wrap oid
    * @return the scheme name
    */
   public static String keyWrapNameFromOid(String oid) {
      // Any OID other than the OAEP one, including unknown ones, maps to PKCS1 v1.5.
      if (oid.equals("1.2.840.113549.1.1.7"))
         return "RSAES-OAEP";
      else
         return "RSAES-PKCS1-v1_5";
   }

   /**
    * Returns the name of the RSA signature scheme for the OID.
    *
    * @param oid the signature algorithm oid
    * @return the scheme name
    */
   public static String signatureNameFromOid(String oid) {
      // Any OID other than PSS, including unknown ones, maps to PKCS1 v1.5.
      if (oid.equals("1.2.840.113549.1.1.10"))
         return "RSASSA-PSS";
      else
         return "RSASSA-PKCS1-v1_5";
   }

   /**
    * Returns the cipher key length from the encryption oid.
    *
    * @param oid the encryption oid
    * @return the key length in bits, or -1 for an unknown oid.
    */
   public static int cipherKeySizeFromOid(String oid) {
      // Sizes are in bits; callers must check for -1 on unknown OIDs.
      if (oid.equals("1.2.840.113549.3.2"))
         return 128;
      if (oid.equals("1.2.840.113549.3.7"))
         return 192;
      if (oid.equals("1.3.14.3.2.7"))
         return 64;
      if (oid.equals("1.2.840.113549.3.4"))
         return 128;
      if (oid.equals("2.16.840.1.101.3.4.1.2"))
         return 128;
      if (oid.equals("2.16.840.1.101.3.4.1.22"))
         return 192;
      if (oid.equals("2.16.840.1.101.3.4.1.42"))
         return 256;
      return -1;
   }
}
