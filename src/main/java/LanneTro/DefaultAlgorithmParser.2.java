/*
 * A concrete AlgorithmParser whose body is empty, so all its behaviour is inherited.
 */
package LanneTro;

class DefaultAlgorithmParser extends AlgorithmParser
{
}
