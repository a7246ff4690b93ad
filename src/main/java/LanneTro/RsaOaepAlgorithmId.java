package LanneTro;

class RsaOaepAlgorithmId extends KeyAlgorithmParser {
    ResponseBase params = new ResponseBase();

    public RsaOaepAlgorithmId() {
        // The outer algorithm is MGF1, and its parameter is the hash algorithm identifier below.
        parser.value = "1.2.840.113549.1.1.8"; // id-mgf1

        delegate =
                params; // MGF1 parameters: the hash algorithm identifier

        // The hash identifier is written with its parameters marked as absent, and its OID
        // defaults to SHA-1.
        params.delegate.setAllowEmpty(false);
        params.parser.value = "1.3.14.3.2.26"; // SHA-1
    }
}
