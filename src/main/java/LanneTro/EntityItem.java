package LanneTro;

public class EntityItem extends DocumentedItem
{
	private String entityType;

	public EntityItem()
	{
		this.entityType = "";
	}

	/**
	 * Reads the entity type from the "EntityType" attribute of the same property list handed to
	 * the base item.
	 */
	public EntityItem (String itemName, PropertyList propertyList, int width)
	{
		super(itemName, propertyList, width);

		this.entityType = propertyList.getAttributeValue("EntityType");
	}

	public String getEntityType()
	{
		return this.entityType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
