package LanneTro;

import java.util.Vector;

/**
 * The options found on one command line, as the CommandLineParser returns them.
 */
public class CommandLine
{
	// Options given on the command line, in their order
	
	private Vector<CommandLineOption> options = new Vector<CommandLineOption>();
	
	public void addOption(CommandLineOption option){options.add(option);}
	
	// An option is found by either of its names
	
	public CommandLineOption getOption(String name)
	{
		for (CommandLineOption option : options)
		{
			if (name.equals(option.getLongName()) || name.equals(option.getShortName()))
				return option;
		}
		return null;
	}
	
	public boolean hasOption(String name){return getOption(name) != null;}
	
	// First value of the option, or null when the option or its value was not given
	
	public String getOptionValue(String name)
	{
		CommandLineOption option = getOption(name);
		if (option == null || option.getValues().isEmpty()) return null;
		return option.getValues().firstElement();
	}
}
