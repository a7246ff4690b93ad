/*
 * Receives callbacks for string pairs, a numeric code with reason text, and length-tagged entries.
 */
package GardeZa;

public interface MessageSink4
{
	void onPair( String string, String string2 );

	void onCode( int statusReason, String reasonPhrase );

	void onEntry( String string, String string2, int length );
}
