package LanneTro;

class InvalidDataTypeException extends BinaryValue3
{

	public InvalidDataTypeException()
	{
		this.typeCode = 22;
	}

}
