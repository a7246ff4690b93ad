/*
 * Final TypedRecord whose constructor passes the byte value 1 to its parent.
 */
package LanneTro;

final class SingleByteConstant extends TypedRecord
{

	public SingleByteConstant()
	{
		super((byte) 1);
	}

}
