package LanneTro;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 Detects the type of data for an input value.
 */
public class DataTypeDetector
{
	// shared date parser; access is synchronized on it
	private static Context3 sharedParser = new Context3();
	/**
	 * Each flag starts as a possible type and is cleared as characters rule it out; getDataType
	 * picks the first flag still set in fixed priority order.
	 */
	private boolean booleanCandidate = false;
	private boolean currencyCandidate = false;
	private boolean dateCandidate = false;
	private boolean datetimeCandidate = false;
	private boolean doubleCandidate = false;
	private boolean integerCandidate = false;
	private boolean longCandidate = false;
	/**
	 * Stays true for a null or empty value, so such input reports "unknown".
	 */
	private boolean unknownType = true;
	private String value;
	private boolean hasDateTypes = false;

	private char minusSign = '-';
	private char plusSign = '+';
	private char[] dateSeparators = new char[]{'/', '-', ':', ' '};
	private String dateFormat = "";
	private char decimalSeparator;
	private char groupingSeparator;
	private char percentSign = '%';

	private String[] formats = new String[0];

	/**
	 Creates a new instance of the datatype detector
	 */
	public DataTypeDetector(String value)
	{
		this(value, true, true, true, true, true, true, true);
	}

	/**
	 Creates a new instance of the datatype detector, with candidates.  This allows you to determine which type of dataa
	 will be test and which won't.
	 */
	public DataTypeDetector(String value, boolean booleanCandidate, boolean currencyCandidate, boolean dateCandidate, boolean datetimeCandidate, boolean doubleCandidate, boolean integerCandidate, boolean longCandidate)
	{
		this.value = value;
		this.booleanCandidate = booleanCandidate;
		this.currencyCandidate = currencyCandidate;
		this.dateCandidate = dateCandidate;
		this.datetimeCandidate = datetimeCandidate;
		this.doubleCandidate = doubleCandidate;
		this.integerCandidate = integerCandidate;
		this.longCandidate = longCandidate;

		if (dateCandidate || datetimeCandidate)
		{
			this.hasDateTypes = true;
		}

		// Decimal and grouping separators come from the default locale, so "1,5" is a double where
		// the decimal separator is a comma.
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		this.decimalSeparator = dfs.getDecimalSeparator();
		this.groupingSeparator = dfs.getGroupingSeparator();
	}

	/**
	 Sets the date format to use for detecting.
	 */
	public void setDateFormat(String value)
	{
		if (StringUtil.isNullOrEmpty(value))
		{
			this.dateFormat = "";
		}
		else
		{
			this.dateFormat = value;
		}
	}

	/**
	 Sets the set of formats to use for detecting
	 */
	public void setFormats(String[] formats)
	{
		this.formats = formats;
	}

	/**
	 Detects the data type using a specific format for the data
	 */
	public String detectWithFormat(String value, String format)
	{
		setDateFormat(format);

		return detect(value);
	}

	/**
	 Detects the data of the current object
	 */
	public String detect(String value)
	{
		// Candidate flags are instance state and are never reset, so a second detect on the same
		// object can only narrow the previous result.
		if (!StringUtil.isNullOrEmpty(value))
		{
			this.unknownType = false;
			// a second currency symbol rules out currency
			boolean hasCurrencySymbol = false;
			
			// to have numbers like 1E10
			boolean hasDotInNumber = false;
			boolean hasDigitBeforeExponent = false;
			boolean hasExponent = false;
			boolean hasDigitAfterExponent = false;
			boolean hasSignAfterExponent = false;

			// Early exit if no types are possible
			if (this.longCandidate || this.integerCandidate || this.doubleCandidate || this.booleanCandidate || this.currencyCandidate)
			{
				char ch;

				// Loop throughh the value looking for chracters we can't accept
				for (int i = 0; i < value.length(); i++)
				{
					ch = value.charAt(i);

					// A letter ends numeric detection unless it is the single exponent letter
					// after at least one digit, as in "1E10".
					if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
					{
						// We found a character, which means its a string.  Unless its supposed to be a boolean and it needs to be a string of length 1 or "true" or "false"
						if (booleanCandidate)
						{
							// Any single t/T/f/F stays a boolean candidate, and so do "true" and
							// "false" in any case.
							if (ch == 't' || ch == 'T' || ch == 'f' || ch == 'F')
							{
								if (value.length() > 1)
								{
									if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
									{
										booleanCandidate = false;
									}
								}
							}
							else
							{
								booleanCandidate = false;
							}
						}

						if (hasDigitBeforeExponent && (ch == 'E' || ch == 'e') && !hasExponent)
						{
							hasExponent = true;
							// An exponent is treated like a decimal point, so a later decimal
							// separator makes "1E5.0" neither double nor currency.
							hasDotInNumber = true;
							this.integerCandidate = false;
							this.longCandidate = false;
						}
						else
						{
							// At the end we'll categorize it as a string
							this.integerCandidate = false;
							this.longCandidate = false;
							this.doubleCandidate = false;
							this.currencyCandidate = false;
							break;
						}
					}
					else
					{
						// We found a non-letter, we can exclude the boolean.
						this.booleanCandidate = false;


						if (this.currencyCandidate || this.integerCandidate || this.longCandidate || this.doubleCandidate)
						{
							if ((ch >= '0' && ch <= '9'))
							{
								// We have a numeric, that can happen and we should just keep going anyways
								if (!hasDigitBeforeExponent && !hasExponent)
								{
									hasDigitBeforeExponent = true;
								}
								else if (hasExponent && !hasDigitAfterExponent)
								{
									hasDigitAfterExponent = true;
								}
							}
							else if (ch == this.decimalSeparator)
							{
								// valid decimal, so it cannot be an int/long
								this.integerCandidate = false;
								this.longCandidate = false;

								// it's a double or currency
								if (hasDotInNumber)
								{
									// has more than one decimal separator
									this.currencyCandidate = false;
									this.doubleCandidate = false;
								}
								else
								{
									hasDotInNumber = true;
								}
							}
							else if (Character.getType(ch) == Character.CURRENCY_SYMBOL)
							{
								// Found a currency symbol, so it cannot be an int/long/double
								this.integerCandidate = false;
								this.longCandidate = false;
								this.doubleCandidate = false;

								if (hasCurrencySymbol)
								{
									// Multiple currency symbols, we can only be a string
									this.currencyCandidate = false;
								}
								else
								{
									hasCurrencySymbol = true;
								}
							}
							else if ((ch == this.minusSign || ch == this.plusSign) && hasExponent && !hasSignAfterExponent && !hasDigitAfterExponent)
							{
								hasSignAfterExponent = true;
							}
							else if (ch == this.minusSign && i == 0)
							{
								// a leading minus sign is allowed
							}
							else
							{
								this.integerCandidate = false;
								this.longCandidate = false;

								if (ch != this.groupingSeparator)
								{
									this.doubleCandidate = false;

									// A percent sign keeps currency only as the last character
									// after at least one other, e.g. "50%".
									if (ch == this.percentSign  && i > 0 && i == value.length() - 1)
									{
										// its okay as the last character
									}
									else
									{
										this.currencyCandidate = false;
									}
								}
							}

							// Because i > 11 is tested first, the long and double branches below
							// can never be reached.
							if (i > 11)
							{
								// maximum size of an integer in MaxValue is 11 characters (ex. -2,000,000,000) 
								this.integerCandidate = false;
							}
							else if (i > 20)
							{
								// maximum size of a long in MaxValue is 19 characters (ex. -9,000,000,000,000,000,000) 
								this.longCandidate = false;
							}
							else if (i > 309)
							{
								// too long for a double
								this.doubleCandidate = false;
							}
						}
					}
				}
			}

			// now check on the exponent to see if it's correct
			if ((this.integerCandidate || this.longCandidate || this.doubleCandidate || this.currencyCandidate) && (!hasDigitBeforeExponent || (hasExponent && !hasDigitAfterExponent)))
			{
				// A number needs a digit, and after an exponent a digit too. If not set all candidates to false
				this.integerCandidate = false;
				this.longCandidate = false;
				this.doubleCandidate = false;
				this.currencyCandidate = false;
			}

			if (integerCandidate)
			{
				// If we've come down to a number, get more exact
				int maxLength = 10;

				// The exact parse runs only at the maximum length: 10 digits, or 11 with a leading
				// minus; shorter values are assumed to fit.
				if (value.charAt(0) == minusSign)
				{
					maxLength = 11;
				}

				if (value.length() == maxLength)
				{
					try
					{
						// "2147483648" has 10 characters but overflows int, so it falls through to
						// long.
						Integer.parseInt(value);
						this.integerCandidate = true;
					}
					catch (Exception e)
					{
						this.integerCandidate = false;
					}
				}
				else if (value.length() > maxLength)
				{
					this.integerCandidate = false;
				}
			}

			if (!this.integerCandidate)
			{
				if (this.longCandidate)
				{
					// If we've come down to a big number, get more exact
					int maxLength = 19;

					if (value.charAt(0) == minusSign)
					{
						maxLength = 20;
					}

					if (value.length() == maxLength)
					{
						try
						{
							Long.parseLong(value);
							this.longCandidate = true;
						}
						catch (Exception e)
						{
							this.longCandidate = false;
						}
					}
					else if (value.length() > maxLength)
					{
						this.longCandidate = false;
					}
				}

				if (!this.longCandidate)
				{
					if (this.doubleCandidate)
					{
						// Only very long values need an exact check
						int maxLength = 308;

						if (value.charAt(0) == minusSign)
						{
							maxLength = 309;
						}

						// Doubles shorter than 308 characters (309 with a leading minus) are
						// accepted without parsing.
						if (value.length() >= maxLength)
						{
							try
							{
								Double.parseDouble(value);
								this.doubleCandidate = true;
							}
							catch (Exception e)
							{
								this.doubleCandidate = false;
							}
						}
					}
					else if (this.booleanCandidate || this.currencyCandidate)
					{
						// Boolean or currency candidates rule out dates without parsing.
						this.dateCandidate = false;
						this.datetimeCandidate = false;
					}
					else if (this.dateCandidate || this.datetimeCandidate)
					{
						this.checkDateFormats(value, StringUtil.isNullOrEmpty(this.dateFormat) ? this.formats : new String[]{this.dateFormat});
					}
				}
			}
		}

		return this.getDataType();
	}

	private void checkDateFormats(String value, String[] formats)
	{
		// The parser is shared across all instances, so every parse holds its lock.
		synchronized (sharedParser)
		{
			if (formats.length > 0)
			{
				for (String format : formats)
				{
					try
					{
						Context3 newDate = sharedParser.parse(value, format);

						// A parsed value with any non-zero time part can only be a datetime; a
						// midnight value stays both, and date wins in getDataType.
						if (newDate.getHour() != 0 || newDate.getMinute() != 0 || newDate.getSecond() != 0)
						{
							// It has a time part, so it is not a plain date
							this.dateCandidate = false;
						}

						return;
					}
					catch (Exception e)
					{
						// try the next format
					}
				}

				// If no format matched, we can't be a date
				this.dateCandidate = false;
				this.datetimeCandidate = false;
			}
			else
			{
				// without formats, only values containing a date separator are parsed
				boolean hasSeparator = false;

				for (int i = 0; hasSeparator == false && i < this.dateSeparators.length; i++)
				{
					char separator = this.dateSeparators[i];

					// A separator at index 0 does not count, so "-5" alone is never parsed as a
					// date.
					if (value.indexOf(separator) > 0)
					{
						hasSeparator = true;
					}
				}

				if (hasSeparator)
				{
					try
					{
						Context3 newDate = sharedParser.parse(value);

						if (newDate.getHour() != 0 || newDate.getMinute() != 0 || newDate.getSecond() != 0)
						{
							// It has a time part, so it is not a plain date
							this.dateCandidate = false;
						}

						return;
					}
					catch (FunctionException e)
					{
						// not a date
					}
				}

				this.dateCandidate = false;
				this.datetimeCandidate = false;
			}
		}
	}

	/**
	 Returns the best data type.
	 */
	public String getDataType()
	{
		String result;

		if (this.unknownType)
		{
			result = "unknown";
		}
		else if (this.integerCandidate)
		{
			result = "integer";
		}
		else if (this.longCandidate)
		{
			result = "long";
		}
		else if (this.doubleCandidate)
		{
			result = "double";
		}
		else if (this.currencyCandidate)
		{
			result = "currency";
		}
		else if (this.booleanCandidate)
		{
			result = "boolean";
		}
		else if (this.dateCandidate)
		{
			result = "date";
		}
		else if (this.datetimeCandidate)
		{
			result = "datetime";
		}
		else
		{
			result = "string";
		}

		return result;
	}

	/**
	 Sets the detector to a specific data type.  All other values have this removed.
	 */
	public void setDataType(String value)
	{
		this.unknownType = false;
		this.currencyCandidate = false;
		this.integerCandidate = false;
		this.longCandidate = false;
		this.doubleCandidate = false;
		this.dateCandidate = false;
		this.datetimeCandidate = false;
		this.booleanCandidate = false;

		// Throws if value is null; any unrecognised name leaves every flag false and the type as
		// "unknown".
		value = value.toLowerCase();

		if (!value.equals("string"))
		{
			if (value.equals("integer"))
			{
				this.integerCandidate = true;
			}
			else if (value.equals("long"))
			{
				this.longCandidate = true;
			}
			else if (value.equals("double"))
			{
				this.doubleCandidate = true;
			}
			else if (value.equals("date"))
			{
				this.dateCandidate = true;
			}
			else if (value.equals("datetime"))
			{
				this.datetimeCandidate = true;
			}
			else if (value.equals("boolean"))
			{
				this.booleanCandidate = true;
			}
			else if (value.equals("currency"))
			{
				this.currencyCandidate = true;
			}
			else
			{
				this.unknownType = true;
			}
		}
	}

	public boolean containsChar(char c, char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == c)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the hashCode of the current object
	 *
	 * @return The hashCode value of the current object
	 */
	@Override
	public int hashCode()
	{
		// Equality compares values but the hash is identity-based, so equal detectors usually hash
		// differently.
		return super.hashCode();
	}

	/**
	 * Returns if the current object is equal to another
	 *
	 * @param obj The other object to compare to
	 * @return true if the values are equal; otherwise, false
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Throws ClassCastException for a non-detector, and NullPointerException when this
		// object's value or the argument is null.
		DataTypeDetector other = (DataTypeDetector)obj;

		if (!other.getValue().equals(this.value))
		{
			return false;
		}

		return true;
	}

	/**
	 Returns the value of the detector.
	 */
	public String getValue()
	{
		return this.value;
	}
}
