/*
 * Passes both objects straight to the HttpClient constructor and adds nothing else.
 */
package LanneTro;

public class ObjectPair2 extends HttpClient{
	
	public ObjectPair2(Object x, Object y)
	    {
	    super(x, y);
	    }

}
