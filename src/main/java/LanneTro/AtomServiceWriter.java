/*
 * Builds an Atom service document in the shared output buffer and flushes it through the request
 * context. The first call to handleRequest or process writes the XML prologue, the service element
 * with its base URI and the workspace title, and sets compactMode so later calls skip that header.
 * process adds a collection entry for an entity set and, from version 4.0, a singleton entry.
 * handleRequest writes the closing workspace and service tags, so entries written after it fall
 * outside the service element. getContentType picks an XML or an Atom service media type from the
 * format annotation or the Accept header.
 */
package LanneTro;

/**
 * The Atom service writer.
 */
public class AtomServiceWriter extends AtomResponseWriter {
	
	/** The base uri. */
	protected String baseUri = "";

	@Override
	public void handleRequest(RequestContext context) throws FunctionException {
		if (!compactMode) {
			writeHeader(context);
		}
		writeServiceEnd();

		flushOutput(context);
	}

	@Override
	public void process(RequestContext context, ODataAnnotations item) throws FunctionException {
		if (!compactMode) {
			writeHeader(context);
		}

		// The kind is compared in lower case, so "EntitySet" and "entityset" both match. Items
		// lacking a kind or a name add nothing, but the output is still flushed.
		if ((item != null) && !StringUtil.isEmpty(item.getAnnotation("odata:kind")) && !StringUtil.isEmpty(item.getAnnotation("odata:name")) && item.getAnnotation("odata:kind").toLowerCase().equals("entityset")) {
			writeCollection(item.getAnnotation("odata:name"));
		} else if ((item != null) && !StringUtil.isEmpty(item.getAnnotation("odata:kind")) && !StringUtil.isEmpty(item.getAnnotation("odata:name")) && item.getAnnotation("odata:kind").toLowerCase().equals("singleton") && version >= 4.0) {
			writeResource("metadata:singleton", item.getAnnotation("odata:name"));
		}

		flushOutput(context);
	}

	/**
	 * Write service start.
	 *
	 * @param name the name
	 */
	protected void writeServiceStart(String name) {
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
		buffer.append("<service xml:base=\"");
		// A null title is shown as "Default".
		if (name == null) {
			name = "Default";

		}
		buffer.append(NameUtils.xmlEncode(baseUri));

		buffer.append("\" ");
		buffer.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");
		buffer.append("xmlns:app=\"http://www.w3.org/2007/app\" ");
		// The metadata namespace and the $metadata context attribute are emitted only for protocol
		// version 4.0 and above.
		if (version >= 4.0) {
			buffer.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
			buffer.append("metadata:context=\"$metadata\" ");
		}
		buffer.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");
		buffer.append(INDENT_1 + "<workspace>\r\n");
		buffer.append(INDENT_2 + "<atom:title>" + name + "</atom:title>\r\n");
	}

	/**
	 * Write collection.
	 *
	 * @param name the name
	 */
	protected void writeCollection(String name) {
		writeResource("collection", name);
	}

	/**
	 * Write resource.
	 *
	 * @param kind the kind
	 * @param name the name
	 */
	protected void writeResource(String kind, String name) {
		buffer.append(INDENT_2 + "<" + kind + " href=\"");
		buffer.append(NameUtils.xmlEncode(name));
		buffer.append("\">\r\n");
		buffer.append(INDENT_3 + "<atom:title>");
		buffer.append(NameUtils.xmlEncode(name));
		buffer.append("</atom:title>\r\n");
		buffer.append(INDENT_2 + "</" + kind + ">\r\n");
	}

	/**
	 * Write service end.
	 */
	protected void writeServiceEnd() {
		buffer.append(INDENT_1 + "</workspace>\r\n</service>\r\n");
	}

	/**
	 * Write header.
	 *
	 * @param context the context
	 * @throws FunctionException the function exception
	 */
	protected void writeHeader(RequestContext context) throws FunctionException {
		// Set first so that any later handleRequest or process call on this writer skips the
		// header.
		compactMode = true;

		ODataAnnotations itm = context.getRootItem();
		// The rss:link annotation is the fallback base URI; an odata:link annotation replaces it.
		baseUri = itm.getAnnotation("rss:link");
		if (baseUri == null) {
			baseUri = "";
		}

		if ((itm != null) && (itm.getAnnotation("odata:link") != null)) {
			baseUri = itm.getAnnotation("odata:link");
			if (baseUri == null) {
				baseUri = "";
			}
			int index = baseUri.indexOf(".rsc");
			if (index > -1) {
				baseUri = baseUri.substring(0, index + 4) + "/";
			}
			String prGuId = RestrictKeyword.extractAtPart(RequestContext2.get());
			// A non-empty value taken from the current request is appended as an "@" segment, e.g.
			// "abc" gives ".../a.rsc/@abc/".
			if (!StringUtil.isEmpty(prGuId)) {
				baseUri = baseUri + "@" + prGuId + "/";
			}
		}

		writeServiceStart(title);

		flushOutput(context);
	}

	@Override
	protected String getContentType(RequestContext context) throws FunctionException {
		String acceptContentType = "";
		String accept = context.getRootItem().getAnnotation("odata:format");
		
		// An odata:format annotation wins over the Accept header. The header is searched for
		// substrings, whereas the format must equal "xml" or "application/atom+xml", ignoring
		// case. Anything else, including a missing header, yields the atomsvc type.
		if (NameUtils.isNullOrEmpty(accept)) {
			accept = context.getItem("_httpheaders").getAnnotation("Accept");
			if (!NameUtils.isNullOrEmpty(accept)) {
				if ((accept.indexOf("application/xml") > -1) || (accept.indexOf("application/atom+xml") > -1)) {
					acceptContentType = "application/xml;charset=utf-8";
				} else {
					acceptContentType = "application/atomsvc+xml;charset=utf-8";
				}
			} else {
				acceptContentType = "application/atomsvc+xml;charset=utf-8";
			}
		} else {
			if (accept.equalsIgnoreCase("xml")
				|| accept.equalsIgnoreCase("application/atom+xml")) {
				acceptContentType = "application/xml;charset=utf-8";
			} else {
				acceptContentType = "application/atomsvc+xml;charset=utf-8";
			}
		}
		return acceptContentType;
	}

}
