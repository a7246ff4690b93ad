/*
 * Builds an rsb:check condition and decides whether it holds. When no value expression is set, it
 * uses the inherited condition check with the operator fixed to 'hasvalue'. When a value
 * expression is given, it tests that expression's text directly. The element constructor accepts
 * only the attr, item, action and value attributes, and it requires exactly one of attr and value.
 * For code writers, generation emits an RSBCheckKeyWord.Exec call that carries the same operands.
 */
package GardeZa;

import java.util.Enumeration;

/**
 *	Extension tag to check if an attribute, string, or bundle is empty.
 */
public class CheckTag extends IfDirective 
{
	// Members
	private Expression valueAttr = null;		// The operand.
	/**
	 * Only the argument constructor sets this field. It is passed through to the generated code
	 * and is not read by evaluateCheck.
	 */
	private String ignoreCase = null;

	public CheckTag(Element element) throws LocatedException 
	{
		this.element = element;
		elseBranch = null;

		int attrCount = 0;
		String attrName, attrValue;
		Enumeration e = this.element.attributes.elements();
		while (e.hasMoreElements())
		{
			XmlAttribute attr = (XmlAttribute)e.nextElement();
			attrName = attr.getName();
			attrValue = attr.getValue();
			if (attrName.equalsIgnoreCase("attr"))
				this.attr = new Expression(attrValue, this.element);
			else if (attrName.equalsIgnoreCase("item"))
				this.item = new Expression(attrValue, this.element);
			else if (attrName.equalsIgnoreCase("action"))
				this.action = attrValue;
			else if (attrName.equalsIgnoreCase("value"))
				this.valueAttr = new Expression(attrValue, this.element);
			else
				throw new
					LocatedException
						("rsb:check", "Unknown attribute " + attrName + ".",
						 this.element);
			attrCount++;
		}
		// The operator is set after the attribute loop, so a tag built from an element never
		// carries any operator but 'hasvalue'.
		this.operator = "hasvalue";

		// A missing pair and a supplied pair are both rejected, so exactly one of attr and value
		// survives construction.
		if (attr == null && valueAttr == null)
			throw new
				LocatedException
					("rsb:check", "Attribute 'attr' or 'value' must be specified for rsb:check.",
					 this.element);
		else if (valueAttr != null && attr != null)
			throw new
				LocatedException
					("rsb:check", "If 'value' is specified 'attr' may not be specfied in rsb:check.",
					 this.element);
	}

	/** 
	 *	Evaluate the check condition.
	 */
	@Override
	protected boolean evaluate(RequestContext context) throws ApiException2 
    {
		return evaluateCheck(this, context);
	}

    /**
     *  Evaluates a check predicate.
     */
    public static boolean evaluateCheck(CheckTag check, RequestContext context) throws ApiException2
    {
        // Without a value expression, the inherited condition logic decides. With one, the result
        // is true unless the text is null, empty or 'false' in any case. So 'FALSE' gives false
        // while '0' gives true.
        if (check.valueAttr == null)
			return IfDirective.evaluateCondition(check, context);
        else
        {
			String s = check.valueAttr.evaluate(context);
			return (s != null && !s.equals("") && !s.equalsIgnoreCase("false"));
		}
    }

	public CheckTag(
		String name, String item, String action, String operator, 
		String ignoreCase, String value, String attrValue) throws LocatedException
	{
		super(item, name, operator, value, null, action);
		this.ignoreCase = ignoreCase;
		// A null attrValue leaves valueAttr null, so evaluation falls back to the inherited
		// condition.
		if (attrValue != null)
			this.valueAttr = new Expression(attrValue, null);
	}

	// Formal abstract method implementations.
	@Override
	public void generate(Visitor2 visitor) throws ApiException2
	{
		// Only a CodeWriter gets the generated if-statement. Any other visitor is just told the
		// tag name.
		if (visitor instanceof CodeWriter)
			super.generate(visitor);
		else
			visitor.visitTag("rsb:check");
	}

	@Override
	protected void writeIfHeader(CodeWriter writer) throws ApiException2
	{
		writer.write("if (RSBCheckKeyWord.Exec(");
		// The arguments go in this order: item, attr, operator, ignoreCase, value, action,
		// valueAttr, then the request context. The trailing open brace and indent leave the block
		// for the caller to close.
		writer.writeArguments("RSBCheckKeyWord", item, attr, operator, ignoreCase, value, action, valueAttr).write(", ");
		writer.writeContext().write(")) {").newLine().indent();
	}
}
