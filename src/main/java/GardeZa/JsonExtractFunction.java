/*
 * Implements JSON_EXTRACT(json, path). evaluate turns the path into a slash-separated form and
 * keeps it in a static cache. It then parses the JSON through DefaultSession, whose beginToken,
 * handleValue and endToken callbacks build a FormatOptions tree under root, with current as the
 * cursor. collectMatches walks that tree one lowercased path step at a time, using selectChild for
 * bracketed indexes and nodeText to render whatever it reaches. The fields root, current, value
 * and valueType hold the state of the most recent call only.
 */
package GardeZa;

public class JsonExtractFunction extends FunctionBase implements JsonEventListener
{
	DefaultSession session ;

	String path ;

	FormatOptions root ;

	private static final String EMPTY = "" ;

	/**
	 * The cache is shared by every instance and keyed by the raw path text; it is filled at most
	 * once per path.
	 */
	private static java.util.Hashtable<String , String> pathCache = new java.util.Hashtable<String , String>() ; 

	public JsonExtractFunction()
	{
		super( "JSON_EXTRACT" , 12 , 2 , 2 ) ;
	}

	@Override
	public Object evaluate(Object [ ] objs) throws Exception
	{
		checkArgs( objs ) ;

		String [ ] newObjs = new String [objs.length] ;

		for ( int i = 0 ; i < objs.length ; i++ )
		{
			Object obj = objs[i] ;

			newObjs[i] = Convert.asString( obj , (String) null ) ;
		}

		if ( newObjs.length < 2 )
		{
			throw ErrorMessages.create( "Function" , ErrorMessages.get( "You must set at least two parameters." ) ) ;
		}

		String val = newObjs[0] ;

		path = newObjs[1] ;

		// A null JSON argument returns null before any path work is done.
		if ( val == null )
		{
			return val ;
		}

		// If we haven't yet processed this path, then do so
		// Or if another thread is, then wait until it's processed

		if ( pathCache.containsKey( path ) == false )
		{
			// containsKey is tested again while holding the lock, so only one thread converts a
			// given path.
			synchronized ( EMPTY )
			{
				if ( pathCache.containsKey( path ) == false )
				{
					// Convert JSONPath dot notation to the XPath format.

					String pathfmt = path ;

					// A leading "$" or "x" is dropped, and so is a "/json" prefix that ends at
					// "/", "[" or the end of the string. One leading "/" is then removed.
					if ( pathfmt.startsWith( "$" ) )
					{
						pathfmt = path.substring( 1 ) ;
					}
					else if ( pathfmt.startsWith( "x." ) )
					{
						pathfmt = path.substring( 1 ) ;
					}
					else if ( pathfmt.startsWith( "/json" ) && ( pathfmt.length() == 5 || pathfmt.charAt( 5 ) == '/' || pathfmt.charAt( 5 ) == '[' ) )
					{
						pathfmt = path.substring( 5 ) ;
					}

					if ( pathfmt.startsWith( "/" ) )
					{
						pathfmt = pathfmt.substring( 1 ) ;
					}

					// Example: "$.store.book[0].title" becomes ".store.book[0].title". Dots add
					// "/" unless one is already last, names are copied as they are, and the
					// numeric "[0]" is kept as an index, giving "/store/book[0]/title".
					StringBuilder sb = new StringBuilder( "/" ) ;

					boolean bracket = false ;

					StringBuilder tmp = new StringBuilder() ;

					char prev = '/' ;

					for ( int i = 0 ; i < pathfmt.length() ; i++ )
					{
						// If this is a dot and we're not in square brackets,
						// then it's meant for XPATH separation, not JSONPATH
						if ( pathfmt.charAt( i ) == '.' )
						{
							if ( bracket )
							{
								tmp.append( "." ) ;
							}
							else
							{
								if ( sb.charAt( sb.length() - 1 ) != '/' )
								{
									sb.append( "/" ) ;
								}
							}
						}
						else if ( pathfmt.charAt( i ) == '[' )
						{
							bracket = true ;
						}
						else if ( bracket == true && pathfmt.charAt( i ) == '\'' )
						{
							// Quotes inside brackets are dropped, but prev still records them.
							// This is how the closing bracket knows the content was a quoted name;
							// for example ['a.b'] becomes the step "a.b".
							;
						}
						else if ( pathfmt.charAt( i ) == ']' )
						{
							bracket = false ;

							String tmpStr = tmp.toString() ;

							// If this was surrounded quotes, then we already 
							// know this is a name, not index and we shouldn't
							// assume otherwise.
							if ( prev == '\'' )
							{
								if ( sb.charAt( sb.length() - 1 ) != '/' )
								{
									sb.append( "/" ) ;
								}

								sb.append( tmpStr ) ;
							}
							else
							{
								// If we come across an index value, we don't want to 
								// mess with it.
								if ( StringUtil.isNumeric( tmpStr ) || tmpStr.startsWith( "last()" ) || tmpStr.startsWith( "@" ) || tmpStr.equals( "*" ) )
								{
									sb.append( "[" ).append( tmp ).append( "]" ) ;
								}
								else // It's a name 
								{
									if ( sb.charAt( sb.length() - 1 ) != '/' )
									{
										sb.append( "/" ) ;
									}

									sb.append( tmpStr ) ;
								}
							}
		
							tmp = new StringBuilder() ;
						}
						else
						{
							if ( bracket )
							{
								tmp.append( pathfmt.charAt( i ) ) ;
							}
							else
							{
								sb.append( pathfmt.charAt( i ) ) ;
							}
						}

						prev = pathfmt.charAt( i ) ;
					}

					if ( sb.toString().equals( "/" ) )
					{
						sb.setLength( 0 ) ;

						sb.append( "/*" ) ;
					}

					pathCache.put( path , sb.toString() ) ;
				}
			}
		}

		// root and current are reset so that the first beginToken of this parse creates a new
		// root.
		root = null ;

		current = null ;

		session = new DefaultSession( this ) ;

		session.setBuildDom( false ) ;

		session.config( "CacheContent=False" ) ;

		session.config( "FireEventsOnBrackets=True" ) ;

		session.setAndReset( val ) ;

		if ( root == null )
		{
			return null ;
		}

		// The path is lowercased to match the keys, which beginToken stores in lowercase. Empty steps,
		// such as the one before the leading "/", are dropped.
		String [ ] vals = StringUtil.split( pathCache.get( path ).toLowerCase() , true , "/" , true ) ;

		String matches = null ;

		try
		{
			matches = collectMatches( root , vals , 0 ) ;
		}
		catch (ApiException2 e)
		{
			// A bad index anywhere in the path makes the function return null instead of raising
			// an error.
			return null ;
		}

		if ( matches == null )
		{
			return null ;
		}

		return matches ;
	}

	private String collectMatches(FormatOptions parent , String [ ] vals , int index) throws ApiException2
	{
		String result = null ;

		// An empty path yields null.
		if ( vals == null || vals.length == 0 || index > vals.length )
		{
			return null ;
		}

		String val = vals[index] ;

		String offset = EMPTY ;

		if ( val.indexOf( '[' ) >= 0 )
		{
			try
			{
				// The text inside the brackets becomes offset and the name before "[" stays in
				// val. A missing "]" makes substring fail, which is reported as an invalid index.
				offset = val.substring( val.indexOf( '[' ) + 1 , val.indexOf( ']' ) ).toLowerCase().trim() ;

				// After spaces are removed, anything past "last()" must begin with "-", as in
				// "last()-1".
				if ( offset.startsWith( "last()" ) )
				  {
					offset = StringUtil.replace( offset , " " , EMPTY ) ;

					if ( offset.length() > 6 )
					  {
						if ( offset.charAt( 6 ) != '-' )
						  {
							throw new ApiException2( "JSON_EXTRACT" , "Invalid index value specified." ) ;
						  }
					  }
				  }

				val = val.substring( 0 , val.indexOf( '[' ) ) ;
			}
			catch (Exception caught)
			{
				throw new ApiException2( "JSON_EXTRACT" , "Invalid index value specified." ) ;
			}
		}

		// On the first step, "*" applied to an array root, or a bare "[n]" with no name, selects
		// directly from the root instead of searching its children by name.
		if ( index == 0 )
		{
			if ( ( val.equals( "*" ) && parent.getType() == FormatOptions.ARRAY ) || ( val.length() == 0 && offset.length() > 0 ) )
			{
				FormatOptions fo = selectChild( parent , offset ) ;

				// If we've hit the end of our path, then populate the match and get out.
				if ( vals.length == 1 )
				{
					result = nodeText( fo ) ;

					return result ;
				}

				String collected = collectMatches( fo , vals , index+1 ) ;
				
				if ( collected != null )
				{
					if ( result != null )
					{
						result += collected ;
					}
					else
					{
						result = collected ;
					}
				}

				return result ;
			}
		}

		// otherwise iterate as normal
		boolean found = false ;

		// The loop stops at the first child whose name matches. Array elements that are objects
		// never set found, so every one of them is searched.
		for ( int i = 0 ; found == false && i < parent.getChildren().size() ; i++ )
		{
			// Each object element of an array is searched with the same step, and non-null results
			// are joined with commas.
			if ( parent.getType() == FormatOptions.ARRAY && parent.getChildren().get( i ).getType() == FormatOptions.OBJECT )
			{
				String collected = collectMatches( parent.getChildren().get( i ) , vals , index ) ;

				if ( collected != null && result != null && result.length() > 0 )
				{
					result += "," ;
				}

				if ( collected != null )
				{
					if ( result != null )
					{
						result += collected ;
					}
					else
					{
						result = collected ;
					}
				}
			}
			// If this entry is the matching name
			else if ( val.equals( parent.getChildren().get( i ).getName() ) || val.equals( "*" ) )
			{
				found = true ;

				FormatOptions fo = selectChild( parent.getChildren().get( i ) , offset ) ;

				// On the last step the chosen node is rendered and returned at once.
				if ( index == vals.length-1 )
				{
					result = nodeText( fo ) ;

					return result ;
				}

				String collected = collectMatches( fo , vals , index+1 ) ;

				if ( collected != null )
				{
					if ( result != null )
					{
						result += collected ;
					}
					else
					{
						result = collected ;
					}
				}
			}
		}

		return result ;
	}

	private FormatOptions selectChild(FormatOptions fo , String offset) throws ApiException2
	{
		// With no index, or "*", the named node itself is used.
		if ( StringUtil.isEmpty( offset ) || offset.equals( "*" ) )
		{
			return fo ;
		}

		int startIndex = -1 ;

		if ( offset.startsWith( "last()" ) )
		{
			// Indexes are zero-based: with 5 children, "last()" gives 4, and "last()-1" gives 4 -
			// 1 = 3 because substring(7) skips the "-".
			startIndex = fo.getChildren().size() - 1 ;

			if ( offset.length() > 6 )
			{
				try
				{
					int lastOffset = StringUtil.parseInt( offset.substring( 7 ) ) ;

					startIndex -= lastOffset ;
				}
				catch (Exception caught)
				{
					throw new ApiException2( "JSON_EXTRACT" , "Invalid index value specified." ) ;
				}
			}
		}
		else
		{
			try
			{
				startIndex = StringUtil.parseInt( offset ) ;
			}
			catch (Exception caught)
			{
				throw new ApiException2( "JSON_EXTRACT" , "Invalid index value specified." ) ;
			}
		}

		// Both bounds are checked, so a negative index from a large last() offset is rejected.
		if ( startIndex < 0 || startIndex >= fo.getChildren().size() )
		{
			throw new ApiException2( "JSON_EXTRACT" , "Invalid index value specified." ) ;
		}

		return fo.getChild( startIndex ) ;
	}

	private String nodeText(FormatOptions fo) throws ApiException2
	{
		String result = null ;

		// A value node yields its value as text; since result starts as null, it begins from "".
		if ( fo.getType() == FormatOptions.VALUE )
		{
			if ( result == null )
			{
				result = EMPTY ;
			}

			result += fo.getValue() ;
		}
		else if ( fo.getType() == FormatOptions.OBJECT )
		{
			if ( result == null )
			{
				result = EMPTY ;
			}

			StringBuilder sb = new StringBuilder() ;

			fo.appendJson( EMPTY , sb , false ) ;

			result += sb.toString() ;
		}
		else if ( fo.getType() == FormatOptions.ARRAY )
		{
			if ( result == null )
			{
				result = EMPTY ;
			}

			// An array of plain values becomes a comma-joined list, so [1,2,3] gives "1,2,3". An
			// array of objects or arrays is serialized back to JSON, and an empty array gives "".
			if ( fo.getChildren().size() > 0 )
			{
				if ( fo.getChild( 0 ).getType() == FormatOptions.VALUE )
				{
					for ( FormatOptions fi : fo.getChildren() )
					{
						if ( result.length() > 0 )
						{
							result += "," ;
						}

						result += fi.getValue() ;
					}
				}
				else
				{
					StringBuilder sb = new StringBuilder() ;

					fo.appendJson( EMPTY , sb , false ) ;

					result += sb.toString() ;
				}
			}
		}
		else
		{
			return null ;
		}

		return result ;
	}

	// Event handlers
	public void write(byte [ ] value)
	{
		String s = StringUtil.fromBytes( value ) ;

		handleValue( s ) ;
	}

	String value = null ;

	int valueType = FormatOptions.UNQUOTED ;

	FormatOptions current = null ;

	@Override
	public void handleValue(String s)
	{
		// Surrounding double quotes are removed and the kind is recorded as QUOTED. The unescaped
		// text waits in value until endToken assigns it.
		if ( s.charAt( 0 ) == '"' && s.charAt( s.length()-1 ) == '"' )
		{
			valueType = FormatOptions.QUOTED ;

			s = s.substring( 1 , s.length()-1 ) ;
		}
		else
		{
			valueType = FormatOptions.UNQUOTED ;
		}

		value = StringUtil.unescape( s ) ;
	}

	@Override
	public void onNull(String s)
	{
	}

	@Override
	public void onBoolean(String s)
	{
	}

	@Override
	public void endToken(String s)
	{
		try
		{
			// A token with no name is an array element, so it is added to current as an unnamed
			// value node.
			if ( StringUtil.isEmpty( s ) )
			{
				// Assume it's an array value with no name
				current.addChild( new FormatOptions( FormatOptions.VALUE , EMPTY , value , valueType ) ) ;
			}
			else if ( s.equals( "}" ) )
			{
				// Closing an object that sits in an array moves back up to the array, so the next
				// "{" creates a sibling element.
				if ( current.getParent() != null )
				{
					if ( current.getParent().getType() == FormatOptions.ARRAY )
					{
						current = current.getParent() ;
					}
				}
			}
			else if ( s.equals( "}" ) == false && s.equals( "]" ) == false )
			{
				// Any other named end closes the key node that beginToken opened: it receives the
				// pending value and type, and the cursor climbs to its parent.
				current.setValueType( valueType ) ;

				current.setValue( value ) ;

				current = current.getParent() ;
			}
		}
		catch (ApiException2 e)
		{
		}
	}

	@Override
	public void beginToken(String s)
	{
		try
		{
			// The first event creates the root node.
	
			if ( current == null )
			{
				// The first event always creates the root, an object named "json", whatever its
				// token is.
				root = new FormatOptions( FormatOptions.OBJECT , "json" , EMPTY ) ;

				current = root ;
			}
			else
			{
				if ( s.equals( "[" ) )
				{
					// An opening bracket turns the current key node into an array; an opening
					// brace turns it into an object, or adds a new anonymous object if current is
					// already an array.
					current.setType( FormatOptions.ARRAY ) ;
				}
				else if ( s.equals( "{" ) )
				{
					if ( current.getType() == FormatOptions.ARRAY )
					{
						FormatOptions child = new FormatOptions( FormatOptions.OBJECT ) ;

						child.setParent( current ) ;

						current.addChild( child ) ;

						current = child ;
					}
					else
					{
						current.setType( FormatOptions.OBJECT ) ;
					}
				}
				else
				{
					// Any other token is a key. It is stored in lowercase so that it matches the
					// lowercased path steps.
					FormatOptions child = new FormatOptions( FormatOptions.VALUE , s.toLowerCase() ) ;

					child.setParent( current ) ;

					current.addChild( child ) ;

					current = child ;
				}
			}
		}
		catch (ApiException2 e)
		{
		}
	}

	@Override
	public void onNumber(int event, String s)
	{
	}

	public void onKeyStart(int event , String s)
	{
	}

	public void onKeyIndex(String s , int keyIndex , String tag)
	{
	}

	public void onKeyEnd(int event , String s)
	{
	}

	public void onPair(String key , String value)
	{
	}

	public void onFlags(String tag , boolean [ ] flags)
	{
	}

	public void onQuint(String key , String tag , String offset , String flags , String data , boolean state)
	{
	}

	public void onTriple(String key , int keyIndex , String tag)
	{
	}

	public void onText(String text)
	{
	}

	public void onBinary(byte [ ] bin , String name , String key , String tag , boolean [ ] flags)
	{
	}
}
