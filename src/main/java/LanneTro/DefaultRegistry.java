/*
 * Adds no members of its own and takes all behaviour from AlgorithmParamsReader.
 */
package LanneTro;

class DefaultRegistry extends AlgorithmParamsReader {

}
