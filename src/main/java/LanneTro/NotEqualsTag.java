package LanneTro;

import java.util.Enumeration;

/**
 * Tag that checks whether an attribute's value is not equal to a given value.
 * <p>
 * Accepted attributes: attr, value, item and action. The attributes attr and
 * value are required.
 */
class NotEqualsTag extends IfTag {

    /**
     * Instantiates a <code>NotEqualsTag</code> from the <code>XmlNode2</code>.
     *
     * @param root The <code>XmlNode2</code> whose attributes set up this tag.
     * @throws SourceError If <i>root</i> contains any unknown or missing
     *                          attribute.
     */
    public NotEqualsTag(XmlNode2 root) throws SourceError {
        element = root;
        elseBranch = null;
        int i = 0;
        // Counter i is never read. Any attribute other than the four accepted names aborts
        // construction.
        for (Enumeration e = element.extras.elements(); e.hasMoreElements(); i++) {
            NamedAttribute x = (NamedAttribute) e.nextElement();
            String a = x.getName();
            String v = x.getValue();

            if (a.equalsIgnoreCase("attr")) {
                this.attribute = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("value")) {
                this.value = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("item")) {
                this.item = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("action")) {
                this.action = v;
            } else
                throw new SourceError("rsb:notequals",
                        "Unknown attribute " + a + ".", element);
        }
        // The operator is fixed, whatever attributes were given.
        operator = "notequals";

        // attr and value are checked only after the loop, so their order among the attributes does
        // not matter.
        if (attribute == null || value == null)
            throw new SourceError("rsb:notequals",
                    "Attribute 'attr' and 'value' must be specified for rsb:notequal.", element);
    }


}
