package GardeZa;

class ExecutionExtension extends FunctionNames
{
  public ExecutionExtension()
  {
    // The MIN aggregate.
    super(MIN);
  }
}
