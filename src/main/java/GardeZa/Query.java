/*
 * Pairs a ParsedStatement with an int passed at construction, a result cursor with its column map,
 * and an attribute table, and gives each instance a text id. Ids come from a class-wide counter
 * guarded by a static lock, so instances created on different threads get different values within
 * one cycle. Many accessors are aliases: getCommandType, getQueryType, getKind, getType and
 * getParams all return the constructor's int, and getQueryId and getOptions return the id text.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.List;

public class Query 
{
	
	// Private Attributes
	private final ParsedStatement connection;
	private final int connectionId;
	private ResultCursor result;
	private Hashtable<String,List<Column>> resultMap;
    private Hashtable<String,Object> attributes;
    private static int sequence = 0;
    /**
     * Shared by all instances, so reading and advancing sequence happen as one step.
     */
    private static Object sequenceLock = new Object();

    private String idText = "";
	
	public Query( ParsedStatement connection, int sessionId ) 
	{ 
		this.connection   = connection; 
		this.connectionId = sessionId;
        idText = nextSequenceId();

	} 

    public Query( ParsedStatement connection, int sessionId, String idText )
    {
        this.connection   = connection;
        this.connectionId = sessionId;
        // A null or empty id falls back to the next sequence number.
        if ( StringUtil.isNullOrEmpty( idText ) )
            this.idText = nextSequenceId();
        else
            this.idText = idText;

    }

	public ParsedStatement getConnection() { return connection; }
	public int getConnectionId() { return connectionId; }
	public ResultCursor getResult() { return result; }
	public Hashtable<String,List<Column>> getResultMap() { return resultMap; }
	/**
	 * The result and its column map are replaced together; hasResult checks only the cursor.
	 */
	public void setResult( ResultCursor result, Hashtable<String,List<Column>> resultMap )   
    { 
    	this.result = result; 
    	this.resultMap = resultMap; 
    }
    public void setAttributes( Hashtable<String,Object> attributes ) { this.attributes = attributes; }
    /**
     * Parameters and attributes are the same table.
     */
    public void setParameters( Hashtable<String,Object> parameters ) { setAttributes( parameters ); }
    public Hashtable<String,Object> getAttributes() { return attributes; }
	public boolean  hasResult() { return result != null; }
    public String getIdText() { return idText +""; }

    public ParsedStatement getStatement() { return getConnection(); }
    public SqlText getSqlText() { return SqlText.of( getConnection() ); }
    public Filterable getFilterable() { return getConnection(); }
    public ParsedStatement getParsedStatement() { return getConnection(); }
    public ParsedStatement getParsed() { return getConnection(); }
    // The int given to the constructor is the command type: 1 for a statement text.
    public int getCommandType() { return getConnectionId(); }
    public int getQueryType() { return getConnectionId(); }
    public int getKind() { return getConnectionId(); }
    public int getType() { return getConnectionId(); }
    public ResultCursor getResults() { return getResult(); }
    public void bind( ResultCursor result, Hashtable resultMap ) { setResult( result, resultMap ); }
    public boolean isValid() { return hasResult(); }
    public String getText() { return connection.getSql(); }
    public String getQueryId() { return getIdText(); }
    public int getParams() { return getConnectionId(); }
    public String getOptions() { return getIdText(); }

    // Sequential id that wraps back to 0 after Short.MAX_VALUE
    private String nextSequenceId()
    {
        String seq;
        synchronized( sequenceLock )
        {
            // Returns the value before the increment. At 32767 the counter resets to 0 and is then
            // incremented, so the call returning 32767 is followed by one returning 1, and 0 is
            // returned only by the very first call.
            int n = sequence;
            if ( sequence >= Short.MAX_VALUE ) sequence = 0;
            sequence++;
            seq = n+"";
        }

        return seq;

    }


}
