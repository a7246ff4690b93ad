/*
 * Empty abstract subclass of AsymmetricAlgorithm that adds no members of its own.
 */
package LanneTro;

public abstract class AbstractDataHolder extends AsymmetricAlgorithm {
}
