package LanneTro;

import java.util.Iterator;
import java.util.Vector;

public class JsonMinFunction extends FunctionBase implements FunctionDescriptor{

	@Override
	public String describe()
	{
		return "<rsb:info title=\'JSON_MIN(json, jsonpath)\' desc=\'Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.\'>"
			+ "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"
			+ "<input name=\'json\' desc=\'The JSON document to compute.\' required=\'true\'/>"
			+ "<input name=\'jsonpath\' desc=\'The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.\'/>"
			+ "<output desc=\'Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.\' xsi:type=\'string\'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] args) throws FunctionException 
	{
		double minValue = Double.MAX_VALUE;
		boolean found = false;
		
		if(args.length < 1) {
			throw ErrorFactory2.createError(  "JSON_MIN","You must set at least one parameter.");
		}
		
		if(args[0] == null) return null;
		
		Vector nodes = ArgumentUtils.toVector(args);
		
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			String val = (String)iter.next();
			
			if (StringUtil.isBlank(val)) {
				continue;
			}
		
			try{
				double numValue = StringUtil.parseDoubleOr(val,0);
				if (numValue < minValue) {
					minValue = numValue;
				}
				found = true;
			}catch(Exception patternFormatExp){
				throw new WrappedException2("The value " + val + " is not a numeric.");
			}
		}

		if (!found) return null;
		return StringUtil.formatDouble(minValue);
	}

}
