package GardeZa;

/**
 * OptionBuilder allows the user to create Options using descriptive methods.
 */
public class OptionBuilder
{
    // indicates if the Option has (or is allowed) an optional argument
    private boolean         optionalArg;

    // the name to display for the argument of the Option
    private String          argName;

    // the description of the Option
    private String          description;

    // the long representation of the Option
    private String          longOpt;

    // specifies whether this Option is required to be present
    private boolean         required;

    // the number of argument values the Option can have (-1 when not set)
    private int             numberOfArgs = -1;

    /**
     * Resets the member variables to their default values.
     */
    private void reset()
    {
        // Restores the state a fresh builder would have, so settings from one create() call never
        // leak into the next Option; the argument name falls back to "arg" rather than null.
        description = null;
        argName     = "arg";
        longOpt     = null;
        required    = false;
        numberOfArgs   = -1;
        optionalArg = false;
    }

    /**
     * The next Option created will have a long option value of
     * <code>longOpt</code>.
     * @param longOpt the long option name of the Option created
     * @return the OptionBuilder instance
     */
    public OptionBuilder withLongOpt( String longOpt )
    {
        this.longOpt = longOpt;
        return OptionBuilder.this;
    }
	/**
	* The next Option created will require an argument value.
	* @return the OptionBuilder instance
	*/
    public OptionBuilder hasArg()
	{
    	// A single required argument; -1 means no argument at all.
    	numberOfArgs = 1;
    	return OptionBuilder.this;
    }
	/**
	* The flag indicating if an argument is required for this option will be set to
	* <code>hasArg</code>. This method can be used instead of <code>hasArg()</code>.
	*
	* @return the OptionBuilder instance
	*/
	public OptionBuilder setHasArg( boolean hasArg )
	{
			// False resets the count to -1, the same "no argument" value reset() uses, which also
			// drops any count set earlier.
			numberOfArgs = (hasArg ? 1 : -1);

			return OptionBuilder.this;
	}

    /**
     * The next Option created will have the specified argument value
     * name.
     * @param name the name for the argument value
     * @return the OptionBuilder instance
     */
    public OptionBuilder withArgName(String name)
	{
    	this.argName = name;
        return OptionBuilder.this; 
    }

    /**
     * The next Option created will be required.
     * @return the OptionBuilder instance
     */
    public OptionBuilder required()
	{
    	this.required = true;
        return OptionBuilder.this;
    }
    
    /**
     * The next Option can have an optional argument.
     * @return the OptionBuilder instance
     */
    public OptionBuilder optionalArg()
	{
    	// An optional argument still counts as one argument slot; the optionalArg flag is what
    	// lets it be left out.
    	numberOfArgs =1;
        optionalArg = true;
    	return OptionBuilder.this;
    }

    /**
     * The next Option created will have the specified description
     * @param newDescription a description of the Option's purpose
     * @return the OptionBuilder instance
     */
    public OptionBuilder withDescription(String newDescription)
    {
        this.description = newDescription;
        return OptionBuilder.this;
    }
	/**
	 * Create an Option using the current settings and without
	 * a short option name.
	 *
	 * @return the Option instance
	 * @throws ApiException2 if no long option name has been set
	 */
	public Option create() throws ApiException2
	{
		Option option = null;
        // create() passes a null short name, so without a long name the Option would have no name
        // at all.
        if (longOpt == null)
        {
        	throw new ApiException2("OptionBuilder", CliMessages.LONG_OPTION_MISSING);
        }
		else
		{
			option = create(null);
		}
    return option;

	}
    /**
     * Create an Option using the current settings and with
     * the specified short option name.
     *
     * @param opt the <code>java.lang.String</code> representation
     * of the Option
     * @return the Option instance
     * @throws ApiException2 if neither <code>opt</code> nor the
     * long option name is set
     */
    public Option create( String opt ) throws ApiException2
    {
		Option option = null;
		// At least one of the short and long names must be non-empty; both empty is rejected
		// before anything is built.
		if( StringUtil.isEmpty( opt )  && StringUtil.isEmpty( longOpt ))
			throw new ApiException2("OptionBuilder", CliMessages.OPTION_MISSING);
        // The finally block resets the builder even when building the Option throws, so a failed
        // call leaves no stale settings behind.
        try {
			// create the option
			option = new Option(opt, description);

			// set the option properties
			option.setLongOpt(longOpt);
			option.setRequired(required);
			option.setOptionalArg(optionalArg);
			option.setArgs(numberOfArgs);
			option.setArgName(argName);
        }
        // reset the OptionBuilder properties
        finally {
        	reset();
        }

        // return the Option instance
        return option;
    }
}
