package LanneTro;

/**
 * The tag, prefix, value and id of a tree node.
 */
class NodeInfo {
	String tag = "";
	String prefix = "";
	String value = "";
	String id = "";

	/**
	 * Whether the tag names this node: "prefix:tag" when it holds a ':', else the tag alone.
	 */
	boolean matches(String s) {
		if (s.indexOf(':') > 0) {
			return s.equals(prefix + ":" + tag);
		}
		return s.equals(tag);
	}
}
