package GardeZa;

/**
 * The access control layer of the connection stack, over the schema writer at its bottom. Every
 * call is passed on to the layer it wraps.
 */
public class AccessControlLayer extends DelegatingConnection
{
	public AccessControlLayer(ConnectionProperties inner)
	{
		super(inner);
		// Linked upwards like the other layers, so the inner ones find the statement above them.
		inner.setParent(this);
	}
}
