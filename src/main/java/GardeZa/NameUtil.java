package GardeZa;

/**
 * Name checks of the statement resolver; names compare without regard to case.
 */
class NameUtil
{
	public static boolean sameName(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

	public static boolean isEmpty(String s) { return StringUtil.isNullOrEmpty(s); }
}
