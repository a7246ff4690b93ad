package LanneTro;

/**
 * One named segment of a request path and the value it answers with.
 */
class PathSegment
{
	public String name = null;
	public String value = null;
}
