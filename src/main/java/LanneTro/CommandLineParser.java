/*
 * Turns an argument array into a CommandLine that holds each recognised option occurrence, after
 * clearing the values left from an earlier parse. Any token starting with a dash must name a known
 * option, or parsing fails.
 */
package LanneTro;

public
class
	CommandLineParser
{
	private CommandLine		result	;
	private BufferedReadStream	options	;


	public
	CommandLine
	parse (
		BufferedReadStream	options		,
		String []		arguments	)
	throws	FunctionException
	{
		for (
			CommandLineOption	option 	:
			options.getOptions ()		)
		{
			option.clearValues ()	;
		}

		this.options	=	options	;

		result	=	new CommandLine ()	;

		// A null array parses like an empty one and gives a CommandLine with no options.
		if (
			arguments == null	)
		{
			arguments	=	new String [ 0 ]	;
		}

		for (
			int	 i	=	0				;
				 i	<	arguments.length;
			 i ++	)
		{
			String	option	=	arguments [ i ]	;


			// Tokens without a leading dash are skipped and never reach the result. The "--" test
			// is already covered by the "-" test.
			if (
				option.startsWith (
					"--"	)	||
				option.startsWith (
					"-"	)	)
			{
				if (
					!options.hasOption (
						option	)	)
				{
					throw	new FunctionException (
							"CommandLineParser",
							StringUtil.formatMessage (
							ErrorMessages2.
							UNRECOGNIZED_OPTION	,
							new String []	{
								option		})
					)			;
				}

				CommandLineOption	optObj	=	this.options.getOption (
										option	)	;

				if (
					optObj.hasCount ()	)
				{
					String	value	=	(
						i	<	arguments.length - 1	?
							arguments [ i + 1 ]	:
							null	)			;

					// A following token is taken as the value unless it is itself a known option
					boolean	valid	=	value != null &&
							((!value.startsWith ("--") &&
						!value.startsWith ("-")) ||
						!options.hasOption (
							value	))	;

					// For example, if -5 is not a known option, "-n -5" stores "-5" for -n and
					// skips past it.
					if (
						valid == true	)
					{
						optObj.addValue (
							String.valueOf (
								value	)	)	;

						i	++	;
					}
					else
					{
						// A value-taking option left without a value is accepted only if it allows
						// multiple values. It is then added without a new value.
						if (
							!optObj.isMultiple ()	)
						{
							throw	new FunctionException (
									"CommandLineParser",
									StringUtil.formatMessage (
									ErrorMessages2.
									MISSING_OPTION_ARGUMENT	,
									new String []	{
										option		})
							)			;
						}
					}
				}

				result.addOption (
					optObj	)	;
			}
		}

		return result	;
	}
}
