/*
 * Builds the condition for an rsb:null tag from the element's attributes. attr and item become
 * expressions, action is kept as text, any other attribute is rejected with an error, and the
 * operator is fixed to null.
 */
package LanneTro;

import java.util.Enumeration;

/**
 * Handler for &lt;rsb:null&gt; tag.
 */
class NullTagHandler extends IfTag
{
	/**
	 * Create an element.
	 */
	public NullTagHandler(XmlNode2 parent) throws SourceError
	{
		super();
		this.element = parent;
		this.elseBranch = null;
		String value;
		String key;
		int attCount = 0;
		Enumeration e = this.element.extras.elements();
		while (e.hasMoreElements())
		{
			NamedAttribute a = (NamedAttribute) e.nextElement();
			key = a.getName();
			value = a.getValue();

			if (key.equalsIgnoreCase("attr"))
			{
				this.attribute = new Expression2(value, this.element);
			}
			else if (key.equalsIgnoreCase("action"))
			{
				this.action = value;
			}
			else if (key.equalsIgnoreCase("item"))
			{
				this.item = new Expression2(value, this.element);
			}
			else
			{
				throw new SourceError("rsb:notexist", "Unknown attribute " + key + ".",
						this.element);
			}

			attCount++;
		}
		this.operator = "null";
		// At least one of attr or item must be present, or construction fails.
		if ((this.attribute == null) && (this.item == null))
			throw new SourceError("rsb:null",
					"Attribute 'attr' must be specified for rsb:null.", this.element);
	}

}
