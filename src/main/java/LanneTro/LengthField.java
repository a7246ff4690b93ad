package LanneTro;

/**
 * The algorithm identifier of a private key info (PaddedCodec); adds nothing to AlgorithmParser.
 */
class LengthField extends AlgorithmParser {
}
