/*
 * Builds an rsb:equals condition from an XML element by reading its attributes into the inherited
 * IfDirective fields. It chooses plain or case-insensitive comparison and rejects unknown or
 * missing attributes with a LocatedException.
 */
package GardeZa;

import java.util.Enumeration;

/**
* Handles the rsb:equals tag.
*/
class EqualsTagHandler extends IfDirective
{
	/**
	* All element information is processed in the constructor.
	* The attributes 'attr' and 'value' are required.
	*/
	public EqualsTagHandler(Element element) throws LocatedException {
		this.element = element;
		this.elseBranch = null;
	
	//  Retrieve the elements attribute values. 	 		
	int maxAttr = 0;
	String op = null;
	
		Enumeration enm = this.element.attributes.elements();
		
		while(enm.hasMoreElements())
		{
			XmlAttribute nc = (XmlAttribute)enm.nextElement();
			
			String thisName = nc.getName();
			String thisValue = nc.getValue();
			
			if(thisName.equalsIgnoreCase("attr"))
			{
				this.attr = new Expression(thisValue, this.element);
			}
			else if(thisName.equalsIgnoreCase("action"))
			{
				this.action = thisValue;
			}
			else if(thisName.equalsIgnoreCase("item"))
			{
				this.item = new Expression(thisValue, this.element);
			}
			else if(thisName.equalsIgnoreCase("value"))
			{
				this.value = new Expression(thisValue, this.element);
			}
			else if(thisName.equalsIgnoreCase("case"))
			{
				// case="ignore" or "insensitive", in any letter case, selects equalsignorecase;
				// any other value keeps equals.
				op = thisValue;
			}
			else
			{
				// Any attribute other than attr, action, item, value and case stops construction,
				// naming the attribute in the message.
				throw new LocatedException("rsb:equals", "Unknown attribute " + thisName + '.', this.element);
			}
					
			maxAttr++;
		}
		this.operator = "equals";
		
		if(op != null && (op.toLowerCase().equals("ignore") || op.toLowerCase().equals("insensitive")))
		{
			this.operator = "equalsignorecase";
		}
	
		// Checked after the loop so attributes may appear in any order; action and item stay
		// optional.
		if(this.attr == null || this.value == null)
			throw new LocatedException("rsb:equals", "Attribute 'attr' and 'value' must be specified for rsb:equals.", this.element);
		
		return;
	}
}
