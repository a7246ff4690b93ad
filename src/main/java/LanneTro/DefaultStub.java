/*
 * Declares a subclass of AlgorithmIdentifierReader that adds no members of its own.
 */
package LanneTro;

class DefaultStub extends AlgorithmIdentifierReader {
}
