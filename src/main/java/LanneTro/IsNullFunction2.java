package LanneTro;

/**
 * ISNULL: returns the second argument when the first is null or empty.
 */
public class IsNullFunction2 extends FunctionBase implements FunctionDescriptor {

  public IsNullFunction2() {
    super();
   
  }
  
  @Override
  public String describe() {
    return "<rsb:info title='ISNULL ( check_expression , replacement_value )' desc='Replaces null with the specified replacement value.'>" 
    + "<ns prefix=" + "SqlString"
    + "         name=http://www.vendor.example/formatters/string />"
    + "<input name='check_expression' desc='The expression to be checked for null.' required='true' />"
    + "<input name='replacement_value' desc='The expression to be returned if check_expression is null.' required='true' />"
    + "<output desc='Returns the value of check_expression if it is not null; otherwise, replacement_value is returned.'/>"
    + "</rsb:info>"; 
  }

  @Override
  public String evaluate(String[] params) throws FunctionException {
    // Exactly two arguments are required, not one or more than two.
    if (params.length != 2) {
      throw ErrorFactory2.create("isnull", "Two parameters are required.", new Object[0]);
    }
    // An empty string counts as null here.
    if(params[0] == null || params[0].length() <= 0) {
      return params[1];
    } else {
      return params[0];
    }
  } 

}
