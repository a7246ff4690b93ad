/*
 * Receives each key/value pair that is put or removed.
 */
package GardeZa;

interface PairCallback
{
  void onPut( String key, String value );
  void onRemove( String key, String value );
}
