/*
 * Implements the rsb:unset keyword from an element's item, attr and ns attributes, or from plain
 * strings. A run picks the named item, or the current one when no item is given; an "item.attr"
 * value can redirect it to another item. The run then removes a namespace declaration from that
 * item, and finally either hands the attribute to setFilter or removes the named item. generate
 * emits an equivalent call through a CodeWriter.
 */
package GardeZa;

import java.util.Enumeration;

public class RsbUnsetKeyword implements CipherCallback {

	private Expression itemExpr, attrExpr, nsExpr;
	private Element context;

	/**
	 * Only item, attr and ns are accepted, case-insensitively; any other attribute aborts
	 * construction with a LocatedException for rsb:unset.
	 */
	public RsbUnsetKeyword(Element context) throws LocatedException {
		super();

		this.context = context;

		int cnt = 0;

		for (Enumeration e = this.context.attributes.elements(); e.hasMoreElements();) {

			XmlAttribute attribute = (XmlAttribute) e.nextElement();

			String name = attribute.getLocalName();
			String value = attribute.getValue();

			if (name.equalsIgnoreCase("item"))
				itemExpr = new Expression(value, this.context);

			else if (name.equalsIgnoreCase("attr"))
				attrExpr = new Expression(value, this.context);

			else if (name.equalsIgnoreCase("ns"))
				nsExpr = new Expression(value, this.context);

			else
				throw new LocatedException("rsb:unset", "Unknown attribute \"" + name + "\".", this.context);

			cnt++;
		}
	}

	@Override
	public void execute(RequestContext ctx) throws ApiException2 {

		ctx.reset();
		ctx.setLineNumber(context.lineNumber);
		executeUnset(this, ctx);
	}

	/**
	 * Expressions are evaluated on every run, not at construction.
	 */
	public static void executeUnset(RsbUnsetKeyword unset, RequestContext ctx) throws ApiException2 {

		RsbItem bundle = null;
		String attr = null;

		if (unset.itemExpr != null)
			bundle = ctx.getItem(unset.itemExpr.evaluate(ctx));

		else
			bundle = ctx.getCurrentItem();

		if (unset.attrExpr != null) {

			attr = unset.attrExpr.evaluate(ctx);
			int pos = 0;

			// "item.attr" selects the attribute of another item
			if ((pos = attr.indexOf('.')) != -1) {
				// Splits at the first dot only, so a.b.c selects item a and keeps b.c as the
				// attribute; this replaces any item chosen through itemExpr.
				bundle = ctx.getItem(attr.substring(0, pos));
				attr = attr.substring(pos + 1);
			}
		}

		// The namespace is removed before the item or attribute; nothing is removed when bundle is
		// null.
		if (unset.nsExpr != null) {

			NamespaceDecl decl = new NamespaceDecl(unset.nsExpr.evaluate(ctx));

			if (decl == null)
				throw new LocatedException("rsb:unset", "Invalid namespace declaration: " + unset.nsExpr.evaluate(ctx), unset.context);
			else if (bundle != null)
				bundle.removeProperty(decl.prefix, decl.uri);
		}

		// When attr is set, the item stays and attr goes to setFilter. Otherwise only an item
		// named through itemExpr is removed, so an unset without item or attr removes at most the
		// namespace.
		if (bundle != null) {

			if (attr != null) {
				bundle.setFilter(attr);
			}

			else if (unset.itemExpr != null) {

				// Items whose evaluated name starts with an underscore cannot be removed.
				if (unset.itemExpr.evaluate(ctx).startsWith("_"))
					throw new LocatedException("rsb:unset", "You cannot delete an item whose name start with _ :" + unset.itemExpr.evaluate(ctx), unset.context);

				ctx.removeItem(unset.itemExpr.evaluate(ctx));
			}
		}
	}

	/**
	 * Built with no element, so writeCode writes no location line for it.
	 */
	public RsbUnsetKeyword(String variable, String attribute, String nsRemove) throws LocatedException {
		super();

		if (variable != null)
			itemExpr = new Expression(variable, null);

		if (attribute != null)
			attrExpr = new Expression(attribute, null);

		if (nsRemove != null)
			nsExpr = new Expression(nsRemove, null);
	}

	@Override
	public void generate(Visitor2 codeWriter) throws ApiException2 {

		// Only a CodeWriter gets code; any other visitor is told that rsb:unset is unsupported.
		if (codeWriter instanceof CodeWriter)
			writeCode((CodeWriter) codeWriter);

		else
			codeWriter.reportUnsupported("rsb:unset");

	}

	private void writeCode(CodeWriter writer) throws ApiException2 {

		if (context != null)
			writer.writeLocation(context).newLine();

		writer.append("RSBUnsetKeyWord.Exec(");

		writer.writeExpressions("RSBUnsetKeyWord", itemExpr, attrExpr, nsExpr).append(", ");

		writer.writeContextName().append(")").endStatement();
	}
}
