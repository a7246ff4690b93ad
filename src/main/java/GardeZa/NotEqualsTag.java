/*
 * Builds a not-equals condition from an element's attributes. attr, value and item become
 * Expression objects, and action is kept as plain text.
 */
package GardeZa;

import java.util.Enumeration;

class NotEqualsTag extends IfDirective 
{
  public NotEqualsTag(Element elem)
      throws LocatedException
    {
      this.element = elem;
      this.elseBranch = null;
      
      Enumeration<XmlAttribute> e = this.element.attributes.elements();
      for (int i = 0; e.hasMoreElements(); i++)
      {
        XmlAttribute curAtt = e.nextElement();
        
        String attName = curAtt.getLocalName();
        String attValue = curAtt.getValue();
        // Names match case-insensitively, so ATTR and attr are the same; a repeated name keeps the
        // last value seen, and any other name throws LocatedException.
        if (attName.equalsIgnoreCase("attr")) {
          this.attr = new Expression(attValue, this.element);
        } else if (attName.equalsIgnoreCase("value")) {
          this.value = new Expression(attValue, this.element);
        } else if (attName.equalsIgnoreCase("item")){                
          this.item = new Expression(attValue, this.element);
        } else if (attName.equalsIgnoreCase("action")){
          this.action = attValue;
        }  else {
          throw new LocatedException("rsb:notequals", "Unknown attribute " + attName + ".", this.element);
        }
      }
      this.operator = "notequals";
      // item and action are optional, but attr and value must both be present.
      if ((this.attr == null) || (this.value == null)) {
        throw new LocatedException("rsb:notequals", "Attribute 'attr' and 'value' must be specified for rsb:notequal.", this.element);
      }
    }
}
