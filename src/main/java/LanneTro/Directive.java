package LanneTro;

/**
 * Base of the HTTP request components (OData, form posts): an HttpClient built from its owner and
 * its configuration object.
 */
public class Directive extends HttpClient {

	public Directive(Object owner, Object config) {
		super(owner, config);
	}
}
