/*
 * Finds a public method of targetClass by name and argument count, and caches each hit under
 * "name:count". A leading TableAccessor parameter is not counted, so a method taking
 * (TableAccessor, String) matches a call with one argument. A miss is not cached and is searched
 * again on the next call.
 */
package GardeZa;

import java.lang.reflect.Method;
import java.util.Hashtable;

class ReflectiveMethodCache
{
    public Class targetClass;
    public String primaryName;
    public String secondaryName;

    private Hashtable methodCache = null;

    public Method findMethod(String fname, String[] args)
    {
        // The cache is created on first use, even when targetClass is null and the method returns
        // null.
        if (methodCache == null)
            methodCache = new Hashtable();

        if (targetClass == null)
            return null;

        // For example, "substr" with two arguments gives the key "substr:2".
        String key = fname + ":" + args.length;

        if (methodCache.containsKey(key))
            return (Method)methodCache.get(key);

        Method[] allMethods = targetClass.getMethods();

        // getMethods returns methods in no particular order, so among overloads with the same
        // counted arity the first one met is cached.
        for (int i = 0; i < allMethods.length; i++)
        {
            Method m = allMethods[i];

            if (m.getName().equals(fname))
            {
                Class[] paramTypes = m.getParameterTypes();

                int c = paramTypes.length;

                // A leading table accessor parameter is not counted as an argument
                if (paramTypes.length >= 1 && paramTypes[0].equals(TableAccessor.class))
                    c--;

                if (c == args.length)
                {
                    methodCache.put(key, m);
                    return m;
                }
            }
        }

        return null;
    }
}
