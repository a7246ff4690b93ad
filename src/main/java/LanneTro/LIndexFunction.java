package LanneTro;

class LIndexFunction extends SingleValueCodec  
{
	
	public LIndexFunction(String[] arguments) 
	{
		super(arguments);
		commandType = RedisOps.CommandType.LINDEX; 
	}   
    
	@Override
	String getTypeName(String[] arguments) throws FunctionException
	{
		String tmp = (entries.get(current))[1];
		return "" + (StringUtil.toInt(tmp,0)+1);
	}
	
}
