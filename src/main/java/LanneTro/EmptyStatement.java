/*
 * Adds no members, so it behaves exactly as SignatureAlgorithmParser.
 */
package LanneTro;

class EmptyStatement extends SignatureAlgorithmParser {
}
