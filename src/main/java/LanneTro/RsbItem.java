package LanneTro;

import java.io.File;
import java.util.Vector;

/**
 * The "_rsb" item: the authenticated user and the current script, as scripts read them.
 */
class RsbItem extends UnsupportedItem {

	/**
	 * Scripts reach these attributes under the "_rsb" item name.
	 */
	public static final String ITEM_NAME = "_rsb";

	public String filterPattern = "*";
	private RequestContext context = null;
	public String defaultUser = "";

	public RsbItem(RequestContext context) {
		this.context = context;
		this.itemName = ITEM_NAME;
	}

	@Override
	public ODataAnnotations filter(String filter, boolean lowerCase) {
		// The filter only records the pattern on a new item bound to the same context.
		RsbItem ret = new RsbItem(context);
		ret.filterPattern = filter;
		return ret;
	}

	@Override
	public String getAttr(String name, boolean lowerCase) throws FunctionException {
		String ret = null;
		if (name.equalsIgnoreCase("authuser")) {
			ComponentDescriptor scope = RequestContext2.get();
			if (scope != null) {
				String s = scope.getDescription();
				// An empty or missing session user falls back to defaultUser.
				ret = (s != null && s.length() > 0) ? s : defaultUser;
			} else {
				ret = defaultUser;
			}
		} else if (name.equals("script") && context.options.fileName != null) {
			ret = normalizePath(new File(context.options.fileName).getAbsoluteFile().toPath().normalize().toString());

			// shorten to a path relative to the root
			if (RequestContext2.get() != null && context.options.rootPath != null) {
				String basePath = normalizePath(context.options.rootPath);
				// Requires the root to appear somewhere in the path, not only at its start, before
				// cutting off the root's length.
				if (ret.indexOf(basePath) != -1 && basePath.length() < ret.length()) {
					ret = "~/" + ret.substring(basePath.length());
				}
			}
		}
		return ret;
	}

	private static String normalizePath(String path) {
		return path.replace('\\', '/');
	}

	@Override
	public Vector getAttrList(String filter, boolean lowerCase) {
		// Returns the same fixed names whatever the filter is; authuser is not listed.
		Vector ret = new Vector();
		ret.add("script");
		return ret;
	}
}
