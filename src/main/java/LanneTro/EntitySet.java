package LanneTro;

public class EntitySet extends DocumentedItem
{
	private String entityType;

	public EntitySet()
	{
		this.entityType = "";
	}

	/**
	 * Reads the entity type from the "EntityType" attribute of the same XML element handed to
	 * the base item.
	 */
	public EntitySet (String itemName, PropertyList propertyList, int width)
	{
		super(itemName, propertyList, width);

		this.entityType = propertyList.getAttributeValue("EntityType");
	}

	public String getEntityTypeName()
	{
		return this.entityType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
