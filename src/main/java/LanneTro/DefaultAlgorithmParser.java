/*
 * Adds no members, so it behaves exactly as AlgorithmParser.
 */
package LanneTro;

class DefaultAlgorithmParser extends AlgorithmParser
{

}
