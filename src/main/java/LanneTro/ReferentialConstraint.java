package LanneTro;

/**
 * One referential constraint of a navigation property: the property and the property of the
 * related entity it refers to.
 */
public class ReferentialConstraint {
	private String property = "";
	private String referencedProperty = "";

	public ReferentialConstraint(String property, String referencedProperty) {
		this.property = property;
		this.referencedProperty = referencedProperty;
	}

	public String getProperty() {
		return property;
	}

	public String getReferencedProperty() {
		return referencedProperty;
	}
}
