package LanneTro;

import java.util.Enumeration;

/**
 * Tag that checks whether an attribute's value is equal to a given value.
 * <p>
 * Accepted attributes: attr, value, item, action and case. The attributes attr and value are
 * required.
 */
class EqualsTag extends IfTag {

    /**
     * Instantiates an <code>EqualsTag</code> from the <code>XmlNode2</code>.
     *
     * @param root The <code>XmlNode2</code> whose attributes set up this tag.
     * @throws SourceError If <i>root</i> contains any unknown or missing
     *                          attribute.
     */
    public EqualsTag(XmlNode2 root) throws SourceError {
        element = root;
        elseBranch = null;
        String caseMode = null;
        // Any attribute other than the five accepted names aborts construction.
        for (Enumeration e = element.extras.elements(); e.hasMoreElements(); ) {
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
            } else if (a.equalsIgnoreCase("case")) {
                caseMode = v;
            } else
                throw new SourceError("rsb:equals",
                        "Unknown attribute " + a + ".", element);
        }
        operator = "equals";

        // Only "ignore" or "insensitive", in any case, compare without regard to case.
        if (caseMode != null && (caseMode.equalsIgnoreCase("ignore") || caseMode.equalsIgnoreCase("insensitive")))
            operator = "equalsignorecase";

        // attr and value are checked only after the loop, so their order among the attributes does
        // not matter.
        if (attribute == null || value == null)
            throw new SourceError("rsb:equals",
                    "Attribute 'attr' and 'value' must be specified for rsb:equals.", element);
    }


}
