/*
 * Finds a public method of targetClass by name and argument count, caching hits under keys such as
 * "run:2"; a leading TokenStore parameter is left out of the count.
 */
package LanneTro;

import java.lang.reflect.Method;
import java.util.Hashtable;

class MethodFinder {

    public Class targetClass;

    public String name;

    public String alias;

    private Hashtable methodCache;

    public MethodFinder() {
        methodCache = null;
    }

    public Method findMethod(String methodName, String args[]) {
        if (methodCache == null) {
            methodCache = new Hashtable();
        }
        if (targetClass == null) {
            return null;
        }
        // Only args.length matters; keys don't include targetClass, so a hit cached before
        // targetClass changes is still returned afterwards.
        String key = methodName + ":" + args.length;
        if (methodCache.containsKey(key)) {
            return (Method) methodCache.get(key);
        }
        Method methods[] = targetClass.getMethods();
        // The first match in getMethods order wins; misses aren't cached and repeat the scan.
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(methodName)) {
                Class parameterTypes[] = m.getParameterTypes();
                int count = parameterTypes.length;
                // A leading TokenStore parameter is not counted as an argument
                if (parameterTypes.length >= 1
                        && parameterTypes[0].equals(TokenStore.class)) {
                    count--;
                }
                if (count == args.length) {
                    methodCache.put(key, m);
                    return m;
                }
            }
        }

        return null;
    }
}
