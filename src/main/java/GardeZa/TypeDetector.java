/*
 * Guesses the type of a text value by elimination: the constructor flags name the candidate types,
 * and detect scans the characters and clears every candidate a character rules out. It then
 * range-checks integer, long and double lengths by parsing, and only tries date patterns, through
 * a CalendarDate shared by all instances, when no numeric, currency or boolean candidate is left.
 * getType reports the first surviving flag in a fixed precedence, and setType overrides the flags
 * directly. Flags are only cleared during detection, so one instance fed several values ends with
 * the types all of them allow.
 */
package GardeZa;

import java.text.DecimalFormat;

public class TypeDetector
{
   /**
    * Shared by every instance and thread; matchPatterns locks on it before parsing.
    */
   private static CalendarDate scanner = new CalendarDate();
   /**
    * Each flag marks a type still possible for the text; detect only ever clears them.
    */
   private boolean isBoolean = false, isCurrency = false, isDate = false;
   private boolean isDateTime = false, isDouble = false, isInteger = false;
   /**
    * unknownType stays true until detect sees non-empty text or setType names a known type, so a
    * fresh detector reports "unknown".
    */
   private boolean isLong = false, unknownType = true, hasDateType = false;
   private String text;
   private char minusSign = '-', plusSign = '+';
   /**
    * With no format or patterns, a value only goes to parseAny when one of these appears after its
    * first character.
    */
   private char[] dateSeparators = new char[] { '/', '-', ':', ' ' };
   /**
    * Empty means the patterns array is used; otherwise this single format replaces it.
    */
   private String format = "";
   /**
    * Set from the default locale in the constructor, so "1,5" is a double candidate only where ','
    * is the decimal separator.
    */
   private char decimalSeparator, groupingSeparator, percentSign = '%';
   private String[] patterns = new String[0];

   public TypeDetector(String text)
   {
      // Allows every type as a candidate.
      this(text, true, true, true, true, true, true, true);
   }

   public TypeDetector(String text, boolean isBoolean, boolean isCurrency,
      boolean isDate, boolean isDateTime, boolean isDouble, boolean isInteger,
      boolean isLong)
   {
      this.text = text;
      this.isBoolean = isBoolean;
      this.isCurrency = isCurrency;
      this.isDate = isDate;
      this.isDateTime = isDateTime;
      this.isDouble = isDouble;
      this.isInteger = isInteger;
      this.isLong = isLong;

      if (isDate || isDateTime)
      {
          hasDateType = true;
      }

      // Uses the default locale's number symbols; the cast throws if that locale's instance is not
      // a DecimalFormat.
      DecimalFormat formatter = (DecimalFormat)DecimalFormat.getInstance();

      decimalSeparator =
         formatter.getDecimalFormatSymbols().getDecimalSeparator();
      groupingSeparator =
         formatter.getDecimalFormatSymbols().getGroupingSeparator();
   }

   public void setFormat(String format)
   {
      // An empty format is stored as "", which makes detect fall back to the patterns array.
      if (StringUtil.isEmpty(format))
      {
         this.format = "";
      }
      else
      {
         this.format = format;
      }
   }

   public void setPatterns(String[] patterns)
   {
      // The array is kept, not copied; it must not be null when no format is set, because
      // matchPatterns reads its length.
      this.patterns = patterns;
   }

   public String parseWithFormat(String text, String format)
   {
      // The format stays set for every later detect call on this instance.
      setFormat(format);

      return detect(text);
   }

   /**
    * Works on the text argument, not the constructor text; empty text changes no flag and just
    * returns the current type.
    */
   public String detect(String text)
   {
      if (StringUtil.isEmpty(text) == false)
      {
         unknownType = false;

         boolean hasCurrencySymbol = false;
         boolean hasSeparator = false;
         boolean hasDigit = false;
         boolean hasExp = false;
         // digits seen after the exponent marker
         boolean hasExpNum = false;
         boolean hasSign = false;

         if (isInteger || isLong || isDouble || isBoolean || isCurrency)
         {
            // Each character can only clear candidates; a letter ends the scan, except one
            // exponent marker after a digit.
            for (int i = 0; i < text.length(); i++)
            {
               char c = text.charAt(i);

               if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
               {
                  if (isBoolean)
                  {
                     // A lone t or f counts as boolean; longer text must be true or false ignoring
                     // case, so "tx" is not boolean.
                     if (c == 't' || c == 'T' || c == 'f' || c == 'F')
                     {
                        if (text.length() > 1
                           && !(text.equalsIgnoreCase("true") || text
                              .equalsIgnoreCase("false")))
                        {
                           isBoolean = false;
                        }
                     }
                     else
                     {
                        isBoolean = false;
                     }
                  }

                  if (hasDigit)
                  {
                     // An e after a digit starts an exponent: int and long are ruled out, and
                     // marking a separator makes a later decimal separator disqualify double and
                     // currency, as in "1e5.0".
                     if ((c == 'E' || c == 'e') && !hasExp)
                     {
                        hasExp = true;
                        hasSeparator = true;
                        isInteger = false;
                        isLong = false;

                        continue;
                     }
                  }

                  // Any other letter, or a second e, rules out every numeric type and ends the
                  // scan; the boolean check above already looked at the whole text.
                  isInteger = false;
                  isLong = false;
                  isDouble = false;
                  isCurrency = false;

                  break;
               }
               else
               {
                  // Any non-letter, digits included, rules out boolean.
                  isBoolean = false;
               }

               if (isCurrency || isInteger || isLong || isDouble)
               {
                  if (c >= '0' && c <= '9')
                  {
                     // Only the first digit before the exponent and the first after it matter:
                     // they prove a mantissa and exponent digits exist.
                     if (!hasDigit && !hasExp)
                     {
                        hasDigit = true;
                     }
                     else if (hasExp && !hasExpNum)
                     {
                        hasExpNum = true;
                     }
                  }
                  else if (c == decimalSeparator)
                  {
                     isInteger = false;
                     isLong = false;

                     // A second decimal separator, or one after an exponent, leaves no numeric
                     // type.
                     if (hasSeparator)
                     {
                        isCurrency = false;
                        isDouble = false;
                     }
                     else
                     {
                        hasSeparator = true;
                     }
                  }
                  else if ((Character.getType(c) == Character.CURRENCY_SYMBOL))
                  {
                     isInteger = false;
                     isLong = false;
                     isDouble = false;

                     // One currency symbol rules out plain numbers; a second rules out currency
                     // too.
                     if (hasCurrencySymbol)
                     {
                        isCurrency = false;
                     }
                     else
                     {
                        hasCurrencySymbol = true;
                     }
                  }
                  else if ((c == minusSign || c == plusSign) &&
                     (hasExp && !hasSign && !hasExpNum))
                  {
                     hasSign = true;
                  }
                  else if (c == minusSign && i <= 0)
                  {
                     /* do nothing */
                  }
                  else
                  {
                     isInteger = false;
                     isLong = false;

                     // A grouping separator keeps double and currency, so "1,000" with ','
                     // grouping is a double; a percent sign keeps currency only as the last but
                     // not first character, as in "5%".
                     if (c != groupingSeparator)
                     {
                        isDouble = false;

                        if (c == percentSign && (i != 0 &&
                           i == text.length() - 1))
                        {
                           /* do nothing */
                        }
                        else
                        {
                           isCurrency = false;
                        }
                     }/* else ok */
                  }

                  // From the thirteenth character on, integer is ruled out; the exact range check
                  // comes after the scan.
                  if (i > 11)
                  {
                     isInteger = false;
                  }
                  else if (i > 20)
                  {
                     isLong = false;
                  }
                  else if (i > 309)
                  {
                     isDouble = false;
                  }
               }
            }
         }

         // if we have numbers and an exponent, we must have numbers after
         // exp or it's not a number
         if (isInteger || isLong || isDouble || isCurrency)
         {
            // "1e" has no exponent digits, so it is not a number; nor is a value with no digit.
            if (!hasDigit || (hasExp && !hasExpNum))
            {
               isInteger = false;
               isLong = false;
               isDouble = false;
               isCurrency = false;
            }
         }

         // Shorter values always fit an int; one of exactly ten digits (eleven with a minus) is
         // parsed, so "2147483648" fails and falls through to long.
         if (isInteger)
         {
            int maxLength = 10;

            if (text.charAt(0) == minusSign)
            {
               maxLength = 11;
            }

            if (text.length() == maxLength)
            {
               try
               {
                  Integer.parseInt(text);

                  isInteger = true;
               }
               catch (Exception e)
               {
                  isInteger = false;
               }
            }
            else if (text.length() > maxLength)
            {
               isInteger = false;
            }
         }

         if (!isInteger)
         {
            // Same rule for long with nineteen digits, twenty with a minus, so
            // "9223372036854775808" is not a long.
            if (isLong)
            {
               int maxLength = 19;

               if (text.charAt(0) == minusSign)
               {
                  maxLength = 20;
               }

               if (text.length() == maxLength)
               {
                  try
                  {
                     Long.parseLong(text);

                     isLong = true;
                  }
                  catch (Exception e)
                  {
                     isLong = false;
                  }
               }
               else if (text.length() > maxLength)
               {
                  isLong = false;
               }
            }

            if (!isLong)
            {
               // Values shorter than 308 characters (309 with a minus) stay double without
               // parsing; longer ones must pass Double.parseDouble.
               if (isDouble)
               {
                  int maxLength = 308;

                  if (text.charAt(0) == minusSign)
                  {
                     maxLength = 309;
                  }

                  if (text.length() >= maxLength)
                  {
                     try
                     {
                        Double.parseDouble(text);

                        isDouble = true;
                     }
                     catch (Exception e)
                     {
                        isDouble = false;
                     }
                  }
               }
               else if (isBoolean || isCurrency)
               {
                  // Boolean or currency text is never tried as a date.
                  isDate = false;
                  isDateTime = false;
               }
               else if (isDate || isDateTime)
               {
                  matchPatterns(text, StringUtil.isEmpty(format) ? patterns : new String[]{format});
               }
            }
         }
      }

      return getType();
   }

   /**
    * Keeps isDate only for a match whose time of day is zero, keeps isDateTime for any match, and
    * clears both when nothing matches.
    */
   private void matchPatterns(String text, String[] patterns)
   {
      // the scanner is shared by all instances
      synchronized (scanner)
      {
         // Patterns are tried in order; the first that parses without throwing decides, and
         // failures are skipped.
         if (patterns.length > 0)
         {
            for (String pattern : patterns)
            {
               try
               {
                  CalendarDate date = scanner.parsePatternDefault(text, pattern);

                  // A nonzero time means only datetime fits.
                  if (date.getHour() != 0 || date.getMinute() != 0 ||
                     date.getSecond() != 0)
                  {
                     isDate = false;
                  }

                  return;
               }
               catch (Exception e)
               {
                  /* continue */
               }
            }
         }
         else
         {
            try
            {
               CalendarDate date = null;
               boolean hasMatch = false;

               // The separator must come after the first character, so "/5" never reaches
               // parseAny.
               for (int i = 0; !hasMatch && i < dateSeparators.length; i++)
               {
                  if (text.indexOf(dateSeparators[i]) > 0)
                  {
                     hasMatch = true;
                  }
               }

               if (hasMatch)
               {
                  date = scanner.parseAny(text);

                  if (date.getHour() != 0 || date.getMinute() != 0 ||
                     date.getSecond() != 0)
                  {
                     isDate = false;
                  }

                  return;
               }
            }
            catch (ApiException2 ignore) { }
         }
      }

      isDate = false;
      isDateTime = false;
   }

   /**
    * Reports the first surviving candidate in this order, so "5", which keeps integer, long,
    * double and currency, is "integer", and a match with no time, keeping date and datetime, is
    * "date".
    */
   public String getType()
   {
      if (unknownType)
      {
         return "unknown";
      }

      if (isInteger)
      {
         return "integer";
      }

      if (isLong)
      {
         return "long";
      }

      if (isDouble)
      {
         return "double";
      }

      if (isCurrency)
      {
         return "currency";
      }

      if (isBoolean)
      {
         return "boolean";
      }

      if (isDate)
      {
         return "date";
      }

      if (isDateTime)
      {
         return "datetime";
      }

      // Reached when detection cleared every candidate, or setType was given "string".
      return "string";
   }

   /**
    * Replaces detection: a known name, in any case, sets exactly one flag, an unrecognised name
    * gives "unknown", and a null name throws.
    */
   public void setType(String type)
   {
      unknownType = false;

      isCurrency = false;
      isInteger = false;
      isLong = false;
      isDouble = false;
      isDate = false;
      isDateTime = false;
      isBoolean = false;

      type = type.toLowerCase();

      if (type.equals("string"))
      {
         /* leave default set */
      }
      else if (type.equals("integer"))
      {
         isInteger = true;
      }
      else if (type.equals("long"))
      {
         isLong = true;
      }
      else if (type.equals("double"))
      {
         isDouble = true;
      }
      else if (type.equals("date"))
      {
         isDate = true;
      }
      else if (type.equals("datetime"))
      {
         isDateTime = true;
      }
      else if (type.equals("boolean"))
      {
         isBoolean = true;
      }
      else if (type.equals("currency"))
      {
         isCurrency = true;
      }
      else
      {
         unknownType = true;
      }
   }

   /**
    * Linear search of cs for c; an empty array gives false.
    */
   public boolean contains(char c, char[] cs)
   {
      for (int i = 0; i < cs.length; i++)
      {
         if (cs[i] == c)
         {
            return true;
         }
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      return super.hashCode();
   }

   /**
    * Compares only the constructor text, not the flags; the argument must be a non-null
    * TypeDetector with non-null text, or the cast or call throws.
    */
   @Override
   public boolean equals(Object object)
   {
      TypeDetector detector = (TypeDetector)object;

      if (detector.getText().equals(text))
      {
         return true;
      }

      return false;
   }

   /**
    * Returns the constructor text, not the last value passed to detect.
    */
   public String getText()
   {
      return text;
   }
}
