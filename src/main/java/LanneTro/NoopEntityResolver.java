/*
 * Resolver that finds and stores nothing: both lookups return null and storeEntity does nothing.
 * isAllowedName rejects a name that FunctionUtil.matchesName pairs with any entry of
 * ReservedNames.JSON_AGGREGATE_FUNCTIONS and accepts every other name; srcPrefix is not used.
 */
package LanneTro;

class NoopEntityResolver
implements EntityResolver {
	@Override
	public Database getEntity(String entityName) throws Exception {
		return null;
	}

	@Override
	public Database getEntityByKey(String entityKey) throws Exception {
		return null;
	}

	@Override
	public void storeEntity(Database rec) throws Exception {
	}

	@Override
	public boolean isAllowedName(String srcPrefix, String name) {
		for (int i = 0; i < ReservedNames.JSON_AGGREGATE_FUNCTIONS.length; i++) {
			if (FunctionUtil.matchesName(name, ReservedNames.JSON_AGGREGATE_FUNCTIONS[i])) {
				return false;
			}
		}

		return true;
	}
}
