package LanneTro;

/**
 * The session variable functions under the names the MySQL message formatter uses; it is
 * IdentityUtil.
 */
class NameConstants extends IdentityUtil {
    public static String IDENTITY = SCOPE_IDENTITY;
    public static String TIME_OFFSET = TIMEDIFF;
}
