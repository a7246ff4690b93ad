/*
 * Declares a subclass of AlgorithmParamsReader that adds no members.
 */
package LanneTro;

class EmptyJoinOperator extends AlgorithmParamsReader
{
}
