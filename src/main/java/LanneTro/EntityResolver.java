package LanneTro;

/**
 * Finds and stores the entities that function names refer to, and says which names are allowed.
 */
interface EntityResolver {
	EntityRecord getEntity(String entityName) throws Exception;

	EntityRecord getEntityByKey(String entityKey) throws Exception;

	void storeEntity(EntityRecord rec) throws Exception;

	boolean isAllowedName(String srcPrefix, String name);
}
