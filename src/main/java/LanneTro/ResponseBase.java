/*
 * Declares no members of its own, so it behaves exactly as KeyAlgorithmParser.
 */
package LanneTro;

class ResponseBase extends KeyAlgorithmParser
{
}
