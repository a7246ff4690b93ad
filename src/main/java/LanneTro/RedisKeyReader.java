package LanneTro;

import java.util.ArrayList;
import java.util.List;

///<summary>
///Reads the values of the Redis keys selected by a query.
///</summary>
class RedisKeyReader extends RedisStatementHandler
{

	
	private List<String> keyNames;
	private List<String> indexNames;
	private AbstractSelectQuery source;
	
	public RedisKeyReader(AbstractSelectQuery source,RedisClient context,ColumnSet2 resultColumns)
	{
		super (context, resultColumns); 
		this.source = source;
		keyNames = new ArrayList<String>();
		indexNames = new ArrayList<String>(); 
	}

	@Override
	protected void processEntry(BinaryExpression2 condition) throws FunctionException 
	{
		if(condition.getLeft() instanceof ColumnRef4)   
		{ 
			ColumnRef4 condColumn = (ColumnRef4)condition.getLeft(); 
			
			String val = "";
			try
			{
				val = condition.getRight().getType().getString((String)null);			
			}
			catch(Exception ex)
			{
				throw new FunctionException("",ServiceException.messageOf(ex));
			}
			
			if (val == null) return;			
								 
			// Record possible key name(s) and value indexes. 
			if(StringUtil.equalsIgnoreCase(condColumn.getName(),"ValueIndex"))
				indexNames.add(val);
			else if (KeyUtil.isKeyColumn(condColumn.getName())) 
				keyNames.add(val);
		}
	}
	
	/**
	 * Generates a list of keys from the query condition.
	 * @param clause Statement clause
	 * @return List of keys.
	 * @throws FunctionException
	 */
	@Override
	protected List<String> listKeys(AbstractStatement clause) throws FunctionException 
	{
		String key = clause.getTableName();
		
		List<String> keys = new ArrayList<String>();
		
		// All keys requested: use the ones named in the condition, or scan the keyspace if there are none.
		if(StringUtil.equalsIgnoreCase("keys",key))
		{
			if(keyNames.size() == 0)
				return scanKeys();
			else
				keys.addAll(keyNames);
		}
		else
			keys.add(key);
	
		return keys;
	}

	/**
	 * Adds Redis commands for reading a key value, based on the key type.
	 * 
	 * @param type The Redis data type.
	 * @param cmds The commands to execute.
	 * @throws FunctionException
	 */
	@Override
	protected void applyTypedValue(int type,String keyName,RedisCommandGroup cmds) throws FunctionException {
		if(type == 1) // STRING
			readString(keyName,cmds);
		else if (type == 2) // HASH
			readHash    (keyName,cmds);
		else if (type == 3) // LIST
			readList  (keyName,cmds);
		else if (type == 5) // ZSET
			readSortedSet  (keyName,cmds);
		else if (type == 4) // SET
			readSet  (keyName,cmds);
	}

	//Adds Redis commands for reading a key value, based on the key type name.	
	@Override
	protected void applyValue(String keyName,String keyType,RedisCommandGroup cmds) throws FunctionException {
		applyTypedValue(typeCodeOf(keyType),keyName,cmds);		
	}
   
	// Returns the value of a Redis STRING.
	private void readString(String keyName,RedisCommandGroup cmds) throws FunctionException {
			
		cmds.append(CommandType.GET,new String[]{keyName});				
	}
	
	// Get indexed value(s) from a Redis HASH.
	private void readHash(String keyName,RedisCommandGroup cmds) throws FunctionException {		
		
		if(indexNames.size() > 0)
		{
			String[] params = new String[indexNames.size()+1];
			params[0] = keyName;
			for(int i=0;i<indexNames.size();i++)						
				params[i+1] = indexNames.get(i);
					
			cmds.append(CommandType.HMGET,params);			
		}
		else
			cmds.append(CommandType.HGETALL,new String[]{keyName});
	}
	
//	 Get indexed value(s) from a Redis LIST.
	private void readList(String keyName,RedisCommandGroup cmds) throws FunctionException
	{
		if(indexNames.size() > 0)
		{
			for(int i=0;i<indexNames.size();i++)
			{
				String val = indexNames.get(i);				
				int index = StringUtil.toInt(val,0) - 1;
					
				if( index < 0 )
					throw new FunctionException("CoreException", StringUtil.format("The index '{0}' is invalid.",new String[]{val}));
				else					
					cmds.append(CommandType.LINDEX,new String[]{keyName,index+""});					
			}
		}
		else
		{
			cmds.append(CommandType.LRANGE,new String[]{keyName,"0","-1"});				
		}
	}
	
	private void readSet(String keyName,RedisCommandGroup cmds) throws FunctionException
	{			
		cmds.append(CommandType.SMEMBERS,new String[]{keyName});				
	}
	
	private void readSortedSet(String keyName,RedisCommandGroup cmds) throws FunctionException {
					
		cmds.append(CommandType.ZRANGE,new String[]{keyName,"0","-1","WITHSCORES"});				
	}
	
	// Returns a list of keys by scanning through the keyspace.
	private List<String> scanKeys() throws FunctionException
	{   
		int count = 0;
		String cursor = "0";
		ScanCommand scan = new ScanCommand("*", cursor);    
	    List<String> keys = new ArrayList<String>();
	    
	    do
	    {
	    	scan.reset();
	    	scan.setCursor(cursor);
	    	
	    	RedisCommandGroup cmds = new RedisCommandGroup(session);     
	    	cmds.add(scan);
	    	
			ChunkedReceiver chunks = cmds.execute();		
			while(cmds.processAll(chunks))
			{
				count++;
				keys.add(cmds.getKeys(chunks)[0]);            
			}
				        
			cursor = scan.getNextCursor();		
			chunks.clearChunks();
	    }
	    while(cursor.equals("0") == false);
		
		return keys;
	}	
}
