package LanneTro;

import java.util.Vector;

/**
 * JSON_MAX function.
 */
public class JsonMax extends FunctionBase implements FunctionDescriptor {
  /**
   * When overridden in a class, this method evaluates the expression based on the arguments supplied.
   *
   * @param args The arguments required to complete the function.
   * @return The result of the function.
   * @throws FunctionException The function could not be completed for some reason.
   */
  @Override
  public String evaluate(String[] args) throws FunctionException {
    if( args.length < 1 )
      throw ErrorFactory4.create("JSON_MAX", "You must set at least one parameter.", new Object[0]);
    // A null JSON argument returns null before any values are selected.
    if( args[0] == null )
      return null;
    Vector values = ArgumentUtils.selectValues(args);
    // The result is 0 when no non-empty value is found, not null.
    double max = 0;
    boolean found = false;
    for(Object v: values)
      if( !FunctionUtil.isEmpty((String)v)) {
      try {
      double i = FunctionUtil.toDouble((String)v , 0.0);
      if( !found || i > max)
        max = i;
      found = true;
    }catch( Exception e) {
      throw new WrappedException2("The value " + v + " is not a numeric.");
    }
    }
    return FunctionUtil.formatNumber(max);
  }

  /**
   * When overridden in a class, this method returns a string containing the provider specific metadata for the function.
   *
   * @return An RSB formatted string containing the meta data.
   */
  @Override
  public String describe() {
    return "<rsb:info title='JSON_MAX(json, jsonpath)' desc='Get the maximum value in json according to the JSONPath expression. Return value is numeric or null.'>"
           +
           "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />" +
           "<input name='json' desc='The JSON document to compute.' required='true'/>" +
           "<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>" +
           "<output desc='Get the maximum value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/>" +
           "</rsb:info>";
  }

}
