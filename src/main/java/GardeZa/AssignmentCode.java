package GardeZa;

import java.util.Enumeration;

/**
 * The rsb:set directive: sets an attribute of an item (the current item when none is named) to
 * the evaluated value. The value comes from the value attribute or, without one, from the
 * element's text; "item.attr" in attr names the attribute of another item. rsb:setc and the lines
 * of rsb:setm are built on it.
 */
public class AssignmentCode implements CipherCallback {

	protected Element element;
	protected Expression itemExpr, attrExpr, nsExpr;
	// the value to evaluate, and a value given as it is, which takes priority
	protected Expression expression;
	protected String literal;

	public AssignmentCode(Element element) throws LocatedException {
		this.element = element;

		for (Enumeration e = element.attributes.elements(); e.hasMoreElements();) {
			XmlAttribute attribute = (XmlAttribute) e.nextElement();
			String name = attribute.getLocalName();
			String value = attribute.getValue();

			if (name.equalsIgnoreCase("item"))
				itemExpr = new Expression(value, element);
			else if (name.equalsIgnoreCase("attr"))
				attrExpr = new Expression(value, element);
			else if (name.equalsIgnoreCase("value"))
				expression = new Expression(value, element);
			else if (name.equalsIgnoreCase("ns"))
				nsExpr = new Expression(value, element);
			else
				throw new LocatedException(getKeyWord(), "Unknown attribute \"" + name + "\".", element);
		}

		if (expression == null && element.getText() != null)
			expression = new Expression(element.getText(), element);
	}

	/**
	 * Expressions here get no definition context; a non-null literal is set as it is.
	 */
	public AssignmentCode(String item, String attr, String value, String ns, String literal) throws LocatedException {
		if (item != null)
			itemExpr = new Expression(item, null);

		if (attr != null)
			attrExpr = new Expression(attr, null);

		if (value != null)
			expression = new Expression(value, null);

		if (ns != null)
			nsExpr = new Expression(ns, null);

		this.literal = literal;
	}

	protected String getKeyWord() {
		return "rsb:set";
	}

	/**
	 * The literal when there is one, otherwise the evaluated expression; "" when neither is set.
	 */
	protected String getValue(RequestContext context) throws ApiException2 {
		if (literal != null)
			return literal;
		if (expression != null)
			return expression.evaluate(context);
		return "";
	}

	@Override
	public void execute(RequestContext context) throws ApiException2 {
		context.reset();
		if (element != null)
			context.setLineNumber(element.lineNumber);
		execute(this, context);
	}

	public static void execute(AssignmentCode code, RequestContext context) throws ApiException2 {
		RsbItem item = null;

		if (code.itemExpr != null)
			item = context.createItem(code.itemExpr.evaluate(context));
		else
			item = context.getCurrentItem();

		String attr = null;

		if (code.attrExpr != null) {
			attr = code.attrExpr.evaluate(context);
			int pos = 0;

			// "item.attr" selects the attribute of another item
			if ((pos = attr.indexOf('.')) != -1) {
				item = context.createItem(attr.substring(0, pos));
				attr = attr.substring(pos + 1);
			}
		}

		if (code.nsExpr != null) {
			NamespaceDecl decl = new NamespaceDecl(code.nsExpr.evaluate(context));
			item.setProperty(decl.getPrefix(), decl.getUri());
		}

		if (attr == null)
			return;

		item.setValue(attr, code.getValue(context));
	}

	@Override
	public void generate(Visitor2 visitor) throws ApiException2 {
		if (visitor instanceof ClassNameUtil)
			writeTo((ClassNameUtil) visitor);
		else
			visitor.reportUnsupported(getKeyWord());
	}

	public void writeTo(ClassNameUtil w) throws ApiException2 {
		if (w instanceof CodeWriter) {
			writeKeyWord((CodeWriter) w, "RSBSetKeyWord");
		} else {
			w.write(getKeyWord());
		}
	}

	protected void writeKeyWord(CodeWriter writer, String keyWordClass) throws ApiException2 {
		if (element != null)
			writer.writeLocation(element).newLine();

		writer.append(keyWordClass + ".Exec(");

		writer.writeExpressions(keyWordClass, itemExpr, attrExpr, expression, nsExpr).append(", ");

		writer.writeContextName().append(")").endStatement();
	}
}
