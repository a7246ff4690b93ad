package LanneTro;

/**
 * One parameter of an operation's description, as rsbGetInfo lists it in an input row. Each field
 * starts empty rather than null.
 */
class ParamInfo
{
	public String name = "";
	public String description = "";
	public String required = "";
	public String mode = "";
	public String defaultValue = "";
}
