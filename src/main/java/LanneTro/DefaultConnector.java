/*
 * Adds nothing to KeyAlgorithmParser; it only gives a package-private subtype.
 */
package LanneTro;

class DefaultConnector extends KeyAlgorithmParser
{
}
