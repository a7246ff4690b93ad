/*
 * Builds a time string from five integer arguments: hour, minute, second, a fraction and its
 * precision. Each argument is parsed and range-checked, with its own error message. The fraction
 * is then padded with zeros or truncated to the precision before being appended.
 */
package LanneTro;

public class TimeFromPartsFunction extends FunctionBase implements Function4 {

  public TimeFromPartsFunction() {
  }

  @Override
  public String describe() {
    return "<rsb:info title='TIMEFROMPARTS(integer_hour, integer_minute, integer_seconds, integer_fractions, integer_precision)' desc='Returns the time value for the specified time and with the specified precision.'>"+
           "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"+
           "<input name='hour' desc='The integer expression specifying the hour.' req='true'/>"+
           "<input name='minute' desc='The integer expression specifying the minute.' req='true'/>"+
           "<input name='seconds' desc='The integer expression specifying the seconds.' req='true'/>"+
           "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req='true'/>"+
           "<input name='precision ' desc='The integer expression specifying the precision of the fraction.' req='true'/>"+
           "<output desc='The datetime value for the specified time and with the specified precision.' xs:type='datetime'/></rsb:info>";
  }


  @Override
  public String evaluate(String[] arg) throws FunctionException {

    String result = "";
    int hour, minutes, seconds, fractions, precision;

    // Exactly five arguments are required; any other count fails before parsing.
    if (arg.length != 5)
       throw ErrorFactory4.createError(FunctionUtil.nameOf(this), "You must set five parameters.", new Object[0]);

    // Each field is parsed separately, so the error names the first argument that is not an
    // integer.
    try { hour = Integer.parseInt(arg[0]); }  catch (Exception ex) { throw ErrorFactory4.createError(FunctionUtil.nameOf(this),  "Hour is not a valid value.", new Object[0]); }
    try { minutes = Integer.parseInt(arg[1]); }  catch (Exception ex) { throw ErrorFactory4.createError(FunctionUtil.nameOf(this),  "Minutes is not a valid value.", new Object[0]); }
    try { seconds = Integer.parseInt(arg[2]); }  catch (Exception ex) { throw ErrorFactory4.createError(FunctionUtil.nameOf(this),  "Seconds is not a valid value.", new Object[0]); }
    try { fractions = Integer.parseInt(arg[3]); }  catch (Exception ex) { throw ErrorFactory4.createError(FunctionUtil.nameOf(this),  "Fraction is not valid.", new Object[0]); }
    try { precision = Integer.parseInt(arg[4]); }  catch (Exception ex) { throw ErrorFactory4.createError(FunctionUtil.nameOf(this),  "Precision parameter is not valid.", new Object[0]); }

    if(hour<0 || hour>23){
      throw new FunctionException(FunctionUtil.nameOf(this),"Value of hour does not fall into the valid range.");
    }

    if(minutes<0 || minutes>59){
      throw new FunctionException(FunctionUtil.nameOf(this),"Value of minute does not fall into the valid range.");
    }

    if(seconds<0 || seconds>59){
      throw new FunctionException(FunctionUtil.nameOf(this),"Value of seconds does not fall into the valid range.");
    }

    // Precision is limited to 0 through 7 digits.
    if(precision<0 || precision>7){
      throw new FunctionException(FunctionUtil.nameOf(this),"Value of precision does not fall into the valid range.");
    }

    // Parts are not zero-padded, e.g. 9, 5 and 3 give "9:5:3".
    result = hour + ":" + minutes +":" + seconds;

    String fractionString = "" + fractions;
    // A short fraction is padded on the right: fractions 5 with precision 3 gives "500", so the
    // result is "9:5:3.500".
    if(precision>fractionString.length()){
      int n = precision - fractionString.length();
      while(n>0){
        fractionString = fractionString + "0";
        n--;
      }
    }else if(precision<=0){
      fractionString = "";
    }else{
      // A long fraction keeps its leading digits: 12345 with precision 2 gives "12".
      fractionString = fractionString.substring(0,precision);
    }

    // A fraction is appended only when there are digits left, so precision 0 leaves "h:m:s".
    if(fractionString.length()>0){
      result = result + "." + fractionString;
    }
    
    return result;
  }

}
