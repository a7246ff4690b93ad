package LanneTro;

/**
 * Fluent builder for command line options; every create call resets all settings to their
 * defaults, even if it fails.
 */
public class OptionBuilder
{
  private String longOpt;
  private String description;
  private String argName;
  private boolean required;
  /**
   * A value of -1 means the option takes no argument.
   */
  private int numArgs = -1;
  private boolean optionalArg;

  private void reset()
  {
    description = null;
    // Reset restores "arg" as the argument name, but a new builder starts with null until reset
    // has run once.
    argName = "arg";
    longOpt = null;
    required = false;
    numArgs = -1;
    optionalArg = false;
  }

  public OptionBuilder longOpt( String longOpt )
  {
    this.longOpt = longOpt;
    return this;
  }

  public OptionBuilder hasArg()
  {
    numArgs = 1;
    return this;
  }

  public OptionBuilder hasArg(boolean hasArg)
  {
    numArgs = (hasArg?1:-1);
    return this;
  }

  public OptionBuilder argName( String argName )
  {
    this.argName = argName;
    return this;
  }

  public OptionBuilder isRequired()
  {
    required = true;
    return this;
  }
  
  public OptionBuilder hasOptionalArg()
  {
    // An optional argument still counts as one argument and is marked in addition by the optional
    // flag.
    numArgs = 1;
    optionalArg = true;
    return this;
  }
  
  public OptionBuilder description( String description )
  {
    this.description = description;
    return this;
  }
  
  public CommandLineOption create()
  throws FunctionException
  {
    // The no-argument form needs a long option, because it passes a null short name.
    if (longOpt == null)
    {
        throw new FunctionException("OptionBuilder",
            ErrorMessages2.MISSING_LONG_OPTION);
    }

    return create(null);
  }

  /**
   * Create the Option using the value set in the OptionBuilder and
   * the Option identifier <code>opt</code>.
   * @param opt
   * @return the Option instance
   * @throws FunctionException if neither <code>opt</code> nor the
   * long option is set.
   */
  public CommandLineOption create( String opt )
  throws FunctionException
  {
    CommandLineOption instance = null;

    // At least one of the two names has to be non-empty.
    if (StringUtil.isEmpty(opt) && StringUtil.isEmpty(longOpt))
    {
        throw new FunctionException("OptionBuilder",
            ErrorMessages2.MISSING_LONG_OR_SHORT_OPTION);
    }

    try
    {
      // create the option
      instance = new CommandLineOption(opt, description);

      // set the option properties
      instance.setShortName(longOpt);
      instance.setRequired(required);

      instance.setMultiple(optionalArg);
      instance.setCount(numArgs);
      instance.setArgumentPrefix(argName);
    }
    finally
    {
      // reset the OptionBuilder properties
      reset();
    }

    return instance;
  }
}
