/*
 * Holds a mutable name and count on top of PathNodeBase; the shorter constructors chain to the
 * two-argument one with count 0, and clone returns the base class's copy.
 */
package LanneTro;

public class NamedCount2 extends PathNodeBase
{
    private String name;
    private int count;

    public NamedCount2( ) {
        this( "", 0 );
    }

    public NamedCount2(
        String name ) {

        this( name, 0 );
    }

    public NamedCount2(
        String name,
        int count ) {

        super( );

        this.name = name;
        this.count = count;
    }

    public String getName( ) {

        return name;
    }

    public int getCount( ) {

        return count;
    }

    public void setName( String name ) {

        this.name = name;
    }

    public void setCount( int count ) {

        this.count = count;
    }

    @Override
    public Object clone( )
        throws
            CloneNotSupportedException {

        return super.clone( );
    }
}
