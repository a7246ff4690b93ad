package LanneTro;

// A class to hold a namespace declaration.
class XmlNamespace2
{
	/**
	 * All three fields stay null until define or parse succeeds.
	 */
	String prefix		= null;
	String declaration	= null;
	String uri			= null;
	
	public XmlNamespace2() {}
	
	// Create a namespace object, given a namespace declaration string.
	public XmlNamespace2( String declaration )
	{
		parse( declaration );
	}
	
	// Create a namespace declaration string based on the prefix and uri.
	public String define( String prefix, String uri )
	{
		clear();
		
		// On empty or null input the fields stay cleared and null is returned.
		if ( prefix == null || uri == null || prefix.equals("") || uri.equals("") )
			return null;
		
		this.prefix = prefix;
		this.uri = uri;
		
		declaration = "xmlns:" + prefix + "=\"" + uri + "\"";
		
		return declaration;
	}
	
	private void clear()
	{
		prefix		= null;
		uri			= null;
		declaration	= null;
	}
	
	// Parse a declaration string into its prefix and uri components.
    // NOTE: does not handle default namespaces (i.e. no prefix)
    // example declaration: xmlns:myns="http://ns.example/ns"
    // the prefix is "myns" and the URI is "http://ns.example/ns"
	public void parse( String declaration )
	{
		clear();
		
		if ( declaration == null || declaration.equals("") )
			return;
			
		int len = declaration.length();
		
		// The declaration must start with "xmlns:" and have more after it.
		if ( len > "xmlns:".length()
		&&   (declaration.substring(0,"xmlns:".length()).equals("xmlns:")) )
		{
			boolean in_prefix = true;
			
			// Scanning starts right after "xmlns:". Once '=' is seen, every later character,
			// including another '=', goes into the uri.
			for ( int i = "xmlns:".length(); i < len; i++ )
			{
				char cp = declaration.charAt( i );
				
				if ( cp == '=' && in_prefix )
				{
					// Skip the opening quote of the uri and leave out the last character.
					char ncp = ( i + 1 < len ) ? declaration.charAt( i + 1 ) : 0;
					
					if ( ncp == '\"' )
					{
						i++;
						// Shortening len drops the last character as the closing quote. Without an
						// opening quote, the whole rest of the string is kept.
						len--;
					}
					
					in_prefix = false;
				}
				else if ( in_prefix )
				{
					if ( prefix == null ) {
						prefix = "";
					}
					
                    // Only letters and digits are accepted in the prefix; upper case letters are lowered.
					if ( cp >= 'A' && cp <= 'Z' )
					{
						prefix += (char) (cp + ('a' - 'A'));
					}
					else if	 
					(   ( cp >= 'a' && cp <= 'z' )
					||	( cp >= '0' && cp <= '9' ))
					{
						prefix += cp;
					}
					else
						break;
				}
				else
				{
					if ( uri == null ) {
						uri = "";
					}
					
					uri += cp;
				}
			}
			
			// A prefix character other than a letter or digit, an empty prefix, or a missing '='
			// leaves prefix or uri null, and everything is cleared. Otherwise define rebuilds the
			// declaration, so xmlns:A=b becomes xmlns:a="b".
			if ( prefix == null || uri == null )
			{
				clear();
				return;
			}
			
			// build the declaration from the normalized prefix and uri
			define( prefix, uri );
		}

	}
}
