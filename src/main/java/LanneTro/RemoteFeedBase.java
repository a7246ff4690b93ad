/*
 * Declares no members, so it behaves exactly as AlgorithmParser.
 */
package LanneTro;

class RemoteFeedBase extends AlgorithmParser {

}
