/*
 * Declares a FileNameFormatter2 subclass that adds no members of its own.
 */
package LanneTro;

public class DefaultCipher extends FileNameFormatter2
{

}
