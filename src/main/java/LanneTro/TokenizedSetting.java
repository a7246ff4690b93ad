package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

/** 
* Holds the settings of a database event, and parses its options string.
*/
public class TokenizedSetting implements Cloneable
{
	// Indicates if this entry is enabled.
	private boolean enabled;
	
	// Type of the event, 0 to 4.
	private int     eventType;
	
	/**
	 * Both lists are filled by parseOptions() and are null until it is called; position i in one
	 * belongs to position i in the other.
	 */
	public Vector optionNames;
	public Vector optionValues;
	
	private String  host;
	private String  database;
	private String  user;
	private String  password;
	private String  driver;
	private String  url;
	private String  options;
	private String  collation;
	private String  identifier;
	
	/** 
	* Default constructor just clears the member variables.
	*/
	public TokenizedSetting( )
	{
		// Fields start as empty strings, not null, but the setters accept null.
		host      = "";
		database  = "";
		user      = "";
		password  = "";
		driver    = "";
		url       = "";
		options   = "";
		collation = "";
		identifier   = "";
		eventType = 0;
		enabled   = true;
	}

	/**
	* Changes the enabled/disabled mode.
	* @param enabled TRUE to enable, FALSE for not enabled.
	* 
	* @throws DriverException on error.
	*/
	public void setEnabled( boolean enabled ) throws DriverException
	{
		this.enabled = enabled;
	}

	/**
	* Sets the host-name string for the database event.
	* @param host String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setHost( String host ) throws DriverException
	{
		this.host = host;
	}

	/**
	* Sets the database-name string for the database event.
	* @param database String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setDatabase( String database ) throws DriverException
	{
		this.database = database;
	}

	/**
	* Sets the username string for the database event.
	* @param user String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setUser( String user ) throws DriverException
	{
		this.user = user;
	}

	/**
	* Sets the password string for the database event.
	* @param password String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setPassword( String password ) throws DriverException
	{
		this.password = password;
	}
	
	/**
	* Sets the driver-string for the database event.
	* @param driver String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setDriver( String driver ) throws DriverException
	{
		this.driver = driver;
	}

	/**
	* Sets the JDBC Url string for the database event.
	* @param url String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setUrl( String url ) throws DriverException
	{
		this.url = url;
	}

	/**
	* Sets the options-string for the database event, a comma-separated list of key=value pairs.
	* @param options String value to assign.
	*
	* @throws DriverException on error.
	*/
	public void setOptions( String options ) throws DriverException
	{
		this.options = options;
	}

	/**
	* Sets the collation string for the database.
	* @param collation String value to assign.
	*/
	public void setCollation( String collation ) throws DriverException
	{
		this.collation = collation;
	}

	/**
	* Sets the identifier string.
	* @param identifier String value to assign.
	*/
	public void setIdentifier( String identifier ) throws DriverException
	{
		this.identifier = identifier;
	}

	/**
	* Sets the type of the event that is stored in this object.
	* @param eventType Event type to set, accepted values are 0 to 4.
	*/
	public void setEventType( int eventType ) throws DriverException
	{
		// Values outside 0 to 4 throw, and the previous event type is kept.
		if( eventType >= 0 && eventType < 5 )
			this.eventType = eventType;
		else throw new DriverException( 222, "Invalid EventType enumeration." );
	}
	
	/**
	* Indicates if this entry is enabled.
	*
	* @throws DriverException on error.
	*/
	public boolean isEnabled( ) throws DriverException
	{
		return( enabled );
	}

	/**
	* Returns the host-name string for the database event.
	* @return String value to get.
	*
	*/
	public String getHost( ) throws DriverException
	{
		return( this.host );
	}

	/**
	* Returns the database-name string for the database event.
	* @return String value to get.
	*
	*/
	public String getDatabase( ) throws DriverException
	{
		return( this.database );
	}

	/**
	* Returns the username string for the database event.
	* @return String value to get.
	*
	*/
	public String getUser( ) throws DriverException
	{
		return( this.user );
	}

	/**
	* Returns the password string for the database event.
	* @return String value to get.
	*
	*/
	public String getPassword( ) throws DriverException
	{
		return( this.password );
	}
	/**
	* Returns the driver-string for the database event.
	* @return String value to get.
	*
	*/
	public String getDriver( ) throws DriverException
	{
		return( driver );
	}

	/**
	* Returns the JDBC Url string for the database event.
	* @return String value to get.
	*
	*/
	public String getUrl( ) throws DriverException
	{
		return( url );
	}

	/**
	* Returns the options-string for the database event, a comma-separated list of key=value pairs.
	* @return String value to get.
	*
	*/
	public String getOptions( ) throws DriverException
	{
		return( options );
	}

	/**
	* Returns the collation string for the database.
	* @return String value to get.
	*/
	public String getCollation( ) throws DriverException
	{
		return( collation );
	}

	/**
	* Returns the identifier string.
	* @return String value to get.
	*/
	public String getIdentifier( ) throws DriverException
	{
		return( identifier );
	}
	
	/**
	* Returns the stored event type.
	*
	*/
	public int getEventType( ) throws DriverException
	{
		return( eventType );
	}
	
	/**
	* Parses the options-string as collection of key=value atoms, delimited by comma.
	*/
	public void parseOptions( ) throws DriverException
	{
		StringTokenizer    optionsParser;
		String               optionEntry;
		int               equalPos;
		
		optionNames        = new Vector( );
		optionValues      = new Vector( ); 
		// Empty tokens between commas are skipped by StringTokenizer, so "a,,b" gives two options.
		optionsParser = new StringTokenizer( this.options, ",", false );
		
		while( optionsParser.hasMoreTokens( ) )
		{
			optionEntry  = optionsParser.nextToken( );
			
			// Cut the "equal" token, if found.
			equalPos = optionEntry.indexOf( "=" );
			
			if( equalPos == -1 )
			{
				optionNames       .add( optionEntry.trim( ) );
				optionValues.add( ""                  );
			}
			else
			{
				optionNames       .add( StringUtil5.substring( optionEntry, 0, equalPos ).trim( ) );
				optionValues.add( StringUtil5.substringFrom( optionEntry, equalPos + 1 ).trim( ) );
			}
		}
	}
	
	/** Returns a shallow copy made by Object.clone().
	* 
	* @return A cloned object.
	* 
	* @throws CloneNotSupportedException on error.
	*/
	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		// Shallow copy: the option lists are shared with the copy. The class implements
		// Cloneable, so Object.clone() returns a field-by-field copy.
		return( super.clone( ) );
	}
}
