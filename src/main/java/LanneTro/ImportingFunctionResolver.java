/*
 * Resolves function names for scripts that import libraries. Aliased imports are tried first, then
 * every imported library in import order, then a fallback PropertyStore. setProperty looks up a
 * library by name and records it. With a non-empty alias it also records an ImportEntry whose
 * alias field holds the provider value and whose namespace field holds the alias value.
 * getProperty splits a key at its first dot; the part before the dot is matched against those
 * alias fields.
 */
package LanneTro;

import java.util.Vector;

class ImportingFunctionResolver implements PropertyStore {

    private PropertyStore fallbackResolver;
    private NameResolver libraryResolver;
    private Vector libraries = null;
    private Vector imports = new Vector();

    public ImportingFunctionResolver(PropertyStore defaultResolver, NameResolver libraryResolver) {
        libraries = new Vector();
        fallbackResolver = defaultResolver;
        this.libraryResolver = libraryResolver;
    }

    @Override
    public void setProperty(String nameVal, String aliasVal, String providerVal) throws FunctionException {
        NameResolver library = libraryResolver.resolve(nameVal);
        if (library == null) {
            throw new FunctionException("rsb:import", "Could not find the library '" + nameVal + "'.");
        }
        // Added even without an alias, so lookupInLibraries always searches the library by the
        // full key.
        libraries.add(library);
        // A null provider is stored as "". That value matches keys with no dot, or a leading dot,
        // because getProperty searches the imports under the empty alias for those keys.
        if (providerVal == null) {
            providerVal = "";
        }
        if (!NameUtils.isEmpty(aliasVal)) {
            imports.add(new ImportEntry(providerVal, aliasVal, library));
        }
    }

    private MethodFinder lookupInLibraries(String name, int argCount) throws FunctionException {
        for (int idx = 0; idx < libraries.size(); idx++) {
            NameResolver currentLibrary = (NameResolver) libraries.get(idx);
            MethodFinder resolved = currentLibrary.resolveWithIndex(name, argCount);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    @Override
    public MethodFinder getProperty(String key, int flag) throws FunctionException {
        MethodFinder result = null;
        String alias = "";
        String suffix = key;
        int dotPos = key.indexOf('.');
        // Example: "str.upper" gives alias "str" and suffix "upper". An entry whose alias field is
        // "str" and namespace "fmt" is then asked for "fmt.upper" with the same flag as its
        // argument count.
        if (dotPos > 0) {
            alias = key.substring(0, dotPos);
            suffix = key.substring(dotPos + 1);
        }
        // alias starts as "" and is never null, so the imports are always searched before the
        // libraries.
        if (alias != null) {
            result = resolveInImport(alias, suffix, flag);
        }
        if (result == null) {
            result = lookupInLibraries(key, flag);
        }
        if (result == null) {
            result = fallbackResolver.getProperty(key, flag);
        }
        return result;
    }

    private MethodFinder resolveInImport(String provider, String alias, int argCount) throws FunctionException {
        // Scans from the newest import backward, so a later import with the same alias is tried
        // first; older ones are still tried if it finds nothing.
        int idx = imports.size() - 1;
        while (idx >= 0) {
            ImportEntry entry = (ImportEntry) imports.get(idx);
            if (entry.alias.equals(provider)) {
                String combined = entry.namespace + "." + alias;
                MethodFinder found = entry.library.resolveWithIndex(combined, argCount);
                if (found != null) {
                    return found;
                }
            }
            idx--;
        }
        return null;
    }

    class ImportEntry {
        public String alias;
        public String namespace;
        public NameResolver library;

        public ImportEntry(String ns, String provider, NameResolver lib) {
            // The first argument, which setProperty passes as the provider value, lands in alias;
            // the second lands in namespace.
            alias = ns;
            namespace = provider;
            library = lib;
        }
    }
}
