/*
 * Adds nothing and behaves exactly as AlgorithmIdentifierReader under its own name.
 */
package LanneTro;

class PlaceholderCodec extends AlgorithmIdentifierReader {
}
