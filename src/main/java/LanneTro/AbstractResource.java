/*
 * Abstract base type that extends AsymmetricAlgorithm and adds no members.
 */
package LanneTro;

public abstract class AbstractResource extends AsymmetricAlgorithm {

}
