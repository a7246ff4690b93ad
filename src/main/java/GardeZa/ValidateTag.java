package GardeZa;

import java.util.Enumeration;

/**
 * Handler for rsb:validate (and rsb:assert): checks that an item, or an attribute of an item, is
 * set to a value, and throws the given code and message when it is not.
 */
public class ValidateTag implements CipherCallback {
	private Element el = null;
	private Expression itemExpr = null;
	private Expression attrExpr = null;
	private Expression codeExpr = null;
	private Expression messageExpr = null;

	public ValidateTag(Element el) throws LocatedException {
		this.el = el;

		for (Enumeration attrs = this.el.attributes.elements(); attrs.hasMoreElements();) {
			XmlAttribute attr = (XmlAttribute) attrs.nextElement();
			// Names are compared in lower case, so they match regardless of case.
			String name = attr.getLocalName().toLowerCase();
			String value = attr.getValue();

			if (name.equals("item")) {
				itemExpr = new Expression(value, this.el);
			} else if (name.startsWith("attr")) {
				attrExpr = new Expression(value, this.el);
			} else if (name.equals("code")) {
				codeExpr = new Expression(value, this.el);
			} else if (name.startsWith("desc") || name.startsWith("mes")) {
				messageExpr = new Expression(value, this.el);
			} else {
				throw new LocatedException("rsb:validate", "Unknown attribute " + name + ".", this.el);
			}
		}

		// At least one of item or attr is required; code and message are optional.
		if (attrExpr == null && itemExpr == null) {
			throw new LocatedException("rsb:validate", "Attribute 'item' or 'attr' must be specified for rsb:validate.", this.el);
		}
	}

	@Override
	public void execute(RequestContext ctxt) throws ApiException2 {
		ctxt.reset();
		ctxt.setLocation(this.el.lineNumber);
		checkRequired(this, ctxt);
	}

	/**
	 * Fails when no item is found, or when a named attribute is absent or has an empty value.
	 */
	public static void checkRequired(ValidateTag tag, RequestContext ctxt) throws ApiException2 {
		boolean satisfied = true;
		String code = "rsb:validate";
		String item = "";
		String attr = "";
		RsbItem found = null;

		if (tag.itemExpr != null) {
			item = tag.itemExpr.evaluate(ctxt);
			found = ctxt.getItem(item);
		}

		if (tag.attrExpr != null) {
			attr = tag.attrExpr.evaluate(ctxt);
			// A dotted attr such as "user.name" gives item "user" and attribute "name", and
			// overrides any item expression.
			int x = attr.indexOf('.');
			if (x >= 0) {
				item = attr.substring(0, x);
				found = ctxt.getItem(item);
				attr = attr.substring(x + 1);
			} else if (tag.itemExpr == null) {
				// With only an undotted attr, the attribute is looked up on the current input.
				found = ctxt.getCurrentItem();
			}
		}

		if (found == null) {
			satisfied = false;
		}

		if (satisfied && !StringUtil.isEmpty(attr)) {
			satisfied = found.getAttributeCount(attr) > 0 && !StringUtil.isEmpty(found.getAttribute(attr));
		}

		// A custom code or message is evaluated only when the check fails.
		if (!satisfied) {
			if (tag.codeExpr != null) {
				code = tag.codeExpr.evaluate(ctxt);
			}
			// The default message names the attribute when one was given, otherwise the item.
			String msg = "The " + (StringUtil.isEmpty(attr) ? item : attr) + " setting is required.";
			if (tag.messageExpr != null) {
				msg = tag.messageExpr.evaluate(ctxt);
			}
			throw new LocatedException(code, msg, tag.el);
		}
	}

	@Override
	public void generate(Visitor2 visitor) throws ApiException2 {
		if (visitor instanceof CodeWriter) {
			writeRsbValidate((CodeWriter) visitor);
		} else {
			visitor.unsupported("rsb:validate");
		}
	}

	private void writeRsbValidate(CodeWriter cw) throws ApiException2 {
		cw.markSource(this.el).newLine();
		cw.append("RSBValidateKeyWord.Exec(");
		cw.appendArguments("RSBValidateKeyWord", this.itemExpr, this.attrExpr, this.codeExpr, this.messageExpr).append(", ");
		cw.appendContext().append(")").endLine();
	}
}
