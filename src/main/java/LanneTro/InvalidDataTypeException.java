/*
 * Subclass of BinaryValue3 whose constructor sets the tag to 22.
 */
package LanneTro;

class InvalidDataTypeException extends BinaryValue3
{

	public InvalidDataTypeException()
	{
		this.tag = 22;
	}

}
