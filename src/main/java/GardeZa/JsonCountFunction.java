/*
 * Implements a JSON_COUNT formatter. It selects values from the JSON argument through
 * JsonSumFunction.selectJsonValues and returns how many of them are non-null, as a string.
 */
package GardeZa;

import java.util.Vector;

public class JsonCountFunction extends FunctionBase2 implements Formatter2 {
  
  public JsonCountFunction(){    
  }
  
  public String getDescription(){
    
    return "<rsb:info title='JSON_COUNT(json, jsonpath)' desc='Returns the number of occurrences in json according to the JSONPath expression. Return value is numeric or null.'>" +
      "<ns prefix=SqlString         name=http://www.formatters.example/formatters/string />" +             
      "<input name='json' desc='The JSON document to compute.' required='true'/>" + 
      "<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>" + 
      "<output desc='Returns the number of occurrences in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/></rsb:info>";
  }

  public String evaluate(String[] args)
    throws ApiException2
  {
    if (args.length < 1){ //jsonpath can be empty. 
      throw ErrorFactory.create("JSON_COUNT", "You must set at least one parameter.", new Object[0]);
    }
    
    // A null document yields null rather than a count.
    if (args[0] == null){
      return null;
    }
      
    Vector lArray = JsonSumFunction.selectJsonValues(args);
    
    int lKount = 0;
    
    // Null entries are skipped, so a selection of [1, null, 3] counts 2 and an empty selection
    // counts 0.
    for (Object lObj : lArray){
      if (lObj != null){
        lKount++;
      }
    }
    
    String lResult = StringUtil.valueOf(lKount);
    
    return lResult;
  }
}
