/*
 * onKeyData passes only its position and count to the delegate's accept and drops the bytes and
 * name; with a null delegate the call does nothing.
 */
package LanneTro;

// Forwards data notifications to a Callback4; other events are ignored.
class DelegatingCallback implements ReservedInterface {

    Callback4 delegate;

    public DelegatingCallback( Callback4 delegate ) {
        this.delegate = delegate;
    }

    public void onKeyData( byte[] bytes, String name, long position, int count ) {
        if( delegate != null ) {
            delegate.accept( position, count );
        }
    }

    public void onKeyNames( String[] strings, boolean[] flags ) {
    }

    public void onKeyField( String s, int i, int i1, String s1, boolean[] flags ) {
    }

    public void onKeyFlag( int i, boolean[] flags ) {
    }

    public void onKeyCode( int i ) {
    }

}
