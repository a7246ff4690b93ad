package LanneTro;

/**
 * One parameter of an RPC request (or of a schema rowset restriction): its name, which may be
 * empty for a positional parameter, and its value.
 */
public class RestrictionValue {
	public String name;
	public Object value;
}
