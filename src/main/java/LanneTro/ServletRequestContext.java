/*
 * Adapts one servlet request into a ComponentDescriptor. The constructor wraps the response, the
 * request and any existing HTTP session, and the getters hand out those wrappers. Attribute
 * methods act on the application-wide ServletContext, not on the request. Identity checks go to
 * the request's principal and roles, and resolve maps a path onto the web application's real
 * directory.
 */
package LanneTro;

import java.io.File;
import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletRequestContext implements ComponentDescriptor
{
	private ServletContext servletContext;
	private ServletRequestAdapter requestState;
	private HttpResponseWrapper responseWrapper;
	private HttpServletRequest request;
	private HttpSessionAttributes session;

	public ServletRequestContext(ServletContext servletContext, HttpServletRequest servletRequest, HttpServletResponse response)
	{
		this.servletContext = servletContext;

		if (response != null)
		{
			responseWrapper = new HttpResponseWrapper(response);
		}

		if (servletRequest != null)
		{
			request = servletRequest;
			requestState = new ServletRequestAdapter(servletRequest, response, servletContext);

			// getSession(false) only checks for an existing session and creates none. Without one,
			// getContext returns null.
			if (servletRequest.getSession(false) != null)
			{
				session = new HttpSessionAttributes(servletRequest.getSession());
			}
		}
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public Object getAttribute(String name)
	{
		return servletContext.getAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		servletContext.setAttribute(name, value);
	}

	public void removeAttribute(String name)
	{
		servletContext.removeAttribute(name);
	}

	/**
	 * getName, getDescription and supports dereference request, so they require a non-null servlet
	 * request at construction.
	 */
	@Override
	public String getName()
	{
		return request.getAuthType();
	}

	@Override
	public RequestInfo getConfig()
	{
		return requestState;
	}

	@Override
	public ResponseOutput getState()
	{
		return responseWrapper;
	}

	@Override
	public PropertyStore2 getContext()
	{
		return session;
	}

	@Override
	public String getDescription()
	{
		Principal p = request.getUserPrincipal();

		if (p != null) return p.getName();

		return null;
	}

	@Override
	public boolean isEnabled()
	{
		// Enabled means an authenticated principal is present.
		return getDescription() != null;
	}

	@Override
	public boolean supports(String roleName)
	{
		return request.isUserInRole(roleName);
	}

	@Override
	public String resolve(String path)
	{
		String actualPath = path;

		// A leading ~ is stripped: with real root /srv/app, "~/img/a.png" resolves to
		// /srv/app/img/a.png. When the container gives no real path, the stripped path is returned
		// as is.
		if (path.startsWith("~"))
		{
			actualPath = path.substring(1);
		}

		String realPathBase = servletContext.getRealPath("/");

		if (realPathBase == null)
		{
			return actualPath;
		}

		String resolvedPath = new File(realPathBase,actualPath).getAbsolutePath();

		if (resolvedPath != null)
		{
			return resolvedPath;
		}

		return actualPath;
	}
}
