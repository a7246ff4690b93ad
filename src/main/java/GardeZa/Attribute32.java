package GardeZa;

/**
 * The parts of a DSA key as read from a key file, each as unsigned big-endian bytes: the prime p,
 * the subprime q, the generator g, the public value y and the private value x.
 */
class Attribute32 {
  byte[] p;
  byte[] q;
  byte[] g;
  byte[] y;
  byte[] x;
}
