package GardeZa;

public class ObjectPair extends HttpConnection {

	/**
	 * Passes both objects straight to the HttpConnection constructor.
	 */
	public ObjectPair(Object x, Object y)
	    {
	    super(x, y);
	    }

}
