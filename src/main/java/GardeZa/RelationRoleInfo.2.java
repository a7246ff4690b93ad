/*
 * Reads a relation role from the XML reader's current node: the Role and Type attributes, a
 * multiplicity code and an optional OnDelete action.
 */
package GardeZa;

class RelationRoleInfo extends NamedDocumentedItem
{
	// Fields
	private String role = "";
	private String type = "";
	private int multiplicity = 0;
	private int onDelete = 0;

	// Getters

	public String getRole() { return this.role; }
	/**
	 * Returns the type after stripPrefix; the raw attribute value is kept.
	 */
	public String getType() { return stripPrefix( this.type ); }
	public int getMultiplicity() { return this.multiplicity; }
	public int getOnDeleteAction() { return this.onDelete; }

	public RelationRoleInfo( String name, XmlParser reader )
	{
		super( name, reader, 1 );

		String savedXPath = reader.getCurrentXPath();

		this.role = reader.findAttributeValue( "Role" );
		this.type = reader.findAttributeValue( "Type" );

		String mult = reader.findAttributeValue( "Multiplicity" );
		// "1" maps to 1 and "*" maps to 2; any other value, for example "0..1", maps to 0.
		if ( ODataRequest.isSameIgnoreCase( mult, "1" ) )
			this.multiplicity = 1;
		else if ( ODataRequest.isSameIgnoreCase( mult, "*" ) )
			this.multiplicity = 2;
		else
			this.multiplicity = 0;

		// ON DELETE ACTION CHILD
		String deleteXPath = reader.getCurrentXPath() + "/OnDelete";
		if ( reader.selectNode( deleteXPath ) )
		{
			String action = reader.findAttributeValue( "Action" );
			// Only "Cascade" gives 1.
			if ( ODataRequest.isSameIgnoreCase( action, "Cascade" ) )
				this.onDelete = 1;
			else
				this.onDelete = 0;
		}

		// Restores the XPath saved before the OnDelete lookup.
		reader.requireXPath( savedXPath );
	}
}
