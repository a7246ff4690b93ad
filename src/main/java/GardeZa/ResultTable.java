/*
 * Turns a stream of path events into flat rows. pushPath and moveToParent walk a tree of TableNode
 * elements, and addField places each value in a column whose position is fixed the first time its
 * source path is seen. Column names come from the path, are lowercased when caseInsensitive is set
 * and are made unique. Returning to the root collects the tree into rows, which nextRow hands out
 * front first. In flatten mode, add records path-to-value pairs in mappings instead.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ResultTable 
{
	/**
	 * ALIGN_MIXED joins repeated values of one cell into a single listSeparator string; otherwise
	 * the values gather in a Vector. GROUP_BY_COLUMN names an attribute path of the current
	 * element by its @ part alone.
	 */
	protected static int ALIGN_NONE = 0;
	protected static int ALIGN_MIXED = 1;
	protected static int GROUP_NONE = 0;
	protected static int GROUP_BY_COLUMN = 1;

	private int groupMode = GROUP_NONE;
	private int valueMode = ALIGN_NONE;
	private char decimalSeparator = '.';
	private String listSeparator = ",";
	private boolean caseInsensitive = true;
	private boolean keepOriginalNames = false;
	/**
	 * Maps each final column name to its position. Positions come from keyIndex.size(), so they
	 * run 0, 1, 2 in order of first appearance.
	 */
	private HashMap keyIndex;

	private TableNode currentNode;
	private Vector<Vector> rootNodes;
	/**
	 * Maps a source path to its column position, so a path seen again reuses its column.
	 */
	private Hashtable<String, Integer> nameToIndex;
	/**
	 * For each node name, holds the positions of the columns first added while a node of that name
	 * was current. These decide which cells that node writes into rows.
	 */
	private Hashtable<String, Vector<Integer>> nodeRows;
	private Vector<Integer> currentRows;
	private Hashtable<String, String> indexToName;

	public ResultTable() throws ApiException2
	{
		this.keyIndex = new HashMap();
		this.currentNode = new TableNode();
		this.rootNodes = new Vector<Vector>();
		this.nameToIndex = new Hashtable<String, Integer>();
		this.nodeRows = new Hashtable<String, Vector<Integer>>();
		this.currentRows = new Vector<Integer>();
		this.indexToName = new Hashtable<String, String>();
	}
	
	public void setGroupMode( int mode )
	{
		this.groupMode = mode;
	}

	public void setValueMode( int mode )
	{
		this.valueMode = mode;
	}
	
	public void setCaseInsensitive( boolean val )
	{
		this.caseInsensitive = val;
	}
	
	public void setDecimalSeparator( char separator )
	{
		decimalSeparator = separator;
	}

	public void setListSeparator( String sep )
	{
		listSeparator = sep;
	}
	
	public void setKeepOriginalNames( boolean keep )
	{
		keepOriginalNames = keep;
	}
	
	public char getDecimalSeparator()
	{
		return decimalSeparator;
	}
	
	public String getCurrentPath()
	{
		return currentNode.getName();
	}
	
	public HashMap getKeyIndex()
	{
		return keyIndex;
	}

	public Hashtable<String, String> getIndexToName()
	{
		return indexToName;
	}

	public boolean hasRows()
	{
		return rootNodes.size() > 0;
	}

	/**
	 * Call only when hasRows is true, since get(0) on an empty Vector throws.
	 */
	public Vector nextRow()
	{
		Vector row = rootNodes.get( 0 );
		rootNodes.removeElementAt( 0 );

		return row;
	}

	public boolean hasParent()
	{
		return currentNode.getParent() != null;
	}

	private boolean hasParentNode( TableNode node )
	{
		return node.getParent() != null;
	}

	public void pushPath( String data )
	{
		TableNode node = null;
		if ( nodeRows.containsKey( data ) )
		{
			currentRows = nodeRows.get( data );
			// A push with the same path as the current node does not nest again, so repeated
			// fields of one element stay on one node.
			if ( currentNode.getName().equals( data ) )
			{
				return;
			}
		}
		else
		{
			currentRows = new Vector<Integer>();
			nodeRows.put( data, currentRows );
		}

		// Any other push makes a new child, so repeated siblings with one name each get their own
		// node.
		node = new TableNode();
		node.setName( data );
		node.setParent( currentNode );
		currentNode.addChild(node);
		currentNode = node;
	}

	public void navigateUp()
	{
		moveToParent( currentNode.getName() );
	}	
	
	public void moveToParent( String originalName )
	{
		if ( !hasParent() ) return;
		currentNode = currentNode.getParent();

		// Back at the root, the whole tree is collected into rootNodes and the per-element state
		// is dropped.
		if ( !hasParent() )
		{
			fillNodeRows( currentNode );
			currentRows = new Vector<Integer>();
			pendingNulls.clear();
			hasPendingNulls = false;
		}
		else
		{
			currentRows = nodeRows.get( currentNode.getName() );
		}
	}
	
	public void addSimpleField( String originalName, String data ) throws ApiException2
	{
		addFieldValue( originalName, null, data );
	}
	
	public void addFieldValue( String originalName, String name, String data ) throws ApiException2
	{
		addField( originalName, null, name, data );
	}
	
	public void addField( String originalName, String attrGroupName, String name, String data ) throws ApiException2
	{
		int position = -1;

		// Only the first sighting of a source path creates a column; later values of that path go
		// to the same position.
		if ( !nameToIndex.containsKey( originalName ) )
		{
			if ( StringUtil.isNullOrEmpty( name ) )
			{
				name = resolveColumnName( originalName );					
			}

			if ( !StringUtil.isNullOrEmpty( attrGroupName ) )
			{
				name = attrGroupName + name;					
			}

			if ( caseInsensitive ) name = name.toLowerCase();

			// A name clash is resolved by prefixing the last segment of the current path. With '.'
			// and path /r/item, an existing "id" becomes "item.id", and then "item.id." if that
			// name is also taken.
			if ( keyIndex.containsKey( name ) )
			{
				String path = getCurrentPath();
				path = path.substring( path.lastIndexOf( '/' ) + 1 );	
				name = sanitizeName( path, decimalSeparator )
					+ decimalSeparator + name;

				if ( caseInsensitive ) name = name.toLowerCase();
				while ( keyIndex.containsKey( name ) )
				{
					name += decimalSeparator;
				}
			}

			position = keyIndex.size();
			nameToIndex.put( originalName, position );
			keyIndex.put( caseInsensitive  ? name.toLowerCase() : name, position );

			currentRows.add( position );
			if ( keepOriginalNames )
			{
				indexToName.put( caseInsensitive  ? name.toLowerCase() : name, originalName );
			}
		}
		else
		{
			position = nameToIndex.get( originalName );
		}
		putNodeValue( currentNode, position, data );
	}

	public void removeColumn( String originalName ) throws ApiException2
	{
		if ( nameToIndex.containsKey( originalName ) )
		{
			int position = nameToIndex.get( originalName );
			// The position stays reserved in keyIndex and nameToIndex; only the stored cells
			// become null.
			currentNode.getValues().setElementAt( null, position );

			if ( !hasParent() )
			{
				for ( int i = 0; i < rootNodes.size(); i++ )
				{
					rootNodes.get(i).setElementAt( null, position );
				}
			}
		}
	}

	private void putNodeValue( TableNode node, int position, String data ) throws ApiException2
	{
		Vector values = node.getValues();
		putCell( values, position, data );

		// At the root, a value also goes into every row already collected, so a top-level field
		// that arrives after the rows applies to all of them.
		if ( !hasParent() )
		{
			for ( int i = 0; i < rootNodes.size(); i++ )
			{
				putCell( rootNodes.get( i ), position, data );
			}
		}
	}

	/**
	 * Stores data in a cell, growing the Vector as needed. A second value in the same cell joins
	 * the first: "a" then "b" gives "a,b" under ALIGN_MIXED with separator ",", and otherwise a
	 * Vector holding both.
	 */
	private void putCell( Vector currentValues, int position, String data ) 
			throws ApiException2
	{
		if ( position >= currentValues.size() )
		{
			currentValues.setSize( position + 1 );
		}
		Object current = currentValues.get( position );

		if ( current == null )
		{
			// A cell that received a null earlier is listed in pendingNulls. Its next value
			// becomes "[null],x" or a Vector of null and x, and the list entry is removed.
			int index = hasPendingNulls ? pendingNulls.indexOf( position ) : -1;

			if ( index >= 0 )
			{
				if ( valueMode == ALIGN_MIXED )
				{
					currentValues.setElementAt( "[null]" + listSeparator + data, position );
				}
				else
				{
					Vector tempVector = new Vector();
					tempVector.add( null );
					tempVector.add( data );
					currentValues.setElementAt( tempVector , position );
				}

				pendingNulls.remove( index );
				if ( pendingNulls.size() == 0 )
				{
					hasPendingNulls = false;
				}
			}
			else
			{
				currentValues.setElementAt( data, position );

				if ( data == null )
				{
					pendingNulls.add( position );
					hasPendingNulls = true;
				}
			}
		}
		else
		{
			// Third and later values append to the existing Vector. In mixed mode, a null is
			// written as "[null]".
			if ( current instanceof Vector )
			{
				((Vector)current).add( data );
			}
			else
			{
				if ( valueMode == ALIGN_MIXED )
				{
					if ( data == null )
					{
						data = "[null]";
					}
					currentValues.setElementAt( (String)current + listSeparator + data, position );
				}
				else
				{
					Vector tempVector = new Vector();
					tempVector.add( (String)current );
					tempVector.add( data );
					currentValues.setElementAt( tempVector , position );
				}
			}
		}
	}

	/**
	 * Positions whose cell holds a pending null. The list is shared by all nodes and emptied on
	 * return to the root or on reset.
	 */
	Vector<Integer> pendingNulls = new Vector<Integer>();
	boolean hasPendingNulls =false;

	private void fillNodeRows( TableNode node )
	{
		collectRows( node, rootNodes, null );
	}

	/**
	 * Appends to rows the rows built from node's subtree, fills each of them with node's own
	 * columns, then clears node. A leaf adds its value Vector itself or, when parentRows is given,
	 * one merged copy per parent row.
	 */
	private void collectRows( TableNode node, Vector<Vector> rows, Vector<Vector> parentRows )
	{
		int max = node.getChildren().size();
		int start;

		if ( max > 0 )
		{
			if ( node.isRepeating() )
			{
				Vector<Vector> tempNodes = new Vector<Vector>();
				String name = node.getChildren().get( 0 ).getName();

				for ( int i = 0; i < max; i++ )
				{
					TableNode childNode = node.getChildren().get( i );
					if ( !name.equals( childNode.getName() ) )
					{
						// In a repeating node, a change of child name makes the rows of the
						// previous name group become parentRows, so leaves of the next group are
						// crossed with them: two earlier rows and one later leaf give two merged
						// rows.
						parentRows = tempNodes;
						name = childNode.getName();
						tempNodes = new Vector<Vector>();
					}

					start = tempNodes.size();
					collectRows(	childNode, tempNodes, parentRows );
					for ( int j = start; j < tempNodes.size(); j++ )
					{
						fillRowFromNode(	tempNodes.get( j ), node.getValues(), node.getName() );
					}
				}

				start = tempNodes.size();	
				for ( int i = 0 ; i < start; i++ )
				{
					rows.add( tempNodes.get( i ) );
				}
				tempNodes.clear();
			}
			else
			{
				for ( int i = 0; i < max; i++ )
				{
					start = rows.size();
					collectRows( node.getChildren().get( i ), rows, parentRows );
					for ( int j = start; j < rows.size(); j++ )
					{
						fillRowFromNode(	rows.get( j ), node.getValues(), node.getName() );
					}
				}
			}
		}
		else if ( parentRows != null )
		{
			int size = parentRows.size();

			for ( int i = 0; i < size; i++ )
			{
				rows.add(	mergeRow( parentRows.get( i ), node.getValues(), node.getName() ) );
			}
		}
		else if ( node.getValues().size() > 0 )
		{
			rows.add( node.getValues() );
		}

		node.clear();
	}

	/**
	 * Copies masterRow and overwrites only the columns owned by nodeToCheck with values, using
	 * null where values is shorter.
	 */
	private Vector mergeRow( Vector masterRow, Vector values, String nodeToCheck )
	{
		Vector row = new Vector();
		row.addAll( masterRow );

		if ( values.size() > row.size() )
		{
			row.setSize( values.size() );
		}

		Iterator it = nodeRows.get( nodeToCheck ).iterator();
		while ( it.hasNext() )
		{
			int i = ((Integer)it.next()).intValue();
			row.setElementAt( i < values.size() ? values.get( i ) : null, i );
		}
		return row;
	}

	/**
	 * Performs the same overwrite as mergeRow but in place. A node name with no column list only
	 * pads the row to the size of values.
	 */
	private void fillRowFromNode( Vector row, Vector values, String nodeToCheck )
	{
		int size = values.size();

		if ( size > row.size() )
		{
			row.setSize( size );
		}

		Vector<Integer> columns = nodeRows.get( nodeToCheck );
		if ( columns != null )
		{
			Iterator it = columns.iterator();
			while ( it.hasNext() )
			{
				int i = ((Integer)it.next()).intValue();
				if ( size <= i )
				{
					row.setElementAt( null, i );
				}
				else
				{
					row.setElementAt( values.get( i ), i );
				}
			}
		}
	}

	public void reset() throws ApiException2
	{
		keyIndex = new HashMap();
		rootNodes.clear();
		nameToIndex.clear();
		nodeRows.clear();

		currentRows.clear();
		currentNode.clear();
		currentNode = new TableNode();
		pendingNulls.clear();
		hasPendingNulls = false;
	}

	private String resolveColumnName( String data )
	{
		String name = "/";

		if ( hasParent() )
		{
			int currentIndex = currentNode.getName().lastIndexOf( '/' );
			int attIndex = data.lastIndexOf( '/' );

			if ( ( groupMode == GROUP_BY_COLUMN )
					&& ( currentIndex == attIndex ) )
			{
				int attrPos = data.lastIndexOf( '@' );
				if ( attrPos > attIndex )
				{
					int path = attrPos;
					name = data.substring( path, data.length() );
					return sanitizeName( name, decimalSeparator );
				}
			}
				
			if ( ( attIndex > currentIndex ) && ( attIndex != data.length() - 1 ) )
			{
				data = data.substring( currentIndex + 1 );
				name = data.substring( data.indexOf( '/' ) + 1 );
			}
		}
		return sanitizeName( name, decimalSeparator );
	}

	/**
	 * Makes a path usable as a column name: '/' and '[' become the separator, ']' is dropped and
	 * backslashes are kept. With '.', "item[2]/name" becomes "item.2.name".
	 */
	public static String sanitizeName( String value, char decimalSeparator )
	{
		char[] buffer = new char[value.length()];
		int bufferIndex = 0;

		for ( int i = 0; i < value.length(); i++ )
		{
			char ch = value.charAt( i );

			switch ( ch )
			{
				case '/':
				case '\\':
					// A slash or backslash right after a backslash replaces that backslash, so
					// a\/b yields a/b and a\\b yields a\b.
					if ( ( bufferIndex == 0 )
							|| ( buffer[bufferIndex - 1] != '\\' ) )
					{
						buffer[bufferIndex++] = ( ch == '\\' ) ? 
							'\\' : decimalSeparator;
					}
					else
					{
						buffer[--bufferIndex] = ch;
						buffer[bufferIndex++] = ch;
					}
					break;
				case '[':
					buffer[bufferIndex++] = decimalSeparator;
					break;
				case ']':
					// ignored
					break;
				default:
					buffer[bufferIndex++] = ch;
					break;
			}
		}

		return new String( buffer, 0, bufferIndex );
	}

	private boolean flatten = false;
	private Hashtable<String, String> mappings = new Hashtable<String, String>();

	/**
	 * In flatten mode add keeps each value under its own path in getMappings instead of in the
	 * current row.
	 */
	public void setFlatten( boolean flatten )
	{
		this.flatten = flatten;
	}

	/**
	 * The values added in flatten mode by path; a null value leaves its path out. reset does not
	 * clear them, so they can be read after the parse; a path added again takes the new value.
	 */
	public Hashtable<String, String> getMappings()
	{
		return mappings;
	}

	/**
	 * Outside flatten mode this is addSimpleField. In flatten mode a null value is dropped, and
	 * the row state is left untouched either way.
	 */
	public void add( String path, String data ) throws ApiException2
	{
		if ( !flatten )
		{
			addSimpleField( path, data );
		}
		else if ( data != null )
		{
			mappings.put( path, data );
		}
	}
}
