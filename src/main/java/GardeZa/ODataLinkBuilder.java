/*
 * Fills odata: values on the request's root item in place from the request path and query, the
 * posted body, the absolute request link and $-prefixed parameters. The posted body and the link
 * come from the current request scope; both are skipped when there is no scope or request.
 */
package GardeZa;

import java.io.IOException;

class ODataLinkBuilder
{
	private static String CONTENT_TYPE_XML = "application/atom+xml";
	private static String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Copies the request's path, query, posted data and $ options into odata: values of the root item.
	 */
	public RsbItem buildLinks(RequestContext op, RequestInfo req, boolean includeWsdl) throws ApiException2
	{
		/*
		 * build "odata:" values from the path and query.
		 */
		String path = req.getPath();
		String query = req.getQuery();

		/*
		 * If the @wsdl flag is set, take it out of the input and mark it on the root item.
		 */
		RsbItem root = op.getRootItem();
		// This applies only when includeWsdl is set and the input has @wsdl: the flag is removed
		// from the _input item, recorded as odata:wsdl, and the output format is cleared.
		if(includeWsdl && op.getInput().getAttribute("@wsdl") != null)
		{
			op.getItem("_input").setAttribute("@wsdl", (String)null);
			root.setValue("odata:wsdl", "true");
			op.options.format = "";
		}

		root.setValue("odata:path", StringUtil3.decode(path));
		root.setValue("odata:query", StringUtil3.decode(query));

		/*
		 * Provide access to the posteddata server side.
		 */
		RequestScope requestScope = RequestContext2.current();
		if(requestScope != null && requestScope.getRequest() != null)
		{
			String contentType = requestScope.getRequest().getHeader("Content-Type");
			// An IOException while reading the body also skips building odata:link, since both
			// share this try.
			try 
			{
				if(contentType != null)
				{
					// Content types are matched by substring, so application/json; charset=utf-8
					// counts as JSON; an XML body is stored under both odata: and atom: names.
					if(contentType.contains(CONTENT_TYPE_XML))
					{
						String posteddata = requestScope.getRequest().readPostData();
						if(!StringUtil3.isEmpty(posteddata))
						{
							root.putValue("odata:postdata", posteddata);
							root.putValue("atom:postdata", posteddata);
						}
					}
					else if(contentType.contains(CONTENT_TYPE_JSON))
					{
						String posteddata = requestScope.getRequest().readPostData();
						if(!StringUtil3.isEmpty(posteddata))
						{
							root.putValue("json:postdata", posteddata);
						}
					}
				}

				String scheme = "http";
				// The scheme is https only when the HTTPS server variable equals on, ignoring
				// case.
				if (requestScope.getRequest().getServerVariable("HTTPS").toLowerCase().equals("on"))
					scheme = "https";

				String server = scheme + "://" + requestScope.getRequest().getServerVariable("HTTP_HOST") + requestScope.getRequest().getRequestPath();
				String requestQuery = requestScope.getRequest().getQueryString();
				if(!StringUtil3.isEmpty(requestQuery))
					server += "?" + requestQuery;

				root.putValue("odata:link", server);
			}
			catch (IOException e)
			{
			}
		}

		String[] keys = req.getParameterNames();
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			// Empty names are skipped before charAt(0) is read.
			if(StringUtil3.isEmpty(key))
				continue;

			// Only $ parameters are copied, renamed to odata: plus the rest of the name: $top=10
			// sets odata:top to 10, and a second $orderby value goes under odata:orderby#.
			if(key.charAt(0) == '$')
			{
				String[] vals = req.getParameterValues(key);
				key = "odata:" + key.substring(1);
				if(vals.length == 0)
				{
					root.trySetValue(key, "");
					continue;
				}

				for (int j = 0; j < vals.length; j++)
				{
					if(j == 0)
						root.trySetValue(key, vals[j]);
					else
						root.trySetValue(key + "#", vals[j]);
				}
			}
		}
		return null;
	}
}
