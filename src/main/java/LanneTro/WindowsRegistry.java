/*
 * Reads string values from the Windows registry by invoking private native methods of the
 * runtime's Preferences class through reflection. Only root handle -2147483647 (the user root,
 * HKEY_CURRENT_USER) and -2147483646 (the system root, HKEY_LOCAL_MACHINE) are accepted. A read
 * opens the key, queries the value and closes the key. When the query yields no bytes, the value
 * is read instead by running the reg query command and parsing its text output.
 */
package LanneTro;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Provides registry read operation.
 */
public class WindowsRegistry
{
    private static Preferences userRoot = Preferences.userRoot();
    private static Preferences systemRoot = Preferences.systemRoot();
    
    /**
     * The methods are looked up on this runtime class. If any lookup throws, the catch leaves that
     * field and every field after it null, and a later invoke on a null field fails inside
     * readFromPreferences.
     */
    private static Class<? extends Preferences> preferencesClass = userRoot.getClass();
    
    private static Method openKeyMethod    = null;
    private static Method closeKeyMethod   = null;
    private static Method queryValueMethod = null;
    private static Method enumValueMethod  = null;
    private static Method queryInfoMethod  = null;
    private static Method enumKeyMethod    = null;
    private static Method createKeyMethod   = null;
    private static Method setValueMethod     = null;    
    private static Method deleteKeyMethod   = null;
    private static Method deleteValueMethod   = null;
    
    static
    {
        try {
            /*
          * WindowsRegOpenKey(int hKey, byte[] subKey, int securityMask);
          */
            openKeyMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegOpenKey",//$NON-NLS-1$
                    new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
            // setAccessible allows invoking the non-public methods; an exception from it is caught
            // below, just like a missing method.
            openKeyMethod.setAccessible(true);
            /*
          * WindowsRegCloseKey(int hKey);
          */
            closeKeyMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegCloseKey",//$NON-NLS-1$
                    new Class[] { Integer.TYPE });
            closeKeyMethod.setAccessible(true);
            queryValueMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegQueryValueEx",//$NON-NLS-1$
                    new Class[] { Integer.TYPE, byte[].class });
            queryValueMethod.setAccessible(true);
            enumValueMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegEnumValue",//$NON-NLS-1$
                    new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
            enumValueMethod.setAccessible(true);
            queryInfoMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegQueryInfoKey1", //$NON-NLS-1$
                    new Class[] { Integer.TYPE });
            queryInfoMethod.setAccessible(true);
            enumKeyMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegEnumKeyEx", //$NON-NLS-1$
                    new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
            enumKeyMethod.setAccessible(true);
            createKeyMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegCreateKeyEx", //$NON-NLS-1$
                    new Class[] { Integer.TYPE, byte[].class });
            createKeyMethod.setAccessible(true);
            setValueMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegSetValueEx", //$NON-NLS-1$
                    new Class[] { Integer.TYPE, byte[].class, byte[].class});
            setValueMethod.setAccessible(true);      
                      
            deleteValueMethod =
                preferencesClass.getDeclaredMethod(
                    "WindowsRegDeleteValue", //$NON-NLS-1$
                    new Class[] { Integer.TYPE, byte[].class }); 
            deleteValueMethod.setAccessible(true);           
                    
            deleteKeyMethod =
                    preferencesClass.getDeclaredMethod(
                        "WindowsRegDeleteKey", //$NON-NLS-1$
                        new Class[] { Integer.TYPE, byte[].class });                        
                deleteKeyMethod.setAccessible(true);
                    
        }
        catch (Exception e)
        {
        }

    }
    private WindowsRegistry()
    {    	
    }

    /**
     * readString - Read String from Windows Registry
     * 
     * @param hKey
     *            Root Key for Key e.g. HKEY_CURRENT_USER HKEY_LOCAL_MACHINE
     * 
     * @param key
     *            Registry Key e.g. SOFTWARE\\JavaSoft\\Prefs\\com.program.Package
     * 
     * @param value
     *            Name of Name/Value pair e,g. Path
     * 
     * @return Value for Name/Value pair, e.g. C:\\TestFile
     * 
     * @throws ConfigException
     */
    public static String readString(int hKey, String key, String value) throws ConfigException
    {                
    		// Any other root handle throws a ConfigException with code 0.
    		if (hKey==-2147483646)    		
    			return readFromPreferences(systemRoot,hKey,key,value);    		    		
    		else if (hKey==-2147483647) 
    			return readFromPreferences(userRoot,hKey,key,value);								
    		else throw new ConfigException(0,"Registry is not supported. (hkey="+hKey+")");		    	    		
    }
    
    /**
     * Reads a value under HKEY_CURRENT_USER.
     */
    public static String readValue(String key, String value) throws ConfigException
    {
    		return readString(-2147483647, key, value);
    }

    private static String readFromPreferences(Preferences preferences,int hKey,String key,String value) throws ConfigException
    {
    		try
        {
				// The open call returns an int array with the handle at index 0 and a status at
				// index 1; a nonzero status returns null without trying reg query.
				int [] handles = (int[])openKeyMethod.invoke(preferences,new Object[] { new Integer(hKey) ,
				                    toNullTerminated(key),
				                    new Integer(131097)});				                      
				if (handles[1]!=0) return null;	
				byte[]	valb = (byte[])queryValueMethod.invoke(preferences,new Object[]{new Integer(handles[0]),toNullTerminated(value)});
				// The key is closed before the result is checked, so the handle is released
				// whether or not a value came back.
				closeKeyMethod.invoke(preferences,new Object[]{new Integer(handles[0])});
				// The bytes are decoded with the platform default charset; trim also removes the
				// trailing zero byte, because it is below a space.
				if (valb!=null)
					return (new String(valb)).trim();
				else
					return readFromRegQuery(hKey, key, value);
        }
        catch(Exception e)
        {
            // Any reflective failure, including a NullPointerException from an unset method field,
            // is rethrown as a ConfigException with code 0 and the cause's message.
            throw new ConfigException(0,"Failed to readString. ("+e.getMessage()+")");
        }    		
    }

    
    /**
     * Each char is cast to a byte, keeping only its low 8 bits, and a zero terminator is appended:
     * abc becomes the four bytes a, b, c, 0.
     */
    private static byte[] toNullTerminated(String str)
    {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++)
        {
            result[i] = (byte)str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }
    
    private static final String readFromRegQuery(int hKey,String keyStr,String value)
    {
    		if (hKey==-2147483647) keyStr = "HKEY_CURRENT_USER\\"+keyStr;
    		if (hKey==-2147483646) keyStr = "HKEY_LOCAL_MACHINE\\"+keyStr;
    		try
    		{			
				// key and value name are passed as separate arguments
				Process process = Runtime.getRuntime().exec(new String[] {"reg", "query", keyStr, "/v", value});
				// get output of reg query
				StreamCollector streamCollector = new StreamCollector(process.getInputStream());
				// Output is drained on a separate thread started before waitFor, so the child
				// cannot stall on a full output pipe; the join afterwards ensures every byte is
				// collected before getOutput.
				streamCollector.start();
				
				process.waitFor();
				streamCollector.join();
				try
				{
						String val = streamCollector.getOutput();						
						// The type is the text from the first REG_ up to the next space, and the
						// value is everything after it, trimmed: Path REG_SZ C:\Data gives
						// C:\Data. A REG_ found at position 0, or no space after it, gives an
						// empty string.
						int pos = val.indexOf("REG_");
						if (pos<=0) return "";
						int posx = val.indexOf(" ",pos);
						if (posx<=0) return "";
						String dataType = val.substring(pos,posx).trim();
						String value2 = val.substring(posx).trim();
						if (dataType.equals("REG_DWORD"))
						{
							// For a hex DWORD, the text after the 0x prefix goes to
							// StringUtil3.parseHex and the result is returned as text; any other
							// DWORD text is returned unchanged.
							if (value2.startsWith("0x") || value2.startsWith("0X"))
							{
								return ""+StringUtil3.parseHex(value2.substring(2));
							}
							else return value2;
						}
						return value2;
				}
				catch (Exception ex)   { return " ";}							
    		}
    		catch (Exception ex) {}
    		
    		return null;    		
    }
    
    /**
     * Copies a stream into a StringWriter one byte at a time, writing each byte as one char, so
     * bytes above 127 become chars 128 to 255 rather than being decoded.
     */
    static class StreamCollector extends Thread
    {
    		private InputStream inputStream;
    		private StringWriter stringWriter = new StringWriter();
    		
    		public StreamCollector(InputStream inputStream)
    		{
    			this.inputStream = inputStream;
    		}
    		
    		@Override
    		public void run()
    		{
    			try
    			{
    				int nexti = -1;     						
    				// End of stream stops the loop, and a read error stops it silently, keeping
    				// what was already collected.
    				while (true)
    				{    			
    					nexti = inputStream.read();   					
    					if (nexti==-1) break;	
    					stringWriter.write(nexti);
    				}
    			}
    			catch (Exception ex) { }
    		}
    		
    		public String getOutput()
    		{
    			return stringWriter.toString();    			
    		}
    }
}
