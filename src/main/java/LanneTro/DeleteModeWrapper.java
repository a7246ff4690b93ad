package LanneTro;

/**
 * Redis Server Data Structure Wrapper for Delete Operation
 */
class DeleteModeWrapper extends BatchReader
{	
	public DeleteModeWrapper(String[] keys)
	{
		super(keys);
		// Same keys as a push operation, but sent as DEL.
		commandType = CommandType.DEL;
	}		
}
