/*
 * Exposes request-level attributes under the item name _rsb: the authenticated user, the path of
 * the running script, and the output cache file and key. Values are read from the RequestContext
 * given at construction and from the current RequestScope. Only the two cache attributes can be
 * written, and only when the output is a CacheOutputStream.
 */
package GardeZa;

import java.util.Vector;

class RsbSettingsItem extends TempAttributeItem {

    public static final String ITEM_NAME = "_rsb";

    public String filterPattern = "*";
    private RequestContext context = null;
    /**
     * Returned for authuser when there is no current scope, or when the scope's user is null or
     * empty.
     */
    public String defaultUser = "";

    public RsbSettingsItem(RequestContext ctx) {
	this.context = ctx;
	this.itemName = ITEM_NAME;
    }

    @Override
    public RsbItem filter(String filter, boolean lowerCase) {
        // The copy shares this item's context, but only filterPattern is carried over, so
        // defaultUser returns to its initial value.
        RsbSettingsItem ret = new RsbSettingsItem(context);
        ret.filterPattern = filter;
        return ret;
    }

    @Override
    public String resolveAttribute(String name, boolean lowerCase) throws ApiException2 {
	String ret = null;
	if (name.equalsIgnoreCase("authuser")) {
	    RequestScope scope = RequestContext2.current();
	    if (scope != null) {
		String s = scope.getUser();
		ret = (s != null && s.length() > 0) ? s : defaultUser;
	    } else {
		ret = defaultUser;
	    }
	    return ret;
	} else if (name.equals("script")) {
	    // Matches "script" only in exact lower case, unlike the other names. It takes the file
	    // name of the ScriptTag on top of the tag stack.
	    String script = ((ScriptTag)context.getScriptState().tagStack.peek()).getFileName();
	    script = StringUtil.resolvePath(script);
	    ret = StringUtil3.normalizePath(script);

	    // shorten to a path relative to the root
	    RequestScope scope = RequestContext2.current();
	    if (scope != null) {
		String basePath = StringUtil3.normalizePath(context.getScriptState().rootPath);
		// The path is shortened only when the root occurs in it and is strictly shorter; otherwise
		// the full normalized path is returned.
		if (ret.indexOf(basePath) != -1 && basePath.length() < ret.length()) {
		    ret = "~/" + ret.substring(basePath.length());
		}
	    }

	} else if (name.equalsIgnoreCase("templateCacheFile")) {

	    // Both cache attributes resolve to null unless the output is a CacheOutputStream, and
	    // unknown names also return null.
	    if (context.output instanceof CacheOutputStream) {
		ValueImpl cache = ((CacheOutputStream)context.output).getCache();
		ret = cache.getFile();
	    }

	} else if (name.equalsIgnoreCase("templateCacheKey")) {

	    if (context.output instanceof CacheOutputStream) {
		ValueImpl cache = ((CacheOutputStream)context.output).getCache();
		ret = cache.getKey();
	    }
	}

	return ret;
    }

    @Override
    public void setValue(String name, String value) throws ApiException2 {
	if (name.equalsIgnoreCase("templateCacheFile")) {
	    // When the output is not a CacheOutputStream, the write is ignored without an error.
	    if (context.output instanceof CacheOutputStream) {
		ValueImpl cache = ((CacheOutputStream)context.output).getCache();
		// The literal string NULL clears the stored value, and a null value argument throws
		// NullPointerException from equals.
		if (value.equals("NULL")) {
		    cache.setFile(null);
		} else {
		    cache.setFile(value);
		}
	    }
	} else if (name.equalsIgnoreCase("templateCacheKey")) {
	    if (context.output instanceof CacheOutputStream) {
		ValueImpl cache = ((CacheOutputStream)context.output).getCache();
		if (value.equals("NULL")) {
		    cache.setKey(null);
		} else {
		    cache.setKey(value);
		}
	    }
	} else {
	    // Every other name is rejected, including script and authuser, which can only be read.
	    throw new ApiException2("rsb", "The attribute " + name + " cannot be set.");
	}
    }
    
    @Override
    public Vector listMatches(String filter, boolean lowerCase) {
	// Returns these same three names for any filter; authuser is never listed.
	String[] names = { "script", "templateCacheFile", "templateCacheKey" };
	Vector ret = new Vector();
	for (int i=0; i<names.length; i++) {
            ret.add(names[i]);
	}
	return ret;

   }


}
