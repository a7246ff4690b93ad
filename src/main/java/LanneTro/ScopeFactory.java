/*
 * Maps a scope to a handler: thread level gives a ReplicateLock, process level throws, and others
 * return null.
 */
package LanneTro;

class ScopeFactory
{
	static ActionHandler createScope(String value, ThreadScope scope) throws FunctionException
	{
		switch(scope)
		{
			case THREAD_LEVEL:
				return new ReplicateLock(value);
			case PROCESS_LEVEL:
				throw new FunctionException("NotImplemented", "This feature is not yet implemented.");
			default:
				return null;
		}
	}

}
