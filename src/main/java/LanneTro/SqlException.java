/*
 * Produces message text: the public overload supplies a fixed code, and the result is empty unless
 * the checked option flag is set.
 */
package LanneTro;

class SqlException
{
    public static String format(String text, String detail)
    {
        return format(-2147483647, text, detail);
    }

    private static String format(int code, String text, String detail)
    {
        if(!ByteUtil.isSet(JdkAwareOptions.androidRelease))
            return "";
        else
            return WindowsRegistry.readString(code, text, detail);
    }
}
