package LanneTro;

import java.util.Hashtable;

class NameValueHandler extends XmlHandler {
    private String currentName = null;
    /**
     * Element texts keyed by the value of a first attribute named "name", in any case. Other
     * elements are ignored.
     */
    private Hashtable values = new Hashtable(); // (String, String)

    /**
     * Gets the name/value pairs collected while parsing.
     * @return the element texts keyed by the element's "name" attribute
     */
    public Hashtable getValues() {
        return values;
    }

    /** The opening tag of an element was encountered. */
    @Override
    public void startElement(String raw, String uri, String name,
        boolean isSelfClosed) {
        // Cleared so an element without a name attribute does not reuse the previous element's
        // name.
        currentName = null;

        // Let the base handler read the element first, then look at its
        // first attribute.
        super.startElement(raw, uri, name, isSelfClosed);

        if (parsing && (attributes.getCount() > 0)) {
            String codecName = attributes.getName(0);

            if ((codecName != null) &&
                    (codecName.equalsIgnoreCase("name") == true)) {
                currentName = attributes.getValue(0);
            }
        }

        return;
    }

    /**
     * The end of an element was encountered; the first value seen for
     * each name is kept.
     */
    @Override
    public void endElement(String raw, String uri, String name,
        boolean isBeingParsed) {
        if ((parsing && (currentName != null)) &&
                !FunctionUtil.isEmpty(currentName) && (text != null)) {
            if (values.containsKey(currentName) == false) {
                values.put(currentName, text.toString());
            }
        }

        super.endElement(raw, uri, name, isBeingParsed);

        return;
    }
}
