package GardeZa;

/**
 * An implementation of the CONTAINS scalar function, as ContainsFunction does it for the SQL
 * engine: 1 when the text holds the search string (case-sensitive), else 0.
 */
public class ContainsFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='CONTAINS ( string_expression , search_string )' desc='Returns 1 if the string contains the search string, else 0.'><input name='string_expression' req=true /><input name='search_string' req=true /><output desc='1 or 0.' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 2) {
      throw ErrorFactory.create("CONTAINS", "You must set two parameters.");
    }

    if (args[0] == null) {
      return "0";
    }
    if (args[1] == null) {
      throw ErrorFactory.create("CONTAINS", "The parameter is not a valid value.");
    }
    return args[0].indexOf(args[1]) >= 0 ? "1" : "0";
  }
}
