/*
 * Copies an incoming HTTP request into OData output attributes: the decoded path and query, any
 * Atom or JSON request body, the full request URL, and each query parameter whose name begins with
 * $.
 */
package LanneTro;

import java.io.IOException;

class ODataRequestBuilder
{
	private static String atomContentType = "application/atom+xml";
	private static String jsonContentType = "application/json";

	public ODataAnnotations populate(RequestContext rb, RequestInfo args, boolean bAddWsdl) throws FunctionException
	{
		String sPath = args.getPath();
		String sQuery = args.getQuery();
		ODataAnnotations note = rb.currentOutput();
		// When asked to, and the input carries @wsdl, that input value is cleared, odata:wsdl is
		// set to true and the output mode is emptied.
		if (bAddWsdl)
		{
			if (rb.currentInput().getValue("@wsdl") != null)
			{
				rb.getItem("_input").setValue("@wsdl", (String) null);
				note.setValue("odata:wsdl", "true");
				rb.options.outputMode = "";
			}
		}
		note.setValue("odata:path", NameUtils.urlDecode(sPath));
		note.setValue("odata:query", NameUtils.urlDecode(sQuery));
		
		ComponentDescriptor primitive = RequestContext2.get();
		if (primitive != null && primitive.getConfig() != null)
		{
			String contentType = primitive.getConfig().getHeader("Content-Type");
			// An IOException from readBody skips the rest of this try, so odata:link is not set
			// either in that case.
			try
			{
				// Atom is checked first, so a header naming both types stores the body only under
				// the two Atom names.
				if (contentType != null)
				{
					if (contentType.contains(atomContentType))
					{
						String postData = primitive.getConfig().readBody();
						if (!NameUtils.isEmpty(postData))
						{
							note.setContent("odata:postdata", postData);
							note.setContent("atom:postdata", postData);
						}
					}
					else if (contentType.contains(jsonContentType))
					{
						String postData = primitive.getConfig().readBody();
						if (!NameUtils.isEmpty(postData))
							note.setContent("json:postdata", postData);
					}
				}

				String scheme = "http";
				if (primitive.getConfig().getServerVariable("HTTPS").toLowerCase().equals("on"))
					scheme = "https";
				String url = scheme + "://" + primitive.getConfig().getServerVariable("HTTP_HOST") + primitive.getConfig().getRequestPath();
				String qs = primitive.getConfig().getQueryString();
				if (!NameUtils.isEmpty(qs))
					url += "?" + qs;

				note.setContent("odata:link", url);
			}
			catch (IOException e2)
			{
			/* ignore */}
		}

		String[] arrNames = args.getNames();
		for (int i = 0; i < arrNames.length; i++)
		{
			String a_item = arrNames[i];
			if (!NameUtils.isEmpty(a_item))
			{
				if (a_item.charAt(0) == '$')
				{
					String[] arrValues = args.getValues(a_item);
					String sName = "odata:" + a_item.substring(1);
					if (arrValues.length == 0)
						note.appendValue(sName, "");
					else
					{
						// E.g. $top with values 5 and 10 appends odata:top=5 and odata:top#=10; a
						// $ parameter with no values still appends an empty odata:top.
						for (int b = 0; b < arrValues.length; b++)
						{
							if (b == 0)
								note.appendValue(sName, arrValues[b]);
							else
								note.appendValue(sName + "#", arrValues[b]);
						}
					}
				}
			}
		}
		return null;
	}
}
