package LanneTro;

import java.util.Date;
import java.util.Random;

public class GuidFunction extends AttributeFormatter implements FunctionDescriptor
{
    private static Random random;

    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | guid([printslashes])]' " +
                "desc='Returns a new GUID.  If true is specified as a parameter, the slashes will be included.'>" +
                "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />" +
                "<input name='printslashes' desc='The optional boolean value specifying whether to include slashes in the new GUID.' default='False'/>" +
                "<output desc='The new GUID.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws FunctionException
    {
        boolean printSlashes = false;
        // A missing or unparsable argument falls back to false.
        if (args != null && args.length > 0)
            printSlashes = StringUtil.toBoolean(args[0], false);
        String guid = newGuid();
        // Without slashes the dashes are stripped, giving 32 hex characters.
        if (!printSlashes)
            guid = guid.replaceAll("-", "");
        return guid;
    }

    private static String newGuid()
    {
        // Created once, on the first call, seeded from the current time.
        if (random == null)
            random = new Random(new Date().getTime());

        // Eight 4-digit hex groups, with dashes after groups 1 to 4: the 8-4-4-4-12 layout.
        String guid = "";
        for (int i = 0; i < 8; i++)
        {
            String next = Integer.toHexString(random.nextInt(65536));
            while (next.length() < 4)
                next = "0" + next;
            guid += next;
            if (i == 1 || i == 2 || i == 3 || i == 4)
                guid += "-";
        }
        return guid;
    }
}
