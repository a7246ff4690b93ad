/*
 * XML element that is itself the list of its child elements, with a name, text and a separate
 * attribute list. It is built directly or read from a parsed node, and read and edited through
 * child paths of the form name or name@attribute. write serializes it recursively as open tag,
 * content and close tag, and skips elements whose names start with image/ or textinput/.
 */
package LanneTro;

import java.util.Vector;

class XmlElement extends Vector
{
	private String name = "";
	private String text = "";
	boolean dirty = false;

	Vector attributes = new Vector();
	Vector children = new Vector();

	/**
	 * Zero means writeContent escapes the text; any other value writes the text unchanged. Each
	 * parent copies its value to every child before writing it.
	 */
	public int indent = 0;

	public XmlElement( String name, String text )
	{
		this.name = name;
		this.text = text;
	}

	public XmlElement( PropertyList parser, XPathNode node, boolean deep )
		throws DriverException
	{
		readFrom( parser, node, deep );
	}

	protected void readFrom( PropertyList parser, XPathNode node, boolean deep )
		throws DriverException
	{
		name = node.getName();
		XPathNode parent = node.getParent();
		// Children of image or textinput get a prefixed name, which the write methods use to skip
		// them.
		if( parent != null && parent.getName().toLowerCase().equals( "image" ) )
			name = "image/"+ name;
		else if( parent != null && parent.getName().toLowerCase().equals( "textinput" ) )
			name = "textInput/"+ name;
		
		// The node's list is shared rather than copied, so setAttribute and reset also change the
		// node's attributes.
		attributes = node.attributes;
		
		XPathNode n = node;
		int size = 16;
		if( deep )
			size = n.depth-n.position;
		StringBuffer buf = new StringBuffer( size );
		buf.append( n.text.toString() );
		
		if( deep )
		{
			n = n.getFirstChild();
			while( n != null )
			{
				buf.append( parser.getRangeText( n.line, n.column ) );
				n = n.getNextSibling();
			}
		}
		text = buf.toString();
	}
	/**
	 * Only direct children whose name equals path exactly are counted, so item[2] never matches;
	 * the count is returned as a decimal string.
	 */
	public String countChildren( String path )
	{
		int count = 0;
		
		for( int a = 0; a < size(); a++ )
		{
			if( childAt( a ).getName().equals( path ) )
				count++;
		}
		
		return ""+ count;
	}
		
	public String getValueAt( String path )
	{
		// A missing child reads as an empty string, but a missing attribute of an existing child
		// reads as null.
		String [] parts = StringUtil5.split( path, "@" );
		XmlElement e = findChild( parts[0] );
		
		if( e == null )
			return "";
		if( parts.length > 1 )
			return e.getAttribute( parts[ 1 ] );
		else
			return e.getText();
	}
	
	public void setValueAt( String path, String value )
	{
		String [] parts = StringUtil5.split( path, "@" );
		XmlElement e = findChild( parts[0] );
		// A missing child is created under the name before @, so setting title@lang on an element
		// without a title appends a title child with that one attribute.
		if( e == null )
			add( e = new XmlElement( parts[ 0 ], "" ) );
		if( parts.length > 1 )
			e.setAttribute( parts[ 1 ], value );
		else
			e.setText( value );
		dirty = true;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getText()
	{
		return this.text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public String getAttribute( String name )
	{
		XmlAttribute attr = findAttribute( name );
		if( attr == null )
			return null;
		return attr.value;
	}

	private XmlAttribute findAttribute( String name )
	{
		for( int a = 0; a < attributes.size(); a++ )
		{
			if( ((XmlAttribute)attributes.elementAt( a )).getName().equals( name ) )
				return (XmlAttribute)attributes.elementAt( a );
		}
		return null;
	}
	
	public void setAttribute( String name, String value )
	{
		XmlAttribute attr = findAttribute( name );
		
		if( attr == null )
		{
			attr = new XmlAttribute();
			attributes.add( attr );
			attr.name = name;
		}
		attr.value = value;
	}

	public XmlElement childAt( int i )
	{
		return (XmlElement)elementAt( i );
	}

	public XmlElement findChild( String path )
	{
		for( int a = 0; a < size(); a++ )
		{
			XmlElement e = childAt( a );
			if( e.getName().equals( path ) )
				return e;
				
			// A name such as "item[2]" picks the third sibling counting from the first name match,
			// or none when there are fewer siblings.
			if( path.startsWith( e.getName() ) && path.endsWith( "]" ) )
			{
				// The index counts list positions, not same-named siblings. With children title,
				// item, item, link, item[2] starts at position 1 and returns link at position 3.
				int i = a + Integer.parseInt( path.substring( path.indexOf( "[" ) + 1, path.length() - 1 ) );
				return i < size() ? childAt( i ) : null;
			}
		}
		return null;
	}

	public void writeOpenTag( StringBuffer out )
	{
		if( name.startsWith( "image/" ) || name.toLowerCase().startsWith( "textinput/" ) )
			return;
		
		out.append( "<"+ name  );
		writeAttributes( out );
			
		// An element with text keeps its close tag on the same line. One with only children breaks
		// the line after >, and one with neither self-closes.
		if( hasContent() )
			out.append( text.length() > 0 ? ">" : ">\r\n" );
		else
			out.append( "/>\r\n" );
	}
	
	public boolean hasContent()
	{
		return text.length() > 0 || size() > 0;
	}
	
	public void writeAttributes( StringBuffer out )
	{
		for( int a = 0; a < attributes.size(); a++ )
		{
			XmlAttribute attr = (XmlAttribute)attributes.elementAt( a );
			out.append( " " );
			if( attr.prefix.length() > 0 )
				out.append( attr.prefix +":" );
			out.append( attr.name +"=\""+ escapeXml( attr.value, true ) +"\"" );
		}
	}

	public void writeCloseTag( StringBuffer out )
	{
		if( name.startsWith( "image/" ) || name.toLowerCase().startsWith( "textinput/" ) )
			return;
		
		if( hasContent() )
			out.append( "</"+ name +">\r\n" );
	}

	public void writeContent( StringBuffer out )
	{
		if( name.startsWith( "image/" ) || name.toLowerCase().startsWith( "textinput/" ) )
			return;
		
		if( hasContent() )
		{
			out.append( indent == 0 ? escapeXml( text, false ) : text );
			for( int a = 0; a < size(); a++ )
			{
				childAt( a ).setIndent( indent );
				childAt( a ).write( out );
			}
		}
	}

	public void setIndent( int indent )
	{
		this.indent = indent;
	}
	
	/**
	 * &, < and > are always replaced; the double quote only inside attributes, and apostrophes
	 * pass through.
	 */
	private static String escapeXml( String s, boolean attribute )
	{
		char [] in = s.toCharArray();
		StringBuffer out = new StringBuffer();
				
		for( int a = 0; a < in.length; a++ )
		{
			switch( in[ a ] )
			{
				case '&':
					out.append( "&amp;" );
					break;
				case '<':
					out.append( "&lt;" );
					break;
				case '>':
					out.append( "&gt;" );
					break;
				case '"':
					if( attribute )
						out.append( "&quot;" );
					else
						out.append( in[ a ] );
					break;
				default:
					out.append( in[ a ] );
			}
		}
		return out.toString();
	}
	
	public void write( StringBuffer out )
	{
		writeOpenTag( out );
		writeContent( out );
		writeCloseTag( out );
		dirty = false;
	}
	
	public void reset()
	{
		clear();
		attributes.clear();
		children.clear();
		// Only the name item is blanked; other names survive, while children, attributes and text
		// are always cleared.
		if( name.equals( "item" ) )
			this.name = "";
		this.text = "";
		dirty = false;
	}

	@Override
	public Object clone()
	{
		// Vector.clone copies the child list but shares the children themselves, and the
		// attributes and children fields still point at the same lists.
		return super.clone();
	}
}
