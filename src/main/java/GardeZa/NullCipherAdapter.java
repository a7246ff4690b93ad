/*
 * A package-private subclass of ControlFrameBase that adds no members and inherits all of its
 * behavior.
 */
package GardeZa;

class NullCipherAdapter
  extends ControlFrameBase
{
}
