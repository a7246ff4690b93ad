/*
 * Computes a one-digit checksum over the attribute value. The only parameter accepted is the type
 * GS1-128, in any case, and any other type throws. Empty input gives an empty string.
 */
package LanneTro;

public class GS1ChecksumFunction 	extends AttributeFormatter 	implements FunctionDescriptor
{		
	private final static int TYPE_GS1 = 0;
		
	public GS1ChecksumFunction()
	{
	}		
		
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | checksum([type])]' desc='Returns the checksum of the attribute value and the type specified by the parameter.'>"
				+ "<ns prefix=Math"
				+ "             name=http://www.formatters.example/formatters/math /><input name='type' desc='The optional checksum type to calculate the specified attribute value. Default is GS1-128.' default='GS1-128'/><output desc='Result of checksum the specified parameter type to the attribute value.'/></rsb:info>";    
	}
	
	@Override
	public String format(String inputValue,String[] params)
		throws FunctionException
	{	
		if (FunctionUtil.isEmpty(inputValue)) return "";
		// params
		int type = TYPE_GS1; 
		
		if (params!=null && params.length>0)
		{
			if (FunctionUtil.equalsIgnoreCase("GS1-128",params[0]) )  type = TYPE_GS1;
			else throw new FunctionException("checksum","Unknown checksum type: " + params[0]+".");
		}
		
		int checksum = 0;
		
		switch(type)
		{
			case TYPE_GS1:
				int position;
				// Digits at odd positions counted from the right, starting with the last, are
				// summed and tripled, and then the others are added; for 1234, taking each digit's
				// value, (4+2)*3=18, plus 3+1 gives 22.
				for (position = inputValue.length() - 1; position >= 0; position -= 2)
				{
					checksum += FunctionUtil.toInt(inputValue.substring(position,position+1),0); 
				}
	
				checksum *= 3; 
	
				for (position = inputValue.length() - 2; position >= 0; position -= 2)
				{
					checksum += FunctionUtil.toInt(inputValue.substring(position,position+1),0);
				}
				
				int mod = checksum % 10; 
				int remainder = 10 - mod; 
				checksum = remainder;
				break;
		}
		
		// The final modulo turns the case 10 - 0 = 10 back into 0, so a sum of 30 yields 0 and a
		// sum of 22 yields 8.
		return FunctionUtil.toText(checksum % 10);
	}
}
