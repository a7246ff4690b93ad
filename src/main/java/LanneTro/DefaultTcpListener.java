/*
 * An AbstractEncoder subclass that adds nothing of its own.
 */
package LanneTro;

class DefaultTcpListener extends AbstractEncoder
{

}
