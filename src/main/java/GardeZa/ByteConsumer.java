/*
 * Receives raw byte buffers through two callbacks, one for headers and one for bodies.
 */
package GardeZa;

public interface ByteConsumer
{
  void acceptHeader(byte buf[]);
  void acceptBody(byte buf[]);
}
