package LanneTro;

/**
 * The "language.service" of a request: made per call by RequestContext.createService and bound to
 * the request context it serves.
 */
public class LanguageService
{
	private RequestContext context = null;
	
	/**
	 * @param context the RequestContext object this service works for.
	 */
	public LanguageService(RequestContext context)
	{
		this.context = context;
	}
}
