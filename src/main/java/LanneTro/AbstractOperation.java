/*
 * Declares an abstract subclass of AsymmetricAlgorithm that adds no members.
 */
package LanneTro;

public abstract class AbstractOperation extends AsymmetricAlgorithm 
{

}
