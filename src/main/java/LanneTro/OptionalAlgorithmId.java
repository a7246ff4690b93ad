package LanneTro;

/**
 * Mask generation algorithm identifier: MGF1 whose parameter is the hash algorithm identifier held
 * in identifier.
 */
class OptionalAlgorithmId extends AlgorithmIdentifierReader {
    AlgorithmIdentifierReader identifier = new AlgorithmIdentifierReader();

    public OptionalAlgorithmId() {
        // The outer algorithm is MGF1 (id-mgf1), and its parameter is the hash algorithm identifier.
        algorithmId.oidString = "1.2.840.113549.1.1.8";
        paramsDecoder = identifier;

        // The hash identifier defaults to SHA-1 and is written without parameters.
        identifier.algorithmId.oidString = "1.3.14.3.2.26";
        identifier.paramsDecoder.setAllowEmpty(false);
    }
}
