package GardeZa;

/**
 * One command line option as the help formatter lists it: a short name, a long name, whether it
 * takes an argument (and the argument's name) and its description.
 */
public class CommandOption
{
    private String opt;
    private String longOpt;
    private boolean hasArg;
    private String argName = "arg";
    private String description;

    public CommandOption(String opt, String longOpt, boolean hasArg, String description)
    {
        this.opt = opt;
        this.longOpt = longOpt;
        this.hasArg = hasArg;
        this.description = description;
    }

    public String getOpt() { return opt; }
    public String getLongOpt() { return longOpt; }
    public String getDescription() { return description; }
    public String getArgName() { return argName; }

    /** The short name, or the long name when there is no short one. */
    public String getKey() { return opt == null ? longOpt : opt; }

    public boolean hasLongOpt() { return longOpt != null; }
    public boolean hasArg() { return hasArg; }
    public boolean hasArgName() { return argName != null && argName.length() > 0; }
}
