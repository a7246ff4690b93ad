/*
 * Exposes the properties of a RedisConnection2 under the name _connection and adds a few derived
 * names on top of the connection's own. Reads go straight to the connection except for those
 * special names. Writes are accepted only for names that start with an underscore.
 */
package LanneTro;

import java.io.File;
import java.util.List;

public class ConnectionPropertyAccessor implements CipherSpecBase
{
    RedisConnection2 connection;
    public ConnectionPropertyAccessor(RedisConnection2 connection)
    {
        this.connection = connection;
    }

    @Override
    public String getProperty(String propertyName)
    {
        String value = null;
        if(propertyName.equals("_hashcode"))
            value = connection.getHashCode();
        else if(propertyName.equalsIgnoreCase("connectionobject"))
            value = connection.getConnectionString(false);
		else if(propertyName.equals("_defaultlocation"))
		{
            value = connection.getProperty("Location");
			// If Location is empty or missing, the value falls back to the parent directory of the
			// connection's file path. Any exception there is swallowed, and the original null or
			// empty value is returned instead.
			if(value == null || value.length() <= 0)
			{
				try
				{
					value = (new File(connection.getFilePath())).getParent();
				}
				catch (Exception cce) 
				{
				}
			}
		}
        else
            value = connection.getProperty(propertyName);
        return value;
    }

    @Override
    public String setProperty(String propertyName, String value)
    {
        // Rejected names return null and change nothing; _hashcode is refused even though it
        // starts with an underscore.
        if(!propertyName.startsWith("_") || propertyName.equals("_hashcode"))
            return null;
        connection.setProperty(propertyName, (Object)value);
        return value;
    }

    @Override
    public String[] getPropertyNames()
    {
        // connectionobject is appended to the list the connection returns before the list is
        // copied into an array.
        List names = connection.getPropertyNames();
        names.add("connectionobject");
        String[] array = new String[names.size()];
        return (String[])names.toArray(array);
    }

    @Override
    public String getName()
    {
        return "_connection";
    }
}
