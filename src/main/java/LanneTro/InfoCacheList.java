package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached metadata info lists of a connection, one KeyedList per name.
 */
class InfoCacheList extends NamedNode2
{
    private int mode;
    private RedisSession config;
    private List<KeyedList> items = new ArrayList<KeyedList>( );

    public InfoCacheList(
        RedisSession config ) {

        super( config );
        this.config = config;
    }


    /**
     * An expired list drops all of its items; otherwise each item is updated. In both cases the
     * mode becomes 1.
     */
    public void applyToItems(
        int currentTime ) {

        if ( isExpired( currentTime ) ) {

            items.clear( );
        }
        else {
            for ( int i = 0; i < items.size( ); i++ ) {

                items.get( i ).update( currentTime );
            }
        }
        mode = 1;
    }

    public int countValues( ) {
        int sum = 0;
        for ( int i = 0; i < items.size( ); i++ ) {
            KeyedList values = items.get( i );

            for ( int j = 0; j < values.getEntries( ).size( ); j++ ) {
                ResponseCache entry = values.getEntries( ).get( j );
                // Each entry is cast to ResponseCache, so an entry of any other type throws
                // ClassCastException.
                sum += entry.altVodByName.size( );
            }
        }
        return sum;
    }

    public int countKeys( ) {
        int sum = 0;
        for ( int i = 0; i < items.size( ); i++ ) {
            KeyedList values = items.get( i );
            for ( int j = 0; j < values.getEntries( ).size( ); j++ ) {
                ResponseCache entry = values.getEntries( ).get( j );
                sum += entry.vodByName.size( );
            }
        }
        return sum;
    }

    public int countNodes( ) {
        int sum = 0;
        for ( int i = 0; i < items.size( ); i++ ) {
            KeyedList values = items.get( i );
            for ( int j = 0; j < values.getEntries( ).size( ); j++ ) {
                sum++;
            }
        }
        return sum;
    }

    public List<KeyedList> getItems( ) {

        return items;
    }

    /**
     * Names come back only in mode 3, which is set by setNames or updateMode(null). Otherwise, or
     * when expired or empty, the result is null.
     */
    public String [] getNames(
        int currentTime ) {

        String [] names = null;
        if ( isExpired( currentTime ) ) {

            return null;
        }
        else
        if ( mode == 3 ) {
            List<String> lst = new ArrayList<String>( );
            for ( int i = 0; i < items.size( ); i++ ) {

                lst.add( items.get( i ).getName( ) );
            }
            names = ( lst.size( ) == 0 ) ? null : ( lst.toArray( new String [ lst.size( ) ] ) );
        }
        return names;
    }


    /**
     * Matching is by key equality alone. A null list or a null key gives -1.
     */
    public int indexOf(
        KeyedList list ) {

        if ( list == null ) {

            return -1;
        }
        else
        if ( list.key == null ) {
            return -1;
        }
        else {

            for ( int i = 0; i < items.size( ); i++ ) {

                if ( list.key.equals( items.get( i ).key ) ) {

                    return i;
                }
            }
        }
        return -1;
    }


    public KeyedList findItem(
        String name ) {

        // A temporary KeyedList is built only to take its key for lookup.
        int index = indexOf( new KeyedList( name, config ) );
        if ( index > -1 ) {

            return items.get( index );
        }
        return null;
    }

    public void updateMode(
        String schema ) {

        // Once mode is 3 it stays 3; updateMode cannot downgrade it.
        if ( mode != 3 ) {

            mode = ( schema == null ) ? 3 : 2;
        }
    }

    public int getMode( ) {

        return mode;
    }


    public void setNames(
        String [] names ) {

        items.clear( );

        mode = 3;

        // A null names array throws here after items has already been cleared.
        for ( int i = 0; i < names.length; i++ ) {

            items.add( new KeyedList( names[ i ], config ) );
        }
    }


    public KeyedList addOrReplace(
        String name ) {

        KeyedList list = new KeyedList( name, config );

        int index = indexOf( list );
        if ( index > -1 ) {

            // An existing entry with the same key is replaced by a fresh list in the same
            // position, so its earlier content is lost.
            items.set( index, list );
        }
        else {

            items.add( list );
        }
        return list;
    }
}
