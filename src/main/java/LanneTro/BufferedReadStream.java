package LanneTro;

import java.util.Vector;

/**
 * The options a command line may carry, as the CommandLineParser checks arguments against them.
 */
public class BufferedReadStream
{
	// Options in the order they were added
	
	private Vector<CommandLineOption> options = new Vector<CommandLineOption>();
	
	public void add(CommandLineOption option){options.add(option);}
	
	public Vector<CommandLineOption> getOptions(){return options;}
	
	// An argument names an option as --longName or -shortName; a name without dashes is matched
	// against both names
	
	public CommandLineOption getOption(String argument)
	{
		String name = argument;
		boolean isLong = argument.startsWith("--");
		boolean isShort = !isLong && argument.startsWith("-");
		if (isLong) name = argument.substring(2);
		else if (isShort) name = argument.substring(1);
		
		for (CommandLineOption option : options)
		{
			// OptionBuilder keeps the one-letter name as longName and the long name as shortName
			if (!isShort && name.equals(option.getShortName())) return option;
			if (!isLong && name.equals(option.getLongName())) return option;
		}
		return null;
	}
	
	public boolean hasOption(String argument){return getOption(argument) != null;}
}
