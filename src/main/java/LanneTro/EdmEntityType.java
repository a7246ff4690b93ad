/*
 * Reads an entity type from XML. The Name attributes of successive Key/PropertyRef elements become
 * the key names, and each NavigationProperty element becomes an AssociationInfo. Both scans step
 * through 1-based XPath indexes until setPath fails, and the path then returns to the entity
 * element.
 */
package LanneTro;

import java.util.Vector;

class EdmEntityType extends XmlPropertyList
{
    private String [] keyNames = null;
    private Vector navigationProperties = new Vector( );

    public String [] getKeyNames( ) {

        return keyNames;
    }

    public Vector getNavigationProperties( ) {

        return navigationProperties;
    }

    public EdmEntityType(
    	String schema,
    	PropertyList xml,
    	int readOnly ) {

    	super( schema, xml, readOnly );

        int index = 0;

        String prop = xml.getXPathValue( );

        Vector array = new Vector( );

        while ( xml.setPath( prop + ( "/Key/PropertyRef" + ( "[" + ( 1 + index + "]" ) ) ) ) ) {

            array.add( xml.getAttributeValue( "Name" ) );

            index++;
        }

        // keyNames stays null, not empty, when there are no key references.
        if ( array.size( ) > 0 ) {

            keyNames = new String [ array.size( ) ];

            for ( int i = 0; i < array.size( ); i++ ) {

                keyNames[ i ] = (String) array.get( i );
            }
        }
        index = 0;

        while ( xml.setPath( prop + ( "/NavigationProperty[" + ( 1 + index ) ) + "]" ) ) {

            navigationProperties.add( new AssociationInfo( getName( ), xml, readOnly ) );

            index++;
        }
        // Moves back to the entity's own path after the scans moved it.
        xml.requirePath( prop );
    }
}
