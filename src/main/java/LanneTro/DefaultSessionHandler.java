/*
 * Declares a package-private AlgorithmParamsReader subclass that adds no members of its own.
 */
package LanneTro;

class DefaultSessionHandler extends AlgorithmParamsReader
{
}
