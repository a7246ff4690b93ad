package GardeZa;

import java.util.Iterator;
import java.util.Vector;

public class JsonMinFunction
implements Formatter2
{
  @Override
  public String getDescription()
  {
    return "<rsb:info title='JSON_MIN(json, jsonpath)' " +
      "desc='Get the minimum value in json according to the " +
      "JSONPath expression. Return value is numeric or null.'>"+
      "<ns prefix=SqlString" +
      "         name=http://www.vendor.example/formatters/string />" +

      "<input name='json' desc='The JSON document to compute.'" +
      " required='true'/>" +

      "<input name='jsonpath' desc='The JSONPath used to select " +
      "the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>" +

      "<output desc='Get the minimum value in json according to " +
      "the JSONPath expression. Return value is numeric or null.' xsi:type='string'/>"+
      "</rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2
  {
    if (args.length < 1) {
      throw ErrorFactory.create(
          "JSON_MIN", "You must set at least one parameter.", new Object[0]);
    }

    // empty json value
    if (args[0]==null) return null;

    // A null document returns null before any selection; otherwise all the arguments, path
    // included, are passed on unchanged.
    Vector items =
      JsonSumFunction.selectJsonValues(args);

    // The found flag, not the starting value, decides the null result, so items "3", "" and "-1.5"
    // skip the empty one and give -1.5.
    double min = Double.MAX_VALUE;
    boolean found = false;

    Iterator it = items.iterator();
    while(it.hasNext())
    {
      String item = (String)it.next();
      if (StringUtil.isEmpty(item))
        continue;

      try {
        // Any exception while parsing is rethrown as XmlWriterException naming the offending item.
        double d = StringUtil.parseDouble(item, 0.0);
        if (d<min) min = d;
        found = true;
      } catch( Exception e ) {
        throw new XmlWriterException(
            "The value " + item + " is not a numeric." );
      }
    }

    if (!found) return null;
    return StringUtil.formatDouble(min);
  }
}
