package LanneTro;

import java.util.Vector;

public class AssociationInfo extends DocumentedItem {
	private String relationship = "";
	private String fromRole = "";
	private String fromRoleType = "";
	private String toRoleType = "";
	private int multiplicity = 0;
	private String toMultiplicity = "";
	private int onDeleteAction = 0;
	private String toRole = "";
	private String principalEnd = "";
	private String dependentEnd = "";
	private int fromIndex = 0;
	private String toEnd = "";
	private String entityType = "";
	private String partner = "";
	private Vector constraints = new Vector();
	private int currentIndex = 0;
	private boolean nullable = true;
	private boolean containsTarget = false;

	public String getFromRole() {
		return fromRole;
	}

	public String getFromRoleType() {
		return fromRoleType;
	}

	public void setFromRoleType(String value) {
		fromRoleType = value;
	}

	public String getToRoleType() {
		return toRoleType;
	}

	public void setToRoleType(String value) {
		toRoleType = value;
	}

	public void setMultiplicity(int value) {
		multiplicity = value;
	}

	public String getToMultiplicity() {
		return toMultiplicity;
	}

	public void setToMultiplicity(String value) {
		toMultiplicity = value;
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public int getOnDeleteAction() {
		return onDeleteAction;
	}

	public void setOnDeleteAction(int value) {
		onDeleteAction = value;
	}

	public String getRelationshipName() {
		return stripNamePrefix(relationship);
	}

	public String getToRole() {
		return toRole;
	}

	public String getPrincipalEnd() {
		return principalEnd;
	}

	public void setPrincipalEnd(String value) {
		principalEnd = value;
	}

	public String getDependentEnd() {
		return dependentEnd;
	}

	public void setDependentEnd(String value) {
		dependentEnd = value;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public void setFromIndex(int value) {
		fromIndex = value;
	}

	public String getToEnd() {
		return toEnd;
	}

	public void setToEnd(String value) {
		toEnd = value;
	}

	public boolean isContainsTarget() {
		return containsTarget;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getPartner() {
		return partner;
	}

	public int getConstraintCount() {
		return constraints.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int value) {
		currentIndex = value;
	}

	public String getCurrentProperty() {
		// Past the last constraint returns an empty string instead of throwing.
		if (currentIndex >= constraints.size()) {
			return "";
		} else {
			return ((ReferentialConstraint) constraints.get(currentIndex))
					.getProperty();
		}
	}

	public String getCurrentReferencedProperty() {
		// Same bounds rule as getCurrentProperty.
		if (currentIndex >= constraints.size()) {
			return "";
		} else {
			return ((ReferentialConstraint) constraints.get(currentIndex))
					.getReferencedProperty();
		}
	}

	public String getEntityType() {
		return entityType;
	}

	public AssociationInfo() {
		super();
	}

	public AssociationInfo(String path, PropertyList parser, int index) {
		super(path, parser, index);

		// Index 2 selects the navigation-property attribute set; other indexes read Relationship,
		// FromRole and ToRole instead.
		if (2 == index) {
			entityType = parser.getAttributeValue("Type");
			partner = parser.getAttributeValue("Partner");
			// Any value other than exactly "false" counts as nullable, including a missing
			// attribute.
			nullable = !parser.getAttributeValue("Nullable").equals("false");
			containsTarget = parser.getAttributeValue("ContainsTarget").equals(
					"true");

			if (parser.selectPath("OnDelete")) {
				String action = parser.getAttributeValue("Action");

				// Action maps to 1 Cascade, 2 SetNull, 3 SetDefault. Anything else, including
				// empty, maps to 0.
				if (StringUtil.equalsIgnoreCase(action, "Cascade")) {
					onDeleteAction = 1;
				} else if (StringUtil.equalsIgnoreCase(action,
						"SetNull")) {
					onDeleteAction = 2;
				} else if (StringUtil.equalsIgnoreCase(action,
						"SetDefault")) {
					onDeleteAction = 3;
				} else {
					onDeleteAction = 0;
				}

				// Returns to the parent element, so the paths that follow are resolved from the
				// property again.
				parser.requirePath("..");
			}

			// Cleared first, so reading again does not add duplicate constraints.
			constraints.clear();

			int refConstraintCount = 1;

			// Constraint positions are 1-based. The loop stops at the first missing index, so a
			// gap ends reading.
			while (parser.selectPath("ReferentialConstraint["
					+ refConstraintCount++ + "]")) {
				ReferentialConstraint constraint = new ReferentialConstraint(
						parser.getAttributeValue("Property"),
						parser.getAttributeValue("ReferencedProperty"));

				constraints.add(constraint);

				// Steps back out so the next indexed select is relative to the parent.
				parser.requirePath("..");
			}
		} else {
			relationship = parser.getAttributeValue("Relationship");
			fromRole = parser.getAttributeValue("FromRole");
			toRole = parser.getAttributeValue("ToRole");
		}
	}

	public String getRelationship() {
		return relationship;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
