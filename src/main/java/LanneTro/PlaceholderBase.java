/*
 * Adds no members; it is a KeyAlgorithmParser under another type name.
 */
package LanneTro;

class PlaceholderBase extends KeyAlgorithmParser {
}
