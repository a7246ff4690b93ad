package LanneTro;

/**
 * Association read from metadata (before OData 4.0): its name and its two ends, End[1] and End[2].
 */
class EdmAssociation extends DocumentedItem {
	private AssociationEnd firstEnd;
	private AssociationEnd secondEnd;

	public EdmAssociation(String name, PropertyList parser) {
		super(name, parser, 1);
		String path = parser.getXPathValue();
		parser.requirePath(path + "/End[1]");
		firstEnd = new AssociationEnd(getName(), parser);
		parser.requirePath(path + "/End[2]");
		secondEnd = new AssociationEnd(getName(), parser);
		// The parser is moved back to the association, because reading the ends left it elsewhere.
		parser.requirePath(path);
	}

	/**
	 * Returns the end whose role is the given one (compared without case), or null when neither
	 * end has it.
	 */
	public AssociationEnd getEnd(String role) {
		if (ODataClient.equalsIgnoreCaseNonEmpty(role, firstEnd.getRole())) {
			return firstEnd;
		}
		if (ODataClient.equalsIgnoreCaseNonEmpty(role, secondEnd.getRole())) {
			return secondEnd;
		}
		return null;
	}
}
