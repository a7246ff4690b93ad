/*
 * Declares an empty package-private subtype of AlgorithmParser that adds no members.
 */
package LanneTro;

class FallbackHandler extends AlgorithmParser
{
}
