/*
 * Decides whether a numbered feature is enabled for the current request. Most codes are always
 * enabled. FEATURE_LOCAL and FEATURE_SERVER_ONLY depend on the embedded desktop server check and
 * give opposite answers. Any other code returns false, including 6, which has no constant.
 */
package GardeZa;

public class FeatureFlags {
    final static int FEATURE_LOCAL = 1;
    final static int FEATURE_READ = 2;
	final static int FEATURE_WRITE = 3;
    final static int FEATURE_EXPORT = 4;
    final static int FEATURE_IMPORT = 5;
    final static int FEATURE_SCHEDULE = 7;
    final static int FEATURE_REPORT = 8;
    final static int FEATURE_SERVER_ONLY = 9;
    final static int FEATURE_SUBSCRIPTION = 10;
    final static int FEATURE_ADMIN = 11;
    public final static int FEATURE_ALL = 12;

    /**
     * This is true only when a current request context exists and its SERVER_SOFTWARE variable
     * starts with the fixed prefix. Without a context it is false.
     */
    static boolean isDesktopServer()
    {
        RequestScope requestContext = RequestContext2.current();
	    if ((requestContext != null) && requestContext.getServerVariables().getServerVariable("SERVER_SOFTWARE").startsWith("Example Standalone Host"))
	        return true;
	    else
	        return false;
    }

    static boolean isFeatureEnabled(int featureFlag)
    {
    	switch (featureFlag) {
			case FEATURE_REPORT:
				return true;
			case FEATURE_SCHEDULE:
				return true;
            case FEATURE_SUBSCRIPTION:
                return true;
			case FEATURE_IMPORT:
				return true;
			case FEATURE_EXPORT:
                return true;
			case FEATURE_ALL:
                return true;
			case FEATURE_WRITE:
                return true;
			case FEATURE_READ:
                return true;
			case FEATURE_LOCAL:
                // not allowed in embedded desktop server
                return !isDesktopServer();
			case FEATURE_SERVER_ONLY:
                // this feature is only for embedded desktop server
                return isDesktopServer();
			default:
				break;
		}
		return false;
    }
}
