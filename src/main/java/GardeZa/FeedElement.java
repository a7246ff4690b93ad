package GardeZa;

import java.util.Vector;

/**
 * An element of an RSS feed: a name, a text and attributes, with its child elements held in the
 * Vector itself. Child values are reached by path: "title" is a child's text, "category@domain" an
 * attribute of a child. The RSS classes call this "XmlElement", a name the parser's node has here.
 */
class FeedElement extends Vector
{
	private String name = "";
	private String text = "";
	/** Set when a value changes; writeTo clears it. */
	boolean modified = false;

	Vector attributes = new Vector();

	/** 0 escapes text as it is written; any other value writes it raw. */
	public int valueFormat = 0;

	public FeedElement( String name, String text )
	{
		this.name = name;
		this.text = text;
	}

	public FeedElement( XmlParser parser, XmlElement node, boolean deep )
	{
		load( parser, node, deep );
	}

	/**
	 * Takes the node's name, attributes and text; with deep, the text also holds the XML of the
	 * node's children as the document has it.
	 */
	public void load( XmlParser parser, XmlElement node, boolean deep )
	{
		name = node.getName();
		XmlElement parent = node.getParent();
		// Children of image and textinput get a prefixed name, and the write methods skip such
		// elements.
		if( parent != null && parent.getName().toLowerCase().equals( "image" ) )
			name = "image/"+ name;
		else if( parent != null && parent.getName().toLowerCase().equals( "textinput" ) )
			name = "textInput/"+ name;

		attributes = node.attributes;

		StringBuffer buf = new StringBuffer( node.text );
		if( deep )
		{
			// line and depth are the offsets of a child's whole markup in the parsed document.
			for( XmlElement n = node.getFirstChild(); n != null; n = n.getNextSibling() )
				buf.append( parser.getSubstringRange( n.line, n.depth ) );
		}
		text = buf.toString();
	}

	/** The number of children with the given name, as text. */
	public String countProperties( String path )
	{
		int count = 0;
		for( int a = 0; a < size(); a++ )
		{
			if( childAt( a ).getName().equals( path ) )
				count++;
		}
		return ""+ count;
	}

	/**
	 * A path such as "title@lang" reads attribute lang of child title; a missing child gives "" but
	 * a missing attribute gives null.
	 */
	public String getElementText( String path )
	{
		String [] parts = StringUtil.split( path, "@" );
		FeedElement e = findChild( parts[0] );
		if( e == null )
			return "";
		if( parts.length > 1 )
			return e.getAttribute( parts[ 1 ] );
		return e.getText();
	}

	/** A missing child is added. */
	public void setElementText( String path, String value )
	{
		String [] parts = StringUtil.split( path, "@" );
		FeedElement e = findChild( parts[0] );
		if( e == null )
			add( e = new FeedElement( parts[ 0 ], "" ) );
		if( parts.length > 1 )
			e.setAttribute( parts[ 1 ], value );
		else
			e.setText( value );
		modified = true;
	}

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public String getAttribute( String name )
	{
		XmlAttribute2 attr = findAttribute( name );
		return (attr == null) ? null : attr.value;
	}

	private XmlAttribute2 findAttribute( String name )
	{
		for( int a = 0; a < attributes.size(); a++ )
		{
			if( ((XmlAttribute2)attributes.elementAt( a )).getName().equals( name ) )
				return (XmlAttribute2)attributes.elementAt( a );
		}
		return null;
	}

	public void setAttribute( String name, String value )
	{
		XmlAttribute2 attr = findAttribute( name );
		if( attr == null )
			attributes.add( attr = new XmlAttribute2( name, "", "", value ) );
		attr.value = value;
	}

	FeedElement childAt( int i )
	{
		return (FeedElement)elementAt( i );
	}

	/**
	 * A name such as "item[2]" picks the third sibling counting from the first name match.
	 */
	public FeedElement findChild( String path )
	{
		for( int a = 0; a < size(); a++ )
		{
			FeedElement e = childAt( a );
			if( e.getName().equals( path ) )
				return e;
			if( path.startsWith( e.getName() ) && path.endsWith( "]" ) )
			{
				int i = a + Integer.parseInt( path.substring( path.indexOf( "[" ) + 1, path.length() - 1 ) );
				return i < size() ? childAt( i ) : null;
			}
		}
		return null;
	}

	private boolean isGrouped()
	{
		return name.startsWith( "image/" ) || name.toLowerCase().startsWith( "textinput/" );
	}

	private boolean hasContent()
	{
		return text.length() > 0 || size() > 0;
	}

	/** The opening tag; image and textInput children are written by the channel instead. */
	public void appendHeader( StringBuffer out )
	{
		if( isGrouped() )
			return;
		out.append( "<"+ name );
		for( int a = 0; a < attributes.size(); a++ )
		{
			XmlAttribute2 attr = (XmlAttribute2)attributes.elementAt( a );
			out.append( " " );
			if( attr.getPrefix().length() > 0 )
				out.append( attr.getPrefix() +":" );
			out.append( attr.getName() +"=\""+ escapeXml( attr.getValue(), true ) +"\"" );
		}
		if( hasContent() )
			out.append( text.length() > 0 ? ">" : ">\r\n" );
		else
			out.append( "/>\r\n" );
	}

	/** The text, then the children, which take this element's value format. */
	public void appendProperties( StringBuffer out )
	{
		if( isGrouped() || !hasContent() )
			return;
		out.append( valueFormat == 0 ? escapeXml( text, false ) : text );
		for( int a = 0; a < size(); a++ )
		{
			childAt( a ).setValueFormat( valueFormat );
			childAt( a ).writeTo( out );
		}
	}

	public void appendFooter( StringBuffer out )
	{
		if( !isGrouped() && hasContent() )
			out.append( "</"+ name +">\r\n" );
	}

	public void setValueFormat( int valueFormat )
	{
		this.valueFormat = valueFormat;
	}

	// Double quotes are escaped only in attribute values.
	private static String escapeXml( String s, boolean attribute )
	{
		StringBuffer out = new StringBuffer();
		for( int a = 0; a < s.length(); a++ )
		{
			char c = s.charAt( a );
			if( c == '&' )
				out.append( "&amp;" );
			else if( c == '<' )
				out.append( "&lt;" );
			else if( c == '>' )
				out.append( "&gt;" );
			else if( c == '"' && attribute )
				out.append( "&quot;" );
			else
				out.append( c );
		}
		return out.toString();
	}

	public void writeTo( StringBuffer out )
	{
		appendHeader( out );
		appendProperties( out );
		appendFooter( out );
		modified = false;
	}

	/** Only elements named "item" lose their name. */
	public void initDefaults()
	{
		clear();
		attributes = new Vector();
		if( name.equals( "item" ) )
			this.name = "";
		this.text = "";
		modified = false;
	}

	public void reset() { initDefaults(); }

	@Override
	public Object clone()
	{
		// Shallow: children and the attribute vector are shared with the copy.
		return super.clone();
	}
}
