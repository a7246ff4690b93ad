/*
 * Abstract output with two byte-array methods, one for raw bytes and one for a line.
 */
package LanneTro;

public abstract class ByteSink5
{
	public abstract void writeBytes(byte[] p0) ;
	
	public abstract void writeLine(byte[] p0) ;
}
