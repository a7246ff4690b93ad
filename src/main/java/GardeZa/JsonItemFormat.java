package GardeZa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Reads and writes an item as one JSON object of string members. Reading sets each member's value
 * in the context; a member named "json" wraps one row, which is pushed when the member ends.
 * Writing puts every selected attribute in one object, a repeated one as "name#1", "name#2" and
 * so on.
 */
class JsonItemFormat extends ItemFormat implements JsonEventListener
{
    private static String ROW_NAME = "json";
    private ApiException2 error = null;
    private String value = null;

    @Override
    public void init()
    {
        this.error = null;
        this.value = null;
    }

    @Override
    public void read(InputStreamReader reader)
        throws ApiException2
    {
        checkContext();
        char[] chars = new char[1024];
        int read = 0;
        StringBuffer content = new StringBuffer();
        try
        {
            while((read = reader.read(chars, 0, chars.length)) > 0)
                content.append(chars, 0, read);
        }
        catch(Exception e)
        {
            throw new ApiException2("rsb:read", "Unable to read from the file.");
        }

        DefaultSession parser = new DefaultSession(this);
        parser.setBuildDom(false);
        parser.setValue(content.toString());
        try
        {
            parser.reset();
        }
        catch(RuntimeException e)
        {
            throw new ApiException2("rsb:read", e.getMessage());
        }
        if(this.error != null)
            throw this.error;
    }

    @Override
    public void write(OutputStreamWriter writer)
        throws ApiException2
    {
        checkContext();
        TableAccessor context = getContext();
        String[] names = selectedNames();
        try
        {
            writer.write("{");
            for(int i = 0; i < names.length; i++)
            {
                String name = names[i];
                if(i > 0)
                    writer.write(",");
                int count = context.getValueCount(name);
                if(count > 1)
                {
                    for(int j = 0; j < count; j++)
                    {
                        if(j > 0)
                            writer.write(",");
                        String itemName = name + "#" + (j + 1);
                        writeEntry(writer, itemName, context.getValue(itemName));
                    }
                }
                else
                {
                    writeEntry(writer, name, context.getValue(name));
                }
            }
            writer.write("}");
        }
        catch(IOException e)
        {
            throw new ApiException2("rsb:write", "Unable to write to file.");
        }
    }

    private static void writeEntry(OutputStreamWriter writer, String name, String value)
        throws IOException
    {
        writer.write(StringUtil.quote(name));
        writer.write(":");
        writer.write(StringUtil.quote(value == null ? "" : value));
    }

    /** A member starts: its value is the next scalar read. */
    @Override
    public void onStart(String name)
    {
        this.value = null;
    }

    /** A scalar as written: a string keeps its quotes and escapes; null gives no value. */
    @Override
    public void onValue(String text)
    {
        if(text.startsWith("\""))
            this.value = StringUtil.unescape(text.substring(1, text.length() - 1));
        else
        if(text.equals("null"))
            this.value = null;
        else
            this.value = text;
    }

    @Override
    public void onNumber(int precision, String text)
    {
        this.value = text;
    }

    @Override
    public void onEnd(String name)
    {
        if(this.error != null)
            return;
        try
        {
            if(name.toLowerCase().equals(ROW_NAME))
            {
                getContext().commitRow();
            }
            else
            if(this.value != null && name.length() > 0)
            {
                getContext().setValue(name, this.value);
            }
        }
        catch(ApiException2 e)
        {
            this.error = e;
        }
        this.value = null;
    }
}
