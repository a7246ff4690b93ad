package GardeZa;

/**
 * The OAuth layer of the connection stack, over the access control layer. Every call is passed on
 * to the layer it wraps; reset() reaches the inner layers, which is how releasing the provider
 * clears what they hold.
 */
public class OAuthConnection extends DelegatingConnection
{
	public OAuthConnection(ConnectionProperties inner)
	{
		super(inner);
		// Linked upwards like the other layers, so the inner ones find the statement above them.
		inner.setParent(this);
	}
}
