/*
 * Schema over two objects with mode 1 and a key size of 448 bits.
 */
package LanneTro;

public class TypedPair
extends Schema
{
	public TypedPair( Object first, Object second )
	{
		super( first, second, 1 );
		setKeySize( 56 * 8 );
	}
}
