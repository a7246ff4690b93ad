/*
 * Thin BridgeBase subclass whose no-argument constructor passes a null ExtendedMarker.
 */
package GardeZa;

public class CipherBridge extends BridgeBase 
{

	public CipherBridge()
	{
		this( null );
	}

	public CipherBridge( ExtendedMarker ext )
	{
		super( ext );
	}

}
