/*
 * Rebuilds the parameter set from the execution's field list before the superclass refreshes
 * columns. Each field name loses one leading "@"; a parameter-reference field takes the value of
 * the existing parameter named by its value string, and any other field takes its value
 * expression's value, or null without one.
 */
package GardeZa;

/**
 *A command used to bind values to the parameters of a query.
 *
 */
class ParameterBindingCommand extends StoredProcedureStatement
{
  @Override
  protected TableRef createParamSource()
  {
    return query2.getExec().getTable();
  }

  @Override
  protected void refreshColumns() throws Exception
  {
    prepare();

    ExecutionContext newParameters = new ExecutionContext();
    for (NamedEntity p : query2.getExec().getFieldList())
    {
      String name = p.getName();
      if (name.startsWith("@"))
        name = name.substring(1);

      Object value;

      if(p.isParameterReference())
      {
      String parameterTypeName = ((TypedFunctionItem)p).getValueString();

      ParameterDeclaration parameter = EnvironmentUtils.findParameter(parameters, parameterTypeName);
      // A reference to a parameter missing from the current set fails the whole refresh.
      if (parameter == null)
        throw ErrorFactory2.create("CommandException", "Unable to bind the parameter: {0}.", new Object[]{name});
      value = parameter.getValue();
      }
      else
      {
        value = p.getValueExpression() == null ? null : p.getValueExpression().getValue().getValue();
      }
      ParameterDeclaration newParameter = new ParameterDeclaration(name, value);
      newParameter.setDateFormats(CsvProviderRegistry.capabilities.getStringArray(ConnectionProperty.PreferredDateFormats, new String[0]));
      newParameters.add(newParameter);
    }
    // The old set is replaced, so parameters no field names are dropped.
    parameters = newParameters;

    super.refreshColumns();
  }
}
