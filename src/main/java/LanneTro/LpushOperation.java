package LanneTro;

/*
Handles the LPUSH command.
*/

class LpushOperation extends BatchReader
{
    /*
    ctor
    */
    public LpushOperation(String[] parameters)
    {
        // The command type is set after the base constructor, overriding anything the base set.
        super(parameters);
        commandType =  CommandType.LPUSH;
    }
    
    /*
    Gets the count of arguments
    */   
    @Override
    int countItems(ChunkedReceiver task) throws FunctionException
    {
        // The task is ignored; the count is whatever the base computed from the parameters.
        return count;
    }
}
