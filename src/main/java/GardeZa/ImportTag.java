package GardeZa;

import java.util.Enumeration;

/**
 * The rsb:import element. It imports a function library into the request's store of extensions,
 * under an optional alias and provider, so the script can call its functions.
 * <p>
 * Accepted attributes: name (required), alias and provider.
 */
public class ImportTag implements CipherCallback {
	private Element el = null;
	private Expression name = null;
	private Expression alias = null;
	private Expression provider = null;

	public ImportTag(Element el) throws LocatedException {
		this.el = el;
		for (Enumeration attrs = this.el.attributes.elements(); attrs.hasMoreElements(); ) {
			XmlAttribute attr = (XmlAttribute)attrs.nextElement();
			String attrName = attr.getLocalName();
			String value = attr.getValue();
			if (attrName.equalsIgnoreCase("name")) {
				name = new Expression(value, this.el);
			} else if (attrName.equalsIgnoreCase("alias")) {
				alias = new Expression(value, this.el);
			} else if (attrName.equalsIgnoreCase("provider")) {
				provider = new Expression(value, this.el);
			} else {
				throw new LocatedException("rsb:import", "Unknown attribute " + attrName + ".", this.el);
			}
		}
		if (name == null) {
			throw new LocatedException("rsb:import", "Attribute 'name' must be specified for rsb:import.", this.el);
		}
	}

	@Override
	public void execute(RequestContext ctxt) throws ApiException2 {
		ctxt.resetState();
		ctxt.setLocation(this.el.lineNumber);
		ctxt.getCatalog().put(name.evaluate(ctxt),
				alias == null ? null : alias.evaluate(ctxt),
				provider == null ? null : provider.evaluate(ctxt));
	}

	@Override
	public void generate(Visitor2 visitor) throws ApiException2 {
		visitor.unsupported("rsb:import");
	}
}
