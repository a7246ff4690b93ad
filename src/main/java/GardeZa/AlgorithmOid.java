/*
 * Maps algorithm names to dotted OID strings through a fixed table that lookupOid searches.
 * Several names share one OID, so the mapping only runs from name to OID. A lookup needs an exact,
 * case-sensitive match, and the first row with that name wins. A name that is not in the table
 * comes back unchanged, so a dotted OID passed in goes straight through.
 */
package GardeZa;

class AlgorithmOid {
    public String name = "";
    public String oid = "";

    /**
     * Rows are scanned in array order. Aliases such as SHA256 and SHA-256 are separate rows that
     * carry the same OID.
     */
    private static final AlgorithmOid[] KNOWN_ALGORITHMS = new AlgorithmOid[]{
            new AlgorithmOid("RC2", "1.2.840.113549.3.2"),
            new AlgorithmOid("RC2CBC40", "1.2.840.113549.3.2"),
            new AlgorithmOid("RC2CBC64", "1.2.840.113549.3.2"),
            new AlgorithmOid("RC2CBC128", "1.2.840.113549.3.2"),
            new AlgorithmOid("SHA1", "1.3.14.3.2.26"),
            new AlgorithmOid("MD2", "1.2.840.113549.2.2"),
            new AlgorithmOid("MD5", "1.2.840.113549.2.5"),
            new AlgorithmOid("MD2RSA", "1.2.840.113549.1.1.2"),
            new AlgorithmOid("MD4RSA", "1.2.840.113549.1.1.3"),
            new AlgorithmOid("MD5RSA", "1.2.840.113549.1.1.4"),
            new AlgorithmOid("SHA1RSA", "1.2.840.113549.1.1.5"),
            new AlgorithmOid("RC2CBC", "1.2.840.113549.3.2"),
            new AlgorithmOid("RC4", "1.2.840.113549.3.4"),
            new AlgorithmOid("DES", "1.3.14.3.2.7"),
            new AlgorithmOid("3DES", "1.2.840.113549.3.7"),
            new AlgorithmOid("DESCBC", "1.3.14.3.2.7"),
            new AlgorithmOid("3DESCBC", "1.2.840.113549.3.7"),
            new AlgorithmOid("DES_EDE3_CBC", "1.2.840.113549.3.7"),
            new AlgorithmOid("AES", "2.16.840.1.101.3.4.1.2"),
            new AlgorithmOid("AESCBC128", "2.16.840.1.101.3.4.1.2"),
            new AlgorithmOid("AESCBC192", "2.16.840.1.101.3.4.1.22"),
            new AlgorithmOid("AESCBC256", "2.16.840.1.101.3.4.1.42"),
            new AlgorithmOid("SHA256", "2.16.840.1.101.3.4.2.1"),
            new AlgorithmOid("SHA-256", "2.16.840.1.101.3.4.2.1"),
            new AlgorithmOid("SHA384", "2.16.840.1.101.3.4.2.2"),
            new AlgorithmOid("SHA-384", "2.16.840.1.101.3.4.2.2"),
            new AlgorithmOid("SHA512", "2.16.840.1.101.3.4.2.3"),
            new AlgorithmOid("SHA-512", "2.16.840.1.101.3.4.2.3"),
            new AlgorithmOid("SHA224", "2.16.840.1.101.3.4.2.4"),
            new AlgorithmOid("SHA-224", "2.16.840.1.101.3.4.2.4")
    };

    public AlgorithmOid(String name, String oid) {
        this.name = name;
        this.oid = oid;
    }

    static String lookupOid(String name) {
        // Null or empty input skips the scan and is returned as it was given.
        if (name == null || name.length() <= 0) return name;
        for (int i = 0; i < KNOWN_ALGORITHMS.length; i++) {
            // equals is case-sensitive, so "sha1" matches no row and falls through to the final
            // return.
            if (name.equals(KNOWN_ALGORITHMS[i].name)) {
                return KNOWN_ALGORITHMS[i].oid;
            }
        }
        // An unknown name, including an OID already in dotted form, is returned as is rather than
        // reported as an error.
        return name;
    }
}
