/*
 * Abstract subclass of BlockCipherSpec3 that declares no members itself.
 */
package LanneTro;

public abstract class AbstractSession extends  BlockCipherSpec3
{
}
