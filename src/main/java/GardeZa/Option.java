package GardeZa;

/**
 * One command line option as OptionBuilder creates it: its short and long names, description,
 * whether it is required, and its arguments.
 */
public class Option
{
	// Count value meaning that no count was given
	public static final int NO_VALUE = -1;

	// Names of the CLI parameter
	private String opt;
	private String longOpt;

	// Description of the CLI parameter
	private String description;

	// Is required parameter or not
	private boolean required;

	// May the argument be left out
	private boolean optionalArg;

	// Number of arguments
	private int args = NO_VALUE;

	// Name to display for the argument
	private String argName;

	Option(String opt, String description)
	{
		this.opt = opt;
		this.description = description;
	}

	public void setLongOpt(String longOpt){this.longOpt = longOpt;}
	public void setRequired(boolean required){this.required = required;}
	public void setOptionalArg(boolean optionalArg){this.optionalArg = optionalArg;}
	public void setArgs(int args){this.args = args;}
	public void setArgName(String argName){this.argName = argName;}
}
