package LanneTro;

import java.util.Vector;

/**
 * Holds one command-line option's names, settings and the values collected for it.
 */
public class CommandLineOption 
{
	// Count value meaning that no count was given
	public static final int NO_VALUE = -1;
	
	// Name of the CLI parameter 
	
	private String longName;
	private String shortName;	
	
	// Argument name prefix.
	
	private  String argumentPrefix = "arg";
	
	// Description of the CLI parameter
	
	private String description;
	
	// Is required parameter of not
	
	private boolean required;
	
	// Can parameter be used several times in the command line
	
	private boolean multiple;
	
	// Number of parameters
	
	private int count = NO_VALUE;
	
	// Values of parameter
	
	private Vector<String> values = new Vector<String>();		
	
	// Construct base options

	CommandLineOption(String longName, String description)
	{
		// Options built with only a long name and description take one argument.
		this(longName, null, 1, description);
	}
	
	CommandLineOption(String longName, int count, String description)
	{
		this(longName, null, count, description); 
	}

	CommandLineOption(String longName, String shortName, int count, String description)
	{
		this.longName = longName;
		this.shortName = shortName;
		this.count = count;
		this.description = description;
	}	
	
	// Methods
	
	public void addValue(String value){values.add(value);}
	public void clearValues(){values.clear();}	
	
	public boolean isRequired(){return required;}	
	public String getName(){
		// The long name wins when both are set; the result is null only if both names are null.
		if(longName == null) return shortName;
		else return longName;
	}	
	public String getArgumentPrefix(){return argumentPrefix;}
	public String getLongName(){return longName;}
	public String getShortName(){return shortName;}		
	/**
	 * Returns the internal Vector itself, so changes made by the caller show up here.
	 */
	public Vector<String> getValues(){return values;}	
	public String getDescription(){return description;}	

	/**
	 * Zero and NO_VALUE both count as having no argument count.
	 */
	public boolean hasCount(){return count > 0;}
	/**
	 * An empty prefix counts the same as null.
	 */
	public boolean hasArgumentPrefix(){return (argumentPrefix != null && argumentPrefix.length() > 0);}
	public boolean hasShortName(){return (shortName != null);}
	public boolean isMultiple(){return multiple;}				

	public void setShortName(String shortName){this.shortName = shortName;}
	public void setRequired(boolean required){this.required = required;}
	public void setMultiple(boolean multiple){this.multiple = multiple;}
	public void setCount(int value){this.count = value;}
	public void setArgumentPrefix(String prefix){argumentPrefix = prefix;}
}
