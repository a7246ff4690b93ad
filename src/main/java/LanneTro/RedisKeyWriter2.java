package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * This class processes Insert and Update statements, finds affected keys, and adds the
 * Redis commands to set values in those keys.
 */
class RedisKeyWriter2 extends RedisStatementHandler
{
	private List<String> keyNames;
	private List<String> valueIndexes;
	private UpdateStatement request;
	
	/** 
	 * Constructor stores context data provided by caller.
	 */
	public RedisKeyWriter2( UpdateStatement request, RedisClient queryContext, ColumnSet2 columnSet )
	{
		super( queryContext, columnSet );
		this.request = request;
		keyNames = new ArrayList<String>( );
		valueIndexes = new ArrayList<String>( );
	}

	/**
	 * Called by the parser on each parsed entry.
	 * Collects values of the ValueIndex column and of key columns.
	 * @param entry Expression to process.
	 */
	@Override
	protected void processEntry( BinaryExpression2 entry ) throws FunctionException
	{
		String value;
		
		// Check first operand for getting the column name.
		if( !( entry.getLeftOperand() instanceof ColumnRef4 ) )
			return;
		
		ColumnRef4 cr = ( ColumnRef4 )entry.getLeftOperand();

		// Now get the value.
		try
		{
			// A null default means a missing value is returned as null and skipped below rather
			// than turned into text.
			value = entry.getRightOperand( ).getValue( ).asString( ( String ) null );
		}
		catch( Exception ex )
		{
			throw new FunctionException( "", ServiceException.messageOf( ex ) );
		}
		
		// Ignore null values.
		if( value == null )
			return;

		// ValueIndex has been found, so the target has to be a Redis Map or List.
		if( StringUtil.equalsIgnoreCase( cr.getName(), "ValueIndex" ) )
			valueIndexes.add( value );
		else if( KeyUtil.isKeyColumn( cr.getName() ) )
			keyNames.add( value );
	}

	/**
	 * Returns a list of key names for processing the current table.
	 * @param statement Statement to process.
	 * @return List of key names on success.
	 */
	@Override
	protected List<String> listKeys( AbstractStatement statement ) throws FunctionException
	{
		String tableName = statement.getTableName( );
		List<String> keys;
		
		// In case of the keys table, return the keyNames list, else just add tableName to keys list.
		if( StringUtil.equalsIgnoreCase( "keys", tableName ) )
		{
			keys = keyNames;
		}
		else
		{
			keys = new ArrayList<String>( );
			keys.add( tableName );
		}
		
		return keys;
	}

	/**
	 * Adds the commands to set the value of a key, depending on its Redis type.
	 * @param type Redis type of the value.
	 * @param key Name of the key.
	 * @param commands List where commands will be added.
	 */
	@Override
	protected void applyTypedValue( int type, String key, RedisCommandGroup commands ) throws FunctionException
	{
		// Type codes as used here: 1 string, 2 hash, 3 list; 4 and 5 are rejected, and any other
		// code means the key was not found.
		switch( type )
		{
			case 1:
				setValue( key, commands );
			break;

			case 3:
				setListValues( key, commands );
			break;

			case 2:
				setHashValues( key, commands );
			break;

			case 4:
			case 5:
				throw new FunctionException
				(
					"CoreException",
					StringUtil.format
					(
						"The operation is not supported for type '{0}'.",
						new String[] { typeNameOf( type ) }
					)
				);

			default:
				throw new FunctionException
				(
					"CoreException",
					StringUtil.format
					(
						"The Key '{0}' does not exist.",
						new String[] { key }
					)
				);
		}

	}

	@Override
	protected void applyValue( String key, String indexValue, RedisCommandGroup commands ) throws FunctionException  {  }

	/**
	 * Adds the command to set a string value to the commands list.
	 * @param key Name of the key.
	 * @param commands List where commands will be added.	 
	 */
	private void setValue( String key, RedisCommandGroup commands ) throws FunctionException
	{
		ColumnRef3 cr;
		String value;
		ExpressionList cols;
		
		// Get Value from the columns.
		cols = request.getColumns( );
		value = null;
		for( int i=0; i<cols.size( ); i++ )
			if( StringUtil.equalsIgnoreCase( "Value", ( ( ColumnRef3 )cols.get( i ) ).getName( ) ) )
			{
				cr = ( ColumnRef3 )cols.get( i );
				value = readStringValue( cr );
				break;
			}

		// An empty or missing Value column adds no command, so an empty string cannot be stored
		// through this path.
		if( !StringUtil.isEmpty( value ) )
			commands.append( CommandType.SET, new String[] { key, value } );
	}	
	
	/**
	 * Adds the command to set value at each index in a list.
	 * @param key Name of the key.
	 * @param commands List where commands will be added
	 */
	private void setListValues( String key, RedisCommandGroup commands ) throws FunctionException
	{
		ColumnRef3 cr;
		String value;
		ExpressionList cols;
		int index;
		
		// Try to get Value from the columns.
		cols = request.getColumns();
		value = null;
		for( int i=0; i<cols.size(); i++ )
			if( StringUtil.equalsIgnoreCase( "Value", ( ( ColumnRef3 )cols.get( i ) ).getName( ) ) )
			{
				cr = ( ColumnRef3 )cols.get( i );
				value = readStringValue( cr );
				break;
			}
		
		
		// Value indexes are 1-based, LSET uses 0-based indexes.
		for( int i=0; i<valueIndexes.size(); i++ )
		{
			// Non-numeric indexes parse as 0 and are skipped like any index below 1; index 1
			// becomes LSET position 0.
			index = StringUtil.parseInt( valueIndexes.get( i ), 0 );
			if( index > 0 && !StringUtil.isEmpty( value ) )
				commands.append( CommandType.LSET, new String[] { key, ( index - 1 ) + "", value } );
		}
	}	
	
	/**
	 * Adds the command to set a hash field for each value index.
	 * @param key Name of the key.
	 * @param commands List where commands will be populated.
	 */
	private void setHashValues( String key, RedisCommandGroup commands ) throws FunctionException
	{
		ColumnRef3 cr;
		String value, indexValue;
		ExpressionList cols;
		
		// Try to get Value from the columns.
		cols = request.getColumns( );
		value = null;
		for( int i=0; i<cols.size( ); i++ )
		{
			if( StringUtil.equalsIgnoreCase( "Value", ( ( ColumnRef3 )cols.get( i ) ).getName( ) ) )
			{
				cr = ( ColumnRef3 )cols.get( i );
				value = readStringValue( cr );
				break;
			}
		}
		
		for( int i=0; i<valueIndexes.size( ); i++ )
		{
			indexValue = valueIndexes.get( i );
			// One HMSET per index, each setting the field named by the index to the same value.
			if( !StringUtil.isEmpty( indexValue ) && !StringUtil.isEmpty( value ) )
				commands.append( CommandType.HMSET, new String[] { key, indexValue, value } );
		}
	}
}
