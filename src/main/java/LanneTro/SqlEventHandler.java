/*
 * Declares sixteen event callbacks. Each returns nothing and declares no checked exceptions, so an
 * implementation must handle its own failures inside the callback. Depending on the event, the
 * arguments carry codes, texts, name and value arrays, flag arrays or raw bytes.
 */
package LanneTro;

/**
 * Event callback interface.
 *
 */
public interface SqlEventHandler
{
    void onMessage( int type, String text );

    void onNamedEvent( String text, int start, String code );

    void onWarning( int code, String message );

    void onCode( int code );

    void onError( int code, String message );

    void onPair( String name, String value );

    void onArrays( String[] keys, String[] values );

    void onTriple( int code, String name, String value );

    void onFlags( String name, boolean[] flags );

    void onParamSets( String name, String key, String[] code, String[] values );

    void onFullEvent( String text, String dbName, String sheet, String code, String name, boolean flag );

    void onBytes( byte[] data, String name, String key, String code, boolean[] flags );

    void onText( String code );

    void onCount( int number );

    void onLabeledEvent( String text, int start, String code );

    void onBlock( int x, long length, int i, byte[] code );
}
