package LanneTro;

/**
 * Finds and stores the entities that function names refer to, and says which names are allowed.
 */
interface EntityResolver {
	Database getEntity(String entityName) throws Exception;

	Database getEntityByKey(String entityKey) throws Exception;

	void storeEntity(Database rec) throws Exception;

	boolean isAllowedName(String srcPrefix, String name);
}
