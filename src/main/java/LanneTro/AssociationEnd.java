package LanneTro;

/**
 * Association end read from XML: role, entity type, multiplicity, entity set and delete action.
 */
class AssociationEnd extends DocumentedItem {
	private String role = "";
	private String entityType = "";
	private int multiplicity = 0;
	private String entitySet = "";
	private int onDelete = 0;

	public AssociationEnd(String path, PropertyList parser) {
		super(path, parser, 1);
		String current = parser.getXPathValue();

		role = parser.getAttributeValue("Role");
		entityType = parser.getAttributeValue("Type");
		entitySet = parser.getAttributeValue("EntitySet");

		String value = parser.getAttributeValue("Multiplicity");
		// Multiplicity is 1 for "1", 2 for "*" and 0 for anything else, including a missing value.
		if (ODataClient.equalsIgnoreCaseNonEmpty(value, "1")) {
			multiplicity = 1;
		} else if (ODataClient.equalsIgnoreCaseNonEmpty(value, "*")) {
			multiplicity = 2;
		} else {
			multiplicity = 0;
		}

		if (parser.setPath(current + "/OnDelete")) {
			value = parser.getAttributeValue("Action");
			// Only Cascade sets 1. Without an OnDelete node the action stays 0.
			if (ODataClient.equalsIgnoreCaseNonEmpty(value, "Cascade")) {
				onDelete = 1;
			} else {
				onDelete = 0;
			}
		}

		// Returns the parser to this element's path after visiting the OnDelete child.
		parser.requirePath(current);
	}

	public String getRole() {
		return role;
	}

	public String getEntityType() {
		return stripNamePrefix(entityType);
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public String getEntitySet() {
		return entitySet;
	}

	public int getOnDelete() {
		return onDelete;
	}
}
