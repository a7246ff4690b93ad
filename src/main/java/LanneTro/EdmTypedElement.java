package LanneTro;

public class EdmTypedElement extends DocumentedItem {
    private String attributeString = "";
    private boolean nullable = true;
    private String edmType = "";

    public EdmTypedElement() {
    }

    public String getAttributes() {
        return this.attributeString;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public String getEdmType() {
        return this.edmType;
    }

    /**
     * With no Type attribute edmType stays empty, so the element counts as complex.
     */
    public boolean isComplexType() {
        return !this.edmType.startsWith("Edm.");
    }

    /**
     * Attributes are joined as name="value" with single spaces between them and none at the end.
     */
    public EdmTypedElement(String tagName, PropertyList reader, int index) {
        super(tagName, reader, index);
        int numAttributes = reader.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String attributeName = reader.getAttributeNameAt(i);
            String attributeValue = reader.getAttributeValueAt(i);
            this.attributeString += attributeName + "=\"" + attributeValue + "\"";
            if (i < numAttributes - 1) {
                this.attributeString += " ";
            }
            // Attribute names match case-insensitively. Nullable is false for any value but "true"
            // and stays true when absent.
            if (StringUtil.equalsIgnoreCase(attributeName, "Type")) {
                this.edmType = attributeValue;
            } else if (StringUtil.equalsIgnoreCase(attributeName, "Nullable")) {
                this.nullable = StringUtil.equalsIgnoreCase(attributeValue, "true");
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
