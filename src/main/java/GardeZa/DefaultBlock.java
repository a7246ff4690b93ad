/*
 * Constructs the inherited base with its MAX value and adds nothing else.
 */
package GardeZa;

class DefaultBlock extends FunctionNames
{
  public DefaultBlock()
  {
    super(MAX);
  }
}
