/*
 * Adds no members and behaves exactly as AlgorithmParamsReader under a separate type name.
 */
package LanneTro;

class DefaultSequence extends AlgorithmParamsReader {
}
