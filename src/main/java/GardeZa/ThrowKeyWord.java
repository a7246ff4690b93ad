/*
 * Turns an rsb:throw element into an action that raises a LocatedException built from evaluated
 * code, description and details expressions, or writes equivalent calls through a CodeWriter. The
 * element constructor validates attributes and fills in defaults. execute resets context state,
 * records the element's line and throws. generate supports only CodeWriter visitors.
 */
package GardeZa;

import java.util.Enumeration;

public class ThrowKeyWord implements CipherCallback {
	private Expression code = null;
	private Expression details = null;
	private Expression desc = null;
	private Element el = null;
	
	public ThrowKeyWord(Element el) throws LocatedException {
		this.el = el;
		
		int attrIndex = 0;
		for (Enumeration attrs = this.el.attributes.elements(); attrs.hasMoreElements(); attrIndex++) {
			XmlAttribute attr = (XmlAttribute)attrs.nextElement();
			String name = attr.getLocalName();
			String value = attr.getValue();

			// Names are matched by prefix, so desc, description and message all set desc. A later
			// matching attribute replaces an earlier one, and any other name is rejected.
			if (name.equals("code")) {
				code = new Expression(value, this.el);
			} else if (name.startsWith("desc") || name.startsWith("mes")) {
				desc = new Expression(value, this.el);
			} else if (name.startsWith("details")) {
				details = new Expression(value, this.el);
			} else {
				throw new LocatedException("rsb:throw", "Unknown attribute " + name + ".", this.el);
			}
		}

		if (code == null) {
			throw new LocatedException("rsb:throw", "Attribute code must be specified.", this.el);
		}
		// desc and details default to empty expressions, so only code is mandatory.
		if (desc == null) {
			desc = new Expression("", this.el);
		}
		if (details == null) {
			details = new Expression("", this.el);
		}
	}

	@Override
	public void execute(RequestContext ctxt) throws ApiException2 {
		ctxt.resetState();
		if (this.el != null)
			ctxt.setLocation(this.el.lineNumber);
		writeThrow(this, ctxt);
	}

	public static void writeThrow(ThrowKeyWord Throw, RequestContext ctxt) throws ApiException2 {
		LocatedException ex = new LocatedException(Throw.code.evaluate(ctxt), Throw.desc.evaluate(ctxt), Throw.el);
		ex.setDetails(Throw.details.evaluate(ctxt));
		throw ex;
	}

	/**
	 * Leaves el null, so execute sets no location and generate writes no source mark. A null
	 * argument leaves the matching expression unset.
	 */
	public ThrowKeyWord(String code, String desc, String details) throws LocatedException {
		if (code != null) this.code = new Expression(code, null);
		if (desc != null) this.desc = new Expression(desc, null);
		if (details != null) this.details = new Expression(details, null);
	}

	@Override
	public void generate(Visitor2 visitor) throws ApiException2 {
		if (visitor instanceof CodeWriter) {
			writeRsbThrow((CodeWriter) visitor);
		} else {
			visitor.unsupported("rsb:throw");
		}
	}

	private void writeRsbThrow(CodeWriter cw) throws ApiException2 {
		if (this.el != null)
			cw.markSource(this.el).newLine();

		cw.append("RSBThrowKeyWord.Exec(");
		cw.appendArguments("RSBThrowKeyWord", this.code, this.desc, this.details).append(", ");
		cw.appendContext().append(")").endLine();
	}
}
