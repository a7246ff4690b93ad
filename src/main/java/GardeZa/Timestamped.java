/*
 * Implemented by types that report a time in milliseconds.
 */
package GardeZa;

interface Timestamped {
  long getTimeMillis();
}
