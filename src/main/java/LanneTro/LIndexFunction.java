/*
 * Produces the LINDEX result: the second item of the current argument entry, read as an integer
 * and raised by one.
 */
package LanneTro;

class LIndexFunction extends SingleValueCodec  
{
	
	public LIndexFunction(String[] arguments) 
	{
		super(arguments);
		commandType = CommandType.LINDEX; 
	}   
    
	@Override
	String formatResult(String[] arguments) throws FunctionException
	{
		String tmp = (commandArgs.get(index))[1];
		return "" + (StringUtil.toInt(tmp,0)+1);
	}
	
}
