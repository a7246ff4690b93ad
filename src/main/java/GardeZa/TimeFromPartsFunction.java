package GardeZa;

/**
 * TimeFromPartsFunction implements SQL function TIMEFROMPARTS. This function returns the time
 * value constructed from supplied arguments, as specified bellow:
 * hour ( number ) – number between 0 and 23 that represents an hour
 * minute ( number ) – number between 0 and 59 that represents a minute
 * seconds ( number ) – number between 0 and 59 that represents a second
 * fractions ( number ) – number that represents the fractional part of a second
 * precision ( number ) - number between 0 and 7, represents the precision
 * Syntax: TIMEFROMPARTS ( hour, minute, seconds, fractions, precision )
 * Return Type: value of time with precision specified in function call
 * Examples:
 * –SELECT TIMEFROMPARTS (13, 52, 25, 834, 3) returns value '13:52:25.834'
 */

public class TimeFromPartsFunction extends FunctionBase {
  public TimeFromPartsFunction() {
    // The last two arguments set exactly five parameters.
    super("TIMEFROMPARTS", 12, 5, 5);
  }

  @Override
  public Object evaluate(Object[] params) throws Exception {
    checkParams(params);

    //process Hour
    int hour = 0;
    try {
      // Non-numeric input throws, which is reported as a per-argument error. The 0 default applies
      // to missing values.
      hour = Convert.toInt(params[0], 0);
    }
    catch (Exception e) {
      throw ErrorMessages.create("Function", ErrorMessages.get("Hour is not a valid value."), new Object[0]);
    }

    //process Minutes
    int minutes = 0;
    try {
      minutes = Convert.toInt(params[1], 0);
    }
    catch (Exception e) {
      throw ErrorMessages.create("Function", ErrorMessages.get("Minutes is not a valid value."), new Object[0]);
    }

    //process Seconds
    int seconds = 0;
    try {
      seconds = Convert.toInt(params[2], 0);
    }
    catch (Exception e) {
      throw ErrorMessages.create("Function", ErrorMessages.get("Seconds is not a valid value."), new Object[0]);
    }

    //process Fractions
    int fraction = 0;
    try {
      fraction = Convert.toInt(params[3], 0);      
    }
    catch (Exception e) {
      throw ErrorMessages.create("Function", ErrorMessages.get("Fraction is not valid."), new Object[0]);
    }


    //process Precision
    int precision = 0;
    try {
      precision = Convert.toInt(params[4], 0);     
    }
    catch (Exception e) {
      throw ErrorMessages.create("Function", ErrorMessages.get("Precision parameter is not valid."), new Object[0]);
    }

    // Fractions are not range checked, and a negative fraction keeps its '-' sign in the output
    // text.
    if (hour < 0 || hour > 23)
      throw ErrorMessages.create("Function", ErrorMessages.get("Value of hour does not fall into the valid range."), new Object[0]);
    else if (minutes < 0 || minutes > 59)
      throw ErrorMessages.create("Function", ErrorMessages.get("Value of minute does not fall into the valid range."), new Object[0]);
    else if (seconds < 0 || seconds > 59)
      throw ErrorMessages.create("Function", ErrorMessages.get("Value of seconds does not fall into the valid range."), new Object[0]);
    else if (precision < 0 || precision > 7)
      throw ErrorMessages.create("Function", ErrorMessages.get("Value of precision does not fall into the valid range."), new Object[0]);


    // Fields are not zero padded, so (9, 5, 3, 0, 0) returns "9:5:3".
    String time = hour + ":" + minutes + ":" + seconds;

    String fr = "" + fraction;

    // Fraction digits are right-padded or truncated to the precision: 834 with precision 5 gives
    // "83400", and with precision 2 gives "83".
    if (precision > fr.length()) {
      int needed = precision - fr.length();
      while(needed > 0) {fr = fr + "0"; needed--; }
    }
    else {
      // Precision 0 drops the fractional part and the dot.
      if (precision <= 0) fr = "";
      else fr = fr.substring(0, precision);
    }

    if (fr.length() > 0) time = time + "." + fr;

    return time;
  }
}
