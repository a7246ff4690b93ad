/*
 * Empty abstract base type with only a protected no-argument constructor.
 */
package GardeZa;

public abstract class AbstractEngineBase
{
  protected AbstractEngineBase()
    {
    }
  }
