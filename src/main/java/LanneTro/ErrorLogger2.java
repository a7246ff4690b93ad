package LanneTro;

/**
 * Reports errors and messages to the request context it belongs to.
 */
public class ErrorLogger2 implements ResultListener
{
	private RequestContext session = null;
	
	/**
	 * @param session the RequestContext object to which this listener is associated.
	 */
	public ErrorLogger2(RequestContext session)
	{
		this.session = session;
	}

	@Override
	public void onError(Exception exception)
	{
		onKeyValue("error", exception.getMessage());
	}

	@Override
	public void onMessage(String message)
	{
		// Plain messages are logged under the same "error" key as exceptions.
		onKeyValue("error", message);
	}

	@Override
	public void onKeyValue(String key, String value)
	{
		// A missing options name is logged as an empty string. session must be non-null.
		session.requestInfo.log(session.options.name ==null?"":session.options.name, key, value);
	}
}
