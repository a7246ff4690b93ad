package GardeZa;

/**
 * Makes the named locks of the cache.
 */
class LockManager
{
    /**
     * Only thread scope is supported; process scope throws.
     */
    static TableLock create(String name, ScopeLevel scope) throws ApiException2
    {
        if (scope == ScopeLevel.PROCESS_LEVEL)
            throw new ApiException2("NotImplemented", "This feature is not yet implemented.");
        return new TableLock(name);
    }
}
